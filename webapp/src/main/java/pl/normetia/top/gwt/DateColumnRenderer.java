/*
 * Grid cell renderer that formats Date values in chosen columns with a DateTimeFormat pattern and
 * returns every other value unchanged.
 */
package pl.normetia.top.gwt;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.grid.ColumnData;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridCellRenderer;
import com.google.gwt.i18n.client.DateTimeFormat;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DateColumnRenderer implements GridCellRenderer {

    private static final String DATE_FORMAT = "dd-MM-y HH:mm";

    private List list;

    private DateTimeFormat formatter;

    /**
     * An empty property list means Date values in every column are formatted.
     */
    public DateColumnRenderer(String format, String... columnProperties) {
        this.list = Arrays.asList(columnProperties);
        this.formatter = DateTimeFormat.getFormat(format);
    }

    public DateColumnRenderer(String... columnProperties) {
        this(DATE_FORMAT, columnProperties);
    }

    public Object render(ModelData modelData, String property, ColumnData config, int rowIndex, int colIndex,
                         ListStore listStore, Grid grid) {
        // The cast assumes the rows are BeanModel; any other ModelData type throws
        // ClassCastException.
        BeanModel bm = (BeanModel) modelData;
        Object value = bm.get(property);
        // Example: built with only "created", a Date in column "created" is formatted with the
        // default pattern, while a Date in "updated" comes back as the raw Date object.
        if (value instanceof Date && (list.isEmpty() || list.contains(property))){
            return formatter.format((Date) value);
        }
        return value;
    }

}
