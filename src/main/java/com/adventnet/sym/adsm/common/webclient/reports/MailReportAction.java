/*
 * Exports a report into a storage directory and mails it, optionally zipped, through
 * ReportHandler.mailToAdmin, then returns the mail status as response elements. The report id
 * picks one of two export paths. Most ids go through ReportExporter with the form bean. The rest
 * go through the bean's listener, which renders a JasperReports design file after export settings
 * are merged into its input parameters. Both paths set "reportFileName" and "STORAGE_PATH" on the
 * request before exporting. The mail properties table collects the recipients, subject, attachment
 * type, schedule name and directory as the steps run.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.ZipUtility;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class MailReportAction  extends DispatchAction
{
     public ActionForward mailReport(ActionMapping mapping, ActionForm form, HttpServletRequest hsReq, HttpServletResponse hsResp) throws Exception
     {
          Logger out    = Logger.getLogger("MailReportAction");
          out.log(Level.INFO,"Mailing the reports Starts");
          try
          {
        	  HttpSession session = hsReq.getSession();
          		String dir = hsReq.getParameter("storagePath");
          		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(hsReq);
          		// param and key are parallel arrays: the request parameter at each index fills the
          		// mail property at the same index, e.g. mailIds becomes EMAIL_ID. A missing
          		// parameter makes Hashtable.put throw NullPointerException, which ends in the
          		// failure response in the catch below.
          		String[] param = { "mailIds", "adSub", "adMsg"};
          		String[] key = { "EMAIL_ID", "MAIL_SUBJECT", "MAIL_CONTENT" };
          		Hashtable mailProps = new Hashtable();
          		for (int i = 0; i < param.length; i++)
          		{
          			mailProps.put(key[i], hsReq.getParameter(param[i]));
          		}
          		String fileFormat = hsReq.getParameter("fileFormat");
          		String reportId = hsReq.getParameter("reportId");
          		// A missing or non-numeric reportId throws NumberFormatException here and also
          		// ends in the failure response.
          		Integer reportIdInt = Integer.parseInt(reportId);
          		String isZip=hsReq.getParameter("isZip");
          		// The attachment defaults to a plain file. isZip="true" switches it to ZIP, and
          		// the same flag later zips the directory.
          		mailProps.put("ATTACHMENT_TYPE", "FILE" );
          		String fileName = "ADSSPReports";
          		if("true".equals(isZip)){
          			  mailProps.put("ATTACHMENT_TYPE", "ZIP" );        		  
          		}     		    
          		ReportBean bean = (ReportBean)form;
          		// Ids 301 to 308 read their criteria from the "RestrictedBean" session attribute
          		// instead of the submitted form.
          		if(reportIdInt > 300 && reportIdInt < 309){
          			bean = (ReportBean)session.getAttribute("RestrictedBean"); 
          		}      		
          		// Ids 10 to 300, 306, and 309 upward take the ReportExporter path. For example,
          		// 306 gets in only through the explicit check, while 305 and 307 fall to the
          		// listener branch, as do all ids below 10.
          		if (reportIdInt >= 10 && (reportIdInt <= 300 || reportIdInt >= 309 || reportIdInt == 306))
          		{
          			// Report 306 needs the OU list of the first selected domain as the "ouList"
          			// request attribute, taken from the session bean chosen above.
          			if(reportIdInt == 306)
          			{
          				String[] domains = (String[])bean.get("domains");
          				if(domains != null && domains.length > 0)
          				{
          					Hashtable domainOUList = (Hashtable)bean.get("domainOUList");
          					hsReq.setAttribute("ouList", (ArrayList)domainOUList.get(domains[0]));
          				}
          			}
          			String domainName =(String) bean.get("domainName");
          			// Appends "_" and the bean's domain name unless there is none or the id is
          			// 111; e.g. domain "dom1" gives the report name plus "_dom1".
          			fileName =  ReportHandler.getSSPReportName(reportId) + (domainName!=null && !"111".equals(reportId) ? "_"+domainName : "" ); 
          			hsReq.setAttribute("reportFileName", fileName);
    				// makeDirectory's result replaces dir, so the exporter and the mail step both
    				// use the directory it returns.
    				dir = SchedulerHandler.makeDirectory(fileName,dir);		    			
    				hsReq.setAttribute("STORAGE_PATH", dir);
    							
          			ReportExporter.getInstance().generateReport(bean, hsReq, hsResp, session, reportId, fileFormat);
          			// TITLE is read back from the request, so the schedule name depends on the
          			// exporter having set it.
          			mailProps.put("SCHEDULE_NAME", (String)hsReq.getAttribute("TITLE"));
          		}
          		else
          		{
          			JSONObject exportSettings = new JSONObject();
          			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
          			Map inputParams = (HashMap) bean.get("inputParams");
          			AbstractListener listener = bean.getListener();
          			Long generationId = listener.getGenerationId();
          			ReportHandler.getGeneratedReportDetails(generationId, loginId);
          			if (reportId != null)
          			{
          				// The fetched settings add logo and description values to inputParams, the
          				// parameters handed to the listener's export below.
          				exportSettings = ReportExportUtil.getExportSettings(fileFormat, reportIdInt);
          				inputParams.put("EXS_LOGO_PATH", exportSettings.get("EXS_LOGO_PATH"));
          				inputParams.put("EXS_LOGO_IN_ALL_HEADER", exportSettings.get("EXS_LOGO_IN_ALL_HEADER"));
          				inputParams.put("reportType", fileFormat);
          				String exsDescription = exportSettings.getString("EXS_DESCRIPTION");
          				inputParams.put("EXS_DESCRIPTION", exsDescription);
          				// When the bundle has text for the description key, that localized text
          				// replaces the raw key stored just above.
          				if(rb.getString(exsDescription) != null)
          				{
          					if(reportIdInt == 2) // this description takes the day count and domain as arguments
          					{
          						String STEPDays = "7";
          						String STEPDomain = "";
          						if(inputParams.get("STEPDays") != null) // use the day count chosen by the user, if any
              						STEPDays = (String)inputParams.get("STEPDays");
          						if(bean.get("domainName") !=null )
          							STEPDomain =(String) bean.get("domainName"); 
          						// For example, with no STEPDays in inputParams and no domain name,
          						// the message is formatted with "7" and an empty string.
          						exsDescription = MessageFormat.format(rb.getString(exsDescription), STEPDays, STEPDomain);
							inputParams.put("EXS_DESCRIPTION", exsDescription); 
          					}
          					else
          					{
          						inputParams.put("EXS_DESCRIPTION", rb.getString(exsDescription));
          					}
          					
          				}
          			}
          			ArrayList attributelist = null;
          			attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportIdInt);
          			// A missing format becomes empty for the export call, while getExportSettings
          			// above already received the raw value.
          			if (fileFormat == null)
          			{
          				fileFormat = "";
          			}
          			DataObject obj = ReportHandler.getReportDetails(reportIdInt);
          			Row r = obj.getFirstRow("ADSMReports");
          			String reportFileName = (String) r.get("REPORT_FILE_NAME");
          			String reportName = (String) r.get("REPORT_NAME");
          			String basepath = hsReq.getSession().getServletContext().getRealPath("/");
          			// The design file is resolved under the web application's
          			// resources/jasperreports/jrxml folder, using the file name stored for the
          			// report.
          			reportFileName = basepath + "resources" + File.separator + "jasperreports" + File.separator + "jrxml" + File.separator + reportFileName;
					// fileName still holds its default here, because only the other branch renames
					// it.
					hsReq.setAttribute("reportFileName", fileName);
				    dir = SchedulerHandler.makeDirectory(fileName,dir);	    			
				    hsReq.setAttribute("STORAGE_PATH", dir);		        			
          			listener.exportReport(reportFileName, fileFormat, attributelist, inputParams, hsReq, hsResp, "true");
          			mailProps.put("SCHEDULE_NAME", rb.getString(reportName));
          		}
          		mailProps.put("DIRECTORY_PATH", dir);
          		if("true".equals(isZip)){
          			String attachName="adssp-reports.zip";
				ZipUtility.addtoZip(dir, attachName);
          		}
          		// The status check below reads MAIL_STATUS from this same table after the call.
          		ReportHandler.mailToAdmin(mailProps, true);
          		String[] fieldsName =
          		{ "MAIL_STATUS", "STATUS_TYPE", "STATUS_ICON" };
          		ArrayList list = new ArrayList();
          		// Success is recognised only by the exact success key. Any other value, including
          		// none, is shown as failure text as it stands.
          		if ("adssp.common.text.mail_sent_success".equals(mailProps.get("MAIL_STATUS")))
          		{
          			list.add(rb.getString("adssp.common.text.mail_sent_success"));
          			list.add("sucessMsg");
          			list.add("sucessIcon");
          		}
          		else
          		{
          			list.add(mailProps.get("MAIL_STATUS"));
          			list.add("FailureMsg");
          			list.add("FailureIcon");
          		}
          		ClientUtil.setAPCXMLElement(hsResp, fieldsName, list);
          		
     	      out.log(Level.INFO,"mailProps in MailReportAction"+mailProps);
          }
          catch(Exception e)
          {
               e.printStackTrace();
               // A committed response has already sent its headers, so failure elements are
               // written only while it is still open. The raw key is sent here, not localized
               // text.
               if (!hsResp.isCommitted())
               {
                    ArrayList list = new ArrayList();
                    list.add("adssp.common.text.mail_not_sent");
                    list.add("FailureMsg");
                    list.add("FailureIcon");
                    ClientUtil.setAPCXMLElement(hsResp, new String[] { "MAIL_STATUS", "STATUS_TYPE", "STATUS_ICON" }, list);
               }
          }
     	  out.log(Level.INFO,"Mailing the reports Ends");
          return mapping.findForward(null);

     }

	 
}
