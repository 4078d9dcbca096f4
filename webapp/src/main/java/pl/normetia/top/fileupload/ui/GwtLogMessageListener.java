/*
 * Default MessageListener that writes every message kind to GWT.log as title - text. It passes the
 * cause for warnings and errors and appends the result to success messages.
 */
package pl.normetia.top.fileupload.ui;

import com.google.gwt.core.client.GWT;

public class GwtLogMessageListener implements MessageListener {

    public void warn(String title, String warning, Throwable cause) {
        GWT.log(title + " - " + warning, cause);
    }

    public void error(String title, String error, Throwable cause) {
        GWT.log(title + " - " + error, cause);
    }

    public void success(String title, String message, Object result) {
        GWT.log(title + " - " + message + " result: " + result, null);
    }

    public void debug(String title, String message) {
        GWT.log(title + " - " + message, null);
    }
}
