/*
 * Finishes a self-service password reset or account unlock submitted through a Struts form bean.
 * doAction checks the captcha and then either creates a workflow request or calls resetPassword or
 * unlockAccount. Each of those runs the directory step first, when the request enables it, and
 * then the linked-account step, gated by the PWD_SYNC_ON_SUCCESS policy value. The steps hand
 * results to each other through request attributes: "status" is overwritten by each step and read
 * by the next, and "adStatus" carries the directory outcome into the linked-account step. The
 * bean's forward list picks the next view, and doAction either pushes a form view onto its head or
 * removes the head when done.
 */
package com.adventnet.sym.adsm.common.webclient.accounts;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADSSPException;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.admin.AdvancedPolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.SelfServiceHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.selfservice.SecureLinkHandler;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.NonADHandler;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.TimeZoneUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.server.util.VpnUtil;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthTokenHandler;
import com.adventnet.sym.adsm.common.webclient.util.CustomScript;
import com.adventnet.sym.adsm.common.webclient.workflow.WFPasswordReset;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static methods; the logger is the only shared field.
 */
public class Result {

	private static Logger logger = Logger.getLogger(Result.class.getName());

	/**
	 * Returns the bean's forward list after changing it in place. Index 0 is the view to show
	 * next, so inserting there re-shows a form and removing it advances to the following view.
	 */
	public static ArrayList doAction(HttpServletRequest request, DynaValidatorForm bean) {
		String forward = "Result";
		String operation = "";
		String statusMessage = "";
		JSONObject statusMsg = new JSONObject();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		HttpSession session = null;
		ArrayList forwardList = (ArrayList) bean.get("FORWARDLIST");
		try {
			session = request.getSession();
			operation = (String) bean.get("OPERATION");
			Boolean WFResetUnlock = Boolean.valueOf((String) bean.get("IS_WF_ENABLED"));
			// If it is mobile native application which parsed the
			// request,WF is disabled and request will be completed.
			String agent = request.getHeader("user-agent");
			// Requests from the native mobile client always take the direct path, even when the
			// bean enables workflow.
			if (agent != null && agent.contains("NAPP")) {
				WFResetUnlock = false;
			}

			// The captcha flag comes from HIDE_CAPTCHA_RU, or from HIDE_CAPTCHA_QA on the workflow
			// path. A non-numeric value throws NumberFormatException, which the outer catch turns
			// into an error status.
			Long captcha = new Long((String) bean.get("HIDE_CAPTCHA_RU"));
			if (WFResetUnlock) {
				captcha = new Long((String) bean.get("HIDE_CAPTCHA_QA"));
			}
			String isFailed = bean.get("OPERATION_FAILED") != null ? (String) bean.get("OPERATION_FAILED") : "";
			if (!isFailed.equalsIgnoreCase("true")) {
				// A flag of 1 disables the check. On a failed check the list is returned with its
				// head intact, so the same view is shown again, and no status attributes are set.
				if ((!(captcha.longValue() == 1)) && (!(ValidationUtil.validateCaptcha(request, session, rb))))
					return forwardList;
			} else {
				bean.set("OPERATION_FAILED", "false");
			}

			String password = request.getParameter("password");
			String userName = (String) bean.get("USERNAME");
			String domainName = (String) bean.get("DOMAIN_NAME");
			String sid = (String) bean.get("OBJECT_SID");
			String objectGuid = (String) bean.get("OBJECT_GUID");
			String userDN = (String) bean.get("USER_DN");
			Long loginId = (Long) bean.get("LOGIN_ID");
			Long policyId = 1L;
			String action = "audit.action.reset_pwd";
			request.setAttribute("USER_NAME", userName);
			request.setAttribute("DOMAIN_NAME", domainName);
			request.setAttribute("NEW_PASSWORD", password);
			request.setAttribute("IS_VPN_ENABLED", VpnUtil.isVpnEnabled());
			logger.log(Level.INFO, "userName : " + userName + ", domainName : " + domainName + ", sid : " + sid
					+ ", objectGuid : " + objectGuid + ", userDN : " + userDN + ", loginId : " + loginId
					+ " and isPasswordNull : " + (password == null));
			// A missing or empty SID skips both operations. The status attribute stays unset, so
			// the code below treats the outcome as non-error and clears the bean.
			if (sid == null || sid.equals("")) {
				statusMessage = "adssp.reset_unlock.accounts.reset_result.user_not_found";
			} else {
				try {
					request.setAttribute("operation", operation);
					// The operation is matched ignoring case, and values other than reset or
					// unlock fall through with no action.
					if (operation.equalsIgnoreCase("reset")) {
						if (WFResetUnlock) {
							statusMsg = WFPasswordReset.createPasswordResetRequest(bean, request);
						} else {
							// Stores the text "null" so later submissions of this bean take the
							// direct path.
							bean.set("IS_WF_ENABLED", "null");
							// No password parameter means the reset form has not been submitted
							// yet. For example, ["Result"] becomes ["ResetPassword", "Result"] and
							// is returned without removing the head, so the form renders. A repeat
							// visit does not insert it twice.
							if (password == null) {
								if (!((String) forwardList.get(0)).equals("ResetPassword")) {
									forwardList.add(0, "ResetPassword");

								}
								return forwardList;
							}
							statusMsg = resetPassword(bean, request, password);
						}
					} else if (operation.equalsIgnoreCase("unlock")) {
						action = "audit.action.unlocked";
						try {
							if (WFResetUnlock) {
								statusMsg = WFPasswordReset.createUnlockAccountRequest(bean, request);
							} else {
								bean.set("IS_WF_ENABLED", "null");
								if (request.getParameter("save") == null) {
									if (!((String) forwardList.get(0)).equals("UnlockAccount")) {
										forwardList.add(0, "UnlockAccount");

									}
									return forwardList;
								}
								statusMsg = unlockAccount(bean, request);
							}
						} catch (Exception ex) {
							// Unlock failures are audited here with result 0. Reset failures reach
							// the catches below, which record no audit entry.
							statusMessage = ex.getMessage();
							request.setAttribute("status", "error");
							ex.printStackTrace();
							ValidationUtil.addAudit(request, loginId, action, new Integer(0), statusMessage);
						}
					}

				} catch (ADSSPException le) {
					// The exception message is used as the display message key.
					statusMessage = le.getMessage();
					request.setAttribute("status", "error");
				} catch (Exception e) {
					// Other failures set the error status but leave statusMessage empty.
					e.printStackTrace();
					request.setAttribute("status", "error");
				}
			}
		} catch (Exception e) {
			statusMessage = MessageFormat.format(
					"adssp.reset_unlock.accounts.reset_result.error_in_action", e.getMessage());
			request.setAttribute("status", "error");
			e.printStackTrace();
		}
		// Exposes the message key and the combined JSON result to the result view.
		request.setAttribute("statusMessage", statusMessage);
		request.setAttribute("STATUS", statusMsg);
		// forward is never reassigned, so only the status and operation decide this. A failed
		// reset with IS_RETRY_ENABLED "1" marks the bean so the next try skips the captcha.
		if (forward.equals("Result") && "error".equals(request.getAttribute("status")) && operation.equalsIgnoreCase("reset")) {
			if (bean.get("IS_RETRY_ENABLED").equals("1"))
				bean.set("OPERATION_FAILED", "true");
		}
		if (forward.equals("Result")) {
			// The bean is cleared in every case except that retry case, so the user's entries
			// survive for the retry.
			if (!"error".equals(request.getAttribute("status")) || !operation.equalsIgnoreCase("reset")
					|| !bean.get("IS_RETRY_ENABLED").equals("1")) {
				ValidationUtil.resetBean(bean, operation);
			}
		}
		// The secure link is cleared only after a non-error outcome.
		if (forward.equals("Result") && !"error".equals(request.getAttribute("status"))) {
			SecureLinkHandler.clearSecureLink(bean);
		}
		// Drops the current view so the caller moves on to the next one.
		forwardList.remove(0);
		return forwardList;
	}

