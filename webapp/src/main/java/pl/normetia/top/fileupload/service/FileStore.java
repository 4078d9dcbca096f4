/*
 * Adds file operations to BaseFileStore: upload stores a stream and returns a handle string, which
 * download and deleteFile accept, all relative to the configured base location.
 */
package pl.normetia.top.fileupload.service;

import java.io.InputStream;
import java.io.OutputStream;

import pl.normetia.top.fileupload.beans.FileDescriptor;
import pl.normetia.top.fileupload.filestore.BaseFileStore;
import pl.normetia.top.fileupload.filestore.FileStoreException;

public interface FileStore extends BaseFileStore {

    void deleteFile(String fileHandle);

    void download(final String fileHandle, OutputStream outputStream) throws FileStoreException;

    void setFileUploadBaseLocation(String fileUploadBaseLocation);

    String upload(FileDescriptor fileDescriptor, InputStream inputStream) throws FileStoreException;
}
