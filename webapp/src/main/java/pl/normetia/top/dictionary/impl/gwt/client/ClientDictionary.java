package pl.normetia.top.dictionary.impl.gwt.client;

import com.google.gwt.i18n.client.Dictionary;

/**
 * Translates dictionary keys with the host page's JavaScript object DICTIONARY (GWT's i18n
 * Dictionary).
 */
public class ClientDictionary {

    public static final String KEYS_DICTIONARY_NAME = "DICTIONARY";

    public static String transtalteKeyToStringValue(String key) {
        return Dictionary.getDictionary(KEYS_DICTIONARY_NAME).get(key);
    }
}
