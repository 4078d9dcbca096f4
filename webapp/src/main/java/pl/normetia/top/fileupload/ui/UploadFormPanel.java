/*
 * Upload form laid out as one horizontal row holding a delete button, the file field and the
 * upload button, with its own listener that turns upload results into events. Each uploaded
 * descriptor is fired as a LOCAL_FILE_UPLOAD event with the descriptor as data. A confirmed delete
 * fires LOCAL_FILE_DELETE with no data, so whoever listens chooses the file. Read-only mode
 * disables all three controls together.
 */
package pl.normetia.top.fileupload.ui;

import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.BaseEvent;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.event.MessageBoxEvent;
import com.extjs.gxt.ui.client.mvc.AppEvent;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.layout.HBoxLayout;
import com.extjs.gxt.ui.client.widget.layout.HBoxLayoutData;

import java.util.List;

import pl.normetia.top.fileupload.beans.FileDescriptor;

public class UploadFormPanel extends FileUploadForm {

    private boolean readOnly;
    private Button deleteButton;

    UploadFormPanel() {
        // Passes the same controller URL as FileUploadForm's default, so the inherited ping and
        // upload go to the same controller.
        super("fileUploadDownload.do");
        initWidgets();
    }

    public void displayReadOnly(boolean readOnly) {
        getFileUploadField().setEnabled(!readOnly);
        getFileUploadButton().setEnabled(!readOnly);
        // deleteButton is created during construction, so this call needs the constructor to have
        // finished.
        deleteButton.setEnabled(!readOnly);
    }

    private void initWidgets()
    {
        setHeaderVisible(false);
        setBodyBorder(false);
        setLabelAlign(FormPanel.LabelAlign.LEFT);
        setButtonAlign(Style.HorizontalAlignment.RIGHT);
        // Replaces the inherited logging listener, so a successful upload now produces events
        // instead of a log line.
        addMessageListener();

        HBoxLayout hLayout = new HBoxLayout();
        hLayout.setHBoxLayoutAlign(HBoxLayout.HBoxLayoutAlign.TOP);
        LayoutContainer tb = new LayoutContainer(hLayout);
        HBoxLayoutData hBoxLayoutData = new HBoxLayoutData();
        hBoxLayoutData.setFlex(1);
        tb.setHeight(26);

        // Clears the children that FileUploadForm added, so that the field and button can be
        // re-added in the horizontal layout in a new order.
        removeAll();
        setLayout(hLayout);
        createDeleteButton();

        add(deleteButton);
        // Only the file field gets flex 1, so it takes the width left after the two buttons.
        add(getFileUploadField(), hBoxLayoutData);
        add(getFileUploadButton());

        getFileUploadField().getMessages().setBrowseText("Przeglądaj...");
        setFieldLabel("Plik");
        setUploadButtonText("Prześlij plik");

    }

    private void addMessageListener() {
        setMessageListener(new MessageListener() {
            public void warn(String title, String warning, Throwable cause) {

            }

            public void error(String title, String error, Throwable cause) {
            }

            public void success(String title, String message, Object result) {
                List<FileDescriptor> fileDescriptors = (List<FileDescriptor>)result;
                // An empty list fires nothing. Otherwise one event goes out per descriptor, so a
                // reply with two files couples each one separately.
                if (0 == fileDescriptors.size())
                    return;
                for (FileDescriptor fileDescriptor: fileDescriptors) {
                    AppEvent appEvent = new AppEvent(EventName.LOCAL_FILE_UPLOAD.toType());
                    appEvent.setData(fileDescriptor);
                    fireEvent(EventName.LOCAL_FILE_UPLOAD.toType(), appEvent);
                }
            }

            public void debug(String title, String message) {
            }
        });
    }

    private MessageBox createCloseConfirmationBox()
    {
        MessageBox box = new MessageBox();
        box.setButtons("yesno");
        box.setIcon(MessageBox.QUESTION);
        box.setTitleHtml("Ostrzeżenie");
        box.setMessage("Czy na pewno chcesz usunąć plik?");

        box.addCallback(new Listener<MessageBoxEvent>() {
            public void handleEvent(MessageBoxEvent messageBoxEvent) {
                Button b = messageBoxEvent.getButtonClicked();
                String buttonType = b.getItemId();
                // Only Yes fires the delete event. The event carries no attachment, so listeners
                // must find the target themselves.
                if (Dialog.YES.equals(buttonType)) {
                    AppEvent event = new AppEvent(EventName.LOCAL_FILE_DELETE.toType());
                    fireEvent(event.getType(), event);
                } else if (Dialog.NO.equals(buttonType)) {
                }
            }
        });

        return box;
    }

    private void displayDeleteConfirmationBox()
    {
        MessageBox box = createCloseConfirmationBox();
        box.show();
    }

    private void createDeleteButton()
    {
        // Each click builds and shows a new confirmation box rather than reusing one.
        deleteButton = new Button("Usun plik");
        deleteButton.addListener(Events.OnClick, new Listener<BaseEvent>() {
            public void handleEvent(BaseEvent baseEvent) {
                displayDeleteConfirmationBox();
            }
        });
    }

    
}
