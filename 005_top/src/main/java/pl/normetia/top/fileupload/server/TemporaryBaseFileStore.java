package pl.normetia.top.fileupload.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Random;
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

    private HashMap<String, byte[]> bytesMap = new HashMap<String, byte[]>();

    public void download(String fileHandle, OutputStream outputStream) throws FileStoreException {
        byte[] outputBytes = bytesMap.get(fileHandle);
        Assert.notNull(outputBytes);        
        try {
            IOUtils.write(outputBytes, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    public String upload(FileDescriptor fileDescriptor, InputStream inputStream) throws FileStoreException {
        Assert.notNull(inputStream);
        Random random = new Random(15L);
        String handle = UUID.randomUUID().toString();

        try {
            byte[] byteArray = IOUtils.toByteArray(inputStream);
            bytesMap.put(handle, byteArray);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return handle;
    }
}
