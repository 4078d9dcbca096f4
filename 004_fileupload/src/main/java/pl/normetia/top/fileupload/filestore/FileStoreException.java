package pl.normetia.top.fileupload.filestore;

/**
 * Checked exception thrown by the file store upload, download and attach operations.
 */
public class FileStoreException extends Exception {
    public FileStoreException(String message) {
        super(message);
    }
}
