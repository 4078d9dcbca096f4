/*
 * A GXT multipart form with one file field and a button that posts the chosen file to the
 * controller's UPLOAD URL and reads the reply. On construction it also pings the controller with a
 * GET and only reports the outcome. When the submit finishes, the Submit event passes the reply
 * HTML to prepareSubmitResults. That method screens the reply for error markers, strips a pre
 * wrapper and HTML escapes, and parses it into file descriptors through FileUploadTools. It
 * reports success with the list or an error to the replaceable message listener.
 */
package pl.normetia.top.fileupload.gwt.widgets;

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

    /**
     * Titles passed to the message listener with each report.
     */
    public static final String WARNING_MSG = "Uwaga";
    public static final String ERROR_MSG = "BŁĄD";
    public static final String INFO_MSG = "Informacja";
    public static final String SUCCES_MSG = "Sukces";

    private final String controllerUrl;
    private final FileUploadField fileUploadField;
    private final Button fileUploadButton;
    private final RequestBuilder requestBuilder;
    private MessageListener messageListener = new GwtLogMessageListener();

    public FileUploadForm() {
        this("fileUploadDownload.do");
    }

    public FileUploadForm(String controllerUrl) {
        this.controllerUrl = controllerUrl;
        // The ping URL has no module base prefix, so it resolves against the host page. The form
        // action below is prefixed with GWT.getModuleBaseURL().
        requestBuilder = new RequestBuilder(RequestBuilder.GET, controllerUrl +
                FileUploadTools.getQueryString(FileUploadTools.Command.PING));

        String moduleBase = GWT.getModuleBaseURL();
        setAction(moduleBase + controllerUrl + FileUploadTools.getQueryString(FileUploadTools.Command.UPLOAD));
        // Multipart encoding with POST is what makes the browser send the file contents rather
        // than just the file name.
        setEncoding(Encoding.MULTIPART);
        setMethod(Method.POST);

        // The server reply reaches this handler as HTML text. It is logged raw before
        // interpretation.
        addListener(Events.Submit, new Listener<FormEvent>() {
            @Override
            public void handleEvent(FormEvent formEvent) {
                GWT.log(formEvent.getResultHtml(), null);
                prepareSubmitResults(formEvent.getResultHtml());
            }
        });

        fileUploadField = new FileUploadField();
        fileUploadField.setFieldLabel("Plik");
        // The multipart part for the file is posted under this name.
        fileUploadField.setName("fileuploadfield");
        fileUploadField.addListener(Events.Change, new Listener<ComponentEvent>() {
            @Override
            public void handleEvent(ComponentEvent componentEvent) {
            }
        });

        fileUploadButton = new Button("Prześlij plik", new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent buttonEvent) {
                // Submits only when the form validates and a file is chosen; otherwise it warns
                // and sends nothing.
                if (isValid() && fileUploadField.getValue() != null) {
                    submit();
                } else {
                    messageListener.warn(WARNING_MSG, "Nie wybrano żadnego pliku.", null);
                }
            }
        });

        add(fileUploadField);
        addButton(fileUploadButton);

        // The ping result is only reported. Unlike the download button, it does not gate the
        // upload button.
        ensureControllerIsActive();
    }

    private void ensureControllerIsActive() {
        try {
            requestBuilder.sendRequest("request oko", new RequestCallback() {
                @Override
                public void onResponseReceived(Request request, Response response) {
                    messageListener.debug(INFO_MSG, "Kontroler atywny. Odpowiedź z serwera: " + response.getStatusText());
                }

                @Override
                public void onError(Request request, Throwable throwable) {
                    messageListener.error(ERROR_MSG, "Nie wykryto kontrolera po stronie serwera.", throwable);
                }
            });
        } catch (RequestException e) {
            messageListener.error(ERROR_MSG, "Błąd połączenia z kontrolerem po stronie serwera", e);
        }
    }

    /**
     * The checks are substring matches applied in order: null or any "404", then "505", then
     * "Status 1:". Any reply containing one of these, other than the controller's own UPLOAD
     * reply, is reported as an error.
     */
    private void prepareSubmitResults(String resultHtml) {
        // The controller's own reply, which may hold these digits in a file name, handle or size.
        String upload = FileUploadTools.Command.UPLOAD + FileUploadTools.SEPARATOR;
        // Marks the controller's own UPLOAD reply, bare or inside pre. For example, a file named
        // "report404.txt" would otherwise trip the 404 check.
        boolean uploadReply = resultHtml != null && (resultHtml.startsWith(upload) || resultHtml.startsWith("<pre>" + upload));
        // && binds tighter than ||, so a null reply is always reported here. A non-null reply is
        // reported only when it is not an upload reply and contains "404".
        if (resultHtml == null || !uploadReply && resultHtml.contains("404")) {
            messageListener.error(ERROR_MSG, "Nie znaleziono kontrolera. Prawdopodobnie bład konfiguracji.", null);
            return;
        }

        if (!uploadReply && resultHtml.contains("505")) {
            messageListener.error(ERROR_MSG, "Bład kontrolera. Więcej informacji w logach serwerowych.", null);
            return;
        }

        if (!uploadReply && resultHtml.contains("Status 1:")) {
            messageListener.error(ERROR_MSG, "Błąd kontrolera. Treść odpowiedzi z serwera: " + resultHtml, null);
            return;
        }

        // usuwa otaczające tagi <pre>...</pre>
        if (resultHtml.startsWith("<pre>") && resultHtml.endsWith("</pre>")) {
            // 5 and 6 are the lengths of "<pre>" and "</pre>". "<pre>X</pre>" has length 12, so
            // substring(5, 6) gives "X".
            resultHtml = resultHtml.substring(5, resultHtml.length() - 6);
            GWT.log("result without <pre>...</pre>: " + resultHtml, null);
        }
        // The reply is read as the page's HTML, where "<", ">" and "&" in a file name stand escaped.
        resultHtml = resultHtml.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");

        // One-slot array that parseResponse can write a message into; it is read only when the
        // result is null. The unescape above replaces &amp; last, so a name sent as "&amp;lt;"
        // comes out as "&lt;", not "<".
        String[] error = new String[1];
        // The raw List cast lets the result be used as a list of FileDescriptor.
        List<FileDescriptor> fileDescriptors = (List) FileUploadTools.parseResponse(resultHtml, error);
        if (fileDescriptors == null) {
            messageListener.error(ERROR_MSG, "Błąd z kontrolera: " + error[0], null);
        } else {
            // The parsed descriptors go to the listener as the result object.
            messageListener.success(SUCCES_MSG, "Plik przesłany.", fileDescriptors);
        }
    }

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
