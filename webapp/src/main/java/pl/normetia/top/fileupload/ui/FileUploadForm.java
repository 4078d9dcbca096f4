/*
 * Form that posts a chosen file as multipart data to the upload/download controller and reports
 * the result to a MessageListener. The constructor disables the upload button and sends a PING GET
 * to the controller, and any response enables the button. A submit happens only when the form is
 * valid and a file is chosen. The Submit event passes the returned HTML to prepareSubmitResults,
 * which filters error pages, strips a pre wrapper, unescapes entities and parses the descriptors.
 * On success the parsed list reaches the listener as its result object, and setMessageListener
 * lets subclasses replace that listener.
 */
package pl.normetia.top.fileupload.ui;

import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FormEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FileUploadField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;

import java.util.List;

import pl.normetia.top.fileupload.beans.FileDescriptor;
import pl.normetia.top.fileupload.tools.FileUploadTools;

public class FileUploadForm extends FormPanel {

    private final String controllerUrl;
    private final FileUploadField fileUploadField;
    private final Button fileUploadButton;
    private final RequestBuilder requestBuilder;
    /**
     * Logs to GWT by default. The ping, the upload button and every result check report through
     * this field, and setMessageListener replaces it.
     */
    private MessageListener messageListener = new GwtLogMessageListener();
    public static final String RPCUPLOADDOWNLOADCONTROLLER = "fileUploadDownload.do";

    public FileUploadForm() {
        this(RPCUPLOADDOWNLOADCONTROLLER);
    }

    public FileUploadForm(String controllerUrl) {
        this.controllerUrl = controllerUrl;

        requestBuilder = new RequestBuilder(RequestBuilder.GET, controllerUrl + FileUploadTools.getQueryString(FileUploadTools.Command.PING));

        // The action is the module base URL plus the controller URL plus the UPLOAD query string.
        // A multipart POST is needed for the file field to send its content.
        setAction(GWT.getModuleBaseURL() + controllerUrl + FileUploadTools.getQueryString(FileUploadTools.Command.UPLOAD));
        setEncoding(Encoding.MULTIPART);
        setMethod(Method.POST);

        addListener(Events.Submit, new Listener<FormEvent>() {
            public void handleEvent(FormEvent formEvent) {
                GWT.log(formEvent.getResultHtml(), null);
                prepareSubmitResults(formEvent.getResultHtml());
            }
        });

        //fileselector field
        fileUploadField = new FileUploadField();

        fileUploadField.setFieldLabel("Plik");
        // This name is the multipart part name under which the server receives the file.
        fileUploadField.setName("fileuploadfield");

        fileUploadField.addListener(Events.Change, new Listener<ComponentEvent>() {
            public void handleEvent(ComponentEvent be) {
                GWT.log("CHANGE EVENT", null);
            }
        });

        fileUploadButton = new Button("Upload file", new SelectionListener<ButtonEvent>() {
            public void componentSelected(ButtonEvent buttonEvent) {
                // Both checks are needed: isValid applies the field rules, while a null value
                // means no file was chosen. When either fails, a warning goes through error
                // instead of a submit.
                if (isValid() && fileUploadField.getValue() != null) {
                    submit();
                } else {
                    messageListener.error("Warning", "File upload field should not be empty", null);
                }
            }
        });

        fileUploadButton.disable();

        add(fileUploadField);
        addButton(fileUploadButton);

        ensureControllerIsActive();
    }

    private void ensureControllerIsActive() {
        try {
            requestBuilder.sendRequest("request oko", new RequestCallback() {
                public void onResponseReceived(Request request, Response response) {
                    messageListener.debug("Controller is active", "Ping sent to the controller. Response received: " + response.getStatusText());
                    // The button is enabled on any response, whatever its status. Without a
                    // response it stays disabled.
                    fileUploadButton.enable();
                }

                public void onError(Request request, Throwable throwable) {
                    messageListener.error("Controller error", "Error sending ping to the controller", throwable);
                }
            });
        } catch (RequestException e) {
            // RequestException means the request could not be started at all, unlike onError,
            // which reports a request that failed in flight.
            messageListener.error("Controller error", "error contacting the controller", e);
        }
    }

    /**
     * Checks are plain substring tests in a fixed order: null or "404", then "505", then "Status
     * 1:", then parsing. A reply containing "404" anywhere, other than the controller's own UPLOAD
     * reply, is reported as an error.
     */
    private void prepareSubmitResults(String resultHtml) {
        // The controller's own reply, which may hold these digits in a file name, handle or size.
        String upload = FileUploadTools.Command.UPLOAD + FileUploadTools.SEPARATOR;
        boolean uploadReply = resultHtml != null && (resultHtml.startsWith(upload) || resultHtml.startsWith("<pre>" + upload));
        // && binds before ||, so a null reply is caught first and contains is never called on
        // null. An UPLOAD reply skips the 404 test.
        if (resultHtml == null || !uploadReply && resultHtml.contains("404")) {
            messageListener.error("Controller error", "Controller not found. Probably bad fileupload configuration.", null);
            return;
        }
        if (!uploadReply && resultHtml.contains("505")) {
            messageListener.error("Controller error", "Controller error. See server logs", null);
            return;
        }
        if (!uploadReply && resultHtml.contains("Status 1:")) {
            messageListener.error("Controller error", resultHtml, null);
            return;
        }
        // Example: <pre>ab</pre> has length 13, so substring(5, 7) yields ab. The 5 and 6 are the
        // lengths of the opening and closing tags.
        if (resultHtml.startsWith("<pre>") && resultHtml.endsWith("</pre>")) {
            resultHtml = resultHtml.substring(5, resultHtml.length()-6); //leave every line of response without leading <pre> and ending </pre>
            GWT.log("result without <pre>...</pre>: " + resultHtml, null);
        }
        // The reply is read as the page's HTML, where "<", ">" and "&" in a file name stand escaped.
        resultHtml = resultHtml.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");

        // This one-slot array lets parseResponse pass back an error text. It is read only when
        // parseResponse returns null.
        String[] error = new String[1];
        List<FileDescriptor> fileDescriptors =
            (List<FileDescriptor>)FileUploadTools.parseResponse(resultHtml, error);
        if (fileDescriptors == null) {
            messageListener.error("Error response", error[0], null);
            return;
        }

        // The parsed list goes out as the result object, and UploadFormPanel's listener casts it
        // back to a list.
        messageListener.success("Success", "Your file was uploaded: " + resultHtml, fileDescriptors);
    }

    // ------------------- client api ------------------

    public void setFieldLabel(String label) {
        fileUploadField.setFieldLabel(label);
    }

    public void setUploadButtonText(String text) {
        fileUploadButton.setText(text);
    }

    public void setBrowseButtonText(String text) {
        fileUploadField.getMessages().setBrowseText(text);
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public FileUploadField getFileUploadField() {
        return fileUploadField;
    }

    public Button getFileUploadButton() {
        return fileUploadButton;
    }

}
