/*
 * Default message listener that writes every report to the GWT log as "title - text" and passes
 * any throwable along. Success also appends the result's string form.
 */
package pl.normetia.top.fileupload.gwt.widgets;

import com.google.gwt.core.client.GWT;

public class GwtLogMessageListener implements MessageListener {

    @Override
    public void warn(String title, String warning, Throwable e) {
        GWT.log(title + " - " + warning, e);
    }

    @Override
    public void error(String title, String error, Throwable e) {
        GWT.log(title + " - " + error, e);
    }

    @Override
    public void success(String title, String message, Object result) {
        GWT.log(title + " - " + message + " result: " + result, null);
    }

    @Override
    public void debug(String title, String message) {
        GWT.log(title + " - " + message, null);
    }
}
