package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

/**
 * Generates a report of users for one page: each generation (ADSMReportGeneration) keeps the
 * users it found (ADSMGeneratedUsers), which are shown a page at a time and exported. The report's
 * ADSMReports row names the subclass, which finds the users.
 */
public abstract class AbstractListener {

    static final String USERS = "ADSMGeneratedUsers";

    protected Row report;
    protected Long generationId;
    protected PrintWriter writer;
    /** The page whose paging and search the rows follow. */
    protected ReportBean bean;

    public void init(HttpServletRequest request, Row report) {
        this.report = report;
    }

    /** Adds the users the report finds in the domain to the generation (ADSMGeneratedUsers rows). */
    protected abstract void findUsers(String domainName, Long generationId) throws Exception;

    /** Starts a generation of the report for the bean's domain and finds its users. */
    public void start(Integer reportId, HttpServletRequest request, ReportBean bean) throws Exception {
        this.bean = bean;
        Row generation = new Row("ADSMReportGeneration");
        generation.set("REPORT_ID", reportId);
        generation.set("LOGIN_ID", request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
        generation.set("DOMAIN_NAME", bean.get("domainName"));
        generation.set("CREATION_TIME", System.currentTimeMillis());
        generation.set("STATUS", 1);
        DataObject dobj = CommonUtil.getPersistence().constructDataObject();
        dobj.addRow(generation);
        CommonUtil.getPersistence().add(dobj);
        generationId = (Long) generation.get("GENERATION_ID");
        request.setAttribute("generationId", generationId);
        try {
            findUsers((String) bean.get("domainName"), generationId);
        } catch (Exception e) {
            setStatus(3, 1);
            throw e;
        }
        setStatus(2, 1);
    }

    /** Stops the generation: it is marked stopped unless it has ended. */
    public void stop(HttpServletRequest request) throws Exception {
        setStatus(3, 1);
    }

    private void setStatus(int status, int from) throws Exception {
        DataObject dobj = CommonUtil.getPersistence().get("ADSMReportGeneration", new Criteria(new Column("ADSMReportGeneration", "GENERATION_ID"), generationId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("ADSMReportGeneration", "STATUS"), from, QueryConstants.EQUAL)));
        if (!dobj.isEmpty()) {
            Row row = dobj.getFirstRow("ADSMReportGeneration");
            row.set("STATUS", status);
            dobj.updateRow(row);
            CommonUtil.getPersistence().update(dobj);
        }
    }

    /** Switches to the generation named by the request parameter generationId. */
    public void setGenerationId(HttpServletRequest request) {
        generationId = Long.valueOf(request.getParameter("generationId"));
    }

    public Long getGenerationId() {
        return generationId;
    }

    public void setWriter(PrintWriter writer) {
        this.writer = writer;
    }

    /**
     * The bean's searchString as a criteria on the generation's users: "COLUMN(text)" looks for the
     * text in that column of the report, plain text in the first column.
     */
    public Criteria getColumnSearchCriteria(HttpServletRequest request, ReportBean bean, ArrayList columns, ArrayList criteriaList) {
        String search = (String) bean.get("searchString");
        if (search == null || search.isEmpty()) {
            return null;
        }
        String column = ((Properties) columns.get(0)).getProperty("ATTRIB_COLUMN_NAME");
        int open = search.indexOf('(');
        if (open > 0 && search.endsWith(")")) {
            for (Object c : columns) {
                if (((Properties) c).getProperty("ATTRIB_COLUMN_NAME").equalsIgnoreCase(search.substring(0, open))) {
                    column = ((Properties) c).getProperty("ATTRIB_COLUMN_NAME");
                    search = search.substring(open + 1, search.length() - 1);
                    break;
                }
            }
        }
        return new Criteria(new Column(USERS, column), "%" + search + "%", QueryConstants.LIKE);
    }

    /** The generation's users within the search: a page of them (bean FROM_INDEX, RANGE, ascending) or all. */
    ArrayList<Map> getRows(HttpServletRequest request, ReportBean bean, ArrayList columns, boolean all) throws Exception {
        Criteria criteria = new Criteria(new Column(USERS, "GENERATION_ID"), generationId, QueryConstants.EQUAL);
        Criteria search = getColumnSearchCriteria(request, bean, columns, new ArrayList());
        SelectQuery query = new SelectQueryImpl(new Table(USERS));
        query.setCriteria(search == null ? criteria : criteria.and(search));
        query.addSortColumn(new SortColumn(new Column(USERS, ((Properties) columns.get(0)).getProperty("ATTRIB_COLUMN_NAME")), !"false".equals(bean.get("ascending"))));
        if (!all) {
            query.setRange(new Range(((Long) bean.get("FROM_INDEX")).intValue() + 1, (Integer) bean.get("RANGE")));
        }
        ArrayList<Map> rows = new ArrayList<Map>();
        for (Iterator it = CommonUtil.getPersistence().get(query).getRows(USERS); it.hasNext();) {
            Row row = (Row) it.next();
            Map values = new HashMap();
            for (Object column : row.getColumns()) {
                values.put(column, row.get((String) column) == null ? "-" : row.get((String) column));
            }
            rows.add(values);
        }
        return rows;
    }

    /** Puts a page of the generation's users ("list") and their number ("TOTAL_RECORDS") into the request. */
    public void setReportRows(HttpServletRequest request, ReportBean bean, ArrayList columns, String action) throws Exception {
        this.bean = bean;
        request.setAttribute("list", getRows(request, bean, columns, false));
        request.setAttribute("TOTAL_RECORDS", getRows(request, bean, columns, true).size());
        request.setAttribute("generationId", generationId);
    }

    /** Exports the generation's users within the search through the design, with the input parameters. */
    public void exportReport(String design, String fileFormat, ArrayList columns, Map inputParams, HttpServletRequest request, HttpServletResponse response,
            String isExport) throws Exception {
        Map params = new HashMap(inputParams);
        params.put("TITLE", request.getAttribute("reportFileName"));
        ReportExporter.getInstance().export(design, params, new JRMapCollectionDataSource((ArrayList) getRows(request, bean, columns, true)),
                fileFormat, request, response);
    }
}
