/*
 * Runs as a scheduled task that pushes a reinstall of the agent package to computers whose
 * recorded install succeeded but whose AGENT_VERSION differs from the version in the server's
 * package details. executeTask opens one audit action and one random session id, then submits an
 * AgentRunnable per outdated row to the shared ServerThreadPool under that session. Each runnable
 * installs, may update the computer record, and records its result against the shared audit id.
 * After the loop, disableScheduler counts rows against the server version and, when the count is
 * zero, updates the Task_Input rows of the schedule named PatchUpdateScheduler; enableScheduler
 * writes a different ADMIN_STATUS to those same rows.
 */
package com.adventnet.sym.adsm.common.server.taskengine;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.ServerThreadPool;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.GinaUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSIPatchUpdate implements Task{

    private static Logger out = Logger.getLogger("ReportLogger");
    /**
     * Table name shared by executeTask and disableScheduler, so both query the same rows.
     */
    private String tableName = "AgentComputerDetails";
    public MSIPatchUpdate(){
    }
    
    /**
     * Every exception, including one raised by a single row, is caught and printed at the end, so
     * the engine never receives a TaskExecutionException and disableScheduler runs only when the
     * whole loop finished.
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException{
        try{
            out.log(Level.INFO, "Scheduling the Patch Update.");
            
            // One audit action is created per run, and its id is handed to every AgentRunnable so
            // all per-computer results are grouped under it.
            Long agentAuditId = GinaUtil.addToAgentAuditActions(new Long(-1L), "PATCH_UPDATE_GINA");
            
    	    String productInstallPath = System.getProperty("server.home");
            // The random id names this run's session in the thread pool; it is registered before
            // any task is submitted and removed in the finally block.
            String randId = getUniqueID();
            
            // The server's agent version is read from the package details under the server.home
            // directory, and every row is compared against it.
            Hashtable packageDetails = CommonUtil.getPackageDetails(productInstallPath);
            String serverAgentVersion = (String)packageDetails.get("AgentVersion");
            
	    Table table = new Table(tableName);
    	    SelectQuery query = new SelectQueryImpl(table);
            // Only computers whose INSTALL_STATUS is one of the two success values are read; rows
            // with any other status are not reinstalled here.
            Criteria critInstallSuccess =  new Criteria(new Column(tableName, "INSTALL_STATUS"), "adssp_admin_gina_install_success", 0);
            critInstallSuccess = critInstallSuccess.or(new Criteria(new Column(tableName, "INSTALL_STATUS"), "adssp_admin_gina_reinstall_success", 0));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(critInstallSuccess);
            
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            
            ServerThreadPool serverPool = ServerThreadPool.getInstance();
            serverPool.addSessionId(randId);
            try {
            
            Iterator iterator = dataObject.getRows(tableName);
            
            while (iterator.hasNext()){
        	Properties properties = new Properties();
        	Row row = (Row) iterator.next();
        	// AGENT_VERSION must be non-null; a null value throws below, which ends the whole run
        	// in the catch block before the scheduler is checked.
        	String clientInstalledVersion = (String) row.get("AGENT_VERSION");
        	properties.setProperty("sAMAccountName", (String) row.get("COMPUTER_NAME"));
        	properties.setProperty("objectGUID", (String) row.get("OBJECT_GUID"));
        	// The comparison ignores case, so a stored version that differs from
        	// serverAgentVersion only in letter case counts as current and is only logged.
        	if(!clientInstalledVersion.equalsIgnoreCase(serverAgentVersion)){
        	    out.log(Level.INFO, "Version differs for "+(String)row.get("COMPUTER_NAME"));
        	    String domainName = (String)row.get("DOMAIN_NAME");
		    properties.put("domainName", (String)domainName);
		    properties.put("COMPUTER_DN", (String)row.get("COMPUTER_DN"));
		    // Together with domainName and COMPUTER_DN, these keys are what AgentRunnable passes
		    // on to installPackage.
		    properties.put("installAction", "Reinstall");
		    
		    // Domain credentials are looked up once for each outdated row; element 0 is passed as
		    // the user name and element 1 as the password.
		    ArrayList arrList = CommonUtil.getDomainUserDetails(domainName);
		    // forceUpdate is false, so the computer record is updated only when the install
		    // reports the reinstall success status.
		    AgentRunnable agentRunnable = new AgentRunnable((Properties)properties, (String)arrList.get(0), (String)arrList.get(1), agentAuditId, false);
		    serverPool.runTask(randId,agentRunnable);
        	} else {
        	    out.log(Level.INFO, "Updated version is present in the client machine " + (String)row.get("COMPUTER_NAME"));
        	}
            }
            } finally {
                // Removing the session in finally drops this id even when a row throws partway
                // through the loop.
                serverPool.removeSessionId(randId);
            }
	    out.log(Level.INFO, "The patch update completed");
	    // Passing the same server version keeps the count in disableScheduler consistent with the
	    // comparison the loop made.
	    disableScheduler(serverAgentVersion);
        }catch(Exception e){
    	    e.printStackTrace();
        }
    }
    
    // need to disable the scheduler, when the client Agents Version is equals with server
    public  void disableScheduler(String serverAgentVersion)
    {     
        out.log(Level.INFO, "disableScheduler is called. serverAgentVersion :: "+serverAgentVersion);
        
        Connection connection = null;
        DataSet dataSet = null;
        int colCount = 0;
        
        try {
            Table table = new Table(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            // Combined below with the success-status filter, so the count covers only rows
            // executeTask would examine, matched on AGENT_VERSION against serverAgentVersion with
            // comparator 1.
            Criteria criteria = new Criteria(new Column(tableName, "AGENT_VERSION"), serverAgentVersion, 1);
            
            Criteria critInstallSuccess =  new Criteria(new Column(tableName, "INSTALL_STATUS"), "adssp_admin_gina_install_success", 0);
            critInstallSuccess = critInstallSuccess.or(new Criteria(new Column(tableName, "INSTALL_STATUS"), "adssp_admin_gina_reinstall_success", 0));
            
            criteria = criteria.and(critInstallSuccess);
            // Selects COUNT(OBJECT_GUID) instead of the rows, so the result holds a single value.
            Column col = (new Column(tableName, "OBJECT_GUID")).count();
            query.addSelectColumn(col);
            query.setCriteria(criteria);

            RelationalAPI relAPI = RelationalAPI.getInstance();
	    out.log(Level.INFO,"SQL Query ... : "+relAPI.getSelectSQL(query));
            // The connection and data set opened here are closed in finally, each in its own try,
            // so a failure closing one still closes the other.
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            
            while(dataSet.next()){
            	// The database gives the count as an Integer or a Long.
            	colCount = ((Number)dataSet.getValue(1)).intValue();
            }
            
            out.log(Level.INFO, "colCount :: "+colCount);
            // if the clients agent versions are all equals to the server agent version then only we can disable the task
            if(colCount == 0){
            	Criteria crit = new Criteria(new Column("Schedule", "SCHEDULE_NAME"),
            	        			"PatchUpdateScheduler", 0);
            	DataObject obj = CommonUtil.getPersistence().get("Schedule", crit);
            	// If no schedule with that name exists, nothing is updated, yet the log line after
            	// this block is still written.
            	if(!obj.isEmpty()){
                    // Only the first matching schedule's id is used to select the Task_Input rows.
                    Row r = obj.getFirstRow("Schedule");

		    UpdateQuery upQuery = new UpdateQueryImpl("Task_Input");
                    upQuery.setCriteria(new Criteria(new Column("Task_Input", "SCHEDULE_ID"), r.get("SCHEDULE_ID"), 0));
                    // This method writes 4 here; enableScheduler writes 3 to the same column for
                    // the same schedule.
                    upQuery.setUpdateColumn("ADMIN_STATUS", 4);
                    DataAccess.update(upQuery);
                }
		out.log(Level.INFO, "Disabling the Scheduler"); 
            }
            
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dataSet != null){
                    dataSet.close();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            try {
                if (connection != null){
                    connection.close();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    // enables the patch update scheduler again
    public  static void enableScheduler()
    {     
        out.log(Level.INFO, "enableScheduler is called.");
        try {

            Criteria crit = new Criteria(new Column("Schedule", "SCHEDULE_NAME"),
            			"PatchUpdateScheduler", 0);
            DataObject obj = CommonUtil.getPersistence().get("Schedule", crit);
            if(!obj.isEmpty()){
                Row r = obj.getFirstRow("Schedule");
                
                UpdateQuery upQuery = new UpdateQueryImpl("Task_Input");
                upQuery.setCriteria(new Criteria(new Column("Task_Input", "SCHEDULE_ID"), r.get("SCHEDULE_ID"), 0));
                upQuery.setUpdateColumn("ADMIN_STATUS", 3);
                DataAccess.update(upQuery);
            }
            
            out.log(Level.INFO, "Enabled the Scheduler");
            
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a 32-character string by drawing each character independently with java.util.Random
     * from a 62-character alphabet of letters and digits.
     */
    public static String getUniqueID(){
    	int NUM_CHARS = 32;	
    	String chars = "abcdefghijklmonpqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";			
    	Random r = new Random();
    	char[] buf = new char[NUM_CHARS];
    	for (int i = 0; i < buf.length; i++){
    		buf[i] = chars.charAt(r.nextInt(chars.length()));
   	}
   	return new String(buf);
    }

    public void stopTask() throws TaskExecutionException{ }
    
    /**
     * Carries one computer's properties and domain credentials into the pool; installPackage also
     * leaves installStatus in the same properties object, and run reads it from there.
     */
    static class AgentRunnable implements Runnable{

        private Properties machineProp = new Properties();
        String userName = new String();
        String passWord = new String();
        Long actionId = new Long(-1L);
        boolean forceUpdate = true;
        
        /**
         * This constructor leaves forceUpdate at true, so addOrUpdateComputer is called whenever
         * installPackage returns without throwing.
         */
        AgentRunnable(Properties machineProperty, String user,String password, Long actionID){
            machineProp = machineProperty;
            userName = user;
            passWord = password;
            actionId = actionID;
        }
        
        AgentRunnable(Properties machineProperty, String user,String password, Long actionID, boolean update){
            machineProp = machineProperty;
            userName = user;
            passWord = password;
            actionId = actionID;
            forceUpdate = update;
        }

        public void run()
        {
            String status = new String();
            // Read before the install so the audit result can name the computer even if
            // installPackage throws.
            String objGuid = (String)machineProp.get("objectGUID");
            try{
                GinaUtil.installPackage(machineProp, userName, passWord, "sAMAccountName");

                status = (String)machineProp.get("installStatus");
                out.log(Level.INFO," Agent Runnable....Thread..... installStatus : "+status);
                
                // With forceUpdate false, the update needs the reinstall success status; a null or
                // any other status skips addOrUpdateComputer.
                if((status != null && status.equalsIgnoreCase("adssp_admin_gina_reinstall_success")) || forceUpdate){
                    GinaUtil.addOrUpdateComputer(machineProp);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            // This call sits outside the try, so every runnable records a result; after an
            // exception, status holds its initial value or whatever was already read.
            AgentSchedulerUtil.addToAuditActionResult(objGuid, actionId, status);
        }

    };
    
}
