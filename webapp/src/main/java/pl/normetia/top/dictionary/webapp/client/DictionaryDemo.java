/*
 * Builds the demo page when the module loads: a 600 by 300 tab panel holding the SimpleCombos and
 * then the SimpleDictionary screen, attached to the page's root panel.
 */
package pl.normetia.top.dictionary.webapp.client;

import com.extjs.gxt.ui.client.widget.TabPanel;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.RootPanel;

import pl.normetia.top.dictionary.webapp.client.widgets.SimpleCombos;
import pl.normetia.top.dictionary.webapp.client.widgets.SimpleDictionary;

/**
 * The demo application: its two screens as tabs.
 */
public class DictionaryDemo implements EntryPoint {

    public void onModuleLoad() {
        TabPanel tabPanel = new TabPanel();
        tabPanel.setSize(600, 300);
        tabPanel.add(new SimpleCombos("SimpleCombos"));
        tabPanel.add(new SimpleDictionary("SimpleDictionary"));
        RootPanel.get().add(tabPanel);
    }
}
