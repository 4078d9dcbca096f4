/*
 * Stores uploaded streams as files in one directory, the JVM temp directory unless setTempDir
 * replaces it, and uses the bare file name as the handle. upload writes each stream to a new,
 * uniquely named file with the fixed prefix. download accepts only plain names with that prefix,
 * resolves them against the same directory and copies the file out. Changing the directory after
 * an upload makes download look for earlier handles in the new one.
 */
package pl.normetia.top.fileupload.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pl.normetia.top.fileupload.beans.FileDescriptor;
import pl.normetia.top.fileupload.filestore.BaseFileStore;
import pl.normetia.top.fileupload.filestore.FileStoreException;

public class FileSystemBaseFileStore implements BaseFileStore {

    private static Log LOG = LogFactory.getLog(FileSystemBaseFileStore.class);

    private static final String FILE_PREFIX = "fs_store_";    

    private File tempDir;

    public FileSystemBaseFileStore() {
        tempDir = new File(System.getProperty("java.io.tmpdir"));
    }

    public void download(String fileHandle, OutputStream outputStream) throws FileStoreException {
        if(fileHandle == null)
            throw new IllegalArgumentException("fileIdentifier must not be null");

        // handles are names of files this store created inside tempDir, never paths
        if(!new File(fileHandle).getName().equals(fileHandle) || !fileHandle.startsWith(FILE_PREFIX))
            throw new FileStoreException("file not found");

        // A handle such as "../fs_store_1.tmp" was refused above, because getName yields only
        // "fs_store_1.tmp", so any handle that reaches here names a file directly inside tempDir.
        File file = new File(tempDir, fileHandle);
        InputStream is = null;
        try{
            is = new FileInputStream(file);
        }catch(FileNotFoundException e){
            LOG.error("error while downloading file " + fileHandle, e);
            throw new FileStoreException("file not found");
        }

        try{
            IOUtils.copy(is, outputStream);
            // Both streams are closed inside the try so that close failures also become
            // FileStoreException; the caller's output stream is closed too and cannot be written
            // after download returns.
            is.close();
            outputStream.close();
        }catch(IOException e){
            LOG.error("error while downloading file " + fileHandle, e);
            throw new FileStoreException("error downloading file: " + e.getMessage());
        }finally{
            // Covers the case where copy throws before is.close() runs; after a successful close,
            // a second close has no effect.
            IOUtils.closeQuietly(is);
        }

        if(LOG.isDebugEnabled())
            LOG.debug("file " + fileHandle + " downloaded");
    }

    public String upload(FileDescriptor fileDescriptor, InputStream inputStream) throws FileStoreException {
        if(inputStream == null)
            throw new IllegalArgumentException("inputStream must not be null");

        File file = null;
        OutputStream os = null;
        try{
            // With a null suffix, createTempFile appends ".tmp", so each name is the prefix,
            // random digits and ".tmp"; the file exists, empty, before any bytes are copied.
            file = File.createTempFile(FILE_PREFIX, null, tempDir);
            os = new FileOutputStream(file);

            IOUtils.copy(inputStream, os);
            os.close();

            if(LOG.isDebugEnabled()){
                if(fileDescriptor != null && fileDescriptor.getFileName() != null)
                    LOG.debug("file " + fileDescriptor.getFileName() + " uploaded into " + file.getName() + " in " + tempDir.getAbsolutePath());
                else
                    LOG.debug("file (name not specified) uploaded into " + file.getName() + " in " + tempDir.getAbsolutePath());
            }

            return file.getName();

        }catch(IOException e){
            // a file that was not written whole is not kept
            IOUtils.closeQuietly(os);
            if(file != null)
                file.delete();
            if(fileDescriptor != null && fileDescriptor.getFileName() != null)
                LOG.error("error while uploading file " + fileDescriptor.getFileName(), e);
            else
                LOG.error("error while uploading file (name not specified)", e);

            throw new FileStoreException("failed to upload file: " + e.getMessage());
        }
    }

    public void setTempDir(String tempDir) {
        this.tempDir = new File(tempDir);
    }
}
