package pl.normetia.top.fileupload.util;

import java.util.ArrayList;
import java.util.List;

import pl.normetia.top.fileupload.beans.FileDescriptor;

/**
 * Helpers shared by the client and the filestore servlet for building query strings, and for
 * formatting and parsing the plain-text response protocol.
 */
public class FileUploadTools {
    public static final String PARAM_COMMAND = "command";
    public static final String PARAM_FILE_HANDLE = "fileHandle";
    public static final String PARAM_FILE_NAME = "fileName";
    public static final String PARAM_FILE_SIZE = "fileSize";

    /**
     * First separator to be used in responses from server
     */
    public static String SEPARATOR = " ";

    /**
     * Regular expression allowing to split strings into arrays of response
     */
    public static String SEPARATOR_REGEX = SEPARATOR;

    /**
     * Separator used to distinguish file descriptor fields (fileName, fileHandle, fileSize)
     */
    public static String RESULT_SEPARATOR = "|";

    /**
     * Regular expression allowing to split strings into arrays of response
     */
    public static String RESULT_SEPARATOR_REGEX = "\\" + RESULT_SEPARATOR;

    /**
     * Character that indicates start of the file name after "path" in Microsoft's upload
     */
    public static char MICROSOFT_SEPARATOR = '\\';

    /**
     * Character to replace all nonLetterOrDigit characters while normalizing the file name
     */
    public static char NORMALISED_CHAR = '_';

    /**
     * there are only two response statuses: SUCCESS or ERROR
     */
    public enum ResponseStatus {
        /**
         * These names are written into responses and read back with valueOf, so renaming one
         * changes the wire format.
         */
        SUCCESS, ERROR
    }

    /**
     * List of commands accepted by the filestore servlet
     */
    public enum Command {
        /**
         * A command name is sent as the command parameter and as the first word of the response,
         * then parsed with valueOf.
         */
        UPLOAD, DOWNLOAD, DELETE, INFO, PING
    }

    /**
     * Returns the query that should be sent to the servlet
     *
     * @param command
     * @return
     */
    public static String getQueryString(Command command) {
        if (command == null) {
            throw new IllegalArgumentException("command must not be null");
        }

        // An enum's toString gives the constant name, e.g. "?command=PING".
        return "?" + PARAM_COMMAND + "=" + command;
    }

    /**
     * Returns the query that should be sent to the servlet
     *
     * @param fileHandle
     * @param fileName is the expected file name that server should send
     * @return
     */
    public static String getDownloadQueryString(String fileHandle, String fileName) {
        if (fileHandle == null) {
            throw new IllegalArgumentException("fileHandle must not be null");
        }

        // A null name still produces the parameter, so the query ends in "fileName=".
        if (fileName == null) {
            fileName = "";
        }

        // Example: handle "h1" and name "a b.txt" give
        // "?command=DOWNLOAD&fileHandle=h1&fileName=a%20b.txt".
        return "?"
                + PARAM_COMMAND + "=" + Command.DOWNLOAD + "&" 
                + PARAM_FILE_HANDLE + "=" + pl.normetia.top.fileupload.tools.FileUploadTools.encode(fileHandle) + "&" 
                + PARAM_FILE_NAME + "=" + pl.normetia.top.fileupload.tools.FileUploadTools.encode(fileName);
    }


    /**
     * Formats the response back to the client
     * The result looks like: COMMAND SP STATUS followed by RESULT, where SP is a space (" ")
     * and RESULT is a string generated accordingly to the command, i.e.:
     *  - if command is UPLOAD: SP followed by the formatted list of file descriptors
     *  - otherwise: the given result string appended as is (nothing if null)
     *
     * Format of response containing information about uploaded files:
     *    sp fileName1|fileHandle1|fileSize1|fileName2|fileHandle2|fileSize2 ... where
     *          sp - is a SPace character
     *
     * All descriptor values are optional; null values are written as empty strings.
     *
     * @param command
     * @param responseStatus
     * @param result is expected to be simple String or List of FileDescriptors for UPLOAD
     * @return
     */
    public static String createResponse(Command command, ResponseStatus responseStatus, Object result) {
        if (command == null) {
            throw new IllegalArgumentException("command must not be null");
        }
        if (responseStatus == null) {
            throw new IllegalArgumentException("responseStatus must not be null");
        }
        // Command and status are separated by a single space, which parseResponse splits on.
        StringBuilder sb = new StringBuilder(command + SEPARATOR_REGEX + responseStatus);
        switch (command) {
            case UPLOAD:
                // result must be a non-null List here, or the loop throws NullPointerException. An
                // empty list writes nothing after the status, and parseResponse reports that as an
                // error.
                @SuppressWarnings("unchecked")
                List<FileDescriptor> fileDescriptors = (List<FileDescriptor>) result;

                boolean first = true;
                for (FileDescriptor fd : fileDescriptors) {
                    if (!first) {
                        sb.append(RESULT_SEPARATOR);
                    } else {
                        sb.append(SEPARATOR);
                        first = false;
                    }

                    // Values must not contain "|" for parseResponse to split them back into the
                    // same fields. Example: a second descriptor with a null size gives "UPLOAD
                    // SUCCESS a.txt|h1|12|b.txt|h2|".
                    sb.append((fd.getFileName() != null ? fd.getFileName(): "") + RESULT_SEPARATOR 
                            + (fd.getFileHandle() != null ? fd.getFileHandle(): "") + RESULT_SEPARATOR 
                            + (fd.getFileSize() != null ? fd.getFileSize(): ""));
                }
                break;
            default: // here are all simple-Strings-generating commands 
                // The string is appended right after the status with no separator, so it must
                // start with a space for parseResponse to return it as rest.
                String s = (String) result;
                if (s != null) {
                    sb.append(s);
                }
                break;
        }
        return sb.toString();
    }

