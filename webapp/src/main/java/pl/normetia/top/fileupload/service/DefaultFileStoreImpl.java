/*
 * Saves uploaded streams as temp files under a base directory, streams them back or deletes them
 * by handle, and keeps an in-memory map from corrective invoice id to attached file descriptors. A
 * handle is the stored file's name relative to fileUploadBaseLocation, and resolveHandle rejects
 * any handle that normalizes outside that directory or to the directory itself. The attachment
 * methods synchronize on this instance and share the map; deleteAttachment also deletes the stored
 * file.
 */
package pl.normetia.top.fileupload.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.normetia.top.fileupload.beans.FileDescriptor;
import pl.normetia.top.fileupload.filestore.FileStoreException;
import pl.normetia.top.fileupload.filestore.FileStoreRemote;

/**
 * Default File Store Implementation
 */
public class DefaultFileStoreImpl implements FileStore, FileStoreRemote {

    /**
     * Read on every file call, so a change applies to the next call; a relative path resolves
     * against the working directory.
     */
    public String fileUploadBaseLocation;

    /**
     * Bytes copied per read and write in download and upload.
     */
    private final static int BUFLEN = 128;

    /**
     * The attachments of each corrective invoice, by invoice id.
     */
    private final Map<Long, List<FileDescriptor>> attachments = new HashMap<Long, List<FileDescriptor>>();

    /**
     * Stays silent both for handles rejected by resolveHandle and for files that do not exist,
     * because the result of delete is ignored.
     */
    public void deleteFile(String fileHandle) {
        try {
            resolveHandle(fileHandle).delete();
        } catch (FileNotFoundException ex) {
            // handle does not name a file inside the base location
        }
    }

