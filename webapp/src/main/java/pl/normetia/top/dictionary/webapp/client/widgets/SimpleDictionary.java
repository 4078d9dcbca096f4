/*
 * Tab showing one text line: a fixed Polish label followed by ClientDictionary's value for the key
 * PREPAID.
 */
package pl.normetia.top.dictionary.webapp.client.widgets;

import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.Text;
import com.extjs.gxt.ui.client.widget.layout.RowLayout;

import pl.normetia.top.dictionary.impl.gwt.client.ClientDictionary;

public class SimpleDictionary extends TabItem{
	
	public SimpleDictionary(String text) {
		super(text);
		setLayout(new RowLayout());
		
		// The lookup runs once, here in the constructor, so the shown text is fixed when the tab
		// is built and is not refreshed afterwards.
		add(new Text("To jest przetłumaczona wratość klucza: PREPAID " + 
				ClientDictionary.transtalteKeyToStringValue("PREPAID")
	 ));
	}

}
