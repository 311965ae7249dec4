/*
 * Drives the Exporter end to end through a real Firefox browser and checks the files it writes.
 * Each test writes its inputs into a fresh temporary folder with write, runs one export method,
 * and reads the results back with read or ImageIO. Several pages become ready only later through
 * setTimeout, so these tests pass only if the exporter waits for the readiness signals instead of
 * capturing at once. Two tests need outside processes: pgrep to count geckodriver processes, and a
 * geckodriver binary started as a remote Selenium server.
 */
package DrataLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class ExporterTest {

    /**
     * JUnit creates a new folder before each test and deletes it afterwards, so files from one
     * test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String dir() {
        return folder.getRoot().getAbsolutePath();
    }

    private String write(String name, String content) throws IOException {
        File file = new File(folder.getRoot(), name);
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        return file.getAbsolutePath();
    }

    private String read(String name) throws IOException {
        return FileUtils.readFileToString(new File(folder.getRoot(), name), StandardCharsets.UTF_8);
    }

    /** Counts the geckodriver processes running on this machine. */
    private static int geckodrivers() throws IOException {
        // -x matches the exact process name and -c prints only the count, which is parsed as the
        // result.
        Process pgrep = new ProcessBuilder("pgrep", "-c", "-x", "geckodriver").start();
        return Integer.parseInt(IOUtils.toString(pgrep.getInputStream(), StandardCharsets.UTF_8).trim());
    }

    /** Exports the example chart with the given options to the target, through the given Selenium URL. */
    private void exportChart(String seleniumUrl, String options, String target) throws IOException {
        String example = new File("example").getAbsolutePath();
        // The options are always written as options.json, so the wrapped page is expected beside
        // it as options.json_wrapped.html.
        new Exporter(seleniumUrl, "templates/", dir()).ExportSignleChart(example + "/template.html", write("options.json", options),
                example + "/localization.js", target, "false");
    }

    @Test
    public void exportsChartMarkupToSvgTarget() throws IOException {
        // The upper-case extension checks that the output format is picked from the target without
        // regard to case.
        exportChart(null, FileUtils.readFileToString(new File("example/options.json"), StandardCharsets.UTF_8), dir() + "/chart.SVG");

        String svg = read("chart.SVG");
        // The file holds the container markup itself, and the title's special characters must stay
        // escaped as &lt;, &gt; and &amp;.
        assertTrue(svg, svg.startsWith("<div class=\"highcharts-container\""));
        assertTrue(svg, svg.contains("<text x=\"10\" y=\"20\">Sales &lt;Q1&gt; &amp; \"Q2\"</text>"));
        assertTrue(svg, svg.contains("<title>Value: 8</title>"));
        String wrapped = read("options.json_wrapped.html");
        assertTrue(wrapped.contains("<script src=\"file:///" + new File("example/localization.js").getAbsolutePath() + "\">"));
        assertTrue(wrapped.contains("data-template-path=\"templates/\""));
    }

    @Test
    public void exportsChartDrawnAfterDelayAsCroppedPng() throws IOException {
        // The chart draws only after 1600 ms, and the target uses a backslash separator yet is
        // read back from the folder as chart.png.
        exportChart(null, "{\"title\": \"Late\", \"color\": \"#ff0000\", \"data\": [4], \"delay\": 1600}", dir() + "\\chart.png");

        BufferedImage image = ImageIO.read(new File(dir(), "chart.png"));
        // 400 by 300 is the size the cropped image must have, not the size of the browser window.
        assertEquals(400, image.getWidth());
        assertEquals(300, image.getHeight());
        // A pixel inside the drawn data must carry the red from the options, and one outside it
        // the white background.
        assertEquals(0xff0000, image.getRGB(40, 250) & 0xffffff);
        assertEquals(0xffffff, image.getRGB(300, 150) & 0xffffff);
    }

    @Test
    public void exportsEachResponsiveElementOnceReady() throws IOException {
        // c1 turns ready only after 1500 ms, h1 is marked TRUE in upper case, and i1 is ready at
        // once as a 50 by 40 green box.
        String page = write("page.html", "<html><body style='margin:0'>"
                + "<div id='c1' class='rdBrowserBorn' data-rdBrowserBornReady='false'></div>"
                + "<div id='h1' class='rdBrowserBornHTML' data-rdBrowserBornReady='TRUE'><p>Hello</p></div>"
                + "<div id='i1' class='rdBrowserBornImage' data-rdBrowserBornReady='true' style='width:50px;height:40px;background:#00ff00'></div>"
                + "<script>setTimeout(function () { var c = document.getElementById('c1');"
                + " c.innerHTML = '<div class=\"highcharts-container\"><svg></svg></div><div class=\"highcharts-container\"></div>';"
                + " c.setAttribute('data-rdBrowserBornReady', 'true'); }, 1500);</script></body></html>");

        // {0} in the target pattern is replaced by each element's id, giving c1.html, h1.html and
        // i1.html.
        new Exporter(null, dir(), dir()).ExportResponsiveCharts(page, dir() + "/{0}.html", 1024);

        // Only the first highcharts-container inside c1 is kept; the empty second one is dropped.
        assertEquals("<div class=\"highcharts-container\"><svg></svg></div>", read("c1.html"));
        assertTrue(read("h1.html"), read("h1.html").matches("<div id=\"h1\" [^>]*><p>Hello</p></div>"));
        // An image element is saved as a PNG named after its id in the same folder, and its HTML
        // file only points to that image.
        assertEquals("<img src='file:///" + dir() + "/i1.png' />", read("i1.html"));
        BufferedImage image = ImageIO.read(new File(dir(), "i1.png"));
        assertEquals(50, image.getWidth());
        assertEquals(40, image.getHeight());
        assertEquals(0x00ff00, image.getRGB(25, 20) & 0xffffff);
    }

    @Test
    public void exportsOldStyleChartsOnceReadyAndEmptyWithoutContainer() throws IOException {
        // Readiness here comes from the single rdReadyForExport element, not from attributes on
        // each chart.
        String page = write("page.html", "<html><body>"
                + "<div id='rdReadyForExport' data-ready='false'></div>"
                + "<div id='c1' class='rdBrowserBorn'></div><div id='c2' class='rdBrowserBorn'><p>No chart</p></div>"
                + "<script>setTimeout(function () {"
                + " document.getElementById('c1').innerHTML = '<div class=\"highcharts-container\"><svg></svg></div>';"
                + " document.getElementById('rdReadyForExport').setAttribute('data-ready', 'true'); }, 1500);</script></body></html>");

        // A blank Selenium URL names no server, yet the export is still expected to run.
        new Exporter(" ", dir(), dir()).ExportResponsiveChartsOld(page, dir() + "/{0}.svg", 1024);

        assertEquals("<div class=\"highcharts-container\"><svg></svg></div>", read("c1.svg"));
        // c2 has no highcharts-container, so its file is expected to be empty.
        assertEquals("", read("c2.svg"));
    }

    @Test
    public void openUrlRequestsThePage() throws IOException {
        List<String> requested = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back from the server address to
        // build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            // The declared length of 2 matches the two bytes of "ok".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        int driversBefore = geckodrivers();
        try {
            new Exporter(null, dir(), dir()).openUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/report");
        } finally {
            server.stop(0);
        }

        assertTrue(requested.toString(), requested.contains("/report"));
        // The count must not grow, so openUrl has to quit the geckodriver it starts.
        assertTrue("the local geckodriver is left running", geckodrivers() <= driversBefore);
    }

    @Test
    public void remoteModeExportsThroughTheSeleniumServer() throws Exception {
        int port;
        // Binding port 0 finds a free port, which is released again so geckodriver can listen on
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File log = folder.newFile("geckodriver.log");
        Process geckodriver = new ProcessBuilder("geckodriver", "--port", String.valueOf(port)).redirectErrorStream(true).redirectOutput(log).start();
        try {
            // Polls every 100 ms until geckodriver accepts connections, and rethrows the
            // connection error on the 51st failure.
            for (int i = 0; ; i++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException e) {
                    if (i == 50) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            String seleniumUrl = "http://127.0.0.1:" + port;
            String options = "{\"title\": \"Remote\", \"color\": \"#000000\", \"data\": [1]}";
            // A job that fails must still end its session, or the server refuses the next one.
            try {
                // The missing directory makes writing the target fail with FileNotFoundException.
                exportChart(seleniumUrl, options, dir() + "/missing/chart.svg");
                fail();
            } catch (FileNotFoundException expected) {
            }
            exportChart(seleniumUrl, options, dir() + "/chart.svg");
        } finally {
            geckodriver.destroy();
        }

        assertTrue(read("chart.svg").contains(">Remote</text>"));
        // The log line shows that the commands went to this geckodriver and not to a local one.
        assertTrue(read("geckodriver.log").contains("Running command"));
    }

    @Test
    public void readFileDropsByteOrderMarkAndKeepsFullwidthCharacters() throws IOException {
        String text = "売上（千円） ｱｲｳ";
        String path = write("options.json", "\uFEFF" + text);

        // The UTF-8 byte order mark written ahead of the text must be stripped, while the wide and
        // half-width characters come back unchanged.
        assertEquals(text, Exporter.readFile(path, StandardCharsets.UTF_8));
        // The same marker, written as UTF-8 but read as ISO-8859-1, is still removed even though
        // it does not decode to U+FEFF in that charset.
        assertEquals("abc", Exporter.readFile(write("latin.json", "\uFEFFabc"), StandardCharsets.ISO_8859_1));
    }
}
