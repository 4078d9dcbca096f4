/*
 * Checks the file stores directly against a JUnit temporary folder. Each store must give back
 * uploaded bytes unchanged. The default store must read a stream to its end, strip directory parts
 * from names and delete its files. The default and folder stores must refuse handles that point
 * outside their folder. Most checks go through roundTrip, which uploads DATA under a descriptor
 * built by named and downloads it by the handle returned.
 */
package pl.normetia.top.fileupload.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.normetia.top.fileupload.beans.FileDescriptor;
import pl.normetia.top.fileupload.filestore.BaseFileStore;
import pl.normetia.top.fileupload.filestore.FileStoreException;
import pl.normetia.top.fileupload.service.DefaultFileStoreImpl;

class BaseFileStoresTest {

    /**
     * A fresh folder for each test, so files from one test never reach another.
     */
    @TempDir
    Path base;

    private static final byte[] DATA = "some bytes".getBytes();

    private static FileDescriptor named(String name) {
        FileDescriptor fd = new FileDescriptor();
        fd.setFileName(name);
        return fd;
    }

    /**
     * Returns only what download writes, so a store that loses or adds bytes fails the comparison.
     */
    private static byte[] roundTrip(BaseFileStore store, String name) throws FileStoreException {
        String handle = store.upload(named(name), new ByteArrayInputStream(DATA));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.download(handle, out);
        return out.toByteArray();
    }

    @Test
    void storesGiveBackWhatWasUploaded() throws FileStoreException {
        FileSystemBaseFileStore folder = new FileSystemBaseFileStore();
        folder.setTempDir(base.toString());
        assertArrayEquals(DATA, roundTrip(folder, "a.txt"));
        // The temporary store is used without any folder setting.
        assertArrayEquals(DATA, roundTrip(new TemporaryBaseFileStore(), "a.txt"));
        DefaultFileStoreImpl store = new DefaultFileStoreImpl();
        store.setFileUploadBaseLocation(base.toString());
        assertArrayEquals(DATA, roundTrip(store, "a.txt"));
    }

    @Test
    void defaultStoreKeepsAStreamThatArrivesInPieces() throws FileStoreException {
        DefaultFileStoreImpl store = new DefaultFileStoreImpl();
        store.setFileUploadBaseLocation(base.toString());
        // between the pieces nothing is available yet, as on a network stream
        String handle = store.upload(named("a.txt"),
                new SequenceInputStream(new ByteArrayInputStream(DATA), new ByteArrayInputStream(DATA)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.download(handle, out);
        // DATA is 10 bytes, so the two pieces give 20; stopping once no bytes are available would
        // keep only the first 10.
        assertEquals("some bytessome bytes", out.toString());
    }

    @Test
    void defaultStoreKeepsFilesInItsBaseLocationAndDeletesThem() throws FileStoreException {
        DefaultFileStoreImpl store = new DefaultFileStoreImpl();
        store.setFileUploadBaseLocation(base.toString());
        // A Windows-style path: upload must cut it down to the last name and write that back into
        // the descriptor.
        FileDescriptor fd = named("C:\\dir\\a.txt");
        String handle = store.upload(fd, new ByteArrayInputStream(DATA));
        assertEquals("a.txt", fd.getFileName());
        // The handle resolves straight against the base location, so it names a file inside that
        // folder.
        assertTrue(Files.exists(base.resolve(handle)));
        store.deleteFile(handle);
        assertFalse(Files.exists(base.resolve(handle)));
    }

    @Test
    void handlesOutsideTheStoreAreRefused() throws Exception {
        Files.write(base.resolve("secret"), DATA);
        DefaultFileStoreImpl store = new DefaultFileStoreImpl();
        store.setFileUploadBaseLocation(base.resolve("store").toString());
        assertThrows(FileStoreException.class, () -> store.download("../secret", new ByteArrayOutputStream()));
        // Deleting an escaping handle throws nothing, and the outside file stays.
        store.deleteFile("../secret");
        assertTrue(Files.exists(base.resolve("secret")));
        FileSystemBaseFileStore folder = new FileSystemBaseFileStore();
        folder.setTempDir(base.toString());
        // This file does lie in the folder, but it was written directly rather than uploaded, and
        // its name is still refused as a handle.
        assertThrows(FileStoreException.class, () -> folder.download("secret", new ByteArrayOutputStream()));
    }
}
