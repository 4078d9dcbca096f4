/*
 * Wires two demos into one page when the module loads. An upload form reports each outcome as
 * "title: message" in a text line. On success it hands the first uploaded file's descriptor to a
 * download button. An attachments panel is sized and pointed at an invoice id. A dictionary combo
 * is bound to a property of a plain BaseModel, and a change listener on that model writes the
 * property into a label, so the label shows whatever the binding stores.
 */
package pl.normetia.top.example.client;

import java.util.List;

import com.extjs.gxt.ui.client.data.BaseModel;
import com.extjs.gxt.ui.client.data.ChangeEvent;
import com.extjs.gxt.ui.client.data.ChangeListener;
import com.extjs.gxt.ui.client.mvc.Dispatcher;
import com.extjs.gxt.ui.client.widget.Text;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.RootPanel;

import pl.normetia.top.dictionary.impl.gwt.client.ComboFactory;
import pl.normetia.top.dictionary.impl.gwt.client.widgets.ComboBoxWithClear;
import pl.normetia.top.dictionary.impl.gwt.client.widgets.DictionaryComboFieldBinding;
import pl.normetia.top.fileupload.beans.FileDescriptor;
import pl.normetia.top.fileupload.gwt.widgets.FileDownloadButton;
import pl.normetia.top.fileupload.gwt.widgets.FileUploadForm;
import pl.normetia.top.fileupload.gwt.widgets.MessageListener;
import pl.normetia.top.fileupload.ui.AttachmentsController;
import pl.normetia.top.fileupload.ui.AttachmentsPanel;

/**
 * The widgets' example: an upload form, a download button for the file it uploaded, and the
 * attachments of corrective invoice 1; and a dictionary combo bound to a model's property.
 */
public class Example implements EntryPoint {

    public void onModuleLoad() {
        // The attachments controller is registered with GXT's MVC Dispatcher before any widget is
        // built, so events dispatched later can reach it.
        Dispatcher.get().addController(new AttachmentsController());

        final Text messages = new Text();
        messages.setId("messages");
        final FileDownloadButton downloadButton = new FileDownloadButton();
        FileUploadForm uploadForm = new FileUploadForm();
        // The ping reply arrives after the constructor has returned, so it reaches this listener;
        // a send failure raised inside the constructor goes to the form's default listener
        // instead.
        uploadForm.setMessageListener(new MessageListener() {
            public void warn(String title, String warning, Throwable e) {
                messages.setText(title + ": " + warning);
            }

            public void error(String title, String error, Throwable e) {
                messages.setText(title + ": " + error);
            }

            public void success(String title, String message, Object result) {
                messages.setText(title + ": " + message);
                // The cast holds because FileUploadForm passes the list that parseResponse builds
                // for UPLOAD. That list has at least one descriptor, since splitting never yields
                // zero fields, so get(0) does not fail. Only the first file is offered for
                // download.
                downloadButton.setFileDescriptor(((List<FileDescriptor>) result).get(0));
            }

            // Debug messages, such as the controller ping's reply, are dropped.
            public void debug(String title, String message) {
            }
        });

        AttachmentsPanel attachmentsPanel = new AttachmentsPanel();
        attachmentsPanel.setSize(500, 250);
        attachmentsPanel.attachmentsGrid.setCorrectiveInvoiceId(1L);

        final BaseModel model = new BaseModel();
        final Text boundProperty = new Text("errorCategory = ");
        boundProperty.setId("boundProperty");
        model.addChangeListener(new ChangeListener() {
            public void modelChanged(ChangeEvent event) {
                Object errorCategory = model.get("errorCategory");
                // A null property, for example before any entry is chosen, shows as nothing after
                // the equals sign.
                boundProperty.setText("errorCategory = " + (errorCategory == null ? "" : errorCategory));
            }
        });
        // GWT's Dictionary.getDictionary throws MissingResourceException when the host page has no
        // JavaScript object named ERROR_CATEGORY.
        ComboBoxWithClear errorCategoryCombo = ComboFactory.buildStaticCombo("ERROR_CATEGORY");
        new DictionaryComboFieldBinding(errorCategoryCombo, "errorCategory").bind(model);

        RootPanel.get().add(uploadForm);
        RootPanel.get().add(messages);
        RootPanel.get().add(downloadButton);
        RootPanel.get().add(attachmentsPanel);
        RootPanel.get().add(errorCategoryCombo);
        RootPanel.get().add(boundProperty);
    }
}
