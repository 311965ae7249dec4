package DrataLor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class Exporter {

    /**
     * When null or blank, SetupWebDriver starts a local FirefoxDriver instead of a remote one.
     */
    public String seleniumUrl;
    /**
     * Text substituted for the {rdTemplatePath} placeholder in the single-chart template.
     */
    public String rdTemplatePath;
    public String rdDownloadPath;

    public Exporter(String seleniumUrl, String rdTemplatePath, String rdDownloadPath) {
        this.seleniumUrl = seleniumUrl;
        this.rdTemplatePath = rdTemplatePath;
        this.rdDownloadPath = rdDownloadPath;
    }

    public boolean ExportSignleChart(String htmlTemplateFileName, String chartOptionsFileName, String localizationFileName, String targetFileName, String fullScreen) throws MalformedURLException, IOException {

        WebDriver driver = SetupWebDriver();

        try {
            String templateFile = Exporter.readFile(htmlTemplateFileName, Charset.defaultCharset());
            // The options are escaped with XML 1.1 rules, so characters such as < and & in them do
            // not break the template markup.
            String chartOptions = StringEscapeUtils.escapeXml11(Exporter.readFile(chartOptionsFileName, Charset.defaultCharset()));

            templateFile = templateFile.replace("{localizationFileName}", "file:///" + localizationFileName);
            templateFile = templateFile.replace("{chartOptions}", chartOptions);
            templateFile = templateFile.replace("{rdTemplatePath}", this.rdTemplatePath);

            // The filled template is written beside the options file, e.g. opts.json gives
            // opts.json_wrapped.html, and is overwritten on every run.
            String savedFileName = chartOptionsFileName + "_wrapped.html";
            Exporter.saveFile(savedFileName, templateFile);

            driver.get("file:///" + savedFileName);

            // After a 1 s pause, the loop checks for the chart container up to 21 times with 500
            // ms sleeps between checks, about 11 s in all, plus any implicit wait the driver
            // applies to each findElements call.
            int waitCount = 0;
            int isReady = 0;
            try {
                Thread.sleep(1_000);
                while (isReady == 0) {
                    if (!driver.findElements(By.cssSelector(".highcharts-container")).isEmpty()) {
                        isReady = 1;
                        break;
                    }

                    if (waitCount >= 20 || isReady == 1) {
                        break;
                    }

                    waitCount++;
                    Thread.sleep(500);
                }
            } catch (InterruptedException ex) {
                // An interruption ends the wait early, and the export still goes on with whatever
                // has rendered.
                Logger.getLogger(Exporter.class.getName()).log(Level.SEVERE, null, ex);
            }

            // Turns Windows separators into forward slashes before the path is used for writing.
            targetFileName = targetFileName.replace("\\", "/");
            // Throws NoSuchElementException if the container never appeared; the finally block
            // still quits the driver.
            WebElement svgElement = driver.findElement(By.cssSelector(".highcharts-container"));
            if (targetFileName.toLowerCase().endsWith(".svg")) {
                // Saves the container's outer markup, which wraps the chart's SVG.
                String svg = svgElement.getAttribute("outerHTML");
                Exporter.saveFile(targetFileName, svg);
            } else {
                // take the whole screenshot and crop it to the chart element
                File screenshot = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
                BufferedImage fullImg = ImageIO.read(screenshot);

                Point point = svgElement.getLocation();
                int width = svgElement.getSize().getWidth();
                int height = svgElement.getSize().getHeight();

                // The resize happens after the screenshot is taken, so the crop below uses the
                // image and coordinates captured before it.
                if (fullScreen.equals("true")) {
                    driver.manage().window().setSize(new Dimension(width, height));
                }

                // getSubimage throws if the element reaches past the screenshot, e.g. x=1800 with
                // width 300 on a 1920-pixel-wide image.
                BufferedImage eleScreenshot = fullImg.getSubimage(point.getX(), point.getY(), width, height);
                // The cropped PNG overwrites the temporary screenshot file, which is then copied
                // to the target path.
                ImageIO.write(eleScreenshot, "png", screenshot);

                FileUtils.copyFile(screenshot, new File(targetFileName));
            }
        } finally {
            // Closes the browser even when reading, waiting or cropping throws.
            driver.quit();
        }
        return false;
    }

    public boolean ExportResponsiveCharts(String sourceFileName, String outputFileNameTemplate, int pageWidth) throws IOException {
        WebDriver driver = SetupWebDriver();

        try {
            driver.get("file:///" + sourceFileName);

            // The list is captured once, before waiting, so elements added later are not exported;
            // readiness is re-read on these same elements on each pass.
            List<WebElement> lstBrowserBornObjects = driver.findElements(By.cssSelector(".rdBrowserBorn,.rdBrowserBornHTML,.rdBrowserBornImage"));
            int waitCount = 0;
            int isReady = 0;

            try {
                Thread.sleep(500);
                while (isReady == 0) {
                    // With no browser-born elements there is nothing to wait for.
                    if (lstBrowserBornObjects.size() == 0) {
                        isReady = 1;
                        break;
                    }

                    boolean isAllReady = true;

                    for (WebElement browserBornObject : lstBrowserBornObjects) {
                        // An element counts as ready only if data-rdBrowserBornReady equals
                        // "true", ignoring case; a missing attribute means not ready.
                        if (!"true".equalsIgnoreCase(browserBornObject.getAttribute("data-rdBrowserBornReady"))) {
                            isAllReady = false;
                        }
                    }

                    if (isAllReady) {
                        isReady = 1;
                        break;
                    }

                    // This gives up to 21 checks 500 ms apart after the first 0.5 s pause, and the
                    // export runs even if the wait timed out.
                    if (waitCount >= 20) {
                        break;
                    }

                    waitCount++;
                    Thread.sleep(500);
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(Exporter.class.getName()).log(Level.SEVERE, null, ex);
            }

            for (WebElement browserBornObject : lstBrowserBornObjects) {
                String html = "";
                String id = browserBornObject.getAttribute("id");
                // Prefers the first chart container's markup and otherwise falls back to the whole
                // element.
                List<WebElement> highchartsBodies = browserBornObject.findElements(By.cssSelector(".highcharts-container"));

                if (!highchartsBodies.isEmpty()) {
                    html = highchartsBodies.get(0).getAttribute("outerHTML");
                } else {
                    html = browserBornObject.getAttribute("outerHTML");
                }

                // This is a substring test on the class attribute, so any class name containing
                // rdBrowserBornImage matches.
                if (browserBornObject.getAttribute("class").contains("rdBrowserBornImage")) {
                    // A fresh full-page screenshot is taken for each image element.
                    File screenshot = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
                    BufferedImage fullImg = ImageIO.read(screenshot);

                    Point point = browserBornObject.getLocation();
                    int eleWidth = browserBornObject.getSize().getWidth();
                    int eleHeight = browserBornObject.getSize().getHeight();
                    BufferedImage eleScreenshot = fullImg.getSubimage(point.getX(), point.getY(), eleWidth, eleHeight);
                    ImageIO.write(eleScreenshot, "png", screenshot);

                    // For example, template out_{0}.html with id c1 gives out_c1.png; every
                    // ".html" in the name is replaced.
                    String imgFilename = outputFileNameTemplate.replace("{0}", id).replace(".html", ".png");
                    FileUtils.copyFile(screenshot, new File(imgFilename));

                    // The saved .html file then holds only an img tag that points at the PNG.
                    html = "<img src='file:///" + imgFilename + "' />";
                }

                // One file is written per element, so two elements with the same id write to the
                // same file and the later one wins.
                Exporter.saveFile(outputFileNameTemplate.replace("{0}", id), html);
            }
        } finally {
            driver.quit();
        }
        return false;
    }

    /**
     * Waits for a #rdReadyForExport element whose data-ready is exactly "true", matching case,
     * then saves each .rdBrowserBorn chart container. An element with no container produces an
     * empty file.
     */
    public boolean ExportResponsiveChartsOld(String sourceFileName, String outputFileNameTemplate, int pageWidth) throws MalformedURLException, FileNotFoundException {
        WebDriver driver = SetupWebDriver();

        try {
            driver.get("file:///" + sourceFileName);

            int waitCount = 0;
            int isReady = 0;

            try {
                Thread.sleep(500);
                while (isReady == 0) {
                    List<WebElement> readyElements = driver.findElements(By.cssSelector("#rdReadyForExport"));
                    if (!readyElements.isEmpty()) {
                        String status = readyElements.get(0).getAttribute("data-ready");

                        if ("true".equals(status)) {
                            isReady = 1;
                            break;
                        }
                    }

                    if (waitCount >= 20) {
                        break;
                    }

                    waitCount++;
                    Thread.sleep(500);
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(Exporter.class.getName()).log(Level.SEVERE, null, ex);
            }

            List<WebElement> charts = driver.findElements(By.cssSelector(".rdBrowserBorn"));
            for (WebElement chart : charts) {
                String id = chart.getAttribute("id");
                List<WebElement> svgElements = chart.findElements(By.cssSelector(".highcharts-container"));

                String svg = "";

                if (!svgElements.isEmpty()) {
                    svg = svgElements.get(0).getAttribute("outerHTML");
                }

                Exporter.saveFile(outputFileNameTemplate.replace("{0}", id), svg);
            }
        } finally {
            driver.quit();
        }

        return false;
    }

    /**
     * A remote driver gets a 20 s implicit wait, a 30 s page-load limit and a 1920x1080 window, so
     * findElements on an absent selector can block for up to 20 s. A local driver keeps its
     * defaults.
     */
    private WebDriver SetupWebDriver() throws MalformedURLException {
        WebDriver webDriver;
        if (!Exporter.isNullOrBlank(this.seleniumUrl)) {
            DesiredCapabilities capability = DesiredCapabilities.firefox();
            // new URL throws MalformedURLException when seleniumUrl is not a valid URL.
            webDriver = new RemoteWebDriver(new URL(seleniumUrl), capability);
            webDriver.manage().timeouts().implicitlyWait(20, TimeUnit.SECONDS);
            webDriver.manage().timeouts().pageLoadTimeout(30, TimeUnit.SECONDS);
            webDriver.manage().window().setSize(new Dimension(1920, 1080));
        } else {
            webDriver = new FirefoxDriver();
        }

        return webDriver;
    }

    public static boolean isNullOrBlank(String param) {
        // trim drops characters up to U+0020, so a string of only spaces or tabs counts as blank.
        return param == null || param.trim().length() == 0;
    }

    static String readFile(String path, Charset encoding)
            throws IOException {
        // Reads the whole file into memory; callers pass the platform default charset for
        // decoding.
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        String ret = new String(encoded, encoding);
        // have to be sure there is something in the string.
        if (ret.length() > 0) {
            int code = ret.charAt(0);
            if (code == 239) {   // UTF-8 byte order mark decoded as single-byte characters
                ret = ret.substring(3); // trim the byte order mark off.
            } else {
                // With a UTF-8 default charset the mark arrives as a single U+FEFF. This strips it
                // anywhere in the text, not only at the start.
                ret = ret.replace("\uFEFF", "");
            }
        }
        return ret;
    }

    static void saveFile(String path, String content) throws FileNotFoundException {
        // PrintWriter creates or truncates the file and writes in the default charset; it throws
        // FileNotFoundException when the file cannot be created.
        PrintWriter out = new PrintWriter(path);
        out.write(content);
        out.close();
    }

    /**
     * Loads the URL and quits straight away, returning nothing from the page.
     */
    public void openUrl(String url) throws MalformedURLException {
        WebDriver driver = SetupWebDriver();
        try {
            driver.get(url);
        } finally {
            driver.quit();
        }
    }
}
