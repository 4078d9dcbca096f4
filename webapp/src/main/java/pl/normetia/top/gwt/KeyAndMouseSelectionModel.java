/*
 * Grid selection model that reports the grid's current selection to a subclass after each
 * mouse-down, key press, key release and row double-click. Each handler lets the base class update
 * the selection first. It then calls fireEvent with the selected item, which may be null. The
 * flags tell whether the event came from a double-click (open) and from the mouse.
 */
package pl.normetia.top.gwt;

import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.GridEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.grid.GridSelectionModel;

public abstract class KeyAndMouseSelectionModel<T> extends GridSelectionModel<BeanModel> {

    /**
     * Kept so the handlers can reach the grid. The selection is read through the grid's current
     * selection model, which need not be this one.
     */
    Grid<BeanModel> grid;

    public KeyAndMouseSelectionModel(Grid grid) {
        this.grid = grid;

        grid.addListener(Events.RowDoubleClick, new Listener<GridEvent>() {
            public void handleEvent(GridEvent event) {
                fireEvent(KeyAndMouseSelectionModel.this.grid.getSelectionModel().getSelectedItem(), true, true);
            }
        });
    }

    @Override
    protected void handleMouseDown(GridEvent<BeanModel> beanModelGridEvent) {
        // Super runs first so getSelectedItem returns the row just clicked, not the one selected
        // before.
        super.handleMouseDown(beanModelGridEvent);
        fireEvent(grid.getSelectionModel().getSelectedItem(), false, true);
    }

    @Override
    protected void onKeyDown(GridEvent<BeanModel> ge) {
        super.onKeyDown(ge);
        // Key events pass false for both open and mouse, so keyboard navigation never counts as
        // opening a row.
        fireEvent(grid.getSelectionModel().getSelectedItem(), false, false);
    }

    @Override
    protected void onKeyUp(GridEvent<BeanModel> ge) {
        super.onKeyUp(ge);
        fireEvent(grid.getSelectionModel().getSelectedItem(), false, false);
    }

    public abstract void fireEvent(BeanModel model, boolean open, boolean mouse);
}
