/*
 * Saves and shows the custom texts and icon used by the agent. These are stored under agent id -1,
 * which view reads back. saveValues unwraps the multipart upload and stores any ICON file as
 * reset_icon.bmp under images/logos. It then finds every agent scheduler configuration whose
 * schedule carries the custom scheduler title and groups their domains and OUs per agent, queuing
 * each agent through AgentSchedulerUtil.addToPendingTable. Finally it saves the texts through
 * AgentSchedulerHandler.updateCustomTexts. view only loads the stored properties for agent -1 into
 * the CustomProps attribute.
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.admin.AgentSchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.HtmlUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.MultipartRequestWrapper;
import org.apache.struts.validator.DynaValidatorForm;

public class GinaCustomization extends DispatchAction {

	public ActionForward saveValues(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
		try{
			DynaValidatorForm bean = (DynaValidatorForm)form;		
			// Agent id -1 marks the default customization, the same -1 that view reads back.
			bean.set("AGENT_ID", new Long(-1));
			// The upload must arrive as a multipart request. Any other request fails this cast,
			// and the outer catch then shows the page without the success message or CustomProps.
			request = ((MultipartRequestWrapper)request).getRequest();
			File formFile=ClientUtil.getFileFromRequest(request,"ICON");
			String fileName = null;				
			if(formFile != null)
			{
				fileName = formFile.getName();		
			}
			String path = null;
			// path stays null when no icon was uploaded, and null is then passed on to
			// updateCustomTexts.
			if(fileName!= null && !fileName.equals("")){
				// The target folder is built with the platform separator, giving images/logos/ on
				// Unix.
				path = HtmlUtil.storeFile(formFile,"reset_icon.bmp",new StringBuffer("images").append(File.separator).append("logos").append(File.separator).toString());
			}
			DataSet dataSet = null ;
			Connection connection = null;
			try
			{
				/* While editing Custom Script make all the computers present in the Agent Scheduler get reinstalled*/
				Hashtable selDomainAndOUs = new Hashtable();
				SelectQuery query = new SelectQueryImpl(Table.getTable("SSPASConfiguration"));
				Join join_1 = new Join("SSPASConfiguration","Schedule",new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},2);
				Join join_2 = new Join("SSPASConfiguration","SSPASDomainOUs",new String[]{"AGENT_ID"},new String[]{"AGENT_ID"},2);
				query.addJoin(join_1);
				query.addJoin(join_2);
				// Only configurations whose schedule is named with the custom scheduler title key
				// are selected.
				Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "adssp.configuration.admin_tools.gina_custom_scheduler_title", 0, false);
				query.setCriteria(crit);
				query.addSelectColumn(new Column("SSPASConfiguration","AGENT_ID"));
				query.addSelectColumn(new Column("SSPASConfiguration","SCHEDULE_ID"));
				query.addSelectColumn(new Column("Schedule","SCHEDULE_ID"));
				query.addSelectColumn(new Column("Schedule","SCHEDULE_NAME"));
				query.addSelectColumn(new Column("SSPASDomainOUs","AGENT_ID"));
				query.addSelectColumn(new Column("SSPASDomainOUs","DOMAIN_NAME"));
				query.addSelectColumn(new Column("SSPASDomainOUs","OU_DN"));
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query, connection);
				// Domains and OUs are grouped per agent id; with no rows nothing is queued.
				Hashtable agentDomainOUs = new Hashtable();
				Long AGENT_ID = 2L;
				while(dataSet.next())
				{
					AGENT_ID = (Long)dataSet.getValue("AGENT_ID");
					selDomainAndOUs = (Hashtable)agentDomainOUs.get(AGENT_ID);
					if(selDomainAndOUs == null)
					{
						selDomainAndOUs = new Hashtable();
						agentDomainOUs.put(AGENT_ID,selDomainAndOUs);
					}
					String domainName = (String)dataSet.getValue("DOMAIN_NAME");
					// Example: rows (A1,d1,ou1), (A1,d1,ou2) and (A1,d2,ou3) build {A1: {d1: [ou1,
					// ou2], d2: [ou3]}}.
					if(selDomainAndOUs.get(domainName) == null)
					{
						selDomainAndOUs.put(domainName,new ArrayList());
					}
					ArrayList ouList = (ArrayList)selDomainAndOUs.get(domainName);
					ouList.add(dataSet.getValue("OU_DN"));
					selDomainAndOUs.put(domainName,ouList);
				}
				// Each agent id is passed with its own grouped OUs.
				for(Iterator it = agentDomainOUs.keySet().iterator(); it.hasNext();)
				{
					AGENT_ID = (Long)it.next();
					AgentSchedulerUtil.addToPendingTable(AGENT_ID,(Hashtable)agentDomainOUs.get(AGENT_ID));
				}
			}
			catch(Exception e)
			{
				// A failed lookup is only printed; the custom texts below are still saved and the
				// success message is still shown.
				e.printStackTrace();
			}
			finally
			{
				// Both are closed in the same try, so a failure closing the connection skips
				// closing the data set.
				try{
					if(connection != null)
					{
						connection.close();				
					}
					if(dataSet != null)
					{
						dataSet.close();
					}	
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			Properties defaultCustomProps = AgentSchedulerHandler.updateCustomTexts(bean,path);
			request.setAttribute("message","adssp.common.text.success_update");
			request.setAttribute("CustomProps",defaultCustomProps);
		}catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward("customize");
	}

	public ActionForward view(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
		try {
			// Reads back the properties saved under the same -1 id used by saveValues.
			Properties defaultCustomProps =  AgentSchedulerUtil.getCustomProps(new Long(-1));
			request.setAttribute("CustomProps",defaultCustomProps);
		}catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward("customize");
	}
}
