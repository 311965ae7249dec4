import java.io.File;

import DrataLor.Exporter;

/**
 * Exports the example chart to SVG and to PNG, and prints where the files went.
 */
public class ExportExample {

    public static void main(String[] args) throws Exception {
        String folder = new File("example").getAbsolutePath();
        Exporter exporter = new Exporter(null, folder, folder);
        for (String target : new String[] { folder + "/chart.svg", folder + "/chart.png" }) {
            exporter.ExportSignleChart(folder + "/template.html", folder + "/options.json", folder + "/localization.js", target, "false");
            System.out.println("Exported " + target);
        }
    }
}
