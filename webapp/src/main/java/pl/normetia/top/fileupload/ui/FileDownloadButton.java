/*
 * Button that opens a download of one stored file in a popup window. On construction it is
 * disabled and sends a PING GET to the upload/download controller. It enables itself only once the
 * ping has a response and a file descriptor is set, in whichever order those happen. Clicking
 * calls triggerDownload, which callers may also invoke directly whatever the enabled state.
 */
package pl.normetia.top.fileupload.ui;

import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.Window;

import pl.normetia.top.fileupload.beans.FileDescriptor;
import pl.normetia.top.fileupload.tools.FileUploadTools;

public class FileDownloadButton extends Button {

    private final String controllerUrl;
    private final RequestBuilder requestBuilder;
    private MessageListener messageListener = new GwtLogMessageListener();
    private FileDescriptor fileDescriptor = null;
    /**
     * Set by the ping callback; together with fileDescriptor it decides when the button may be
     * enabled.
     */
    private boolean controllerContacted = false;

    public FileDownloadButton() {
        this(FileUploadForm.RPCUPLOADDOWNLOADCONTROLLER);
    }

    public FileDownloadButton(String controllerUrl) {
        this.controllerUrl = controllerUrl;
        setText("Download button");

        // Built once, with the PING command query string appended to the controller URL.
        requestBuilder = new RequestBuilder(RequestBuilder.GET, controllerUrl + FileUploadTools.getQueryString(FileUploadTools.Command.PING));

        addSelectionListener(new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent buttonEvent) {
                triggerDownload();
            }
        });

        disable();
        ensureControllerIsActive();
    }

    /**
     * Needs setFileDescriptor to have been called first, because it reads the handle and name into
     * the download query string. Reusing the window name Raport makes later downloads open in the
     * same popup.
     */
    public void triggerDownload() {
        Window.open(getControllerUrl() +
                FileUploadTools.getDownloadQueryString(fileDescriptor.getFileHandle(), fileDescriptor.getFileName()),
                "Raport", "width=600,height=700,status=no,resizable=yes,scrollbars=yes,toolbar=no,location=no");
    }

    private void ensureControllerIsActive() {
        try {
            requestBuilder.sendRequest("request oko", new RequestCallback() {
                // Any response counts as contact, whatever its HTTP status. Errors are only logged
                // and leave the button disabled.
                public void onResponseReceived(Request request, Response response) {
                    messageListener.debug("Controller is active", "Ping sent to the controller. Response received: " + response.getStatusText());
                    controllerContacted = true;
                    if (fileDescriptor != null)
                        enable();
                }

                public void onError(Request request, Throwable throwable) {
                    messageListener.error("Controller error", "Error sending ping to the controller", throwable);
                }
            });
        } catch (RequestException e) {
            messageListener.error("Controller error", "error contacting the controller", e);
        }
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }


    public String getControllerUrl() {
        return controllerUrl;
    }



    /**
     * Rejects a null descriptor or handle up front. It enables the button only if the ping has
     * already answered; otherwise the ping callback does it.
     */
    public void setFileDescriptor(FileDescriptor fileDescriptor) {
        if (fileDescriptor == null || fileDescriptor.getFileHandle() == null)
            throw new IllegalArgumentException("fileDescriptor and fileDescriptor.fileHandle must not be null");
        this.fileDescriptor = fileDescriptor;
        if (controllerContacted)
            enable();
    }

}
