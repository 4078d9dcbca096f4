/*
 * Keeps uploaded files wholly in memory. Each file is stored under a random UUID string, which
 * upload returns and download takes back. Contents last only as long as this instance does.
 */
package pl.normetia.top.fileupload.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.springframework.util.Assert;

import pl.normetia.top.fileupload.beans.FileDescriptor;
import pl.normetia.top.fileupload.filestore.BaseFileStore;
import pl.normetia.top.fileupload.filestore.FileStoreException;

/**
 * Temporary implementation that uploads content to local hashmap.
 */
public class TemporaryBaseFileStore implements BaseFileStore {

    /**
     * Synchronized because concurrent requests may upload and download at the same time; entries
     * are only ever added, never removed.
     */
    private Map<String, byte[]> bytesMap = Collections.synchronizedMap(new HashMap<String, byte[]>());

    public void download(String fileHandle, OutputStream outputStream) throws FileStoreException {
        byte[] outputBytes = bytesMap.get(fileHandle);
        // An unknown handle fails here with IllegalArgumentException, before any byte is written.
        Assert.notNull(outputBytes);        
        try {
            IOUtils.write(outputBytes, outputStream);
        } catch (IOException e) {
            throw new FileStoreException("error downloading file: " + e.getMessage());
        }


    }

    public String upload(FileDescriptor fileDescriptor, InputStream inputStream) throws FileStoreException {
        Assert.notNull(inputStream);
        String handle = UUID.randomUUID().toString();

        try {
            // The handle is stored only after the whole stream has been read, so a failed read
            // leaves nothing behind.
            byte[] byteArray = IOUtils.toByteArray(inputStream);
            bytesMap.put(handle, byteArray);
        } catch (IOException e) {
            throw new FileStoreException("failed to upload file: " + e.getMessage());
        }
        return handle;
    }
}