	/**
	 * Runs the directory reset and then the linked-account reset. Each result is appended under
	 * "STATUS", and the request's final "status" attribute combines both outcomes.
	 */
	public static JSONObject resetPassword(DynaValidatorForm bean, HttpServletRequest request, String password)
			throws Exception {

		JSONObject status = new JSONObject();
		String reqStatus = "success";
		Long policyId = (Long) bean.get("POLICY_ID");
		if (Result.isADEnable(request)) {
			JSONObject adStatus = Result.ADResetPassword(bean, request, password);
			// JSONObject.append builds an array under "STATUS", so the directory entry sits first
			// and any linked-account entry second.
			status.append("STATUS", adStatus);
			if (((String) request.getAttribute("status")).equalsIgnoreCase("error")) {
				reqStatus = "error";
			}
			// Change the AuthToken while resetting password
			else {
				// After a successful reset from the native client, a fresh auth token is generated
				// for the session's login id and exposed as AUTH_TOKEN.
				String agent = request.getHeader("user-agent");
				if (agent != null && agent.contains("NAPP")) {
					HttpSession session = request.getSession();
					Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
					if (loginId != null) {
						String authToken = "";
						authToken = AuthTokenHandler.generateAuthToken(loginId, session, authToken);
						logger.log(Level.INFO, "Newly generated AuthToken");
						request.setAttribute("AUTH_TOKEN", authToken);
					}
				}
			}
		}
		// nonAdResetPassword reads this to decide whether the custom script runs.
		request.setAttribute("adStatus", reqStatus);
		String isPSOnSuccessEnabled = AdvancedPolicyHandler.getRequiredPCValue(policyId,
				"PWD_SYNC_ON_SUCCESS",
				"SSPPolicyGeneral");
		// The linked-account reset runs when the directory step succeeded or was not attempted,
		// because reqStatus keeps its "success" default. It also runs whenever PWD_SYNC_ON_SUCCESS
		// is "0". For example, a directory error with the value "1" skips it.
		if (reqStatus.equalsIgnoreCase("success") || isPSOnSuccessEnabled.equals("0")) {
			status.append("STATUS", Result.nonAdResetPassword(bean, request, password));
		}

		// If the linked-account step ran, its status replaces the directory one. For example, a
		// directory success followed by a linked-account error ends as "error".
		if (((String) request.getAttribute("status")).equalsIgnoreCase("error")) {
			reqStatus = "error";
		}
		request.setAttribute("status", reqStatus);
		return status;
	}

