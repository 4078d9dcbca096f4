/*
 * Stand-in source override of GXT 2.3.1's aria DualListFieldHandler, written from its signatures:
 * GXT's own source does not compile under GWT 2.8.2, and this one keeps the compile from reaching
 * ListField. It handles no keys. Only on the GWT compiler's classpath, never in the war.
 */
package com.extjs.gxt.ui.client.aria;

import com.extjs.gxt.ui.client.event.PreviewEvent;
import com.extjs.gxt.ui.client.widget.Component;

public class DualListFieldHandler extends FocusHandler {

    @Override
    public boolean canHandleKeyPress(Component component, PreviewEvent pe) {
        return false;
    }

    @Override
    public void onTab(Component component, PreviewEvent pe) {
    }
}
