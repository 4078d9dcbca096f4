/*
 * Boots the webapp's dispatcher from its context file once for the class. Mock requests sent
 * through it check the PING, UPLOAD and DOWNLOAD commands, the RPC servlet's invoice attachments
 * and the CSV report. The request helper builds both the query string and the parameters from one
 * string. The send helper sets the servlet path before calling service. All tests share one
 * temporary folder and one dispatcher, so files written by one test remain for the next.
 */
package pl.normetia.top.fileupload.server.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.servlet.DispatcherServlet;

import pl.normetia.top.fileupload.beans.FileDescriptor;
import pl.normetia.top.fileupload.server.FileStoreServlet;
import pl.normetia.top.fileupload.tools.FileUploadTools;

/**
 * The webapp's DispatcherServlet with its own context XML (WEB-INF/top-servlet.xml).
 */
public class UploadDownloadControllerTest {

    /**
     * Static so that the folder exists when BeforeAll runs, and every test shares it.
     */
    @TempDir
    static Path base;

    static DispatcherServlet servlet;

    @BeforeAll
    static void startDispatcher() throws Exception {
        // Set before init, since the context is built during init, and uploads are then found in
        // this folder.
        System.setProperty("fileUploadBaseLocation", base.toString());
        servlet = new DispatcherServlet();
        servlet.setContextConfigLocation("file:src/main/webapp/WEB-INF/top-servlet.xml");
        // The name top is the one the RPC servlet later refers to through its dispatcherServlet
        // init parameter.
        servlet.init(new MockServletConfig(new MockServletContext(), "top"));
    }

    static MockHttpServletResponse send(MockHttpServletRequest request) throws Exception {
        // Uses the whole URI as the servlet path, so the mapping sees paths such as
        // /fileUploadDownload.do.
        request.setServletPath(request.getRequestURI());
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    static MockHttpServletRequest request(String method, String uri, String query) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
        request.setQueryString(query);
        // Each pair must contain '=', or reading index 1 throws; values are added without URL
        // decoding.
        for (String pair : query.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            request.addParameter(nameAndValue[0], nameAndValue[1]);
        }
        return request;
    }

    @Test
    @SuppressWarnings("unchecked")
    void pingUploadAndDownload() throws Exception {
        assertEquals("PING SUCCESS",
                send(request("GET", "/fileUploadDownload.do", "command=PING")).getContentAsString());

        // A URI with an extra leading path segment must still reach the upload command.
        MockHttpServletRequest upload = request("POST", "/module/fileUploadDownload.do", "command=UPLOAD");
        upload.setContentType("multipart/form-data; boundary=XyZ");
        // Two parts: x.txt with the 7 bytes of hello x, and a Windows path ending in y.txt with 2
        // bytes; each part ends with CRLF before the next boundary, and the closing boundary
        // carries trailing dashes.
        upload.setContent(("--XyZ\r\nContent-Disposition: form-data; name=\"a\"; filename=\"x.txt\"\r\n\r\nhello x\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"b\"; filename=\"C:\\docs\\y.txt\"\r\n\r\nyy\r\n"
                + "--XyZ--\r\n").getBytes(StandardCharsets.US_ASCII));
        String reply = send(upload).getContentAsString();
        String[] error = new String[1];
        // parseResponse returns the descriptors and puts any error text into error[0], which must
        // stay null.
        List<FileDescriptor> files = (List<FileDescriptor>) FileUploadTools.parseResponse(reply, error);
        assertEquals(null, error[0], reply);
        assertEquals(2, files.size());
        assertEquals("x.txt", files.get(0).getFileName());
        assertEquals("y.txt", files.get(1).getFileName());
        assertEquals(Long.valueOf(7), files.get(0).getFileSize());
        assertEquals(Long.valueOf(2), files.get(1).getFileSize());
        assertTrue(Files.exists(base.resolve(files.get(1).getFileHandle())));

        MockHttpServletResponse download = send(request("GET", "/fileUploadDownload.do",
                "command=DOWNLOAD&fileHandle=" + files.get(0).getFileHandle() + "&fileName=x.txt"));
        assertEquals("hello x", download.getContentAsString());
        assertEquals("attachment; filename=x.txt", download.getHeader("Content-Disposition"));
    }

    @Test
    void attachmentsOfAnInvoiceThroughTheRpcServlet() throws Exception {
        FileStoreServlet rpc = new FileStoreServlet();
        // Shares the dispatcher's servlet context; the init parameter names the dispatcher
        // registered as top.
        MockServletConfig config = new MockServletConfig(servlet.getServletContext(), "fileStore");
        config.addInitParameter("dispatcherServlet", "top");
        rpc.init(config);
        FileDescriptor first = stored("first.txt");
        FileDescriptor second = stored("second.txt");
        rpc.attachFileToCorrectiveInvoice(7L, first);
        // Attaching returns the invoice's whole list, which here holds both files.
        assertEquals(2, rpc.attachFileToCorrectiveInvoice(7L, second).size());
        assertEquals("second.txt", rpc.getAttachmentsForCorrectiveInvoice(7L).get(1).getFileName());

        // Deleting returns the remaining attachments and removes only the deleted attachment's
        // file.
        List<FileDescriptor> rest = rpc.deleteAttachment(first);
        assertEquals(1, rest.size());
        assertEquals("second.txt", rest.get(0).getFileName());
        assertTrue(Files.notExists(base.resolve(first.getFileHandle())));
        assertTrue(Files.exists(base.resolve(second.getFileHandle())));
    }

    /**
     * Writes the file straight into the base folder under the handle rpc- plus the name, bypassing
     * the upload command.
     */
    private static FileDescriptor stored(String name) throws Exception {
        FileDescriptor fd = new FileDescriptor();
        fd.setFileName(name);
        fd.setFileHandle("rpc-" + name);
        Files.write(base.resolve(fd.getFileHandle()), name.getBytes());
        return fd;
    }

    @Test
    void uploadThatIsNotMultipartAnswersError() throws Exception {
        MockHttpServletRequest upload = request("POST", "/fileUploadDownload.do", "command=UPLOAD");
        upload.addParameter("a", "b");
        String reply = send(upload).getContentAsString();
        // A request that is not multipart gets a text reply with an error prefix instead of a list
        // of files.
        assertTrue(reply.startsWith("UPLOAD ERROR "), reply);
    }

    @Test
    void csvReportFromTheExampleGenerator() throws Exception {
        MockHttpServletResponse response = send(request("GET", "/report.do",
                "type=csv&from=2026-01-01&thru=2026-01-31&name=sales"));
        assertEquals("application/csv; charset=UTF-8", response.getHeader("Content-Type"));
        assertEquals("attachment; filename=report.csv", response.getHeader("Content-Disposition"));
        // The days column counts both ends of the range: the first to the thirty-first of a month
        // gives 31.
        assertEquals("name,from,thru,days\nsales,2026-01-01,2026-01-31,31\n", response.getContentAsString());
    }
}
