/*
 * Builds and sends one report: generateReport reads the report's ADSMReports row, creates its
 * ReportBaseClass provider by reflection, gathers the parameters and the design path, and hands
 * them to export. export compiles the .jrxml design (cached by path), fills it with the provider's
 * rows and writes the result to a file or the HTTP response. The one shared instance owns the
 * cache, so every request reuses the same compiled designs.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

/**
 * Exports reports through JasperReports as pdf (the default), csv or html: to the folder of the
 * request attribute STORAGE_PATH when it is set (for mailing), else to the response as a download.
 * The file is named by the request attribute reportFileName, else by the report's title.
 */
public class ReportExporter {

    /**
     * The single instance that getInstance returns; all requests share it and its cache of
     * designs.
     */
    private static ReportExporter exporter = new ReportExporter();

    /**
     * Compiled designs keyed by the full .jrxml path. Entries are never removed, so a design is
     * compiled once and later edits to its file are not read again.
     */
    private final Map<String, JasperReport> designs = new HashMap<String, JasperReport>();

    public static ReportExporter getInstance() {
        return exporter;
    }

    /** Exports the report whose data provider (a ReportBaseClass) its ADSMReports row names; TITLE is set to its name. */
    public void generateReport(ReportBean bean, HttpServletRequest request, HttpServletResponse response, HttpSession session, String reportId, String fileFormat)
            throws Exception {
        // reportId must be a decimal integer, or Integer.valueOf throws NumberFormatException
        // before anything is written.
        Row report = ReportHandler.getReportDetails(Integer.valueOf(reportId)).getFirstRow("ADSMReports");
        // The trimmed CLASS_NAME must name a ReportBaseClass with a public (ReportBean,
        // HttpServletRequest) constructor; otherwise the lookup or the cast throws.
        ReportBaseClass provider = (ReportBaseClass) Class.forName(((String) report.get("CLASS_NAME")).trim())
                .getConstructor(ReportBean.class, HttpServletRequest.class).newInstance(bean, request);
        // REPORT_NAME is a resource key, resolved in the bundle chosen for the request.
        String title = ResourceBundleMgr.getInstance().getBundle(request).getString((String) report.get("REPORT_NAME"));
        request.setAttribute("TITLE", title);
        Map params = new HashMap();
        params.put("TITLE", title);
        // The provider's parameters go in after TITLE, so a TITLE of its own replaces this one in
        // the report and in the default file name.
        params.putAll(provider.getReportParams());
        // For the design name UsersReport this gives <web
        // root>resources/jasperreports/jrxml/UsersReport.jrxml.
        String design = session.getServletContext().getRealPath("/") + "resources" + File.separator + "jasperreports" + File.separator + "jrxml"
                + File.separator + provider.getDesignFileName() + ".jrxml";
        export(design, params, provider.getJRDataSource(), fileFormat, request, response);
    }

    void export(String design, Map params, JRDataSource data, String fileFormat, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JasperReport report;
        // The lock stops two requests from compiling and storing the same design at once; it also
        // serializes the first compiles of different designs.
        synchronized (designs) {
            report = designs.get(design);
            if (report == null) {
                report = JasperCompileManager.compileReport(design);
                designs.put(design, report);
            }
        }
        JasperPrint print = JasperFillManager.fillReport(report, params, data);
        // Any case of csv or html is lowercased ("CSV" gives "csv"); anything else, null included,
        // gives "pdf".
        String format = "csv".equalsIgnoreCase(fileFormat) || "html".equalsIgnoreCase(fileFormat) ? fileFormat.toLowerCase() : "pdf";
        // With no reportFileName and the title "Restricted Users", the file becomes "Restricted
        // Users.pdf".
        Object name = request.getAttribute("reportFileName") == null ? params.get("TITLE") : request.getAttribute("reportFileName");
        String fileName = name + "." + format;
        String dir = (String) request.getAttribute("STORAGE_PATH");
        OutputStream out;
        if (dir != null) {
            out = new FileOutputStream(new File(dir, fileName));
        } else {
            response.setContentType("pdf".equals(format) ? "application/pdf" : "text/" + format + ";charset=UTF-8");
            // Double quotes are removed so that the name cannot end the quoted filename value
            // early.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"");
            out = response.getOutputStream();
        }
        try {
            if ("pdf".equals(format)) {
                JasperExportManager.exportReportToPdfStream(print, out);
            } else if ("csv".equals(format)) {
                JRCsvExporter csv = new JRCsvExporter();
                csv.setExporterInput(new SimpleExporterInput(print));
                csv.setExporterOutput(new SimpleWriterExporterOutput(out, "UTF-8"));
                csv.exportReport();
            } else {
                HtmlExporter html = new HtmlExporter();
                html.setExporterInput(new SimpleExporterInput(print));
                html.setExporterOutput(new SimpleHtmlExporterOutput(out, "UTF-8"));
                html.exportReport();
            }
        } finally {
            // Only the file stream this method opened is closed; the response stream is left open.
            if (dir != null) {
                out.close();
            }
        }
    }
}
