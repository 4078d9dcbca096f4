/*
 * Drives the dictionary demo and the binding example through the browser helpers inherited from
 * Browser. It checks the translated text, the combo's entries and the key the combo writes into
 * the bound model. The choose helper opens the combo list, waits until it is shown and clicks one
 * entry. It returns every entry's text in shown order, so a test can check both the list and the
 * choice.
 */
package pl.normetia.top.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;

/**
 * The dictionary demo (dictionary.html) and the binding example (example.html) in a real browser.
 */
class DictionaryIT extends Browser {

    /**
     * Skips wraps that also carry the file-wrap class, so a file field never matches.
     */
    private static final By COMBO_INPUT = By.cssSelector(".x-form-field-wrap:not(.x-form-file-wrap) input");

    private static final By BOUND = By.id("boundProperty");

    /** Opens the combo's list and chooses the entry shown as text. */
    private static List<String> choose(String text) {
        waitFor(By.className("x-form-trigger")).click();
        List<WebElement> items = wait.until(d -> {
            List<WebElement> shown = d.findElements(By.className("x-combo-list-item"));
            // Null keeps the wait polling until at least one item exists and the first one is
            // displayed.
            return shown.isEmpty() || !shown.get(0).isDisplayed() ? null : shown;
        });
        List<String> texts = items.stream().map(WebElement::getText).collect(Collectors.toList());
        // If text is not among the entries, indexOf gives -1 and get throws, which fails the test.
        items.get(texts.indexOf(text)).click();
        return texts;
    }

    @Test
    void demoShowsTheTranslatedKeyAndTheDictionaryCombo() {
        open("dictionary.html");
        waitFor(By.xpath("//span[text()='SimpleDictionary']")).click();
        waitFor(By.xpath("//*[text()='To jest przetłumaczona wratość klucza: PREPAID przedpłacony']"));

        driver.findElement(By.xpath("//span[text()='SimpleCombos']")).click();
        assertEquals("wybierz", waitFor(COMBO_INPUT).getAttribute("value"));
        assertEquals(List.of("Błąd rozliczenia", "Błąd bazy danych", "Błąd sieci"), choose("Błąd sieci"));
        assertEquals("Błąd sieci", driver.findElement(COMBO_INPUT).getAttribute("value"));
    }

    @Test
    void bindingPutsTheChosenEntrysKeyIntoTheModel() {
        open("example.html");
        choose("Błąd bazy danych");
        wait.until(d -> d.findElement(BOUND).getText().equals("errorCategory = DATABASE"));
        // Deleting the combo's text must clear the bound key, leaving nothing after the equals
        // sign.
        driver.findElement(COMBO_INPUT).sendKeys(Keys.DELETE);
        wait.until(d -> d.findElement(BOUND).getText().equals("errorCategory ="));
    }
}
