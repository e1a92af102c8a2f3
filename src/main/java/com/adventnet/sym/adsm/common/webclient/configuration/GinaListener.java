/*
 * Tracks one batch install or uninstall run over selected computers. start resets the counters and
 * launches a ComputerListProcessor thread on the bean's computer list. Each computer result passed
 * to updateDB records an audit result, rewrites or removes that computer's AgentComputerDetails
 * row, and pushes a row to the UI. When installedCount reaches noOfMachines, the run is marked
 * complete and the session is removed from ServerThreadPool. stop halts the thread, lowers the
 * target to the install calls already counted via setAgentInstallCallCount, and waits for
 * completion. The counters are shared between threads and are changed under the listener's lock.
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.ServerThreadPool;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.GinaUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class GinaListener extends UIListener{

	/**
	 * Results received in the current run; compared with noOfMachines to detect completion and
	 * reset to 0 when the run ends.
	 */
	private int installedCount 		= 	0;
	protected int noOfMachines		=	0;
	protected int agentInstallCallCount = 0;
	protected Long generationId		=	null ;
	/**
	 * Key under which the run is registered in ServerThreadPool.
	 */
	protected String sessionID 		= 	null;
	private static Logger logger 		= Logger.getLogger("GinaListener");
	private ComputerListProcessor processorThread	=	null;

	/**
	 * An unparsable generationId parameter leaves the id null; a missing one falls back to
	 * GinaUtil's most recent generation id.
	 */
	public void setGenerationId(HttpServletRequest request){
		String generationIdStr = request.getParameter("generationId");
		if(generationIdStr != null){
			try{
				generationId = Long.parseLong(generationIdStr);
			}catch(Exception e){
				e.printStackTrace();
				generationId = null;
			}
		}else{
			generationId = GinaUtil.getRecentGenerationId();
		}		
	}

	public void setGenerationId(Long genId){
		generationId = genId;
	}

	public Long getGenerationId(){
		return generationId;
	}

	/**
	 * Synchronized so that concurrent increments are not lost; stop uses this count as the new
	 * completion target.
	 */
	public synchronized void setAgentInstallCallCount(){
		this.agentInstallCallCount++;
	}

	/**
	 * Does nothing unless the previous run is completed, so a second start during a run leaves
	 * that run untouched.
	 */
	public synchronized void start(HttpServletRequest request, ReportBean bean){
		if(!isCompleted){
			return;
		}
		isCompleted=false;
		updatedCount=0;
		this.continueAction = true;
		this.agentInstallCallCount = 0;
		HttpSession session = 	request.getSession();
		this.sessionID = 	session.getId();
		
		ArrayList selectedComputers = null;
		selectedComputers = (ArrayList) bean.get("selectedComputers");
		this.totalRange 					= 	selectedComputers.size();
		String installWith =  (String)bean.get("installWith");
		logger.log(Level.INFO,"Install With : "+installWith);
		// The completion target starts as one result per selected computer; for example, 10
		// computers need 10 updateDB calls.
		this.noOfMachines = selectedComputers.size();
		processorThread = new ComputerListProcessor(sessionID, selectedComputers, (String)bean.get("domainName"), this, installWith);		
		processorThread.start();		
	}	

	@Override
	public void stop(HttpServletRequest request){
		// The processor is halted first so that no further install calls are counted before the
		// target is lowered below.
		if(processorThread != null){
			processorThread.stop();
		}
		// After stopping, completion is measured against the install calls already made, so
		// updateDB can finish once those results arrive. When all of them are in already, no
		// later updateDB ends the run, so it ends here.
		synchronized(this){
			this.noOfMachines = this.agentInstallCallCount;
			if(installedCount >= this.noOfMachines){
				updatedCount		=	0;
				totalRange			=	25;
				isCompleted			=	true;
				continueAction		=	false;
				installedCount = 0;
			}
		}
		// Blocks the calling request, polling once a second, until continueAction is cleared
		// either by the block above or by updateDB when the last outstanding result arrives.
		while(this.continueAction){
			try{
				Thread.sleep(1000);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Removing the session id lets GinaAction start a fresh run for this session.
		ServerThreadPool tPool = ServerThreadPool.getInstance();
		tPool.removeSessionId(this.sessionID);
		processorThread = null;
	}

	/**
	 * Synchronized with stop and setAgentInstallCallCount so the count and the completion check
	 * see one consistent state.
	 */
	public synchronized void updateDB(Properties prop){
		installedCount++;
		String installAction = (String)prop.get("installAction");
		// Everything after the first ")" is dropped; for example, "failed(5) extra" becomes
		// "failed(5)". The later comparisons read back this trimmed value.
		StringBuffer statusValue = new StringBuffer((String)prop.get("installStatus"));
		if(statusValue.indexOf(")") != -1)
		{
			statusValue.replace(statusValue.indexOf(")")+1,statusValue.length(),"");
		}
		String statusMsg = statusValue.toString();
		prop.setProperty("installStatus",statusMsg);
		boolean isAdd = true;
		try{
			String objGuid = (String)prop.get("objectGUID");
			AgentSchedulerUtil.addToAuditActionResult(objGuid,generationId,statusMsg);
			Criteria c = new Criteria(Column.getColumn("AgentComputerDetails","OBJECT_GUID"),prop.get("objectGUID"),0);
			DataObject obj = CommonUtil.getPersistence().get("AgentComputerDetails",c);
			// An existing row is kept unchanged for the three connection failures, since no new
			// details were read. Otherwise it is deleted and replaced, or only deleted for an
			// Uninstall.
			if(!obj.isEmpty()){
				if(((String)prop.get("installStatus")).equalsIgnoreCase(new String("remote_connection")) || ((String)prop.get("installStatus")).equalsIgnoreCase(new String("network_path_not_found")) || ((String)prop.get("installStatus")).equalsIgnoreCase(new String("network_path_invalid_cred")))
				{
					isAdd	=	false;
				}
				else
				{
					CommonUtil.getPersistence().delete(c);
					if(installAction.equalsIgnoreCase("Uninstall")){
						isAdd = false;
					}
				}
			}
			customizeRow(prop,isAdd);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Uses >= so that a target lowered by stop still ends the run. Reaching it refreshes the
		// domain's installed machines file, resets the counters and frees the session in
		// ServerThreadPool.
		if(installedCount >= this.noOfMachines){
			try{
				String domainName = prop.getProperty("domainName");
				installedMachines(domainName);
				logger.log(Level.INFO,"Installation completed for Generation Id "+generationId);
				updatedCount		=	0;
				totalRange			=	25;
				isCompleted			=	true;
				continueAction		=	false;
				installedCount = 0;
				ServerThreadPool tPool = ServerThreadPool.getInstance();
				tPool.removeSessionId(this.sessionID);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Keeps a per-domain marker file under the server's logs folder in step with the stored
	 * installs.
	 */
	public static void installedMachines(String domainName)
	{
		try{
			// The domain name becomes part of a file name, so names with '/', '\' or ':' are
			// refused before any path is built.
			if(domainName != null && (domainName.indexOf('/') != -1 || domainName.indexOf('\\') != -1 || domainName.indexOf(':') != -1))
			{
				logger.log(Level.WARNING,"Invalid domain name for the installed machines file : "+domainName);
				return;
			}
			Criteria criteria = new Criteria(Column.getColumn("AgentComputerDetails","DOMAIN_NAME"),domainName,0);
			// Counts rows of the domain whose status is either install success or reinstall
			// success.
			Criteria crit = new Criteria(Column.getColumn("AgentComputerDetails","INSTALL_STATUS"),"adssp_admin_gina_install_success",0);
			crit = crit.or(new Criteria(Column.getColumn("AgentComputerDetails","INSTALL_STATUS"),"adssp_admin_gina_reinstall_success",0));
			criteria = criteria.and(crit);
			DataObject dataObject = CommonUtil.getPersistence().get("AgentComputerDetails",criteria);
			int installedCount = dataObject.size("AgentComputerDetails");
			String productPath = System.getProperty("server.dir");
			// For domain "corp", this builds server.dir followed by
			// \logs\corp_InstalledMachines.txt.
			String fileName = productPath+"\\logs\\"+domainName+"_InstalledMachines.txt";
			File f = new File(fileName);
			// The file is created when the count is not -1; otherwise an existing file is deleted.
			if(installedCount != -1)
			{
				if(!f.exists())
				{
					f.createNewFile();
					logger.log(Level.INFO,"The file "+domainName+"_InstalledMachines.txt has been created");
				}
			}
			else
			{
				if(f.exists())
				{
					f.delete();
					logger.log(Level.INFO,"The file "+domainName+"_InstalledMachines.txt has been deleted, as there are no installed machines present");	
				}
			}			
		}catch(Exception e){
			e.printStackTrace();
		}		
	}


	/**
	 * Fills one AgentComputerDetails row through the paired GinaUtil.strLdap and strColumn arrays,
	 * which must have matching lengths. Missing or empty values are stored as "-". When isAdd is
	 * false no row is written, but the UI is still updated.
	 */
	private void customizeRow(Properties prop,boolean isAdd){
		ArrayList rowList = new ArrayList();
		Row r = null;
		for(int j = 0; j<GinaUtil.strLdap.length; j++){
			String ldapName = GinaUtil.strLdap[j];
			String columnName = GinaUtil.strColumn[j];
			StringBuffer buf = new StringBuffer();
			Object ldapValue = prop.get(ldapName);
			if(ldapValue != null && !"".equals(ldapValue) ){
				if(isAdd){
					if(r == null){
						r = new Row("AgentComputerDetails");
					}					
					r.set(columnName, ldapValue);
				}
				buf.append(ldapValue);
			}else{
				if(isAdd){
					if(r == null){
						r = new Row("AgentComputerDetails");
					}					
					r.set(columnName, "-");
				}
				buf.append("-");
			}
		}
		if(r != null){
			rowList.add(r);
			addToComputerTable(rowList);
		}
		callToUpdateUI(prop);
	}

	/**
	 * Builds a quoted array row for the page. For example, a guid "g1" with no status or IP gives
	 * ['g1','-','-']. Only the status is script-escaped.
	 */
	public void callToUpdateUI(Properties prop){
		StringBuffer b = new StringBuffer();
		b.append("['");
		String guidStr = prop.getProperty("objectGUID");
		if(guidStr != null){
			b.append(guidStr);
		}else{
			b.append("-");
		}
		b.append("','");
		String statusStr = prop.getProperty("installStatus");
		if(statusStr != null){
			b.append(ClientUtil.scriptEscape(statusStr));
		}else{
			b.append("-");
		}
		b.append("','");
		String ipAddr = prop.getProperty("computerIP");
		if(ipAddr != null)
			b.append(ipAddr);
		else
			b.append("-");

		b.append("']");	    
		updateUI(b.toString());
	}

	/**
	 * All rows are written in one persistence update; a failure is only printed, and the UI update
	 * in customizeRow still runs.
	 */
	private void addToComputerTable(ArrayList list){
		try{
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			for(int i=0;i<list.size();i++){
				Row r = (Row)list.get(i);
				obj.addRow(r);
			}
			CommonUtil.getPersistence().update(obj);
		}catch(Exception e){
			e.printStackTrace();
		}
	} 
}
