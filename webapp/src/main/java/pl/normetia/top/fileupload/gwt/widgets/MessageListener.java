/*
 * Sink for the widgets' reports: each has a title and text, warn and error an optional throwable,
 * success the result.
 */
package pl.normetia.top.fileupload.gwt.widgets;

public interface MessageListener {

    void warn(String title, String warning, Throwable e);

    void error(String title, String error, Throwable e);
    
    void success(String title, String message, Object result);

    void debug(String title, String message);
}
