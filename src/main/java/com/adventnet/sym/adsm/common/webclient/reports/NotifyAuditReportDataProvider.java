/*
 * Supplies audit log rows to a JasperReports export and acts as its own JRDataSource. A
 * constructor loads the rows, and getReportParams gives localized column labels, a title and the
 * generation time. next and getFieldValue then walk the rows one at a time. One constructor works
 * from a web request and form bean, the other from a report id and a property table without any
 * request. Rows are Hashtables keyed by field name, and each field value passes through the
 * resource bundle before it is returned.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.TimeZoneUtil;
import com.adventnet.sym.adsm.common.webclient.util.ExportAuditUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class NotifyAuditReportDataProvider extends ReportBaseClass{

    /**
     * Holds the rows from ExportAuditUtil; null or empty leaves dataAvailable false.
     */
    private ArrayList list =null;

    /**
     * Cursor into list that starts before the first row, so the first next() moves to row 0.
     */
    private int index=-1;
    private String reportId = "";
    
    AdventNetResourceBundle rb=null;
    SimpleDateFormat simpleDateFormat  = null;
    HashMap customDateFormatMap = new HashMap();

	public NotifyAuditReportDataProvider( ReportBean bean,HttpServletRequest hsrequest ){
		Long[] loginId =null;
		// dataAvailable becomes true only once rows have loaded. Any exception resets it to false
		// and leaves rb and the date format null if they were not reached yet.
		this.dataAvailable=false;
		try{
				this.reportId = hsrequest.getParameter("reportId");
				this.list = ExportAuditUtil.getAuditLogs(new Boolean(true), bean, hsrequest);
				if(this.list !=null && !this.list.isEmpty()){
					this.dataAvailable = true;
				}
				rb=ResourceBundleMgr.getInstance().getBundle(hsrequest);
   			customDateFormatMap = TimeZoneUtil.getCustomDateFormat(hsrequest);
				simpleDateFormat = (SimpleDateFormat)(customDateFormatMap.get("simpleDateFormat"));

		}
		catch(Exception e){
			dataAvailable=false;
			e.printStackTrace();
		}


	}

		public NotifyAuditReportDataProvider(String repId, Hashtable props){
				Long[] loginId =null; 
				this.dataAvailable=false;
				try{
					this.reportId = repId;
					// With no request available, the bundle comes from the no-argument lookup and
					// the date format from the fixed id 1.
					this.list = ExportAuditUtil.getAuditLogs(reportId,props);
					if(this.list !=null && !this.list.isEmpty()){
							this.dataAvailable = true;
					}
					rb=ResourceBundleMgr.getInstance().getBundle();
					customDateFormatMap = TimeZoneUtil.getCustomDateFormat(new Long(1));
					simpleDateFormat = (SimpleDateFormat)(customDateFormatMap.get("simpleDateFormat"));
					
				}
				catch(Exception e){
					dataAvailable=false;
					e.printStackTrace();
				}
		}

    /** "getReportParams" Method overrides the ReportBaseClass method and supplies the localized header labels and title of the report.
     *
     */
    public Map getReportParams(){
    	HashMap hm=new HashMap();
    	hm.put("reportGenTimeLabel",rb.getString("adssp.reports.common.text.generated_at"));
			// The date format is looked up again at call time rather than taken from the
			// simpleDateFormat field.
			hm.put("reportGenTimeValue",((SimpleDateFormat)(customDateFormatMap.get("simpleDateFormat"))).format(new Date(System.currentTimeMillis())));
			hm.put("name",rb.getString("adssp.reports.common.text.sam_name"));
			hm.put("action_name",rb.getString("adssp.reports.audit_rep.column.action_name"));
			hm.put("time",rb.getString("adssp.reports.common.text.audit_sent_on"));
				hm.put("domain_Name",rb.getString("adssp.common.text.domain_name")); 
				hm.put("errorMessage",rb.getString("adssp.common.text.status")); 
    	  hm.put("notificationType",rb.getString("adssp.reports.audit_rep.column.notify_type"));
				hm.put("TITLE",rb.getString("adssp.reports.audit_rep.notify_audit.title"));
				hm.put("reportDesc",rb.getString("adssp.reports.common.text.description"));
    	return hm;
    }

    public JRDataSource getJRDataSource() {
        // Returning this shares the cursor with the caller, and index is never reset, so a
        // provider can be read through only once.
        return this;
    }

    public static String ip="";

    /*  "getFieldValue" Method overrides the ReportBaseClass method and returns the localized value of the named field
     *  in the current record.
     */
    public Object getFieldValue(JRField jRField) throws JRException
    {
        String fieldname  = jRField.getName();
        // Reads the row the cursor is on, so this is valid only after next() has returned true.
        Hashtable hash  = (Hashtable)list.get(index);
        Object value    = hash.get(fieldname);
        // The value's text is used as a bundle key, so stored message keys come out localized.
        return rb.handleGetObject(value.toString());

    }

    /*  Method overrides the ReportBaseClass method and moves to the next record, returning false once all records
     *  have been read.
     */
    public boolean next() throws JRException {
        index++;
        // For example, with 3 rows the calls return true at index 0, 1 and 2, and false at 3.
        return (index < list.size());
    }

    /*  Method overrides the ReportBaseClass method and is used for setting the Design File name of the .jrxml and refers  for calling the Respective file
     *
     */
    public String getDesignFileName(){
        return "NotifyAuditReport";
    }

}
