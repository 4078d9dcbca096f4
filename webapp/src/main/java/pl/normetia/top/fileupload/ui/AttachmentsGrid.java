/*
 * Shows the attachments of one corrective invoice in a grid and lets the user download or add
 * them. Rows come from a loader whose proxy dispatches a FIND_FILE_BUNDLE callback event carrying
 * the current invoice id under ciid, then wraps the returned descriptors as BeanModels. Nothing
 * loads until setCorrectiveInvoiceId stores an id and starts the loader. Adding a file dispatches
 * POST_FILE_UPLOAD with the same id, and that reply, like updateAttachments, replaces every row
 * with the returned list. The last selected row is kept in selectedAttachment for callers such as
 * the delete flow.
 */
package pl.normetia.top.fileupload.ui;

import com.extjs.gxt.ui.client.data.BaseListLoader;
import com.extjs.gxt.ui.client.data.BeanModel;
import com.extjs.gxt.ui.client.data.BeanModelFactory;
import com.extjs.gxt.ui.client.data.BeanModelLookup;
import com.extjs.gxt.ui.client.data.ListLoader;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

import pl.normetia.top.fileupload.beans.FileDescriptor;
import pl.normetia.top.gwt.AsyncCallbackEvent;
import pl.normetia.top.gwt.DateColumnRenderer;
import pl.normetia.top.gwt.KeyAndMouseSelectionModel;

@SuppressWarnings({"RawUseOfParameterizedType"})
public class AttachmentsGrid extends LayoutContainer {

    private Grid<BeanModel> attachmentsGrid;
    private Long correctiveInvoiceId;
    // Built once and shared by all grids; it turns FileDescriptor beans into the BeanModels that
    // the store and grid hold.
    private static final BeanModelFactory beanModelFactory = BeanModelLookup.get().getFactory(FileDescriptor.class);
    private static FileDownloadButton fileDownloadForm;
    private FileDescriptor selectedAttachment;



    AttachmentsGrid() {
        setBorders(true);
        setLayout(new FitLayout());
        initWidgets();
    }

    FileDescriptor getSelectedAttachment() {
        return selectedAttachment;
    }

    private void initWidgets() {
        fileDownloadForm = new FileDownloadButton("fileUploadDownload.do");
        ListLoader loader = new BaseListLoader(
                new RpcProxy<List<FileDescriptor>>() {
                    protected void load(Object loadConfig, final AsyncCallback callback) {
                        final AsyncCallbackEvent appEvent = new AsyncCallbackEvent(EventName.FIND_FILE_BUNDLE) {
                            public void doSuccess(Object result) {
                                List<FileDescriptor> attachments = (List<FileDescriptor>)result;
                                // The grid works on BeanModels, so the raw descriptor list is
                                // wrapped before it is handed to the loader's callback.
                                List<BeanModel> beanModels = beanModelFactory.createModel(attachments);
                                callback.onSuccess(beanModels);
                            }
                            public void doFailure(Throwable caught) {
                                callback.onFailure(caught);
                            }
                        };
                        // The id is read when the loader runs, not when the proxy is built, so
                        // each load sends the id last passed to setCorrectiveInvoiceId.
                        appEvent.setData("ciid", correctiveInvoiceId);
                        appEvent.dispatch();
                    }
                });
        ListStore listStore = new ListStore(loader);

        ColumnModel columnModel = createColumnModel();

        // create the grid to display the data
        attachmentsGrid = new Grid<BeanModel>(listStore, columnModel);
        // This must match the id of the file name column, which then takes the width the other
        // columns leave.
        attachmentsGrid.setAutoExpandColumn("fileName");
        attachmentsGrid.setBorders(true);

        attachmentsGrid.setSelectionModel(new KeyAndMouseSelectionModel<FileDescriptor>(attachmentsGrid) {
            @Override
            public void fireEvent(BeanModel beanModelSelected, boolean doubleClick, boolean mouseEvent) {
                selectedAttachment = beanModelSelected.getBean();
                // Every selection updates selectedAttachment first, but a single mouse click stops
                // here, while a double click or any non-mouse selection event goes on to download.
                // Example: mouseEvent true and doubleClick false returns; doubleClick true
                // downloads.
                if (mouseEvent && !doubleClick) return;

                String fileName = selectedAttachment.getFileName();
                // A fresh descriptor with only the name and handle is enough for the download URL.
                // setFileDescriptor rejects a null handle with IllegalArgumentException.
                FileDescriptor fileDescriptor = new FileDescriptor();
                fileDescriptor.setFileName(fileName);
                fileDescriptor.setFileHandle(selectedAttachment.getFileHandle());
                fileDownloadForm.setFileDescriptor(fileDescriptor);
                fileDownloadForm.triggerDownload();
            }
        });
        attachmentsGrid.setColumnResize(true);
        add(attachmentsGrid);
    }

    // Column ids are read as BeanModel property names of FileDescriptor, so renaming a bean
    // property means renaming its column id.
    private ColumnModel createColumnModel() {
        List<ColumnConfig> configList = new ArrayList<ColumnConfig>();
        ColumnConfig columnConfig = null;

        columnConfig = new ColumnConfig("fileName", "Nazwa pliku", 100);
        configList.add(columnConfig);

        columnConfig = new ColumnConfig("created", "Data stworzenia", 150);
        configList.add(columnConfig);
        // The renderer is set after add and still takes effect, because the list holds this same
        // ColumnConfig object.
        columnConfig.setRenderer(new DateColumnRenderer());

        columnConfig = new ColumnConfig("fileSize", "długość", 150);
        configList.add(columnConfig);

        return new ColumnModel(configList);
    }

    // The reply is the invoice's full attachment list, which replaces the rows. A failure shows
    // its message in a browser alert.
    public void coupleInvoiceWithAttachment(final FileDescriptor fileDescriptor) {
        AsyncCallbackEvent appEvent = new AsyncCallbackEvent(EventName.POST_FILE_UPLOAD) {
            public void doSuccess(Object result) {
                List<FileDescriptor> fds = (List<FileDescriptor>)result;
                updateAttachments(fds);
            }
            public void doFailure(Throwable caught) {
                Window.alert(caught.getMessage());
            }
        };
        appEvent.setData("ciid", correctiveInvoiceId);
        appEvent.setData("fd", fileDescriptor);
        appEvent.dispatch();
    }

    // The store is cleared first, so the grid shows exactly the given list instead of appending to
    // what it had.
    public void updateAttachments(List<FileDescriptor> attachments) {
        attachmentsGrid.getStore().removeAll();
        attachmentsGrid.getStore().add(beanModelFactory.createModel(attachments));
    }

    // Call this after construction to fill the grid. The id is stored before load starts so that
    // the proxy sends it.
    public void setCorrectiveInvoiceId(Long correctiveInvoiceId) {
        this.correctiveInvoiceId = correctiveInvoiceId;
        attachmentsGrid.getStore().getLoader().load();
    }
}
