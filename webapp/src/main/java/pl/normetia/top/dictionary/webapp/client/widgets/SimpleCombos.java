/*
 * Tab holding a single non-editable combo box for the ERROR_CATEGORY key, obtained from
 * ComboFactory and stacked by a row layout.
 */
package pl.normetia.top.dictionary.webapp.client.widgets;

import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.extjs.gxt.ui.client.widget.layout.RowLayout;

import pl.normetia.top.dictionary.impl.gwt.client.ComboFactory;

public class SimpleCombos extends TabItem{
	
	public SimpleCombos(String text) {
		super(text);
		setLayout(new RowLayout());
		ComboBox combo = ComboFactory.buildStaticCombo("ERROR_CATEGORY");
		// Not editable, so the user can only pick a listed entry instead of typing text.
		combo.setEditable(false);
		// Placeholder shown while nothing is selected.
		combo.setEmptyText("wybierz");
		add(combo);
		
		
	}
	

}
