/*
 * Exercises the example page's upload form, download button and attachments grid in a browser. It
 * checks the on-page messages and, through FILES and storedFiles, what is on disk. The upload
 * helper reloads the page first, so every upload starts from a fresh page. For each download,
 * catchWindowOpen is called before the click, openedUrls then gives the URL the button opened, and
 * get fetches that URL to compare its content.
 */
package pl.normetia.top.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * The widgets' example page (example.html) in a real browser.
 */
class WidgetsIT extends Browser {

    private static final By MESSAGES = By.id("messages");

    private static final String UPLOAD = "Prześlij plik";

    /** Chooses a new file in the index-th upload field of a fresh page and uploads it. */
    private static void upload(int index, String name, String content) throws Exception {
        open("example.html");
        button(UPLOAD, index);
        // The index selects among the page's file inputs; typing a local path into a file input is
        // how Selenium chooses a file.
        driver.findElements(By.cssSelector("input[type=file]")).get(index).sendKeys(file(name, content).toString());
        button(UPLOAD, index).click();
    }

    @Test
    void emptyUploadFieldIsRefused() throws Exception {
        open("example.html");
        long stored = storedFiles();
        button(UPLOAD, 0).click();
        wait.until(d -> d.findElement(MESSAGES).getText().equals("Uwaga: Nie wybrano żadnego pliku."));
        // A refused upload must leave the stored file count unchanged.
        assertEquals(stored, storedFiles());
    }

    @Test
    void uploadFormReportsTheFileAndTheDownloadButtonOpensIt() throws Exception {
        upload(0, "form.txt", "form upload");
        wait.until(d -> d.findElement(MESSAGES).getText().equals("Sukces: Plik przesłany."));

        // Called before the click, because the test then reads the opened URL from openedUrls.
        catchWindowOpen();
        button("Download button", 0).click();
        String opened = openedUrls().get(0);
        assertTrue(opened.startsWith("fileUploadDownload.do?command=DOWNLOAD&fileHandle="), opened);
        assertTrue(opened.endsWith("&fileName=form.txt"), opened);
        assertEquals("form upload", get(opened));
    }

    @Test
    void fileNamesWithErrorCodeDigitsAndQueryCharactersComeBackWhole() throws Exception {
        upload(0, "R&D #404.txt", "form upload");
        wait.until(d -> d.findElement(MESSAGES).getText().equals("Sukces: Plik przesłany."));
        catchWindowOpen();
        button("Download button", 0).click();
        // In the name, & becomes %26, the space %20 and # %23, so the whole name survives as one
        // parameter value.
        assertTrue(openedUrls().get(0).endsWith("&fileName=R%26D%20%23404.txt"), openedUrls().get(0));

        // Index 1 is the field whose uploads appear in the attachments grid, where the name is
        // listed unescaped.
        upload(1, "R&D 505.txt", "invoice attachment");
        waitFor(By.xpath("//div[contains(@class,'x-grid3-row')][.//div[text()='R&D 505.txt']]"));
    }

    @Test
    void attachmentsPanelAttachesDownloadsAndDeletes() throws Exception {
        upload(1, "invoice.txt", "invoice attachment");
        By row = By.xpath("//div[contains(@class,'x-grid3-row')][.//div[text()='invoice.txt']]");
        // The third cell holds the size: the content is 18 bytes long, 7 letters, a space and 10
        // letters.
        assertEquals("18", waitFor(row).findElements(By.className("x-grid3-cell-inner")).get(2).getText());

        open("example.html");
        WebElement listed = waitFor(row);
        catchWindowOpen();
        doubleClick(listed.findElement(By.className("x-grid3-cell-inner")));
        String opened = openedUrls().get(0);
        // Takes the text between fileHandle= and the next &, so another parameter must follow the
        // handle; if nothing matches, replaceAll returns the URL unchanged.
        String handle = opened.replaceAll(".*fileHandle=([^&]*)&.*", "$1");
        assertEquals("invoice attachment", get(opened));
        assertTrue(Files.exists(FILES.resolve(handle)));

        button("Usun plik", 0).click();
        // Confirms the deletion dialog; then the row must vanish and the handle's file must be
        // gone from disk.
        button("Yes", 0).click();
        wait.until(d -> d.findElements(row).isEmpty());
        assertTrue(Files.notExists(FILES.resolve(handle)));
    }
}
