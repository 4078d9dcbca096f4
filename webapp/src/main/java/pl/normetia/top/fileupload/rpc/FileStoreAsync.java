/*
 * Asynchronous counterpart of FileStore for GWT RPC. Each method returns a RequestBuilder, so GWT
 * prepares the call without sending it, and the caller must send the builder.
 */
package pl.normetia.top.fileupload.rpc;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.user.client.rpc.AsyncCallback;

import pl.normetia.top.fileupload.beans.FileDescriptor;

public interface FileStoreAsync {

    RequestBuilder getAttachmentsForCorrectiveInvoice(Long invoiceCorrectionId, AsyncCallback callback);

    RequestBuilder attachFileToCorrectiveInvoice(Long invoiceCorrectionId, FileDescriptor fileDescriptor, AsyncCallback callback);

    RequestBuilder deleteAttachment(FileDescriptor attachment, AsyncCallback callback);

}
