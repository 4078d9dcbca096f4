package pl.normetia.top.fileupload.beans;

import java.io.Serializable;

/**
 * Instance of FileDescriptor identifies a file
 * either uploading, intended for uploading or already uploaded
 * 
 * All uploaded file names and file sizes are transported to the client
 * along with fileHandles
 *
 * It is server implementation responsibility to map fileHandles to concrete file system locations
 *
 */
public class FileDescriptor implements Serializable {
	private String fileName;
	private String fileHandle;
    /**
     * Boxed so the size can be unknown. createResponse writes null as an empty field, and
     * parseResponse reads an empty field back as null.
     */
    private Long fileSize;

	@Override
	public String toString() {
		return "{" + "fileName=" + fileName + ", fileHandle=" + fileHandle + ", fileSize=" + fileSize + "}";
	}

    // bean getters / setters
    public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileHandle() {
		return fileHandle;
	}

	public void setFileHandle(String fileHandle) {
		this.fileHandle = fileHandle;
	}

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }
}
