package pl.normetia.top.fileupload.tools;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import pl.normetia.top.fileupload.beans.FileDescriptor;

/**
 * Tools for converting the data between a string format and an apropriate
 * object structure <br>
 * Three formats of a message string are used: query string format, extended
 * query string format and response string format. <br>
 * <br>
 * Query string format - a string consisting of a query attributes and values<br>
 * example:<br>
 * "?param1=value1&p2=value2"<br>
 * <br>
 * Extended query string format - a string consisting of a command, followed by
 * query string format<br>
 * commands:<br>
 * <ul>
 * <li>upload</li>
 * <li>download</li>
 * <li>delete</li>
 * <li>info</li>
 * <li>ping</li>
 * </ul>
 * example:<br>
 * "upload?command=download&p1=v1&p2=v2"<br>
 * <br>
 * Response string format - a string starting with an original command, then
 * response status (SUCCESS or ERROR) and a content if SUCCESS was responded,
 * result message if ERROR was responded<br>
 * examples:<br>
 * <ul>
 * <li>upload SUCCESS|file1.txt|aab38c0f7ef6d18bce1a4595ad1ad8e549168411b3fd24
 * 4d289f1c828bfd1916|345|file2.txt|
 * bb6dd4e54fc0eb57021f52159lfcd5e657fb7b6ca0768b
 * 04802bb718d137012e|325665</li>
 * <li>upload ERROR file_to_big</li>
 * </ul>
 * <br>
 * Tools defined in this class, when performing conversion, one may get an
 * object decoded from a string, which is not what is expected. In such a case,
 * the user supplied array of error flags (String[1]) is filled with an error
 * description. When <code>null</code> passed in place of an array for error
 * flag, an <code>IllegalArgumentException</code> is thrown. <br>
 * 
 * 
 */
public class FileUploadTools {

	public enum ResponseStatus {
		SUCCESS, ERROR
	}

	public enum Command {
		UPLOAD, DOWNLOAD, DELETE, INFO, PING
	}

	public static final String PARAM_COMMAND = "command";
	public static final String PARAM_FILE_HANDLE = "fileHandle";
	// optional parameters
	public static final String PARAM_FILE_NAME = "fileName";
	public static final String PARAM_FILE_SIZE = "fileSize";

	/**
	 * String separating command and response status in response string
	 */
	public static String SEPARATOR = " ";

	/**
	 * Regular expression string representing a SEPARATOR
	 */
	public static String SEPARATOR_REGEX = " ";

	/**
	 * Regular expression string representing a RESULT_SEPARATOR
	 */
	public static String RESULT_SEPARATOR_REGEX = "\\|";

	/**
	 * String separating subsequent result elements in response string.
	 */
	public static String RESULT_SEPARATOR = "|";

	/**
	 * Converts the <code>command</code> to query string
	 * 
	 * @param command
	 *            value to convert; may not be <code>null</code>
	 * @return the converted query
	 */
	public static String getQueryString(Command command) {
		if (command == null) {
			throw new IllegalArgumentException("command must not be null");
		}
		return "?command=" + command;
	}

	/**
	 * Converts the <code>fileHandle</code> and <code>fileName</code> to query
	 * string
	 * 
	 * @param fileHandle
	 *            value to convert; may not be <code>null</code>
	 * @param fileName
	 *            value to convert; may be <code>null</code>
	 * @return the converted query
	 */
	public static String getDownloadQueryString(String fileHandle,
			String fileName) {
		if (fileHandle == null) {
			throw new IllegalArgumentException("fileHandle must not be null");
		}
		// An empty name keeps the fileName parameter present in every download query.
		if (fileName == null) {
			fileName = "";
		}
		return "?command=" + Command.DOWNLOAD + "&" + PARAM_FILE_HANDLE + "=" + encode(fileHandle) + "&"
				+ PARAM_FILE_NAME + "=" + encode(fileName);
	}

