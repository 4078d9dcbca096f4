/*
 * Stacks the attachments grid above the upload form and connects the two through events that the
 * form fires. A LOCAL_FILE_UPLOAD event hands the new descriptor to the grid, which couples it
 * with the invoice. A LOCAL_FILE_DELETE event deletes the grid's current selection through a
 * POST_DELETE_FILE callback event whose reply replaces the grid rows. Read-only mode only toggles
 * the form's controls.
 */
package pl.normetia.top.fileupload.ui;

import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.mvc.AppEvent;
import com.extjs.gxt.ui.client.util.Margins;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.layout.VBoxLayout;
import com.extjs.gxt.ui.client.widget.layout.VBoxLayoutData;

import java.util.List;

import pl.normetia.top.fileupload.beans.FileDescriptor;
import pl.normetia.top.gwt.AsyncCallbackEvent;

public class AttachmentsPanel extends ContentPanel {

    public AttachmentsGrid attachmentsGrid;
    private UploadFormPanel attachmentsUploadFormPanel;
    private Long correctiveInvoiceId;

    public AttachmentsPanel() {
        setFrame(true);
        initWidgets();
    }

    public void displayReadOnly(boolean readOnly) {
        attachmentsUploadFormPanel.displayReadOnly(readOnly);
    }

    private void initWidgets()
    {
        VBoxLayout vLayout = new VBoxLayout();
        vLayout.setVBoxLayoutAlign(VBoxLayout.VBoxLayoutAlign.STRETCH);
        setLayout(vLayout);

        setHeadingHtml("Załączniki");

        attachmentsUploadFormPanel = new UploadFormPanel();
        attachmentsGrid = new AttachmentsGrid();

        VBoxLayoutData vData = new VBoxLayoutData(new Margins(0, 0, 3, 0));

        add(attachmentsGrid, vData);
        vData.setFlex(1);
        add(attachmentsUploadFormPanel, vData);

        addListeners();
    }

    private void addListeners() {
        // The form fires this once per uploaded descriptor, with that descriptor as the event
        // data.
        attachmentsUploadFormPanel.addListener(EventName.LOCAL_FILE_UPLOAD.toType(), new Listener<AppEvent>() {
            public void handleEvent(AppEvent be) {
                FileDescriptor fileDescriptor = be.getData();
                attachmentsGrid.coupleInvoiceWithAttachment(fileDescriptor);
            }
        });

        attachmentsUploadFormPanel.addListener(EventName.LOCAL_FILE_DELETE.toType(), new Listener<AppEvent>() {
            public void handleEvent(AppEvent be) {
                FileDescriptor attachment = attachmentsGrid.getSelectedAttachment();
                // The confirmation event carries no data, so the target is the grid's current
                // selection. With nothing selected, a confirmed delete does nothing.
                if (null != attachment)
                    deleteAttachment(attachment);
            }
        });
    }

    /**
     * The attachment is sent under the key attachment; on success the returned list becomes the
     * grid's whole content.
     */
    public void deleteAttachment(FileDescriptor attachment) {
        AsyncCallbackEvent<List<FileDescriptor>> appEvent = new AsyncCallbackEvent<List<FileDescriptor>>(EventName.POST_DELETE_FILE) {
            public void doSuccess(List<FileDescriptor> result) {
                attachmentsGrid.updateAttachments(result);
            }
            public void doFailure(Throwable caught) {
            }
        };
        appEvent.setData("attachment", attachment);
        appEvent.dispatch();
    }
}
