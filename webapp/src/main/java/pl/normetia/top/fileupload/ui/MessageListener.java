/*
 * Callbacks through which the upload and download widgets report warnings, errors, successes with
 * a result, and debug text.
 */
package pl.normetia.top.fileupload.ui;

public interface MessageListener {
    public void warn(String title, String warning, Throwable cause);
    public void error(String title, String error, Throwable cause);
    public void success(String title, String message, Object result);
    public void debug(String title, String message);
}
