/*
 * Struts dispatch action for the database backup page; the request parameter named by the mapping
 * selects view, saveValues or doDBBackup. view and saveValues share the form bean stored in the
 * session as BackupSchedulerBean. They fill its drop-down values and current schedule, then
 * forward to schedulePage. saveValues first checks that the built-in database is MySQL or
 * PostgreSQL, passes the schedule properties to SchedulerHandler and stores the returned id in the
 * bean. doDBBackup runs a backup at once and answers with a status XML element instead of a
 * forward.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.BackupSchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ScheduleUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONObject;

public class BackupSchedulerAction extends DispatchAction {
	
	private static Logger out = Logger.getLogger(BackupSchedulerAction.class.getName());
	/**
	 * Absolute form of the server.home system property, read once at class load; saveValues
	 * derives its default backup folder from it.
	 */
	private static String defBackupDir = (new File(System.getProperty("server.home"))).getAbsolutePath();

	public ActionForward view(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		try {
			HttpSession session = request.getSession();
			// The bean comes from the session, not from the form argument, so it must already be
			// stored there; view only refreshes it.
			DynaValidatorForm bean = (DynaValidatorForm)session.getAttribute("BackupSchedulerBean");
			setDefaultProps(bean,request);		
			BackupSchedulerUtil.setScheduledProps(bean);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mapping.findForward("schedulePage");
	}
	
	/**
	 * Copies the schedule drop-down lists from ScheduleUtil into the bean. Only the day labels are
	 * translated, each key mapped to its localized text at the same index; the other lists are
	 * stored as returned. An exception is printed and leaves the bean filled only up to the
	 * failing step.
	 */
	public static void setDefaultProps(DynaValidatorForm bean,HttpServletRequest request){
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try{
			JSONObject timePeriodValues = ScheduleUtil.getScheduleTimePeriods();
			String[] daysKey = (String[]) timePeriodValues.get("days");
			String[] days = new String[daysKey.length];
			for(int i=0;i<daysKey.length;i++){
				days[i] = rb.getString(daysKey[i]);
			}
			bean.set("minutes", timePeriodValues.get("minutes"));
			bean.set("minValues", timePeriodValues.get("minValues"));
			bean.set("hourMins", timePeriodValues.get("hourMins"));
			bean.set("hourMinVals", timePeriodValues.get("hourMinVals"));
			bean.set("days", days);
			bean.set("dayValues", timePeriodValues.get("dayValues"));
			bean.set("date", timePeriodValues.get("date"));
			bean.set("dateValues", timePeriodValues.get("dateValues"));
			bean.set("time", timePeriodValues.get("time"));
			bean.set("timeValues", timePeriodValues.get("timeValues"));	
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	public ActionForward saveValues(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String message = rb.getString("adssp.common.text.success_update");
		String messageType = "success";
		try {
			String dbName = PersistenceInitializer.getConfigurationValue("DBName");
			// Checks run in order: a database that is not built in is rejected first; otherwise
			// the configured name must be mysql or postgres in any case, and any other name gets
			// an error text looked up under a key ending in that name.
			if(!BackupSchedulerUtil.isBuiltInDB()){
				message = rb.getString("adssp.admin.customization.dbbackup_scheduler.supports_only_inbuilt_db");
				messageType = "error";
			}
			else if(!dbName.equalsIgnoreCase("mysql")&&!dbName.equalsIgnoreCase("postgres")){
				message = rb.getString("adssp.admin.customization.dbbackup_scheduler.not_support_"+dbName);
				messageType = "error";
			}
			else {
				HttpSession session = request.getSession();
				DynaValidatorForm bean = (DynaValidatorForm)session.getAttribute("BackupSchedulerBean");
				Object scheduleId = null;
				Hashtable scheduleProps = new Hashtable();
				String schType = request.getParameter("SCHEDULE_TYPE");
				scheduleProps.put("SCHEDULE_ID", bean.get("SCHEDULE_ID"));
				scheduleProps.put("SCHEDULE_NAME", bean.get("SCHEDULE_NAME"));
				scheduleProps.put("DESCRIPTION", bean.get("DESCRIPTION"));
				scheduleProps.put("SCHEDULE_TYPE", bean.get("SCHEDULE_TYPE"));
				scheduleProps.put("TIME_OF_DAY", bean.get("TIME_OF_DAY"));
				scheduleProps.put("DAY_OF_WEEK", bean.get("DAY_OF_WEEK"));
				scheduleProps.put("DATE_OF_MONTH", bean.get("DATE_OF_MONTH"));
				scheduleProps.put("TASK_ID", bean.get("TASK_ID"));
				scheduleProps.put("ADMIN_STATUS", new Integer(3));
				// SCHEDULE_TYPE and TIME_OF_DAY are each put twice, and the later put wins, so the
				// type comes from the request parameter rather than the bean and the time from the
				// branch below.
				scheduleProps.put("SCHEDULE_TYPE", schType);
				Long timeOfDay = null;
				Long minOfHour = null;
				// An hourly schedule fills TIME_OF_DAY from the bean's TIME_PERIOD and the minutes
				// from HOURLY_MINS_OF_HOUR; every other type uses TIME_OF_DAY and MINS_OF_HOUR as
				// entered.
				if("Hourly".equalsIgnoreCase(schType)){
					timeOfDay = (Long) bean.get("TIME_PERIOD");
					minOfHour = (Long) bean.get("HOURLY_MINS_OF_HOUR");	
				}
				else{
					timeOfDay = (Long) bean.get("TIME_OF_DAY");
					minOfHour = (Long) bean.get("MINS_OF_HOUR");
				}
				scheduleProps.put("TIME_OF_DAY", timeOfDay);
				scheduleProps.put("MINS_OF_HOUR", minOfHour);
				String bkLoc = (String) bean.get("BACKUP_LOCATION");
				// With no location in the bean, the default is derived from defBackupDir through
				// BackupSchedulerUtil.replaceFirstStr.
				if(bkLoc == null) {
					bkLoc = BackupSchedulerUtil.replaceFirstStr(defBackupDir,"\\\\bin\\\\..","\\\\Backup");
				}
				
				Hashtable defTaskProps = new Hashtable();					
				defTaskProps.put("adssp.admin.customization.dbbackup_scheduler", bkLoc);
				
				scheduleProps.put("DEFAULT_TASK_PROPS", defTaskProps);
				scheduleId = SchedulerHandler.getInstance().updateReportScheduler(scheduleProps, request, false);
				
				/* Set the new Schedule ID into the DynaBean */
				bean.set("SCHEDULE_ID",scheduleId);
				// The bean is refilled as in view, so the page shows the saved schedule along with
				// its drop-down values.
				setDefaultProps(bean,request);		
				BackupSchedulerUtil.setScheduledProps(bean);
			}
		} catch (Exception ex) {
			// The exception's own message becomes the page message, and it may be null.
			message = ex.getMessage();
			messageType = "error";
			ex.printStackTrace();
		}
		request.setAttribute("message",message);
		request.setAttribute("messageType", messageType);
		return (mapping.findForward("schedulePage"));
	}
	
	public ActionForward doDBBackup(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String messageType = "success";
		String message = null;
		PersistenceInitializer.getConfigurationValue("DBName");
		if(BackupSchedulerUtil.isBuiltInDB()){
			String bkLocation = request.getParameter("bkLocation");
			// Escaping every % and + before decoding makes URLDecoder hand back the text
			// unchanged. For example, a+b%20 stays a+b%20 instead of becoming a, space, b, space.
			// The % replacement must come first, or the % inside %2B would be escaped again.
			String backupDir = bkLocation == null ? null : URLDecoder.decode(bkLocation.replaceAll("%", "%25").replaceAll("\\+", "%2B"), "UTF-8");
			
			// Without the parameter, the location saved in the session bean is used.
			if(backupDir == null){
				HttpSession session = request.getSession();
				DynaValidatorForm bean = (DynaValidatorForm)session.getAttribute("BackupSchedulerBean");
				backupDir = (String) bean.get("BACKUP_LOCATION");
			}
			int backUpStatus = BackupSchedulerUtil.executeDBBackupOperation(backupDir);
			// Only statuses 1 to 3 count as success and are sent back as the message text; any
			// other value gives an error with a null message.
			if(backUpStatus >= 1 && backUpStatus <=3){
				message = Integer.toString(backUpStatus);
			}else{
				messageType = "error";
			}
			out.log(Level.INFO,"Database Backup Status {0}",backUpStatus);
		}else{
			messageType = "error";
			message = rb.getString("adssp.admin.customization.dbbackup_scheduler.supports_only_inbuilt_db");
		}
		// The status is written straight into the response, and returning null tells Struts the
		// response is complete with no forward to follow.
		ClientUtil.setStatusXMLElement(response, messageType, message,
				new Properties());

		return null;
	}
}
