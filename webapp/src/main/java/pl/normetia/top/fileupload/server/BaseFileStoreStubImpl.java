/*
 * Stands in for a real file store and keeps no state. upload reads one byte from the stream only
 * to log it, and returns the current time in milliseconds as the handle. download ignores the
 * handle, writes the same fixed text to the output stream and then closes it, so no handle is
 * linked to what download returns.
 */
package pl.normetia.top.fileupload.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pl.normetia.top.fileupload.beans.FileDescriptor;
import pl.normetia.top.fileupload.filestore.BaseFileStore;
import pl.normetia.top.fileupload.filestore.FileStoreException;

/**
 * Stub implementation: upload only reads the first byte, download always returns a fixed text.
 */
public class BaseFileStoreStubImpl implements BaseFileStore {

    protected static Log log = LogFactory.getLog(BaseFileStoreStubImpl.class);

    public String upload(FileDescriptor fileDescriptor, InputStream fileStream) throws FileStoreException {
        try {
            log.debug("In handler");
            // read() consumes a single byte and returns it as an int, or -1 on an empty stream;
            // the rest of the stream is left unread.
            log.debug("saving file:" + fileStream.read());
        } catch (IOException ex) {
            Logger.getLogger(BaseFileStoreStubImpl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "" + System.currentTimeMillis();
    }

    public void download(String fileHandle, OutputStream outputStream) throws FileStoreException {

        String text = "wyganiala kasia wo\u0142ki";
        InputStream is = new ByteArrayInputStream(text.getBytes());
        try {
            IOUtils.copy(is, outputStream);
        } catch (IOException e) {
            log.error("Error ", e);
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                //close silently

            }
        }

    }
}
