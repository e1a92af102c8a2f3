package com.adventnet.sym.adsm.common.webclient.reports;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

/**
 * A report exported at once (ReportExporter): it gives the rows, the parameters (labels, title)
 * and the name of the .jrxml design that shows them.
 */
public abstract class ReportBaseClass implements JRDataSource {

    /** Whether the report found any row. */
    protected boolean dataAvailable;

    public abstract Map getReportParams();

    public abstract JRDataSource getJRDataSource();

    /** The design's file name without .jrxml, under resources/jasperreports/jrxml of the web application. */
    public abstract String getDesignFileName();
}
