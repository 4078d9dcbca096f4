/*
 * A GXT button that opens one file from the server controller in a popup window. It stays disabled
 * until a ping to the controller has got a response and a descriptor with a non-null handle has
 * been set; whichever of the two comes second calls enable. A click, or triggerDownload, builds
 * the download URL from the controller URL and a query made from the descriptor's handle and name.
 * Reports go to a replaceable message listener, which logs through GWT by default.
 */
package pl.normetia.top.fileupload.gwt.widgets;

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
    /**
     * The ping callbacks read this field when they run, so a listener set right after construction
     * gets the ping result. A RequestException is caught inside the constructor, so it always goes
     * to this default.
     */
    private MessageListener messageListener = new GwtLogMessageListener();
    private FileDescriptor fileDescriptor = null;
    /**
     * Becomes true on any ping response, whatever its HTTP status. Together with a non-null
     * fileDescriptor, it decides when the button is enabled.
     */
    private boolean controllerContacted = false;

    public FileDownloadButton() {
        this("fileUploadDownload.do");
    }

    public FileDownloadButton(String controllerUrl) {
        this.controllerUrl = controllerUrl;
        setText("Download button");
        // The ping URL is the controller URL with the PING query appended. A relative controller
        // URL resolves against the host page.
        requestBuilder = new RequestBuilder(RequestBuilder.GET, controllerUrl +
                FileUploadTools.getQueryString(FileUploadTools.Command.PING));
        addSelectionListener(new SelectionListener<ButtonEvent>() {

            @Override
            public void componentSelected(ButtonEvent buttonEvent) {
                // Reads fileDescriptor at click time. The window name "Raport" is fixed, so the
                // browser reuses an open window of that name for later downloads.
                Window.open(getControllerUrl() + FileUploadTools.getDownloadQueryString(fileDescriptor.getFileHandle(),
                        fileDescriptor.getFileName()),
                        "Raport",
                        "width=600,height=700,status=no,resizable=yes,scrollbars=yes,toolbar=no,location=no");
            }
        });
        // Starts disabled; the ping callback or setFileDescriptor enables it later, whichever
        // finds the other condition already met.
        disable();
        ensureControllerIsActive();
    }

    /**
     * Opens the same URL and window as a click, but does not look at the enabled state or at
     * controllerContacted.
     */
    public void triggerDownload() {
        Window.open(getControllerUrl() + FileUploadTools.getDownloadQueryString(fileDescriptor.getFileHandle(),
                fileDescriptor.getFileName()),
                "Raport",
                "width=600,height=700,status=no,resizable=yes,scrollbars=yes,toolbar=no,location=no");
    }

    private void ensureControllerIsActive() {

        try {
            // The request is asynchronous and the callback runs later. RequestException is thrown
            // at once if the request cannot be sent.
            requestBuilder.sendRequest("request oko", new RequestCallback() {
                @Override
                public void onResponseReceived(Request request, Response response) {
                    messageListener.debug("Controller is active",
                            "Ping sent to the controller. Response received: " + response.getStatusText());
                    controllerContacted = true;
                    // If no descriptor is set yet, setFileDescriptor does the enabling once one
                    // arrives.
                    if (fileDescriptor != null) {
                        enable();
                    }
                }

                @Override
                public void onError(Request request, Throwable throwable) {
                    // Covers network failures, where no response arrives. controllerContacted
                    // stays false, so the button stays disabled.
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
     * Rejects a null descriptor, or one with a null handle, and keeps the previous descriptor. A
     * valid call replaces any earlier descriptor and enables the button only if the ping has
     * already been answered.
     */
    public void setFileDescriptor(FileDescriptor fileDescriptor) {
        if (fileDescriptor != null && fileDescriptor.getFileHandle() != null) {
            this.fileDescriptor = fileDescriptor;
            if (controllerContacted) {
                enable();
            }
        } else {
            throw new IllegalArgumentException("fileDescriptor and fileDescriptor.fileHandle must not be null");
        }
    }
}
