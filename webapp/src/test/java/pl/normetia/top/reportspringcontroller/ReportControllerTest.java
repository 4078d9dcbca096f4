/*
 * Calls the report controller directly with mock requests and a stub generator. It checks the
 * messages of refused requests and the bytes written for an accepted one.
 */
package pl.normetia.top.reportspringcontroller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class ReportControllerTest {

    /**
     * Builds a request from the given parameters, leaving name out when it is null. It returns the
     * message of the IllegalArgumentException the controller must throw. The stub generator keeps
     * these checks independent of real report output.
     */
    private static String failure(String type, String from, String thru, String name) {
        ReportController controller = new ReportController();
        controller.setReportGenerator((reportType, reportName, dateFrom, dateThru) -> "report");
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/report.do");
        request.addParameter("type", type);
        request.addParameter("from", from);
        request.addParameter("thru", thru);
        if (name != null) {
            request.addParameter("name", name);
        }
        return assertThrows(IllegalArgumentException.class,
                () -> controller.handleRequest(request, new MockHttpServletResponse())).getMessage();
    }

    @Test
    void badRequestsAreRefused() {
        // Each case breaks one rule: a missing name, a thru date not in year-month-day form, and
        // an unsupported type.
        assertTrue(failure("csv", "2026-01-01", "2026-01-31", null).contains("'name' should be specified"));
        assertTrue(failure("csv", "2026-01-01", "31.01.2026", "sales").contains("'thru' has value '31.01.2026'"));
        assertTrue(failure("pdf", "2026-01-01", "2026-01-31", "sales").contains("unsupported report type 'pdf'"));
    }

    @Test
    void reportIsWrittenInTheCharsetItsHeaderDeclares() throws Exception {
        // the build runs these tests with a platform charset other than UTF-8
        ReportController controller = new ReportController();
        // Non-ASCII letters make a wrong charset show up as different bytes.
        controller.setReportGenerator((reportType, reportName, dateFrom, dateThru) -> "Łódź");
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/report.do");
        request.addParameter("type", "html");
        request.addParameter("from", "2026-01-01");
        request.addParameter("thru", "2026-01-31");
        request.addParameter("name", "sales");
        MockHttpServletResponse response = new MockHttpServletResponse();
        controller.handleRequest(request, response);
        // Compares bytes rather than text, so the check does not depend on how the mock decodes
        // its content.
        assertArrayEquals("Łódź".getBytes(StandardCharsets.UTF_8), response.getContentAsByteArray());
    }
}
