package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.AuditLog;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The audit trail of self-service: each action done for a user (SSPAuditLog) and each attempt of an
 * unauthenticated user to start one (SSPUserAttemptsAudit, the table the attempts report reads).
 */
public class AuditAPI
{
	private static Logger logger = Logger.getLogger(AuditAPI.class.getName());
	private static final AuditAPI INSTANCE = new AuditAPI();

	public static AuditAPI getInstance()
	{
		return INSTANCE;
	}

	/** Records the action (a resource key) done for the user, its status (1 success) and message (a resource key). */
	public void addAuditLog(Long loginId, Long userId, String action, long time, String host, String ip, Hashtable details, Integer status, String message, String accessMode)
	{
		Row row = new Row("SSPAuditLog");
		row.set("LOGIN_ID", loginId);
		row.set("USER_ID", userId);
		row.set("ACTION", action);
		row.set("TIME", time);
		row.set("HOST", host);
		row.set("IP", ip);
		row.set("STATUS", status);
		row.set("MESSAGE", message);
		row.set("ACCESS_MODE", accessMode);
		row.set("DETAILS", details == null ? null : new JSONObject(details).toString());
		add(row);
	}

	/** Records an attempt of the user (AuditLog): status 1 without an error (a resource key), else 0. */
	public void addUserAttemptsAuditLog(HttpServletRequest request, String loginName, String domainName, String auditType, String errorMessage)
	{
		AuditLog.addUserAttemptsAuditLog(request, loginName, domainName, auditType, errorMessage, -1);
	}

	private static void add(Row row)
	{
		try
		{
			DataObject dobj = CommonUtil.getPersistence().constructDataObject();
			dobj.addRow(row);
			CommonUtil.getPersistence().add(dobj);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Audit row not written: " + row, e);
		}
	}
}
