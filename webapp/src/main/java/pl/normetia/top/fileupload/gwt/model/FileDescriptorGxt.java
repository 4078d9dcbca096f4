/*
 * Keeps a file's handle, name and size on the client as entries in the GXT BaseModel property map,
 * keyed by the three constants; every getter casts its entry to String, so the size is held as
 * text.
 */
package pl.normetia.top.fileupload.gwt.model;

import com.extjs.gxt.ui.client.data.BaseModel;

import java.io.Serializable;

/**
 * GXT model holding the file descriptor properties on the client side.
 */ 
public class FileDescriptorGxt extends BaseModel implements Serializable {
    // model property keys
    public static String FILE_HANDLE = "fileHandle";
    public static String FILE_NAME = "fileName";
    public static String FILE_SIZE = "fileSize";

    public String getFileHandle() {
        return (String) get(FILE_HANDLE);
    }

    public void setFileHandle(String fileHandle) {
        set(FILE_HANDLE, fileHandle);
    }

    public String getFileName() {
        return (String) get(FILE_NAME);
    }

    public void setFileName(String fileName) {
        set(FILE_NAME, fileName);
    }

    /**
     * If anything other than a String was stored under the size key, this cast throws
     * ClassCastException.
     */
    public String getFileSize() {
        return (String) get(FILE_SIZE);
    }

    public void setFileSize(String fileSize) {
        set(FILE_SIZE, fileSize);
    }
}
