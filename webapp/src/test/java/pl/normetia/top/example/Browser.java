/*
 * Provides static helpers that browser tests inherit. startBrowser runs once before the tests and
 * stores the driver and the wait in static fields, which every browser helper uses. Browser
 * helpers therefore work only between startBrowser and stopBrowser. The base URL and the
 * stored-files directory come from system properties with defaults.
 */
package pl.normetia.top.example;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Helpers of the browser tests: Debian's chromium through chromium-driver, against the war started by the build.
 */
public abstract class Browser {

    /**
     * Page paths and relative URLs are appended directly, so this value must end with "/".
     */
    static final String URL = System.getProperty("it.url", "http://127.0.0.1:8080/");

    /**
     * A relative default resolves against the working directory of the test run.
     */
    static final Path FILES = Paths.get(System.getProperty("it.files", "target/it-files"));

    static WebDriver driver;

    static WebDriverWait wait;

    @BeforeAll
    static void startBrowser() throws IOException {
        // Creating the directory up front lets storedFiles list it even before any upload.
        Files.createDirectories(FILES);
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--window-size=1000,800");
        driver = new ChromeDriver(new ChromeDriverService.Builder()
                .usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
        // Each until call gives up after 20 seconds with a TimeoutException.
        wait = new WebDriverWait(driver, Duration.ofSeconds(20));
    }

    @AfterAll
    static void stopBrowser() {
        driver.quit();
    }

    static void open(String page) {
        driver.get(URL + page);
    }

    static WebElement button(String text, int index) {
        By by = By.xpath("//button[normalize-space(.)='" + text + "']");
        // The wait needs at least index + 1 matching buttons, with the one at index enabled.
        // Example: index 1 needs two matches.
        wait.until(d -> d.findElements(by).size() > index && d.findElements(by).get(index).isEnabled());
        // The element is looked up again after the wait rather than reused from inside the lambda.
        return driver.findElements(by).get(index);
    }

    static WebElement waitFor(By by) {
        return wait.until(ExpectedConditions.visibilityOfElementLocated(by));
    }

    static Object script(String script, Object... args) {
        return ((JavascriptExecutor) driver).executeScript(script, args);
    }

    /** Replaces window.open so that the URL a widget opens can be read back. */
    static void catchWindowOpen() {
        // A page load resets window, so call this after open and before the click that opens a
        // window.
        script("window.opened = []; window.open = function(url) { window.opened.push(url); return null; };");
    }

    static List<String> openedUrls() {
        // The result is null on a page where catchWindowOpen was not run.
        return (List<String>) script("return window.opened;");
    }

    static Path file(String name, String content) throws IOException {
        // Each call gets its own temporary directory, so tests can reuse a file name.
        Path file = Files.createTempDirectory("it").resolve(name);
        Files.write(file, content.getBytes());
        return file;
    }

    /**
     * A fresh client per call shares no cookies with the browser session.
     */
    static String get(String relativeUrl) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(URL + relativeUrl)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    static void doubleClick(WebElement element) {
        new Actions(driver).doubleClick(element).perform();
    }

    static long storedFiles() throws IOException {
        // Entries directly in FILES are counted, not recursively, and try-with-resources closes
        // the directory stream.
        try (java.util.stream.Stream<Path> files = Files.list(FILES)) {
            return files.count();
        }
    }

}