    /**
     * Method to parse server response
     * see: createResponse
     *
     * @param response
     * @param error - must be non-null array of String with length equal to 1. On parse error error[0] will be set
     * @return result
     */
    public static Object parseResponse(String response, String[] error) {
        // error is an out-parameter: parse failures set error[0] and return null instead of
        // throwing.
        if (error == null || error.length != 1) {
            throw new IllegalArgumentException("error == null || error.length != 1");
        }
        if (response == null) {
            error[0] = "null response";
            return null;
        }
        // Limit 3 keeps everything after the second space as one piece, so spaces inside file
        // names survive.
        String[] array = response.split(SEPARATOR_REGEX, 3);
        if (array.length < 1) {
            error[0] = "no command found";
            return null;
        }
        Command command;
        try {
            // valueOf needs the exact constant name, and case matters.
            command = Command.valueOf(array[0]);
        } catch (IllegalArgumentException e) {
            error[0] = "unknown command: " + array[0];
            return null;
        }
        if (array.length < 2) {
            error[0] = "no response status found";
            return null;
        }
        ResponseStatus responseStatus;
        try {
            responseStatus = ResponseStatus.valueOf(array[1]);
        } catch (IllegalArgumentException e) {
            error[0] = "unknown response status: " + array[1];
            return null;
        }
        String rest = null;
        if (array.length == 3) {
            rest = array[2];
        }

        switch (command) {
            case UPLOAD:
                if (rest == null) {
                    error[0] = "error: command=" + command + ", responseStatus=" + responseStatus
                            + ": nothing after command and responseStatus";
                    return null;
                }
                // empty values may be present in the fields string; every three fields make one file descriptor
                String[] fields = rest.split(RESULT_SEPARATOR_REGEX, -1);
                List<FileDescriptor> fileDescriptors = new ArrayList<FileDescriptor>();
                // Because the split uses -1, trailing empty fields are kept, so a null last size
                // still gives a third field. An incomplete trailing group gives a descriptor with
                // only the name, or the name and handle, set.
                for (int i = 0; i < fields.length; i += 3) {
                    FileDescriptor fd = new FileDescriptor();
                    fd.setFileName(fields[i]);
                    if (fields.length > (i + 1)) {
                        fd.setFileHandle(fields[i + 1]);
                        if (fields.length > (i + 2)) {
                            if (fields[i + 2].length() > 0) {
                                // A non-numeric size throws NumberFormatException to the caller
                                // rather than setting error[0].
                                fd.setFileSize(Long.parseLong(fields[i + 2]));
                            } else {
                                fd.setFileSize(null);
                            }
                        }
                    }

                    fileDescriptors.add(fd);
                }
                return fileDescriptors;
            default: // ping, download and other servlet commands...
                return rest;
        }

    }

    /**
     * Method for swapping the Windows file path from source (fileDescriptor.getFileName() - the whole "path" and the
     * file name - as the Microsoft's IEs do) into normalized file name to send to the server.
     * The situation appears when uploading the file from IEs having full path of the uploaded file...
     *
     * @param fileDescriptor descriptor to "fix"
     */
    public static void fixFileNameMicrosoft(FileDescriptor fileDescriptor) {
        // The file name must be non-null, or the StringBuilder constructor throws
        // NullPointerException.
        StringBuilder fileName = new StringBuilder(fileDescriptor.getFileName());

        // insert fictious separator at the beginning, just to make the short names work as well
        fileName.insert(0, MICROSOFT_SEPARATOR);

        // This deletes up to but not including the last backslash, so the backslash stays and
        // later becomes '_'. Example: "C:\docs\a.txt" gives "\a.txt" and then "_a_txt", and a bare
        // "a.txt" gives the same.
        fileName.delete(0, fileName.lastIndexOf(Character.toString(MICROSOFT_SEPARATOR)));

        char[] chars = new char[fileName.length()];
        fileName.getChars(0, fileName.length(), chars, 0);
        
        fileName = new StringBuilder();

        // Every non-letter, non-digit character, dots included, becomes '_'. Letters outside ASCII
        // are kept, and the length never changes.
        for (char c : chars) {
            if (Character.isLetterOrDigit(c)) {
                fileName.append(c);
            } else {
                fileName.append(NORMALISED_CHAR);
            }
        }

        fileDescriptor.setFileName(fileName.toString());
    }
}