	/**
	 * Encodes <code>value</code> for a query string as java.net.URLEncoder does with UTF-8, which
	 * GWT does not emulate: letters, digits and "-_.*" stay, any other byte becomes "%XX".
	 * 
	 * @param value
	 *            value to encode; may not be <code>null</code>
	 * @return the encoded value
	 */
	public static String encode(String value) {
		StringBuilder sb = new StringBuilder();
		for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
				sb.append((char) c);
			} else {
				sb.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
			}
		}
		return sb.toString();
	}

	/**
	 * Converts the <code>command</code>, <code>responseStatus</code> and
	 * <code>result</code> to response string
	 * 
	 * @param command
	 *            command that initiated the response; may not be
	 *            <code>null</code>
	 * @param responseStatus
	 *            status of the response; may not be <code>null</code>
	 * @param result
	 *            value to convert; it must be a non-null
	 *            <code>List<FileDescriptor></code> if
	 *            <code>command == Command.UPLOAD</code>, or a String (possibly
	 *            <code>null</code>) otherwise; it must be a non-null String if
	 *            <code>responseStatus == ERROR</code>
	 * @return the converted string response
	 */
	public static String createResponse(Command command, ResponseStatus responseStatus, Object result) {
		if (command == null) {
			throw new IllegalArgumentException("command must not be null");
		}
		if (responseStatus == null) {
			throw new IllegalArgumentException("responseStatus must not be null");
		}
		// SEPARATOR_REGEX and SEPARATOR both hold a single space, so the command and status are
		// split apart again by parseResponse.
		StringBuilder sb = new StringBuilder(command + FileUploadTools.SEPARATOR_REGEX + responseStatus);
		if (responseStatus.equals(ResponseStatus.ERROR)) { // result is a String
			// result must be non-null here, since toString is called on it.
			sb.append(FileUploadTools.SEPARATOR + result.toString());
		} else { // responseStatus == SUCCESS
			switch (command) {
			case UPLOAD:
				List<FileDescriptor> fileDescriptors = (List<FileDescriptor>) result;
				// Only the first descriptor is preceded by a space; later ones are joined with
				// "|", so all triples form the single third part that parseResponse splits. An
				// empty list yields just "UPLOAD SUCCESS", which parseResponse rejects.
				boolean first = true;
				for (FileDescriptor fd : fileDescriptors) {
					if (!first) {
						sb.append(FileUploadTools.RESULT_SEPARATOR);
					} else {
						sb.append(FileUploadTools.SEPARATOR);
						first = false;
					}
					// Null fields become empty strings so each descriptor keeps its three slots;
					// on parsing, an empty size becomes null, but an empty name or handle stays
					// empty.
					sb.append((fd.getFileName() != null ? fd.getFileName() : "") + FileUploadTools.RESULT_SEPARATOR
							+ (fd.getFileHandle() != null ? fd.getFileHandle() : "") + FileUploadTools.RESULT_SEPARATOR
							+ (fd.getFileSize() != null ? fd.getFileSize() : ""));
				}
				break;
			default: // result is a String
				String s = (String) result;
				// A null result yields only the command and status, which parseResponse returns as
				// null.
				if (s != null) {
					sb.append(FileUploadTools.SEPARATOR + s);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Converts response string to an appropriate result. If <code>command</code> ==
	 * upload, result is a
	 * <code>List<FileDescriptor></code>, else result is a String
	 * 
	 * @param response
	 *            string to convert
	 * @param error
	 *            this array is used to return error symbol; may not be
	 *            <code>null</code>
	 * @return result that can be either a
	 *         <code>List<FileDescriptor></code> or a String - depending on the
	 *         command; <code>null</code> if a conversion error was
	 *         encountered or ERROR was responded
	 * @throws IllegalArgumentException
	 *             if array passed for error is <code>null</code> or does not hold
	 *             exactly one element
	 */
	public static Object parseResponse(String response, String[] error) {
		if ((error == null) || (error.length != 1)) {
			throw new IllegalArgumentException("error == null || error.length != 1");
		}
		if (response == null) {
			error[0] = "null response";
			return null;
		}
		// The limit of 3 keeps any spaces after the status inside the third part, so "UPLOAD ERROR
		// file too big" gives the message "file too big".
		String[] array = response.split(FileUploadTools.SEPARATOR_REGEX, 3);
		// check if command exists
		Command command;
		ResponseStatus responseStatus;
		String rest = null;
		if (array.length < 1) {
			error[0] = "no command found";
			return null;
		}
		try {
			// valueOf matches only the exact upper-case constant name, which is what
			// createResponse writes, so "UPLOAD" parses and "upload" is reported as unknown.
			command = Command.valueOf(array[0]);
		} catch (IllegalArgumentException iae) {
			error[0] = "unknown command: " + array[0];
			return null;
		}
		// check if response status exists
		if (array.length < 2) {
			error[0] = "no response status found";
			return null;
		}
		// rest stays null only when nothing follows the status; "PING SUCCESS " yields an empty
		// rest instead.
		if (array.length == 3) {
			rest = array[2];
		}
		try {
			responseStatus = ResponseStatus.valueOf(array[1]);
			if (responseStatus.equals(ResponseStatus.ERROR)) {
				// The error text may be null when an ERROR response carries no message.
				error[0] = rest;
				return null;
			}
		} catch (IllegalArgumentException iae) {
			error[0] = "unknown response status: " + array[1];
			return null;
		}
		switch (command) {
		case UPLOAD:
			if (rest == null) {
				error[0] = "error: command=" + command + ", responseStatus=" + responseStatus
						+ ": nothing after command and responseStatus";
				return null;
			}
			// The limit of -1 keeps trailing empty fields, so "a|h|" gives three fields with an
			// empty size rather than two.
			String[] fields = rest.split(FileUploadTools.RESULT_SEPARATOR_REGEX, -1);
			List<FileDescriptor> fileDescriptors = new ArrayList<FileDescriptor>();
			// Fields are read in groups of name, handle and size, e.g. "f1|h1|345|f2|h2|325665"
			// gives two descriptors; a short last group leaves its handle or size unset.
			for (int i = 0; i < fields.length; i += 3) {
				FileDescriptor fd = new FileDescriptor();
				fd.setFileName(fields[i]);
				if (fields.length > i + 1) {
					fd.setFileHandle(fields[i + 1]);
					if (fields.length > i + 2) {
						if (fields[i + 2].length() > 0) {
							// A size that is not a decimal long throws NumberFormatException,
							// which is not caught here and reaches the caller.
							fd.setFileSize(Long.parseLong(fields[i + 2]));
						} else {
							fd.setFileSize(null);
						}
					}
				}
				fileDescriptors.add(fd);
			}
			return fileDescriptors;
		default: // result is a String
			return rest;
		}
	}
}
