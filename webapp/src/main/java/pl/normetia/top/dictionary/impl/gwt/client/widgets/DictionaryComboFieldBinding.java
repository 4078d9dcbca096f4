/*
 * Binds a ComboBoxWithClear to a model property so that picking a dictionary entry stores that
 * entry's "entryKey" value in the model, not the whole BeanModel.
 */
package pl.normetia.top.dictionary.impl.gwt.client.widgets;

import com.extjs.gxt.ui.client.binding.Converter;
import com.extjs.gxt.ui.client.binding.FieldBinding;
import com.extjs.gxt.ui.client.data.BeanModel;

public class DictionaryComboFieldBinding extends FieldBinding {

    public static final String ID_PROPERTY_NAME = "entryKey";

    public DictionaryComboFieldBinding(ComboBoxWithClear field, String property) {
		super(field, property);
        setConverter();
	}

	/**
	 * Binds to the property named after the field.
	 */
	public DictionaryComboFieldBinding(ComboBoxWithClear field) {
		this(field, field.getName());
	}

    protected void setConverter() {
        setConverter(new Converter() {

            @Override
            public Object convertFieldValue(Object value) {
                if (value != null) {
                    BeanModel dictionaryEntry = (BeanModel) value;
                    // Assumes every non-null selection is a BeanModel; any other type fails this
                    // cast.
                    return dictionaryEntry.get(ID_PROPERTY_NAME);
                } else {
                    // A null value, as from a cleared combo, goes to the base Converter behaviour.
                    return super.convertFieldValue(value);
                }
            }

        });
    }

}
