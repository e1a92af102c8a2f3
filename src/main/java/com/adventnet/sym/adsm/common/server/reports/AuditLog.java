/*
 * Records one row per self-service user attempt in SSPUserAttemptsAudit. addUserAttemptsAuditLog
 * creates the table on first use, derives the status and message key, and resolves the client
 * address and host. It then saves the row and asks the audit handler to check whether a backup is
 * due. getErrMsg translates login and reset error keys into audit report keys.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class AuditLog {
	
	/**
	 * A status of -1 asks the method to infer it from errMsg; any other value is stored unchanged.
	 * All exceptions are printed and swallowed, so a failed audit never reaches the caller.
	 */
	public static void addUserAttemptsAuditLog(HttpServletRequest request, String loginName, String domainName, 
			String auditType, String errMsg, int status) {
		try {
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			String tableName = "SSPUserAttemptsAudit";
			if(!AuditReportHandler.isAuditTableExist(tableName)){  //Table Creation if not exist
				boolean isTableCreated = CreateAuditTable.create(tableName);
				// If the table cannot be created, the attempt is not recorded and nothing is
				// reported.
				if(!isTableCreated){
					return;
				}
			}

			// A null or empty errMsg means success, so -1 becomes 1 and the success key is stored.
			// Otherwise -1 becomes 0 and the key is mapped through getErrMsg.
			if(errMsg == null || errMsg.equals("")){
				if(status == -1){
					status = 1;
				}
				errMsg = "adssp.common.text.success";
			} else {
				if(status == -1){
					status = 0;
				}
				errMsg = getErrMsg(errMsg);
			}

			// A null or empty domain is stored as "-".
			if(domainName == null || (domainName != null && domainName.equals(""))){
				domainName = "-";
			}

			String ipAddress = request.getRemoteAddr();  
			String forwardedFor = request.getHeader("X-FORWARDED-FOR");  
			if (forwardedFor != null && InetAddress.getByName(ipAddress).isLoopbackAddress()) {  
				String lastHop = forwardedFor.substring(forwardedFor.lastIndexOf(',') + 1).trim();
				if (!lastHop.isEmpty()) {
					ipAddress = lastHop;  
				}
			}

			// The HOST and IP columns come from this lookup's result map, not directly from
			// ipAddress.
			Map result = (HashMap) ReportsUtil.getHostDetails(ipAddress);

			Row r = new Row(tableName);
			r.set("LOGIN_NAME", loginName);
			r.set("DOMAIN_NAME", domainName);
			r.set("HOST", (String)result.get("host"));
			r.set("IP", (String)result.get("ip"));
			long currentTime = System.currentTimeMillis();
			r.set("TIME", currentTime);
			r.set("TYPE", auditType);
			r.set("STATUS", status);
			r.set("ERROR_MESSAGE", errMsg);
			r.set("ACCESS_MODE", ReportsUtil.getSSPAccessMode(request));
			obj.addRow(r);
			CommonUtil.getPersistence().update(obj);
			AuditReportHandler.checkForBackUp(tableName);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Keys not listed here, including audit keys that are already mapped, are returned unchanged.
	 */
	private static String getErrMsg(String errMsg){  //detailed error messages string mapping
		if(errMsg.equals("adssp.login.common.error.invalid_login")){
			return "adssp.reports.audit_report.user_attempts.error.invalid_login";
		} else if(errMsg.equals("adssp.login.common.error.acc_has_locked")){
			return "adssp.reports.audit_report.user_attempts.error.acc_locked";
		} else if(errMsg.equals("adssp.login.common.error.acc_has_expired")){
			return "adssp.reports.audit_report.user_attempts.error.acc_expired";
		} else if(errMsg.equals("adssp.login.common.error.acc_has_disabled")){
			return "adssp.reports.audit_report.user_attempts.error.acc_disabled";
		} else if(errMsg.equals("adssp.login.common.error.acc_has_restricted")){
			return "adssp.reports.audit_report.user_attempts.error.user_restricted";
		} else if(errMsg.equals("adssp.login.common.error.pwd_expired")){
			return "adssp.reports.audit_report.user_attempts.error.pwd_expired";
		} else {
			if(errMsg.equals("adssp.security.que.rp.ua.page.account.blocked")){
				return "adssp.reports.audit_report.user_attempts.error.user_blocked";
			} else if(errMsg.equals("adssp.reset_unlock.accounts.rp_ua.permission_denied_contact_admin")){
				return "adssp.reports.audit_report.user_attempts.error.permission_denied";
			} else if(errMsg.equals("adssp.reset_unlock.accounts.username.error_invalid_not_enrolled")){
				return "adssp.reports.audit_report.user_attempts.error.invalid_not_enrolled";
			} else if(errMsg.equals("adssp.reset_unlock.accounts.not_reg_verification_code")){
				return "adssp.reports.audit_report.user_attempts.error.not_enrolled_ver_code";
			} else if(errMsg.equals("adssp.reset_unlock.accounts.not_reg_security_qa")){
				return "adssp.reports.audit_report.user_attempts.error.not_enrolled_sec_qa";
			} else if(errMsg.equals("adssp.reset_unlock.accounts.not_reg_auth_app")){
				return "adssp.reports.audit_report.user_attempts.error.not_enrolled_auth_app";
			} else if(errMsg.equals("adssp.reset_unlock.accounts.not_reg_duo_app")){
				return "adssp.reports.audit_report.user_attempts.error.not_enrolled_duo_security";
			} else if(errMsg.equals("adssp.login.tfa.invalid_verification_code")){
				return "adssp.login.tfa.audit_invalid_verification_code";
			} else if(errMsg.equals("adssp.login.tfa.rsa_new_pin_accepted")){
				return "adssp.login.tfa.rsa_audit_new_pin_accepted";
			} else if(errMsg.equals("adssp.login.tfa.rsa_new_pin_not_accepted")){
				return "adssp.login.tfa.rsa_audit_new_pin_not_accepted";
			} else if(errMsg.equals("adssp.login.tfa.rsa_system_pin_not_accepted")){
				return "adssp.login.tfa.rsa_audit_system_pin_not_accepted";
			} else if(errMsg.equals("adssp.login.tfa.rsa_new_oda_pin_accepted")){
				return "adssp.login.tfa.rsa_audit_new_oda_pin_accepted";
			} 
		}
		return errMsg;
	}

}
