package pl.normetia.top.fileupload.filestore;

/**
 * Checked exception thrown by the file store upload, download and attach operations.
 */
public class FileStoreException extends Exception {
    /**
     * For GWT RPC, which needs a no-argument constructor.
     */
    public FileStoreException() {
    }

    public FileStoreException(String message) {
        super(message);
    }
}
