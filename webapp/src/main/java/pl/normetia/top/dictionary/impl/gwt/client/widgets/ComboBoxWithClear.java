package pl.normetia.top.dictionary.impl.gwt.client.widgets;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.widget.form.ComboBox;
import com.google.gwt.event.dom.client.KeyCodes;

/**
 * A combo of dictionary entries whose chosen entry is cleared back to empty with Delete or
 * Backspace. Every change of its value is reported at once, so a binding follows it.
 */
public class ComboBoxWithClear extends ComboBox<BeanModel> {

    public ComboBoxWithClear() {
        setFireChangeEventOnSetValue(true);
    }

    @Override
    protected void onKeyDown(FieldEvent fe) {
        super.onKeyDown(fe);
        if (fe.getKeyCode() == KeyCodes.KEY_DELETE || fe.getKeyCode() == KeyCodes.KEY_BACKSPACE) {
            clear();
        }
    }
}
