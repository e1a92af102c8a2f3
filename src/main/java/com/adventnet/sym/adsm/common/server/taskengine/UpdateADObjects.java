/*
 * Runs a scheduled update of every configured domain: it first deletes the schedule's domain
 * mappings, then asks DomainHandler to schedule an update for each domain under the same schedule
 * id, and wraps any failure in a TaskExecutionException.
 */
package com.adventnet.sym.adsm.common.server.taskengine;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.SchedulerHandler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateADObjects implements Task {

	private static Logger out = Logger.getLogger(
UpdateADObjects.class.getName());

	public void executeTask(TaskContext taskContext)
			throws TaskExecutionException {
	 
		out.log(Level.INFO, "Scheduling UpdateADObjects Starts");
		try {
			Long scheduleId = taskContext.getScheduleID();
			SchedulerHandler.getInstance();
			// Runs before the loop, so if it throws, no domain is scheduled.
			SchedulerHandler.deleteScheduleDomainMapping(scheduleId);
			Hashtable domains = DomainHandler.getConfiguredDomains();
			String distinName = null;
			String domainName = null;

			Enumeration enumer = domains.keys();
			// Keys are distinguished names. A domain that fails does not stop the others; the first
			// failure is reported once every domain was tried.
			Exception failure = null;
			// Hashtable enumeration order is unspecified, so domains are scheduled in no fixed
			// order.
			while (enumer.hasMoreElements()) {
				distinName = (String) enumer.nextElement();
				Properties p = (Properties) domains.get(distinName);
				// Only scheduleUpdate sits inside the per-domain try; an error reading a domain's
				// properties ends the loop at once.
				domainName = p.getProperty("DOMAIN_NAME");

				try {
					DomainHandler.scheduleUpdate(domainName, scheduleId);
				} catch (Exception e) {
					e.printStackTrace();
					failure = failure == null ? e : failure;
				}
			}
			if (failure != null) {
				throw failure;
			}
			 
		} catch (Exception e) {
			e.printStackTrace();
			throw new TaskExecutionException(e);
		} 
		// Logged only when scheduling completed without an exception.
		out.log(Level.INFO, "Scheduling UpdateADObjects Ends.");
	}

	public void stopTask() throws TaskExecutionException {
	}
	
	public String toString() {
		return "UpdateADObjects";
	}
	 

}
