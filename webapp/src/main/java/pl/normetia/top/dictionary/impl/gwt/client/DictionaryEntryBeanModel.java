package pl.normetia.top.dictionary.impl.gwt.client;

import com.extjs.gxt.ui.client.data.BeanModelMarker;

/**
 * Lets BeanModelLookup build BeanModels of DictionaryEntry for the combos.
 */
@BeanModelMarker.BEAN(DictionaryEntry.class)
public interface DictionaryEntryBeanModel extends BeanModelMarker {
}
