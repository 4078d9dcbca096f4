/*
 * GWT RPC service bound at the relative path fileStore; all of its methods come from
 * FileStoreRemote.
 */
package pl.normetia.top.fileupload.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import pl.normetia.top.fileupload.filestore.FileStoreRemote;

@RemoteServiceRelativePath("fileStore")
public interface FileStore extends RemoteService, FileStoreRemote {

}
