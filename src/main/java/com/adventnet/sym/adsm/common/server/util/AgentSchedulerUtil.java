package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.AgentSchedulerHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.struts.validator.DynaValidatorForm;

/**
 * The logon agent's custom values (SSPASCustomValues: AGENT_ID, PARAM_NAME, PARAM_VALUE); agent id -1
 * holds the defaults, among them the access URL of this server (SERVER_NAME, PORT_NO, PROTOCOL, CONTEXT);
 * the containers each agent is pushed to (SSPASDomainOUs) and those queued for a re-install
 * (SSPASPendingOUs); the results of the agent's installs.
 */
public class AgentSchedulerUtil
{
	private static Logger logger = Logger.getLogger(AgentSchedulerUtil.class.getName());
	private static final Long DEFAULT_AGENT_ID = -1L;

	/**
	 * Stores the access URL of this server among the defaults where it is not stored yet: the host
	 * name of this machine, the web server's port (system property http.port, else port of
	 * conf/launcher.conf) and http.
	 */
	public static void populateASCustomValues()
	{
		try
		{
			Properties values = new Properties();
			values.setProperty("SERVER_NAME", InetAddress.getLocalHost().getCanonicalHostName());
			values.setProperty("PORT_NO", System.getProperty("http.port", PersistenceInitializer.loadConf("launcher.conf").getProperty("port")));
			values.setProperty("PROTOCOL", "http");
			Properties stored = getDefaultValues();
			Persistence per = CommonUtil.getPersistence();
			DataObject dobj = per.constructDataObject();
			for(String name : values.stringPropertyNames())
			{
				if(!stored.containsKey(name))
				{
					Row row = new Row("SSPASCustomValues");
					row.set("AGENT_ID", DEFAULT_AGENT_ID);
					row.set("PARAM_NAME", name);
					row.set("PARAM_VALUE", values.getProperty(name));
					dobj.addRow(row);
				}
			}
			if(!dobj.isEmpty())
			{
				per.add(dobj);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Agent custom values not populated", e);
		}
	}

	/** Adds the stored defaults, the access URL of this server among them, to the properties (PORT_NO as an Integer). */
	public static void getAccessURLProperties(Properties accessURLProp)
	{
		try
		{
			accessURLProp.putAll(getDefaultValues());
			if(accessURLProp.containsKey("PORT_NO"))
			{
				accessURLProp.put("PORT_NO", Integer.valueOf((String) accessURLProp.get("PORT_NO")));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Access URL not read", e);
		}
	}

	private static Properties getDefaultValues() throws Exception
	{
		return getCustomProps(DEFAULT_AGENT_ID);
	}

	/** The agent's custom values, PARAM_NAME to PARAM_VALUE. */
	public static Properties getCustomProps(Long agentId) throws Exception
	{
		Row criteria = new Row("SSPASCustomValues");
		criteria.set("AGENT_ID", agentId);
		Properties values = new Properties();
		Iterator rows = CommonUtil.getPersistence().get("SSPASCustomValues", criteria).getRows("SSPASCustomValues");
		while(rows.hasNext())
		{
			Row row = (Row) rows.next();
			values.setProperty((String) row.get("PARAM_NAME"), (String) row.get("PARAM_VALUE"));
		}
		return values;
	}

	/** Records the outcome on the computer (objectGUID) in the run (generation id) of the agent install. */
	public static void addToAuditActionResult(String objectGuid, Long generationId, String status)
	{
		try
		{
			Row row = new Row("AgentAuditActionResult");
			row.set("GENERATION_ID", generationId);
			row.set("OBJECT_GUID", objectGuid);
			row.set("STATUS", status);
			Persistence per = CommonUtil.getPersistence();
			DataObject dobj = per.constructDataObject();
			dobj.addRow(row);
			per.add(dobj);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Agent install result of " + objectGuid + " not recorded", e);
		}
	}

	/**
	 * Once the user has enrolled, takes the enrolment reminder off the user's logon: clears the
	 * user's scriptPath when it is the reminder script of the defaults (LOGON_SCRIPT; none stored, none set).
	 */
	public static void removeScriptPath(String domainName, String loginName)
	{
		try
		{
			String script = getDefaultValues().getProperty("LOGON_SCRIPT");
			Properties user = script == null ? null : UserUtil.getUserObjectDetails(loginName, domainName, new String[] {"scriptPath"});
			if(user != null && script.equalsIgnoreCase(user.getProperty("scriptPath")))
			{
				java.util.Hashtable values = new java.util.Hashtable();
				values.put("scriptPath", new java.util.ArrayList());
				com.adventnet.sym.adsm.common.server.ADHandler.modifyObject(com.adventnet.sym.adsm.common.server.DomainHandler.getConfiguredValues(domainName, 1L), user.getProperty("distinguishedName"), values);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "The logon script of " + loginName + " not removed", e);
		}
	}

	/**
	 * The defaults of the agent schedule page: the domains the login may choose (domainList,
	 * dnDomainNameMap, as DomainHandler.getDomainsAndOUs gives them), nothing chosen, and the first
	 * agent's schedule to save.
	 */
	public static void setDefaultProps(DynaValidatorForm bean, Long loginId) throws Exception
	{
		Hashtable domains = DomainHandler.getDomainsAndOUs(loginId);
		bean.set("domainList", domains.get("domainList"));
		bean.set("dnDomainNameMap", domains.get("dnDomainNameMap"));
		bean.set("domains", new String[0]);
		bean.set("domainOUList", new Hashtable());
		Object scheduleId = CommonUtil.getPersistence().get("SSPASConfiguration", (Criteria) null).getFirstValue("SSPASConfiguration", "SCHEDULE_ID");
		if(scheduleId != null)
		{
			AgentSchedulerHandler.setSchedulerDetails(bean, (Long) scheduleId);
		}
	}

	/** Queues the re-install of the agent on the computers of the domains' OUs at the agent schedule's next run. */
	public static void addToPendingTable(Long agentId, Hashtable domainOUs) throws Exception
	{
		addDomainOUs(agentId, domainOUs, "SSPASPendingOUs");
	}

	/** Adds the agent's containers, domain to the OU DNs, to the table (SSPASDomainOUs or SSPASPendingOUs). */
	public static void addDomainOUs(Long agentId, Hashtable domainOUs, String table) throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		DataObject dobj = per.constructDataObject();
		for(Object domain : domainOUs.keySet())
		{
			for(Object dn : (ArrayList) domainOUs.get(domain))
			{
				per.delete(new Criteria(Column.getColumn(table, "AGENT_ID"), agentId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(table, "OU_DN"), dn, QueryConstants.EQUAL)));
				Row row = new Row(table);
				row.set("AGENT_ID", agentId);
				row.set("DOMAIN_NAME", domain);
				row.set("OU_DN", dn);
				dobj.addRow(row);
			}
		}
		per.add(dobj);
	}

	/** The agent's containers in the table (SSPASDomainOUs or SSPASPendingOUs): domain to the OU DNs. */
	public static Hashtable getDomainOUs(Long agentId, String table) throws Exception
	{
		Hashtable domainOUs = new Hashtable();
		for(Iterator rows = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "AGENT_ID"), agentId, QueryConstants.EQUAL)).getRows(table); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			if(!domainOUs.containsKey(row.get("DOMAIN_NAME")))
			{
				domainOUs.put(row.get("DOMAIN_NAME"), new ArrayList());
			}
			((ArrayList) domainOUs.get(row.get("DOMAIN_NAME"))).add(row.get("OU_DN"));
		}
		return domainOUs;
	}
}
