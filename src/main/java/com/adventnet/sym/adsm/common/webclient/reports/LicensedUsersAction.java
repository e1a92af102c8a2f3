/*
 * Serves the licensed-users report screen and its delete flow as Struts dispatch actions that
 * share one ReportBean form. report() resets or keeps the user selection and lists users.
 * getPreviewListToDelete() answers with a JSON preview of the users about to be removed, and
 * deleteLoggedUsers() removes the current selection and lists users again. The bean's
 * "selectedUsers" list carries ticked rows between requests, so each method either clears it or
 * reads it before calling LicensedUsersUtil. Both page methods forward to "licensedUsers" with the
 * refreshed rows in the "list" request attribute.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.reports.LicensedUsersHandler;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.LicensedUsersUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class LicensedUsersAction extends DispatchAction
{
	
	
			private static Logger logger = Logger.getLogger(LicensedUsersAction.class.getName());
			
			public ActionForward report(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
			{
		        logger.log(Level.INFO,"Getting the LicensedUsers Report");

		        // The same forward is returned when an exception is caught below, so the page
		        // still renders, possibly without a "list" attribute.
		        String forward = "licensedUsers";
		        try {
		        	ReportBean bean = (ReportBean) form;
		        	String isInit = request.getParameter("isInit");
		        	String generateAction = request.getParameter("generateAction");
		        	Integer reportId = (Integer) bean.get("reportId");
		        	Integer previousReportId = (Integer) bean.get("previousReportId");
		        	Credential cred = AuthUtil.getUserCredential();
		            Long loggedOnUserId = cred.getUserId();
		            // isInit=true marks a first load of the page, and dropping the stored
		            // selection here keeps earlier ticks out of the new report.
		            if(isInit != null && isInit.equalsIgnoreCase("true"))
		            {
		        	bean.set("selectedUsers", new ArrayList());
		            }
		            // For these users an extra authentication pseudo-domain entry is appended to
		            // the domain choices. It is added only when the last entry is not already that
		            // entry, so repeated requests on the same bean don't add duplicates.
		            if(ADMPRoleHandler.isADSSPUser(loggedOnUserId))
		            {	            	
		            	Properties domainProp = new Properties();
		            	domainProp.setProperty("DOMAIN_NAME", "ADSelfService Plus Authentication");
		            	domainProp.setProperty("IS_DEFAULT_DOMAIN", "false");
		            	domainProp.setProperty("DEFAULT_NAMING_CONTEXT", "ADSelfService Plus Authentication");
		            	domainProp.setProperty("DOMAIN_DISPLAY_NAME", "ADSelfService Plus Authentication");
		            	
		            	ArrayList list = (ArrayList) bean.get("domainList");		            	
		            	Properties prevDomainProp = (Properties) list.get(list.size()-1);		            	
		            	
		            	if(!"ADSelfService Plus Authentication".equals(prevDomainProp.get("DOMAIN_NAME"))){		            		
		            		list.add(domainProp);
		            		bean.set("domainList",list);		            		
		            	}		            	
		            }     
		            // Pressing Generate starts a fresh report with no selection. Any other request
		            // keeps the selection and passes the request and bean to
		            // ReportClientUtil.checkAndSetSelectAllObjectGUIDs.
		            if(generateAction != null && generateAction.equalsIgnoreCase("Generate"))
		            {
		        	  bean.set("selectedUsers", new ArrayList());
		            }           
		            else
		             ReportClientUtil.checkAndSetSelectAllObjectGUIDs(request,bean);
		            ArrayList list  = new ArrayList();
		        	// This is the same call deleteLoggedUsers makes, so both pages show rows built
		        	// the same way.
		        	list = LicensedUsersUtil.getUsers(new Boolean(false), bean, request);
		            request.setAttribute("list", list);
		           
		        } catch (Exception e) {
		            e.printStackTrace();
		        }

		        return mapping.findForward(forward);
			}
			public ActionForward getPreviewListToDelete(ActionMapping mappint, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		        ReportBean bean = (ReportBean) form;
		        	String messageType = "success";
		        	String message = "";
		        	// selUsers is a comma-separated, URI-encoded list of ticked rows; e.g. "a%2Cb"
		        	// decodes to "a,b" and yields tokens a and b. StringTokenizer skips empty
		        	// tokens between commas.
		        	String parseSelUsers = StrUtil.decodeURIComponent(request.getParameter("selUsers"));
		        	ArrayList selectedSIDs = (ArrayList) bean.get("selectedUsers"); 
		        	ArrayList totalSelectedUser = new ArrayList();
		        	StringTokenizer selectedUsers = new StringTokenizer(parseSelUsers,",");
		        	while(selectedUsers.hasMoreTokens()){				        		
		        		String usr = selectedUsers.nextToken();
		        		totalSelectedUser.add(usr);
		        	 } 		        	
		        	// Adds the entries kept in the bean, skipping any already listed, so a user
		        	// ticked both ways appears once; e.g. tokens a,b plus bean [b,c] give [a,b,c].
		        	for(int i=0; i<selectedSIDs.size(); i++ ){
		        		if(!totalSelectedUser.contains(selectedSIDs.get(i)))
		        			totalSelectedUser.add(selectedSIDs.get(i));
		        	}
		        	// Each bean entry must be a String here, or toArray throws
		        	// ArrayStoreException.
		        	String[] strArray = (String[])totalSelectedUser.toArray(new String[totalSelectedUser.size()]);		        	
		            JSONObject licenseList = LicensedUsersUtil.getPreviewDisplayNameList(bean, request,strArray);
		            // The JSON is written straight to the response, and returning null tells
		            // Struts not to forward.
		            response.setContentType("application/json");
		            PrintWriter writer = response.getWriter();
		            writer.print(licenseList.toString());
		        

		        return null;
		    }

			public ActionForward deleteLoggedUsers(ActionMapping mapping, ActionForm afbReportForm, HttpServletRequest hsReq, HttpServletResponse hsRes) {
			try
			{
				int count = 2;
		        ArrayList list = new ArrayList();
		        ReportBean bean = (ReportBean) afbReportForm;		
		        String action = hsReq.getParameter("action");
		        if (action == null) {
		            action = "";
		        }
		        // This runs before selectedUsers is read, so a select-all choice in this request
		        // is reflected in the users deleted.
		        ReportClientUtil.checkAndSetSelectAllObjectGUIDs(hsReq, bean);
		        ArrayList selectedSIDs = (ArrayList) bean.get("selectedUsers"); 
		        // list is still empty here, so the zero-length array makes toArray allocate a new
		        // one sized to the selection.
		        String users[] = (String[]) selectedSIDs.toArray(new String[list.size()]);
		        // The selection and rejected lists are cleared before the delete runs, so the
		        // re-listed page starts unticked even if deletion throws.
		        bean.set("selectedUsers", new ArrayList());
		        bean.set("rejectedUsers", new ArrayList());
		        String domainName =  hsReq.getParameter("domainName");		        
		        // An empty selection skips the handler call, but the list is still rebuilt and
		        // isDeleted is still set.
		        if (users.length != 0) {
		        	LicensedUsersHandler.deleteLicensedUsers(domainName, users);                
		        } else {
		            logger.log(Level.INFO, "No users to Delete"); 
		              
		        }
		        list = LicensedUsersUtil.getUsers(new Boolean(false), bean, hsReq);
		        hsReq.setAttribute("list", list);
		        // Lets the licensedUsers page tell this response apart from a plain report load.
		        hsReq.setAttribute("isDeleted", "true");
			 }
					 catch(Exception e)
					 {
						 e.printStackTrace();
					 }
					 // This line is reached after success and after a caught exception alike.
					 return mapping.findForward("licensedUsers");
					 }
					
		}
