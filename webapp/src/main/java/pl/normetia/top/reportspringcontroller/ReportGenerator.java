/*
 * Contract for producing a report object from a type, name and date range, plus the two accepted
 * type values.
 */
package pl.normetia.top.reportspringcontroller;

import java.util.Date;

public interface ReportGenerator {

    public final static String REPORT_TYPE_CSV = "csv";
    public final static String REPORT_TYPE_HTML = "html";

    public Object generateReport(String reportType, String reportName, Date dateFrom, Date dateThru);
}
