package pl.normetia.top.dictionary.impl.gwt.client;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.store.ListStore;
import com.google.gwt.i18n.client.Dictionary;

import pl.normetia.top.dictionary.impl.gwt.client.widgets.ComboBoxWithClear;

/**
 * Builds combos of the entries of a dictionary held by the host page.
 */
public class ComboFactory {

    /**
     * A combo of the named dictionary's entries, in key order: each a BeanModel whose "entryKey" is
     * the entry's key, shown as its translated value.
     */
    public static ComboBoxWithClear buildStaticCombo(String dictionaryName) {
        Dictionary dictionary = Dictionary.getDictionary(dictionaryName);
        List<DictionaryEntry> entries = new ArrayList<DictionaryEntry>();
        for (String key : new TreeSet<String>(dictionary.keySet())) {
            entries.add(new DictionaryEntry(key, dictionary.get(key)));
        }
        ListStore<BeanModel> store = new ListStore<BeanModel>();
        store.add(BeanModelLookup.get().getFactory(DictionaryEntry.class).<BeanModel>createModel(entries));
        ComboBoxWithClear combo = new ComboBoxWithClear();
        combo.setStore(store);
        combo.setDisplayField("entryValue");
        return combo;
    }
}
