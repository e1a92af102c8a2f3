package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The logon agent on the domain's computers: the install, re-install or uninstall of its package on
 * a computer with the domain administrator's credentials, the computers' records (AgentComputerDetails,
 * whose columns strColumn takes from the computer's strLdap values) and the audit of each run
 * (AgentAuditAction, one per run: the generation id).
 *
 * A computer takes the package from its admin share, here over HTTPS on port agent.install.port
 * (system property, 10445): POST /Install, /Reinstall or /Uninstall with the computer's name and
 * the package's version, the domain administrator as basic credentials and the package as the body.
 */
public class GinaUtil
{
	private static Logger logger = Logger.getLogger(GinaUtil.class.getName());

	public static String[] strLdap = {"objectGUID", "domainName", "sAMAccountName", "dNSHostName", "distinguishedName", "computerIP", "installStatus", "agentVersion"};
	public static String[] strColumn = {"OBJECT_GUID", "DOMAIN_NAME", "COMPUTER_NAME", "DNS_HOST_NAME", "COMPUTER_DN", "IP_ADDRESS", "INSTALL_STATUS", "AGENT_VERSION"};

	/**
	 * Runs the machine's installAction (Install, Reinstall or Uninstall) on it, reached by its
	 * dNSHostName when installWith says so, else by its sAMAccountName, and puts the outcome in
	 * installStatus (adssp_admin_gina_install_success, ..._reinstall_success, ..._uninstall_success,
	 * network_path_not_found when it is not reached, network_path_invalid_cred when it refuses the
	 * credentials, remote_connection (code) when the install fails there) and the version in agentVersion.
	 */
	public static void installPackage(Properties machine, String adminUser, String password, String installWith) throws Exception
	{
		String action = machine.getProperty("installAction", "Install");
		String name = "dNSHostName".equalsIgnoreCase(installWith) ? machine.getProperty("dNSHostName") : machine.getProperty("sAMAccountName", "").replaceAll("\\$$", "");
		String ip = machine.getProperty("computerIP");
		if(ip == null || ip.equals("-"))
		{
			ip = name == null ? "-" : DNSIPCache.getInstance().getIP(name);
		}
		if(ip.equals("-"))
		{
			machine.setProperty("installStatus", "network_path_not_found");
			return;
		}
		Hashtable details = CommonUtil.getPackageDetails(System.getProperty("server.home"));
		String version = (String) details.get("AgentVersion");
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL("https", ip, Integer.getInteger("agent.install.port", 10445),
				"/" + action + "?computer=" + URLEncoder.encode(name != null ? name : machine.getProperty("sAMAccountName", "").replaceAll("\\$$", ""), "UTF-8") + "&version=" + URLEncoder.encode(version, "UTF-8")).openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((adminUser + ":" + password).getBytes("UTF-8")));
			c.setDoOutput(true);
			try(OutputStream out = c.getOutputStream())
			{
				Files.copy(((File) details.get("AgentPackage")).toPath(), out);
			}
			int code = c.getResponseCode();
			if(code == 200)
			{
				machine.setProperty("installStatus", "adssp_admin_gina_" + action.toLowerCase() + "_success");
				machine.setProperty("agentVersion", "Uninstall".equalsIgnoreCase(action) ? "-" : version);
			}
			else if(code == 401)
			{
				machine.setProperty("installStatus", "network_path_invalid_cred");
			}
			else if(code == 404)
			{
				machine.setProperty("installStatus", "network_path_not_found");
			}
			else
			{
				InputStream in = c.getErrorStream();
				String body = "";
				if(in != null)
				{
					try(Scanner s = new Scanner(in, "UTF-8"))
					{
						s.useDelimiter("\\A");
						body = s.hasNext() ? s.next() : "";
					}
				}
				machine.setProperty("installStatus", "remote_connection (" + code + ") " + body);
			}
			c.disconnect();
		}
		catch(java.net.ConnectException | java.net.UnknownHostException e)
		{
			machine.setProperty("installStatus", "network_path_not_found");
		}
	}

	/** Records a run of the agent install by the login (-1 for a scheduled run); its generation id. */
	public static Long addToAgentAuditActions(Long loginId, String action) throws Exception
	{
		Row row = new Row("AgentAuditAction");
		row.set("LOGIN_ID", loginId);
		row.set("ACTION_NAME", action);
		row.set("ACTION_TIME", System.currentTimeMillis());
		Persistence per = CommonUtil.getPersistence();
		DataObject dobj = per.constructDataObject();
		dobj.addRow(row);
		per.add(dobj);
		return (Long) row.get("GENERATION_ID");
	}

	/** The generation id of the latest run, null when there was none. */
	public static Long getRecentGenerationId()
	{
		Long recent = null;
		try
		{
			for(Iterator rows = CommonUtil.getPersistence().get("AgentAuditAction", (Row) null).getRows("AgentAuditAction"); rows.hasNext();)
			{
				Long id = (Long) ((Row) rows.next()).get("GENERATION_ID");
				recent = recent == null || id > recent ? id : recent;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Cannot read the agent runs", e);
		}
		return recent;
	}

	/**
	 * Stores the outcome (installStatus, agentVersion) of an install on the computer's record; a
	 * computer without one gets its record from its strLdap values ("-" for those missing).
	 */
	public static void addOrUpdateComputer(Properties machine) throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		if(per.get("AgentComputerDetails", new Criteria(Column.getColumn("AgentComputerDetails", "OBJECT_GUID"), machine.getProperty("objectGUID"), QueryConstants.EQUAL)).isEmpty())
		{
			Row row = new Row("AgentComputerDetails");
			for(int i = 0; i < strLdap.length; i++)
			{
				row.set(strColumn[i], machine.getProperty(strLdap[i], "-"));
			}
			DataObject dobj = per.constructDataObject();
			dobj.addRow(row);
			per.add(dobj);
			return;
		}
		UpdateQuery update = new UpdateQueryImpl("AgentComputerDetails");
		update.setCriteria(new Criteria(Column.getColumn("AgentComputerDetails", "OBJECT_GUID"), machine.getProperty("objectGUID"), QueryConstants.EQUAL));
		update.setUpdateColumn("INSTALL_STATUS", machine.getProperty("installStatus"));
		if(machine.getProperty("agentVersion") != null)
		{
			update.setUpdateColumn("AGENT_VERSION", machine.getProperty("agentVersion"));
		}
		per.update(update);
	}
}
