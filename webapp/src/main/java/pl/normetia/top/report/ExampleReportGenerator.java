/*
 * Formats a requested name and date range as a header row plus one data row. The output is an HTML
 * table when the type is REPORT_TYPE_HTML and CSV otherwise.
 */
package pl.normetia.top.report;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.web.util.HtmlUtils;

import pl.normetia.top.reportspringcontroller.ReportGenerator;

/**
 * The example application's ReportGenerator, handed to ReportController in top-servlet.xml: a
 * one-row report of the requested name and dates.
 */
public class ExampleReportGenerator implements ReportGenerator {

    public Object generateReport(String reportType, String reportName, Date dateFrom, Date dateThru) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // A null date throws NullPointerException from format.
        String from = df.format(dateFrom);
        String thru = df.format(dateThru);
        // The count is inclusive and truncated. Example: equal dates give 0 / 86400000 + 1 = 1,
        // and dates exactly two days apart give 3.
        long days = (dateThru.getTime() - dateFrom.getTime()) / (24L * 60 * 60 * 1000) + 1;
        if (REPORT_TYPE_HTML.equals(reportType)) {
            return "<table><tr><th>name</th><th>from</th><th>thru</th><th>days</th></tr><tr><td>" + HtmlUtils.htmlEscape(reportName)
                    + "</td><td>" + from + "</td><td>" + thru + "</td><td>" + days + "</td></tr></table>";
        }
        // Only the HTML branch escapes the name.
        return "name,from,thru,days\n" + reportName + "," + from + "," + thru + "," + days + "\n";
    }
}