	/**
	 * True when the AD parameter equals "enable", or when an AD request attribute exists with any
	 * value.
	 */
	private static boolean isADEnable(HttpServletRequest request) {
		if ((request.getParameter("AD") != null && request.getParameter("AD").equals("enable"))
				|| request.getAttribute("AD") != null)
			return true;
		return false;
	}

	/**
	 * Resets the directory password and sends the password notification. It returns one entry
	 * keyed by the localized directory label, with sSTATUS or eSTATUS, DISPLAY_MESSAGE and
	 * MAIL_NOTIFICATION_STATUS.
	 */
	public static JSONObject ADResetPassword(DynaValidatorForm bean, HttpServletRequest request, String password)
			throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String statusMessage = "adssp.reset_unlock.accounts.reset_result.reset_pwd_success";
		String status = "success";
		JSONObject notifyStatus = new JSONObject();
		String action = "audit.action.reset_pwd";
		Long loginId = (Long) bean.get("LOGIN_ID");
		JSONObject adMsg = new JSONObject();
		JSONObject adStatus = new JSONObject();
		try {
			String sid = (String) bean.get("OBJECT_SID");
			Long adminId = new Long(1);
			Long policyId = (Long) bean.get("POLICY_ID");
			String userName = (String) bean.get("USERNAME");
			String domainName = (String) bean.get("DOMAIN_NAME");

			// notify
			String sendVia = (String) bean.get("SEND_VIA");
			String address = (String) bean.get("RECIPIENT_ADDRESS");
			String hideLinkAccounts = AdvancedPolicyHandler.getRequiredPCValue(policyId,
					"HIDE_LINK_ACCOUNTS",
					"SSPPolicyGeneral");
			String isADOptional = AdvancedPolicyHandler.getRequiredPCValue(policyId,
					"MAKE_AD_OPTIONAL",
					"SSPPolicyGeneral");
			// The directory reset runs when AD is enabled for the request, HIDE_LINK_ACCOUNTS is
			// "1", or MAKE_AD_OPTIONAL is anything but "0". Otherwise only the notification below
			// runs.
			if (Result.isADEnable(request) || hideLinkAccounts.equalsIgnoreCase("1") || !isADOptional.equalsIgnoreCase("0")) {
				ArrayList colNames = new ArrayList();
				colNames.add("CHANGE_PWD_NEXT_LOGON");
				colNames.add("ENFORCE_PWD_HIS");
				colNames.add("ONLY_PWD_EXPIRED");
				colNames.add("UA_WHILE_RP");
				// Defaults when parameters are missing: not expired, cannot change password, never
				// expires, and a minimum age of 0. A non-numeric MIN_PWD_AGE throws, and the
				// generic catch reports it as an error.
				Boolean isUserPwdExp = request.getParameter("IS_USER_PWD_EXPIRED") != null
						? Boolean.parseBoolean(request.getParameter("IS_USER_PWD_EXPIRED"))
						: false;
				Boolean isUserCantCP = request.getParameter("IS_USER_CANT_CP") != null
						? Boolean.parseBoolean(request.getParameter("IS_USER_CANT_CP"))
						: true;
				Boolean isPwdNevExp = request.getParameter("PWD_NEVER_EXPIRES") != null
						? Boolean.parseBoolean(request.getParameter("PWD_NEVER_EXPIRES"))
						: true;
				String minPwdAgeStr = request.getParameter("MIN_PWD_AGE");
				Long minPwdAge = minPwdAgeStr != null ? Long.parseLong(minPwdAgeStr) : 0L;
				Hashtable userDetails = new Hashtable();
				userDetails.put("USER_DN", (String) bean.get("USER_DN"));
				userDetails.put("OBJECT_GUID", (String) bean.get("OBJECT_GUID"));
				userDetails.put("USER_NAME", userName);
				userDetails.put("USER_SID", sid);
				userDetails.put("DOMAIN_NAME", domainName);
				userDetails.put("PASSWORD", password);
				userDetails.put("POLICY_ID", policyId);
				request.setAttribute("USER_NAME", userName);
				request.setAttribute("NEW_PASSWORD", password);
				request.setAttribute("DOMAIN_NAME", domainName);
				request.setAttribute("STATUS", "SUCCESS");
				Hashtable colValues = APCUtil.getRequiredPCValues(policyId, colNames,
						"SSPSecurity");
				String cPANLogon = (String) colValues.get("CHANGE_PWD_NEXT_LOGON");
				String enPwdHis = (String) colValues.get("ENFORCE_PWD_HIS");
				String onlyPwdExp = (String) colValues.get("ONLY_PWD_EXPIRED");
				String updateInAllDCs = AdvancedPolicyHandler.getRequiredPCValue(policyId,
						"UPDATE_ALL_DC",
						"SSPPolicyGeneral");
				request.setAttribute("UNLOCK_STATUS", "false");
				boolean alreadyUnlocked = false;
				// The plain admin reset is used when the password never expires and has a minimum
				// age, history is not enforced, only expired passwords qualify and this one is not
				// expired, or the user cannot change the password. For example, ENFORCE_PWD_HIS
				// "1", ONLY_PWD_EXPIRED "0" and both flags false take the history path.
				if ((isPwdNevExp && minPwdAge > 0)
						|| "0".equals(enPwdHis)
						|| ("1".equals(onlyPwdExp) && !(isUserPwdExp))
						|| isUserCantCP) {
					SelfServiceHandler.resetPassword(adminId, userDetails, updateInAllDCs, loginId);
					if (cPANLogon.equals("1")) {
						SelfServiceHandler.changePwdAtNextLogon(domainName, adminId, userName, sid, updateInAllDCs);
					}
				} else {
					try {
						Result.unlockAccount(bean, request);
						alreadyUnlocked = true;
					} catch (Exception e) {
						logger.log(Level.INFO, "Excption in unlocking account(UA While RP)");
					}
					Result.enforcePwdHistory(adminId, cPANLogon, updateInAllDCs, userDetails, request, isUserCantCP);
				}
				// With UA_WHILE_RP set to 1, the account is also unlocked after a plain reset.
				// Failures are logged and do not affect the reset result.
				Long uAWhileRP = new Long((String) colValues.get("UA_WHILE_RP"));
				if (uAWhileRP.longValue() == 1 && !alreadyUnlocked) {
					try {
						Result.unlockAccount(bean, request);
					} catch (Exception e) {
						logger.log(Level.INFO, "Excption in unlocking account(UA While RP)");
					}
				}
				// Overwrites any status that unlockAccount left on the request. The sSTATUS marker
				// also tells the generic catch that the reset itself already succeeded.
				request.setAttribute("status", "success");
				adMsg.put("sSTATUS", "success");
				ValidationUtil.addAudit(request, loginId, action, new Integer(1),
						"adssp.common.text.success");
			}
			// The notification data is built even when the directory branch was skipped.
			Hashtable keyPairValue = new Hashtable();
			keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request, loginId));
			keyPairValue.put("adminDateTime", TimeZoneUtil.getPresentDateTime(request,
					1L));
			String ipAddress = request.getRemoteAddr();
			String forwardedFor = request.getHeader("X-FORWARDED-FOR");
			InetAddress inetAddr = InetAddress.getByName(ipAddress);
			if (forwardedFor != null && inetAddr.isLoopbackAddress()) {
				ipAddress = forwardedFor.substring(forwardedFor.lastIndexOf(',') + 1).trim();
			}
			Map result = (HashMap) ReportsUtil.getHostDetails(ipAddress);
			keyPairValue.put("hostName", (String) result.get("host"));
			keyPairValue.put("ipAddress", (String) result.get("ip"));
			keyPairValue.put("password", password);
			// "MAIL" stores the address as emailAddress, and any other channel stores it as
			// mobileNumber.
			if (sendVia != null) {
				keyPairValue.put(sendVia.equals("MAIL") ? "emailAddress" : "mobileNumber",
						address);
				keyPairValue.put("sendVia", sendVia);
			}
			// Passes the submitting device id so the notification layer can treat that device
			// separately.
			if (MobileUtil.isNativeApp(request) && request.getParameterMap().containsKey("DEVICE_ID")) {
				keyPairValue.put("EXEMPTED_DEVICE", request.getParameter("DEVICE_ID"));
			}
			notifyStatus = PolicyNotifications.sendPassword(domainName, userName, policyId,
					keyPairValue);

		} catch (ADSSPException le) {
			// Directory errors carry their own message key, which becomes the display message and
			// the audit text.
			statusMessage = le.getMessage();
			status = "error";
			adMsg.put("eSTATUS", "error");
			ValidationUtil.addAudit(request, loginId, action, new Integer(0), statusMessage);
		} catch (Exception e) {
			e.printStackTrace();
			// A failure after sSTATUS was set, such as in the notification step, is only printed,
			// and the reset still reports success.
			if (!adMsg.has("sSTATUS")) {
				statusMessage = MessageFormat.format(
						"adssp.reset_unlock.accounts.reset_result.error_in_action", e.getMessage());
				status = "error";
				adMsg.put("eSTATUS", "error");
				ValidationUtil.addAudit(request, loginId, action, new Integer(0), statusMessage);
			}
		}
		request.setAttribute("status", status);
		adMsg.put("DISPLAY_MESSAGE", statusMessage);
		adMsg.put("MAIL_NOTIFICATION_STATUS", notifyStatus);
		// The key is a localized label, so readers of the result must use the same bundle.
		adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory")
				, adMsg);
		return adStatus;
	}

	/**
	 * Never throws: every failure is caught, and the outcome is reported only through the returned
	 * JSON and the "status" attribute.
	 */
	public static JSONObject nonAdResetPassword(DynaValidatorForm bean, HttpServletRequest request, String password) {
		JSONObject nonADStatus = new JSONObject();
		boolean resetDone = false;
		try {
			String action = "audit.action.reset_pwd";
			Long loginId = (Long) bean.get("LOGIN_ID");
			Long policyId = (Long) bean.get("POLICY_ID");
			String userName = (String) bean.get("USERNAME");
			String domainName = (String) bean.get("DOMAIN_NAME");
			String hideLinkAccounts = AdvancedPolicyHandler.getRequiredPCValue(policyId,
					"HIDE_LINK_ACCOUNTS",
					"SSPPolicyGeneral");
			JSONArray list = new JSONArray();
			String adStatus = (String) request.getAttribute("adStatus");
			// Explicit host ids are parsed to longs, so ["3","8"] becomes [3, 8]. A non-numeric id
			// throws before resetDone is set, which yields an error.
			if (request.getParameterValues("hostlist") != null) {
				String[] hostlist = request.getParameterValues("hostlist");
				for (int listcount = 0; listcount < hostlist.length; listcount++) {
					list.put(Long.parseLong(hostlist[listcount]));
				}
				nonADStatus = NonADHandler.resetPassword(userName, password, list,
						loginId.longValue());
			} else if (request.getParameterValues("OtherPlatforms") != null
					&& !hideLinkAccounts.equals("1")) {
				// The list is still empty here, because only the hostlist branch fills it.
				nonADStatus = NonADHandler.resetPassword(userName, password, list,
						loginId.longValue());
			} else {
				// Without explicit targets, the accounts are resolved from the policy id.
				nonADStatus = NonADHandler.resetPassword(userName, policyId.longValue(),
						password,
						loginId.longValue());

			}
			// Set only once the handler has returned, so failures in the audit or script steps
			// below do not mark the reset as failed.
			resetDone = true;
			String ipAddress = request.getRemoteAddr();
			String forwardedFor = request.getHeader("X-FORWARDED-FOR");
			InetAddress inetAddr = InetAddress.getByName(ipAddress);
			if (forwardedFor != null && inetAddr.isLoopbackAddress()) {
				ipAddress = forwardedFor.substring(forwardedFor.lastIndexOf(',') + 1).trim();
			}
			// The host name comes from a reverse lookup of the chosen address, with the servlet's
			// remote host as the fallback.
			String host = ipAddress != null
					? Inet4Address.getByName(ipAddress).getHostName()
					: request.getRemoteHost();
			NonADHandler.addAudit(loginId, SelfServiceHandler.getUserId(userName, domainName),
					action, host, ipAddress,
					null, nonADStatus);

			// Execute Custom Script
			logger.log(Level.INFO, "Custom script started");
			// The reset script, type 1, runs unless the directory step reported an error, and it
			// receives the user name and the new password.
			if (!"error".equalsIgnoreCase(adStatus)) {
				Hashtable customScriptValues = AdvancedPolicyHandler.getCustomScriptValues(policyId, 1L);
				if ("1".equals(customScriptValues.get("isEnabled"))) {
					Hashtable keyPairValue = new Hashtable();
					keyPairValue.put("userName", userName);
					keyPairValue.put("password", password);
					CustomScript.runCustomScript((String) customScriptValues.get("scriptCommand"), keyPairValue);
				}
			}
			logger.log(Level.INFO, "Custom script finished");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Error when the handler never returned, or when its JSON text contains "eSTATUS"
		// anywhere, including nested entries.
		if (!resetDone || nonADStatus.toString().contains("eSTATUS")) {
			request.setAttribute("status", "error");
		} else {
			request.setAttribute("status", "success");
		}
		return nonADStatus;
	}

	/**
	 * Mirrors resetPassword for unlocks. The empty string stands for no directory error, including
	 * when the directory step was skipped.
	 */
	public static JSONObject unlockAccount(DynaValidatorForm bean, HttpServletRequest request) throws Exception {

		JSONObject status = new JSONObject();
		String reqStatus = "";
		if (Result.isADEnable(request)) {
			JSONObject adStatus = Result.ADUnlockAccount(bean, request);
			status.append("STATUS", adStatus);
			if (((String) request.getAttribute("status")).equalsIgnoreCase("error")) {
				reqStatus = "error";
			}
		}
		request.setAttribute("adStatus", reqStatus);
		Long policyId = (Long) bean.get("POLICY_ID");
		String isPSOnSuccessEnabled = AdvancedPolicyHandler.getRequiredPCValue(policyId
				, "PWD_SYNC_ON_SUCCESS",
				"SSPPolicyGeneral");
		// The linked-account unlock runs unless the directory step failed, or always when
		// PWD_SYNC_ON_SUCCESS is "0". Unlike resetPassword, the "status" attribute is left as the
		// last step set it.
		if (reqStatus.equalsIgnoreCase("") || (isPSOnSuccessEnabled.equals("0"))) {
			status.append("STATUS", Result.nonAdUnlockAccount(bean, request));
		}

		return status;
	}

	/**
	 * Unlocks the directory account, audits the result and, for a standalone unlock, notifies the
	 * user and the admin.
	 */
	public static JSONObject ADUnlockAccount(DynaValidatorForm bean, HttpServletRequest request) throws Exception {
		String statusMessage = "adssp.reset_unlock.accounts.reset_result.unlock_acc_success";
		String status = "success";
		String action = "audit.action.unlocked";
		Long loginId = (Long) bean.get("LOGIN_ID");
		JSONObject adMsg = new JSONObject();
		JSONObject adStatus = new JSONObject();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try {
			String sid = (String) bean.get("OBJECT_SID");
			Long adminId = new Long(1);
			Long policyId = (Long) bean.get("POLICY_ID");
			String userName = (String) bean.get("USERNAME");
			String domainName = (String) bean.get("DOMAIN_NAME");
			Hashtable userDetails = new Hashtable();
			userDetails.put("USER_DN", (String) bean.get("USER_DN"));
			userDetails.put("USER_NAME", userName);
			userDetails.put("USER_SID", sid);
			userDetails.put("DOMAIN_NAME", domainName);
			String updateInAllDCs = AdvancedPolicyHandler.getRequiredPCValue(policyId,
					"UPDATE_ALL_DC",
					"SSPPolicyGeneral");
			String hideLinkAccounts = AdvancedPolicyHandler.getRequiredPCValue(policyId,
					"HIDE_LINK_ACCOUNTS",
					"SSPPolicyGeneral");
			String isADOptional = AdvancedPolicyHandler.getRequiredPCValue(policyId,
					"MAKE_AD_OPTIONAL",
					"SSPPolicyGeneral");
			// Unlike ADResetPassword, the directory action runs here when MAKE_AD_OPTIONAL equals
			// "0".
			if (Result.isADEnable(request) || hideLinkAccounts.equalsIgnoreCase("1") || (isADOptional.equalsIgnoreCase("0"))) {
				SelfServiceHandler.unlockUser(adminId, updateInAllDCs, userDetails);
			}

			Hashtable keyPairValue = new Hashtable();
			keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request, loginId));
			String ipAddress = request.getRemoteAddr();
			String forwardedFor = request.getHeader("X-FORWARDED-FOR");
			InetAddress inetAddr = InetAddress.getByName(ipAddress);
			if (forwardedFor != null && inetAddr.isLoopbackAddress()) {
				ipAddress = forwardedFor.substring(forwardedFor.lastIndexOf(',') + 1).trim();
			}
			Map result = (HashMap) ReportsUtil.getHostDetails(ipAddress);
			keyPairValue.put("hostName", (String) result.get("host"));
			keyPairValue.put("ipAddress", (String) result.get("ip"));
			// The fixed notification id list passed to sendNotification below.
			ArrayList nIds = new ArrayList();
			nIds.add(new Long(2L));
			nIds.add(new Long(7L));
			nIds.add(new Long(11L));
			// notify
			String sendVia = (String) bean.get("SEND_VIA");
			String address = (String) bean.get("RECIPIENT_ADDRESS");
			if (sendVia != null) {
				keyPairValue.put(sendVia.equals("MAIL") ? "emailAddress" : "mobileNumber",
						address);
				keyPairValue.put("sendVia", sendVia);
			}

			// Set before the notifications, so a failure while sending them is only printed and
			// the unlock still counts as successful.
			adMsg.put("sSTATUS", "success");
			String operation = "";
			operation = (String) bean.get("OPERATION");
			// When the unlock is part of a reset, ADResetPassword sends its own notification, so
			// these are skipped.
			if (!operation.equalsIgnoreCase("reset")) {
				if (MobileUtil.isNativeApp(request) && request.getParameterMap().containsKey("DEVICE_ID")) {
					keyPairValue.put("EXEMPTED_DEVICE", request.getParameter("DEVICE_ID"));
				}
				PolicyNotifications.sendNotification(domainName, userName, policyId, nIds, keyPairValue);
				// The admin mail uses the default bundle and admin login 1's time zone, and it
				// reuses the user's notification map.
				AdventNetResourceBundle adminRb = ResourceBundleMgr.getInstance().getBundle();
				keyPairValue.put("action", adminRb.getString("adssp.common.text.unlock"));
				keyPairValue.put("actionPhrase", adminRb.getString("adssp.notification.actio.unlock_acc_admin"));
				keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request, 1L));
				PolicyNotifications.sendMailToAdmin(domainName, userName, policyId, keyPairValue);
			}

			ValidationUtil.addAudit(request, loginId, action, new Integer(1), "adssp.common.text.success");
		} catch (ADSSPException le) {
			le.printStackTrace();
			statusMessage = le.getMessage();
			status = "error";
			adMsg.put("eSTATUS", "error");
			ValidationUtil.addAudit(request, loginId, action, new Integer(0), statusMessage);
		} catch (Exception e) {
			e.printStackTrace();
			if (!adMsg.has("sSTATUS")) {
				statusMessage = MessageFormat.format(
						"adssp.reset_unlock.accounts.reset_result.error_in_action", e.getMessage());
				status = "error";
				adMsg.put("eSTATUS", "error");
				ValidationUtil.addAudit(request, loginId, action, new Integer(0), statusMessage);
			}
		}
		request.setAttribute("status", status);
		adMsg.put("DISPLAY_MESSAGE", statusMessage);
		adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"), adMsg);
		return adStatus;
	}

	/**
	 * Unlocks the linked accounts the same way nonAdResetPassword resets them. Failures are
	 * caught, so the status depends only on whether the returned JSON contains "eSTATUS".
	 */
	public static JSONObject nonAdUnlockAccount(DynaValidatorForm bean, HttpServletRequest request) throws Exception {
		Long policyId = (Long) bean.get("POLICY_ID");
		String userName = (String) bean.get("USERNAME");
		Long loginId = (Long) bean.get("LOGIN_ID");
		String domainName = (String) bean.get("DOMAIN_NAME");
		String action = "audit.action.unlocked";
		String hideLinkAccounts = AdvancedPolicyHandler.getRequiredPCValue(policyId,
				"HIDE_LINK_ACCOUNTS",
				"SSPPolicyGeneral");
		JSONArray list = new JSONArray();
		String adStatus = (String) request.getAttribute("adStatus");
		JSONObject nonADStatus = new JSONObject();
		try {
			if (request.getParameterValues("hostlist") != null) {
				String[] hostlist = request.getParameterValues("hostlist");
				for (int listcount = 0; listcount < hostlist.length; listcount++) {
					// Host ids are parsed as in the reset path, and a bad id skips the unlock and
					// the audit.
					list.put(Long.parseLong(hostlist[listcount]));
				}
				nonADStatus = NonADHandler.unlockUser(userName, list, loginId.longValue());
			} else if (request.getParameterValues("OtherPlatforms") != null
					&& !hideLinkAccounts.equals("1")) {
				nonADStatus = NonADHandler.unlockUser(userName, list, loginId.longValue());
			} else {
				nonADStatus = NonADHandler.unlockUser(userName, policyId.longValue(), loginId.longValue());
			}
			String ipAddress = request.getRemoteAddr();
			String forwardedFor = request.getHeader("X-FORWARDED-FOR");
			InetAddress inetAddr = InetAddress.getByName(ipAddress);
			if (forwardedFor != null && inetAddr.isLoopbackAddress()) {
				ipAddress = forwardedFor.substring(forwardedFor.lastIndexOf(',') + 1).trim();
			}
			String host = ipAddress != null
					? Inet4Address.getByName(ipAddress).getHostName()
					: request.getRemoteHost();
			NonADHandler.addAudit(loginId, SelfServiceHandler.getUserId(userName, domainName), action, host, ipAddress, null,
					nonADStatus);

			if (request.getAttribute("UNLOCK_STATUS") == null) {
				request.setAttribute("NONAD_STATUS", nonADStatus);
			}

			// Execute Custom Script
			logger.log(Level.INFO, "Custom script started");
			if (!"error".equalsIgnoreCase(adStatus)) {
				// The unlock script is type 2 and receives only the user name. An empty settings
				// table skips it.
				Hashtable customScriptValues = AdvancedPolicyHandler.getCustomScriptValues(policyId, 2L);
				if (!customScriptValues.isEmpty() && "1".equals(customScriptValues.get("isEnabled"))) {
					Hashtable keyPairValue = new Hashtable();
					keyPairValue.put("userName", userName);
					CustomScript.runCustomScript((String) customScriptValues.get("scriptCommand"), keyPairValue);
				}
			}
			logger.log(Level.INFO, "Custom script finished");

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (nonADStatus.toString().contains("eSTATUS")) {
			request.setAttribute("status", "error");
		} else {
			request.setAttribute("status", "success");
		}
		return nonADStatus;

	}

	/**
	 * Changes the directory password as a user change, from an old password to the new one, so the
	 * password history applies. The old password is the one the user submitted, or a stored
	 * temporary password, or a freshly set one.
	 */
	private static void enforcePwdHistory(Long adminId, String cPANLogon, String updateInAllDCs, Hashtable userDetails,
			HttpServletRequest request, Boolean isUserCantCP) throws Exception {
		String oldPassword = request.getParameter("oldPassword");
		oldPassword = oldPassword != null ? oldPassword.trim() : "";
		String tempPassword = oldPassword;
		String minPwdAgeStr = request.getParameter("MIN_PWD_AGE");
		Long minPwdAge = minPwdAgeStr != null ? Long.parseLong(minPwdAgeStr) : 0L;
		String userName = (String) userDetails.get("USER_NAME");
		String password = (String) userDetails.get("PASSWORD");
		String sid = (String) userDetails.get("USER_SID");
		String domainName = (String) userDetails.get("DOMAIN_NAME");
		String objectGuid = (String) userDetails.get("OBJECT_GUID");
		String[] attrList = { "pwdLastSet" };
		Long userLoginId = ADMPUserHandler.getLoginId(userName, (String) userDetails.get("DOMAIN_NAME"));
		boolean updateUserData = false;
		try {
			logger.log(Level.INFO, "Enforce Pwd History for " + userName + "(" + objectGuid + ") from " + domainName
					+ " domain. ");
			// With no old password submitted, a temporary password recorded earlier is looked up
			// for this user's login id.
			if (oldPassword.equals("")) {
				Boolean resetWitTempPwd = true;
				Properties userProps = UserUtil.getUserTempPwd(userLoginId);
				tempPassword = userProps.getProperty("TEMP_PWD");
				// A stored value of "-" means no temporary password is recorded.
				if (!tempPassword.equals("-")) {
					Properties p = UserUtil.getUserObjectDetails(userName, domainName, attrList);
					String pwdLastSetAD = p.getProperty("pwdLastSet");
					String pwdLastSetDB = userProps.getProperty("PASSWORD_LAST_SET");
					// Matching pwdLastSet values in the directory and the database mean the stored
					// temporary password is still the current one, so it is reused.
					if (pwdLastSetAD.equals(pwdLastSetDB))
						resetWitTempPwd = false;
				}
				logger.log(Level.INFO, "Reset with tempPwd is " + resetWitTempPwd + "isUserCantCP " + isUserCantCP);
				// A new temporary password is set only when the user is allowed to change
				// passwords. It is the generated password plus the current milliseconds.
				if (resetWitTempPwd && !isUserCantCP) {
					Long policyId = (Long) userDetails.get("POLICY_ID");
					tempPassword = PasswordGenerator.generatePassword(policyId, userName)
							+ System.currentTimeMillis();
					userDetails.put("PASSWORD", tempPassword);
					SelfServiceHandler.resetPassword(adminId, userDetails, updateInAllDCs, userLoginId);
					// Records that the directory now holds a temporary password, so the finally
					// block saves it if the change below fails.
					updateUserData = true;
					// With no minimum age the temporary password is saved right away, together
					// with the new pwdLastSet.
					if (minPwdAge == 0) {
						Properties p = UserUtil.getUserObjectDetails(userName, domainName, attrList);
						UserUtil.setUserTempPwd(p.getProperty("pwdLastSet"), tempPassword, userLoginId, objectGuid);
					}
				}
			}
			userDetails.put("OLD_PASSWORD", tempPassword);
			userDetails.put("NEW_PASSWORD", password);

			try {
				// With a minimum age, change-at-next-logon is set before the change. If the native
				// call fails, updateCPANLogon is called with -1 before the error is rethrown.
				if (minPwdAge > 0) {
					SelfServiceHandler.changePwdAtNextLogon(domainName, adminId, userName, sid, updateInAllDCs);
				}
				ADHandler.userMustChangePassword(adminId, updateInAllDCs, userDetails);
			} catch (NativeException ne) {
				if (minPwdAge > 0) {
					SelfServiceHandler.updateCPANLogon(domainName, adminId, userName, sid, updateInAllDCs, -1);
				}
				// Native failures are rethrown as ADSSPException with the native message, which
				// ADResetPassword shows to the user.
				throw new ADSSPException(ne.getExceptionMsg());
			} catch (Exception e) {
				throw e;
			}

			// After a successful change the temporary password must not be saved again.
			updateUserData = false;
			if (cPANLogon.equals("1")) {
				SelfServiceHandler.changePwdAtNextLogon(domainName, adminId, userName, sid, updateInAllDCs);
			}
		} catch (ADSSPException e) {
			// The rethrow keeps only the message, and other exceptions propagate unchanged.
			throw new ADSSPException(e.getMessage());
		} finally {
			// Saves the temporary password and the current pwdLastSet when it was set but the
			// change did not complete, so a later attempt can reuse it as the old password.
			if (updateUserData) {
				Properties p = UserUtil.getUserObjectDetails(userName, domainName, attrList);
				UserUtil.setUserTempPwd(p.getProperty("pwdLastSet"), tempPassword, userLoginId, objectGuid);
			}
		}
	}
}
