package pl.normetia.top.fileupload.filestore;

import java.io.InputStream;
import java.io.OutputStream;

import pl.normetia.top.fileupload.beans.FileDescriptor;

/**
 * By implementing BaseFileStore service must receive data from given inputStream
 * and save them to persistent storage
 *
 * Client should keep fileHandle, which can be used later to identify the file,
 * as well as get the fileData
 *
 */
public interface BaseFileStore {
	/**
	 * Saves data from stream with given name in persistent storage.
	 *
	 * @param fileDescriptor holds the data of the file
	 * @param inputStream is the stream containing data for store
	 * @return key to the store, through which it will be possible to identify given file at download
	 */
	public String upload(FileDescriptor fileDescriptor, InputStream inputStream) throws FileStoreException;

    /**
     * Looks for data file in the data storage
     *
     * @param fileHandle is the key through which the corresponding data file should be found
     * @param outputStream is the output stream to which file data will be written
     */
    public void download(String fileHandle, OutputStream outputStream) throws FileStoreException;
}
