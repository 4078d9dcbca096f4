/*
 * Routes three GXT event types to the FileStore RPC service. The constructor registers the types,
 * and handleEvent picks the matching service method by event code. It builds that method's
 * RequestBuilder with the event itself as the callback, then sends it. Every handled event must be
 * an AsyncCallbackEvent, or the cast throws ClassCastException.
 */
package pl.normetia.top.fileupload.ui;

import com.extjs.gxt.ui.client.mvc.AppEvent;
import com.extjs.gxt.ui.client.mvc.Controller;
import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestException;

import pl.normetia.top.fileupload.rpc.FileStore;
import pl.normetia.top.fileupload.rpc.FileStoreAsync;
import pl.normetia.top.gwt.AsyncCallbackEvent;

/**
 * Hands the events of AttachmentsGrid and AttachmentsPanel to the FileStore RPC service; the event
 * itself is the callback. Register it with GXT's Dispatcher.
 */
public class AttachmentsController extends Controller {

    private final FileStoreAsync fileStore = GWT.create(FileStore.class);

    public AttachmentsController() {
        registerEventTypes(EventName.FIND_FILE_BUNDLE.toType(), EventName.POST_FILE_UPLOAD.toType(),
                EventName.POST_DELETE_FILE.toType());
    }

    @Override
    public void handleEvent(AppEvent event) {
        AsyncCallbackEvent callback = (AsyncCallbackEvent) event;
        RequestBuilder request;
        // FIND_FILE_BUNDLE and POST_FILE_UPLOAD get their own calls; any other code,
        // POST_DELETE_FILE included, reaches the delete call.
        switch (EventName.fromCode(event.getType().getEventCode())) {
            case FIND_FILE_BUNDLE:
                // The Long stored under "ciid" is passed on as is.
                request = fileStore.getAttachmentsForCorrectiveInvoice(event.<Long>getData("ciid"), callback);
                break;
            case POST_FILE_UPLOAD:
                request = fileStore.attachFileToCorrectiveInvoice(event.<Long>getData("ciid"), event.getData("fd"), callback);
                break;
            default:
                request = fileStore.deleteAttachment(event.getData("attachment"), callback);
        }
        try {
            // The request is only built above, and nothing reaches the server until send runs
            // here.
            request.send();
        } catch (RequestException e) {
            // A send that fails before leaving the browser still reports through the event, so the
            // listener hears of failures either way.
            callback.onFailure(e);
        }
    }
}
