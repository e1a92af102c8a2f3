/*
 * Lists a domain's restricted users for export: the constructor loads all rows at once from
 * RestrictUsersUtil.getUsers, as maps, and records whether there are any. The provider is its own
 * JRDataSource and passes next and getFieldValue to the wrapped map source, so a field is looked
 * up by its name in each row's map.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.webclient.util.RestrictUsersUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

/** The users of the page's domain barred from the program, for export. */
public class RestrictedUsersDataProvider extends ReportBaseClass {

    /**
     * A forward-only cursor over the loaded rows; each call to next moves it one row.
     */
    private final JRMapCollectionDataSource rows;

    public RestrictedUsersDataProvider(ReportBean bean, HttpServletRequest request) throws Exception {
        rows = new JRMapCollectionDataSource(RestrictUsersUtil.getUsers(true, request, bean));
        dataAvailable = rows.getRecordCount() > 0;
    }

    /**
     * No parameters, so the exporter's TITLE is left as it is.
     */
    public Map getReportParams() {
        return new HashMap();
    }

    /**
     * The report is filled through next and getFieldValue below, not by handing out the map
     * source.
     */
    public JRDataSource getJRDataSource() {
        return this;
    }

    public Object getFieldValue(JRField field) throws JRException {
        return rows.getFieldValue(field);
    }

    public boolean next() throws JRException {
        return rows.next();
    }

    /**
     * Resolves to UsersReport.jrxml in the designs folder.
     */
    public String getDesignFileName() {
        return "UsersReport";
    }
}
