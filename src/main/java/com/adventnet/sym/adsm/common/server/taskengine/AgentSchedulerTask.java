/*
 * Runs one scheduled agent job: it finds the agent of the firing schedule, walks each of that
 * agent's domains and OUs, lists the computers under each OU, and starts an install or reinstall
 * for each computer that needs the agent, all under one audit entry. OUs queued in the pending
 * table force a reinstall even where the server's version is already installed. The pending queue
 * is emptied only after every OU has been handled. If any step throws, the run stops and the error
 * is only logged, so the queue stays for the next run.
 */
package com.adventnet.sym.adsm.common.server.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.GinaUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task of an agent schedule (SSPASConfiguration): installs the logon agent on the computers of
 * the agent's domains and OUs that do not have the server's version installed, and re-installs it
 * on those of the OUs queued for it (SSPASPendingOUs), which the run then clears; with the domain
 * administrator's credentials, under one run of the agent audit.
 */
public class AgentSchedulerTask implements Task
{
	private static Logger logger = Logger.getLogger(AgentSchedulerTask.class.getName());

	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		try
		{
			Persistence per = CommonUtil.getPersistence();
			// The schedule id leads to its configuration row, and the first match gives the agent
			// whose domain and pending OU tables are read below.
			Long agentId = (Long) per.get("SSPASConfiguration", new Criteria(Column.getColumn("SSPASConfiguration", "SCHEDULE_ID"), context.getScheduleID(), QueryConstants.EQUAL))
				.getFirstValue("SSPASConfiguration", "AGENT_ID");
			Hashtable domainOUs = AgentSchedulerUtil.getDomainOUs(agentId, "SSPASDomainOUs");
			Hashtable pending = AgentSchedulerUtil.getDomainOUs(agentId, "SSPASPendingOUs");
			String version = (String) CommonUtil.getPackageDetails(System.getProperty("server.home")).get("AgentVersion");
			// Every install started in this run is recorded under this one audit id.
			Long auditId = GinaUtil.addToAgentAuditActions(-1L, "SCHEDULED_INSTALL_GINA");
			for (Object domain : domainOUs.keySet())
			{
				// The first two entries of this list are passed to each install run as the
				// administrator's credentials.
				ArrayList admin = CommonUtil.getDomainUserDetails((String) domain);
				for (Object dn : (ArrayList) domainOUs.get(domain))
				{
					// A reinstall is forced only when the pending table lists this exact DN under
					// this same domain.
					boolean reinstall = pending.containsKey(domain) && ((ArrayList) pending.get(domain)).contains(dn);
					// The properties are cloned so that the search base set below applies only to
					// this OU's search.
					Properties details = (Properties) DomainHandler.getConfiguredValues((String) domain, 1L).clone();
					details.setProperty("DEFAULT_NAMING_CONTEXT", (String) dn);
					details.setProperty("NEED_DN", "true");
					for (Properties found : ADHandler.findObjects(details, "(objectClass=computer)", new ArrayList(Arrays.asList("objectGUID", "sAMAccountName", "dNSHostName")), 0))
					{
						Properties computer = new Properties();
						for (Object name : found.keySet())
						{
							// Each attribute keeps only its first value, so every property of the
							// computer is a single string.
							computer.setProperty((String) name, (String) ((ArrayList) found.get(name)).get(0));
						}
						Row stored = per.get("AgentComputerDetails", new Criteria(Column.getColumn("AgentComputerDetails", "OBJECT_GUID"), computer.getProperty("objectGUID"), QueryConstants.EQUAL))
							.getFirstRow("AgentComputerDetails");
						// The computer counts as installed only when its stored status is the
						// install-success or reinstall-success key; with no stored row or any
						// other status it gets a fresh Install.
						boolean installed = stored != null && String.valueOf(stored.get("INSTALL_STATUS")).matches("adssp_admin_gina_(re)?install_success");
						// A computer is skipped only when it is installed, not queued, and its
						// stored version equals the server's; if the stored version differs, the
						// computer gets a Reinstall.
						if (installed && !reinstall && String.valueOf(version).equals(stored.get("AGENT_VERSION")))
						{
							continue;
						}
						computer.setProperty("domainName", (String) domain);
						computer.setProperty("installAction", installed ? "Reinstall" : "Install");
						// run() is called directly, so installs happen one after another on this
						// task's thread.
						new MSIPatchUpdate.AgentRunnable(computer, (String) admin.get(0), (String) admin.get(1), auditId).run();
					}
				}
			}
			per.delete(new Criteria(Column.getColumn("SSPASPendingOUs", "AGENT_ID"), agentId, QueryConstants.EQUAL));
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "The agent schedule " + context.getScheduleID() + " did not run", e);
		}
	}

	public void stopTask() throws TaskExecutionException
	{
	}
}
