package pl.normetia.top.dictionary.impl.gwt.client;

/**
 * One entry of a dictionary: its key and its translated value.
 */
public class DictionaryEntry {

    private String entryKey;

    private String entryValue;

    public DictionaryEntry(String entryKey, String entryValue) {
        this.entryKey = entryKey;
        this.entryValue = entryValue;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getEntryValue() {
        return entryValue;
    }
}
