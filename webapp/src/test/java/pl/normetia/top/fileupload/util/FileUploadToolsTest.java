/*
 * Passes a handle and a file name full of query characters through getDownloadQueryString and a
 * raw URI parse, showing each value is escaped so that it comes back whole.
 */
package pl.normetia.top.fileupload.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FileUploadToolsTest {

    @Test
    void downloadQueryKeepsTheWholeHandleAndName() {
        String query = URI.create("http://127.0.0.1/fileUploadDownload.do"
                + FileUploadTools.getDownloadQueryString("h 1&2", "a&b #1 50%.txt")).getRawQuery();
        Map<String, String> parameters = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            // Values are split on '&' first and decoded only afterwards, so any unescaped & in a
            // value would cut it, and an unescaped # would end the query early.
            parameters.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
        }
        assertEquals("DOWNLOAD", parameters.get(FileUploadTools.PARAM_COMMAND));
        assertEquals("h 1&2", parameters.get(FileUploadTools.PARAM_FILE_HANDLE));
        assertEquals("a&b #1 50%.txt", parameters.get(FileUploadTools.PARAM_FILE_NAME));
    }
}
