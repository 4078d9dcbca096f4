package pl.normetia.top.fileupload.rpc;

import com.google.gwt.user.client.rpc.RemoteService;

import pl.normetia.top.fileupload.filestore.FileStoreRemote;

/**
 * GWT RPC service interface. All its methods come from FileStoreRemote.
 */
public interface FileStore extends RemoteService, FileStoreRemote {

}
