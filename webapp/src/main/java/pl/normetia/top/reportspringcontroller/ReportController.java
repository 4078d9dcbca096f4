/*
 * Serves a report over HTTP. It reads the report type, the report name and a from/thru date range
 * from request parameters, and rejects any missing or unparseable value with
 * IllegalArgumentException. It then asks the ReportGenerator for the report and sets headers for
 * the type. Finally it either passes the report to a view under the model key "report" or writes
 * its toString text straight into the body. The parameter names, the date pattern and the
 * generator are bean properties set through the setters.
 */
package pl.normetia.top.reportspringcontroller;

import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class ReportController extends AbstractController {
    private final static Log LOGGER = LogFactory.getLog(ReportController.class);

    /**
     * These are default request parameter names; the setters below let configuration rename them
     * without touching the handler.
     */
    private String reportTypeParameterName = "type";
    private String dateFromParameterName = "from";
    private String dateThruParameterName = "thru";
    private String reportNameParameterName = "name";

    private String dateFormat = "yyyy-MM-dd";

    /**
     * Must be injected before the first request, because handleRequestInternal calls it without a
     * null check.
     */
    private ReportGenerator reportGenerator;

    protected ModelAndView handleRequestInternal(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
        String reportType = httpServletRequest.getParameter(this.reportTypeParameterName);
        ensureNotNull(reportType, reportTypeParameterName);

        // A fresh formatter per request keeps the non-thread-safe SimpleDateFormat out of shared
        // state, and it also picks up any pattern set since the last request.
        DateFormat df = new SimpleDateFormat(this.dateFormat);
        String dateFromStr = httpServletRequest.getParameter(this.dateFromParameterName);
        ensureNotNull(dateFromStr, this.dateFromParameterName);
        // Parsed with the configured pattern; a value that cannot be parsed surfaces as
        // IllegalArgumentException from getDate.
        Date dateFrom = getDate(dateFromStr, this.dateFromParameterName, df);
        String dateToStr = httpServletRequest.getParameter(this.dateThruParameterName);
        ensureNotNull(dateToStr, this.dateThruParameterName);
        Date dateThru = getDate(dateToStr, this.dateThruParameterName, df);

        String reportName = httpServletRequest.getParameter(this.reportNameParameterName);
        ensureNotNull(reportName, this.reportNameParameterName);

        // The report is generated before the type is checked, so an unsupported type still reaches
        // the generator and is only rejected afterwards by setResponseHeaders.
        Object report = this.reportGenerator.generateReport(reportType, reportName, dateFrom, dateThru);

        // Headers are set before any body write, because once the output stream is written the
        // response may be committed and headers set later are lost.
        setResponseHeaders(reportType, reportName, dateFrom, dateThru, httpServletResponse);

        String viewName = this.getViewName(reportType, reportName, dateFrom, dateThru);
        // A non-null name from a subclass override renders the report through that view; the
        // default getViewName yields null.
        if (viewName != null) {
            ModelAndView view = new ModelAndView(viewName);
            view.addObject("report", report);
            return view;
        } else {
            // no view: the report's text is written straight to the response
            if (report != null) {
                OutputStream os = httpServletResponse.getOutputStream();
                // in the charset that the Content-Type header declares
                IOUtils.copy(new StringReader(report.toString()), os, StandardCharsets.UTF_8);
            }
            // Returning null tells Spring MVC the response is already complete, so no view is
            // resolved; a null report leaves an empty body with only the headers.
            return null;
        }
    }

    protected void setResponseHeaders(String reportType, String reportName, Date dateFrom, Date dateThru, HttpServletResponse httpServletResponse) {
        // The comparison is exact and case-sensitive, so "CSV" falls through to the exception.
        if (ReportGenerator.REPORT_TYPE_CSV.equals(reportType)) {
            httpServletResponse.addHeader("Content-Type", "application/csv; charset=UTF-8");
            // The attachment disposition makes browsers save CSV output as report.csv, while HTML
            // gets no disposition and is shown inline.
            httpServletResponse.setHeader("Content-Disposition", "attachment; filename=report.csv");
        } else if (ReportGenerator.REPORT_TYPE_HTML.equals(reportType)){
            httpServletResponse.addHeader("Content-Type", "text/html; charset=UTF-8");
        } else {
            throw new IllegalArgumentException("unsupported report type '" + reportType + "'; supported report types are: '"
                    + ReportGenerator.REPORT_TYPE_CSV + "', '" + ReportGenerator.REPORT_TYPE_HTML + "'");
        }
    }

    /**
     * Returns the view used to render the report, or null to write the report directly.
     */
    protected String getViewName(String reportType, String reportName, Date dateFrom, Date dateThru) {
        // Subclasses override this to choose a view from the type, name or dates.
        return null;
    }

    private Date getDate(String date, String parameterName, DateFormat dateFormatInstance) {
        try {
            // A ParseException is rethrown as IllegalArgumentException naming the parameter, its
            // raw value and the expected pattern.
            return dateFormatInstance.parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("http parameter '" + parameterName + "' has value '" + date
                    + "' which is not a date in following format: '" + this.dateFormat + "'");
        }
    }

    /**
     * Only null is rejected, so an empty value passes. For example, a request with no "from"
     * parameter fails with "http parameter 'from' should be specified".
     */
    private void ensureNotNull(String parameterValue, String parameterName) {
        if (parameterValue == null) {
            throw new IllegalArgumentException("http parameter '" + parameterName + "' should be specified");
        }
    }

    public String getReportTypeParameterName() {
        return reportTypeParameterName;
    }

    public void setReportTypeParameterName(String reportTypeParameterName) {
        this.reportTypeParameterName = reportTypeParameterName;
    }

    public String getDateFromParameterName() {
        return dateFromParameterName;
    }

    public void setDateFromParameterName(String dateFromParameterName) {
        this.dateFromParameterName = dateFromParameterName;
    }

    public String getDateThruParameterName() {
        return dateThruParameterName;
    }

    public void setDateThruParameterName(String dateThruParameterName) {
        this.dateThruParameterName = dateThruParameterName;
    }

    public String getReportNameParameterName() {
        return reportNameParameterName;
    }

    public void setReportNameParameterName(String reportNameParameterName) {
        this.reportNameParameterName = reportNameParameterName;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * Takes effect on the next request, since each call to handleRequestInternal builds its
     * formatter from this pattern.
     */
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public ReportGenerator getReportGenerator() {
        return reportGenerator;
    }

    public void setReportGenerator(ReportGenerator reportGenerator) {
        this.reportGenerator = reportGenerator;
    }
}