    /**
     * Paths compare by name elements: with base "/up", handle "../etc/x" normalizes to "/etc/x"
     * and is rejected, "/upload2/x" is not under "/up", and "" or "." equals the base and is
     * rejected. The returned File is not normalized.
     */
    private File resolveHandle(String fileHandle) throws FileNotFoundException {
        // Appending "." and normalizing gives the absolute base directory with no trailing "."
        // element.
        Path base = new File(fileUploadBaseLocation, ".").getAbsoluteFile().toPath().normalize();
        File file = new File(fileUploadBaseLocation, fileHandle);
        Path target = file.getAbsoluteFile().toPath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new FileNotFoundException(fileHandle);
        }
        return file;
    }

    /**
     * The output stream is left open for the caller. Both a rejected handle and a missing file
     * arrive as FileNotFoundException and are wrapped with it as the cause.
     */
    public void download(String fileHandle, OutputStream outputStream) throws FileStoreException {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(resolveHandle(fileHandle));
            byte buffy[] = new byte[BUFLEN];
            int bytesRead;
            while (inputStream.available() > 0) {
                bytesRead=inputStream.read(buffy);
                outputStream.write(buffy, 0, bytesRead);
            }
        } catch (FileNotFoundException ex) {
            FileStoreException x = new FileStoreException(ex.getMessage());
            x.initCause(ex);
            throw x;
        } catch (IOException ex) {
            FileStoreException x = new FileStoreException(ex.getMessage());
            x.initCause(ex);
            throw x;
        } finally {
            // An exception thrown here replaces any exception already leaving the try block.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ex) {
                FileStoreException x = new FileStoreException(ex.getMessage());
                x.initCause(ex);
                throw x;
            }
        }
    }

    /**
     * Changes the descriptor's file name to the prefix-stripped client name and returns the temp
     * file's name, which is the handle for download and deleteFile.
     */
    public String upload(FileDescriptor fileDescriptor, InputStream inputStream) throws FileStoreException {
        FileOutputStream writer = null;
        File tempFile = null;
        boolean stored = false;
        // drop any Windows-style directory prefix from the client-supplied name
        StringBuilder fileName = new StringBuilder(fileDescriptor.getFileName());
        char winFix = '\\';
        char normalChar = '_';
        fileName.insert(0, winFix);
        // The inserted backslash guarantees lastIndexOf finds one, and it is deleted with the
        // prefix: "C:\dir\a.txt" and "a.txt" both become "a.txt".
        fileName.delete(0, fileName.lastIndexOf(Character.toString(winFix)) + 1);
        // The descriptor keeps the readable name; only the temp file name gets the sanitized form.
        fileDescriptor.setFileName(fileName.toString());
        // replace every non-alphanumeric character for use in the temp file name
        char[] chars = new char[fileName.length()];
        fileName.getChars(0, fileName.length(), chars, 0);
        // After this loop, "a.txt" becomes "a_txt".
        fileName = new StringBuilder();
        for (char c : chars) {
            if (Character.isLetterOrDigit(c)) {
                fileName.append(c);
            } else {
                fileName.append(normalChar);
            }
        }

        try {
            // The file is created in fileUploadBaseLocation. Only its name is returned, not its
            // full path.
            tempFile = File.createTempFile("ewka" + fileName.toString(), ".plik", new File(fileUploadBaseLocation));

            writer = new FileOutputStream(tempFile);

            byte buffy[] = new byte[BUFLEN];
             int bytesRead;
            // read until the end of the stream, which a network stream may reach only after
            // available() has answered 0
            while ((bytesRead = inputStream.read(buffy)) != -1) {
                writer.write(buffy, 0, bytesRead);
                // Flushing after every chunk pushes each chunk to the file as soon as it is read.
                writer.flush();
            }
            // Set only after the loop reaches -1, so any exception leaves it false and the finally
            // block deletes the partial file.
            stored = true;
        } catch (FileNotFoundException ex) {
            FileStoreException x = new FileStoreException(ex.getMessage());
            x.initCause(ex);
            throw x;
        } catch (IOException ex1) {
            FileStoreException x = new FileStoreException(ex1.getMessage());
            x.initCause(ex1);
            throw x;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ex1) {
                FileStoreException x = new FileStoreException(ex1.getMessage());
                x.initCause(ex1);
                throw x;
            }
            // a file that was not written whole is not kept
            if (!stored && tempFile != null) {
                tempFile.delete();
            }
        }
        // Reached only without an exception, so tempFile is not null here.
        return tempFile.getName();
    }

    /**
     * Returns a copy, so callers cannot change the stored list; an unknown id gives a new empty
     * list.
     */
    public synchronized List<FileDescriptor> getAttachmentsForCorrectiveInvoice(Long invoiceId) {
        List<FileDescriptor> invoiceAttachments = attachments.get(invoiceId);
        return invoiceAttachments == null ? new ArrayList<FileDescriptor>() : new ArrayList<FileDescriptor>(invoiceAttachments);
    }

    /**
     * The same descriptor may be added more than once; the result is a snapshot of that invoice's
     * list after the add.
     */
    public synchronized List<FileDescriptor> attachFileToCorrectiveInvoice(Long invoiceId, FileDescriptor fileDescriptor) throws FileStoreException {
        if (!attachments.containsKey(invoiceId)) {
            attachments.put(invoiceId, new ArrayList<FileDescriptor>());
        }
        attachments.get(invoiceId).add(fileDescriptor);
        return getAttachmentsForCorrectiveInvoice(invoiceId);
    }

    /**
     * Matches by handle across all invoices, so only the first descriptor found with that handle
     * is removed, and its file is deleted. When nothing matches, a new empty list is returned.
     */
    public synchronized List<FileDescriptor> deleteAttachment(FileDescriptor fileDescriptor) {
        for (Map.Entry<Long, List<FileDescriptor>> invoice : attachments.entrySet()) {
            for (FileDescriptor attachment : invoice.getValue()) {
                if (attachment.getFileHandle().equals(fileDescriptor.getFileHandle())) {
                    // Returning right after this removal means the loop never resumes over the
                    // changed list, so it throws no ConcurrentModificationException.
                    invoice.getValue().remove(attachment);
                    deleteFile(attachment.getFileHandle());
                    return getAttachmentsForCorrectiveInvoice(invoice.getKey());
                }
            }
        }
        return new ArrayList<FileDescriptor>();
    }

    public void setFileUploadBaseLocation(String fileUploadBaseLocation) {
        this.fileUploadBaseLocation = fileUploadBaseLocation;
    }
}
