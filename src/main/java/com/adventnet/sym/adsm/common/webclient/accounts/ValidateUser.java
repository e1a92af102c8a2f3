/*
 * Runs the first step of a self-service password reset or account unlock. It checks the captcha,
 * resolves the entered name to one directory account and checks that the account's policy allows
 * the requested operation. It then decides which identity-verification pages the user must pass
 * before the action page. validate drives the flow: isUserReg checks enrollment and picks
 * configureMode, fillSecurityFeatures copies policy security settings into the form bean and reads
 * configureMode, and setForwardList builds the page list. The three static fields are shared
 * between these calls, and validate is synchronized and resets forward and configureMode at its
 * start.
 */
package com.adventnet.sym.adsm.common.webclient.accounts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADSSPException;
import com.adventnet.sym.adsm.common.server.admin.AdvancedPolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.AuditAPI;
import com.adventnet.sym.adsm.common.server.admin.EnrollmentHandler;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.SelfServiceHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.configuration.APCModuleHandler;
import com.adventnet.sym.adsm.common.server.configuration.IdentityVerifyHandler;
import com.adventnet.sym.adsm.common.server.configuration.WorkflowConfigHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.GroupUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthTokenHandler;
import com.adventnet.sym.adsm.common.webclient.api.passwordselfservice.PSSConstants;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONObject;

public class ValidateUser implements PSSConstants{
	/**
	 * Next page for the current call. It starts as "SecurityQA" and becomes "failure" on any
	 * rejection; fillSecurityFeatures may replace it with configureMode or "ChooseRecipient". In
	 * the finally block it is only tested for null or "failure", because setForwardList builds the
	 * actual page list.
	 */
	private static String forward = "";
	/**
	 * Requested operation taken from the bean, "reset" or "unlock". Any other value gives an empty
	 * audit type and always ends in the permission-denied error, because neither branch of the
	 * policy check matches it.
	 */
	private static String operation = "";
	/**
	 * Verification page chosen by isUserReg. When it stays null, isUserReg reports a
	 * not-registered error, and fillSecurityFeatures can copy the null into forward, which the
	 * finally block treats as failure.
	 */
	private static String configureMode=null;
	/**
	 * Validates the user and builds the list of pages to forward to.
	 * @param request
	 * @param bean
	 * @return the list of pages to forward to
	 */
	public static synchronized ArrayList validate(HttpServletRequest request,
			DynaValidatorForm bean) {
		
		String isGina = "";
		String userName = "";
		String domainName = "";
		String auditType = "";
		String errorMessage = null;
		Long policyId = null;
		ArrayList forwardList = new ArrayList();
		HttpSession session; 
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			session = request.getSession();
			userName = request.getParameter("userName");
			domainName = request.getParameter("domainName");
			operation = (String) bean.get("OPERATION");
			isGina = (String) bean.get("isGina");			
			forward = "SecurityQA";
			configureMode = null;
			 
			// The captcha is skipped only when HIDE_CAPTCHA_EUL parses to 1; a non-numeric value
			// throws and lands in the catch as failure. On this early return the finally block
			// still runs and writes the audit entry, but its new forwardList value does not change
			// what is returned.
			if (new Long((String) bean.get("HIDE_CAPTCHA_EUL")) != 1 && !(ValidationUtil.validateCaptcha(request, session, rb))) {
				forward = "failure";
				errorMessage = (String) request.getAttribute("statusMessage");
				return ValidationUtil.getForwardPage(isGina, operation);
			}
			if (userName != null) {
				// The audit entry uses a message key per operation; the key stays empty for any
				// other operation.
				auditType = operation.equals("reset") ? "adssp.common.text.reset_pwd" : operation.equals("unlock") ? "adssp.common.text.unlock" : "";
				/**
				 * If multiple domains are available then parse the username to get 
				 * the user account  and domain name.
				 */
				Boolean checkOtherLoginAttributes = false;
				String isOtherLoginAttributesEnabled = ADSMPersUtil.getSyMParameter("otherLoginAttributes");
				// With other login attributes enabled, the typed name is kept as is and the lookup
				// is asked to match it against other attributes. Otherwise UserUtil splits the
				// input into an account name and a domain.
				if("true".equals(isOtherLoginAttributesEnabled)){
					checkOtherLoginAttributes = true;
				} else {
					Hashtable names = UserUtil.getUserNameAndDomainName(
							userName, domainName);
					userName = (String) names.get("userName");
					domainName = (String) names.get("domainName");
				}
				Properties userPro = new Properties();
				// An empty or null domain skips the lookup, which leaves userPro empty and ends in
				// the not-enrolled error further down.
				if (domainName != null && !domainName.equals("")) {
					userPro = UserUtil.getUserObjectDetails(userName,
							domainName, new String[] {
									"distinguishedName",
									"memberOf",
									"primaryGroupID",
									"objectSID",
									"objectGUID",
									"samAccountName" }, true, checkOtherLoginAttributes);
				}
				ArrayList userNameList = new ArrayList();
				ArrayList userDNList = new ArrayList();
				Boolean isMultipleAccountsMatched = false;
				// The name and DN lists stay empty unless the lookup returned attributes, so a
				// failed lookup falls through to the ERR_CODE or not-enrolled branches.
				if(userPro != null && userPro.size() > 0){
					if(userPro.containsKey("samAccountName")){
						userNameList = (ArrayList) userPro.get("samAccountName");
					}
					if(userPro.containsKey("distinguishedName")){
						userDNList = (ArrayList) userPro.get("distinguishedName");
					}
					if(userPro.containsKey("multipleAccountsMatched")){
						isMultipleAccountsMatched = (Boolean)userPro.get("multipleAccountsMatched");
					}
				}
				// An ambiguous name is rejected before any policy is read.
				if (isMultipleAccountsMatched) {
					errorMessage = "adssp.reset_unlock.accounts.multiple_acc_matched";
				} else if (userDNList != null && userDNList.size() > 0 && userNameList != null && userNameList.size() > 0) {
					// The first sAMAccountName replaces the typed name, and a domain returned by
					// the lookup replaces the parsed one. All later checks and bean fields use
					// these canonical values.
					userName = (String) userNameList.get(0);
					if(userPro.containsKey("domainName")){
						domainName = (String) userPro.get("domainName");
					}
					// The DN is lower-cased before it is passed to the policy permission check.
					String userDN = ((String) userDNList.get(0)).toLowerCase();
					ArrayList userGroups = (ArrayList) userPro.get("memberOf");
					//Add Primary Group
					String primaryGroup = GroupUtil.getPrimaryGroup(
							domainName,
							(String) ((ArrayList) userPro
									.get("primaryGroupID"))
									.get(0));
					// The primary group is appended to the memberOf list so that policy matching
					// also sees it; a null result adds nothing.
					if (primaryGroup != null) {
						userGroups.add(primaryGroup);
					}
						/**
						 * Check if Reset Password and Unlock Account is allowed for this user.
						 */
						Hashtable hash = PolicyHandler.checkUserPermission(
								domainName, userDN, userGroups);

						/**
						 * If allowed, then get the Policy assigned to the
						 * matched group
						 */
						if ((Boolean) hash.get("status")) {
							// The policy comes from the group that matched; its RESET_PASSWORD and
							// UNLOCK_ACCOUNT flags are stored as strings and only "true" parses as
							// allowed.
							Long matchedPolicyId = (Long) hash.get("policyId");
							Hashtable polDetails = PolicyHandler.getDefaultDomainPolicy(matchedPolicyId);
							Row policyConfig = (Row) polDetails.get("policyConfig");
							// Check whether reset password and unlock account are allowed by the policy.
							Boolean isRPAllowed = Boolean.parseBoolean((String) policyConfig.get("RESET_PASSWORD"));
							Boolean isUAAllowed = Boolean.parseBoolean((String) policyConfig.get("UNLOCK_ACCOUNT"));

							// && binds tighter than ||, so reset needs RESET_PASSWORD and unlock
							// needs UNLOCK_ACCOUNT; each operation is checked only against its own
							// flag.
							if (operation.equals("reset") && isRPAllowed
									|| operation.equals("unlock")
									&& isUAAllowed) {
								// Get the policy id of the user.
								policyId = matchedPolicyId;
								
								// Get the AllowRetry value from the pcfg table
								// and fill it in bean.
								String isRetryEnabled = AdvancedPolicyHandler
										.getRequiredPCValue(policyId,
												"ENABLE_RETRY", "SSPSecurity");
								bean.set("IS_RETRY_ENABLED", isRetryEnabled);

								// A login id of 0 means the user has no product login record yet;
								// isUserReg and the block check both test for it.
								Long loginId = 0l;
								Boolean isWFEnabled = WorkflowConfigHandler.isWorkflowConfigured(policyId,"adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account");
								bean.set("IS_WF_ENABLED", isWFEnabled.toString());
								//If workflow is enabled and the user has no login id yet, add the user and get the loginId
								if (isWFEnabled && ADMPUserHandler.getLoginId(userName, domainName) == null) {
									try {
										loginId = ADMPUserHandler.addDomainUser(userName, domainName);
									} catch (Exception e) {
										request.setAttribute("statusMessage", e.getMessage());
										forward = "failure";
										errorMessage = e.getMessage();
										return ValidationUtil.getForwardPage(isGina, operation);
									}
								}
								// An existing AaaLogin row always wins over the id returned by
								// addDomainUser.
								DataObject accountDO = ADAuthHandler.getAccountDO(userName, domainName, "System");
								if (accountDO != null && !accountDO.isEmpty()) {
									Row row = (Row) accountDO.getRow("AaaLogin");
									loginId = (Long) row.get("LOGIN_ID");
								}
								bean.set("LOGIN_ID", loginId);
								// isUserReg may itself create the login and write the new id into
								// the bean, so LOGIN_ID is read back from the bean afterwards.
								errorMessage = isUserReg(loginId, domainName, userName, policyId, bean, request);
								loginId = (Long) bean.get("LOGIN_ID");
								if(errorMessage == null){
									Boolean isBlocked = false;
									// The block check is skipped for login id 0, because no
									// attempts can be recorded without a login.
									if (!loginId.equals(0l)) {
										ArrayList list = APCUtil.isUserBlocked(
												policyId, loginId);
										isBlocked = (Boolean) list.get(0);
									}
									String objectGUID = UserUtil.getReqUserAttribute(userName, domainName, "OBJECT_GUID");
									// The checks run in a fixed order, restricted user, then
									// blocked account, then usage limit, and the first one that
									// fails supplies the error.
									if(!PolicyHandler.isUserRestricted(objectGUID)){
										if(!isBlocked){
											if(!SelfServiceHandler.isPSSLimitExceeded(userName, domainName, operation, policyId)){
												// forward still holds its initial value here,
												// because every earlier change to it returns at
												// once, so this block runs whenever all checks pass.
												if (forward.equals("SecurityQA")) {
													// The client locale is stored in the session and in
													// the JSTL localization config so later pages render
													// in the user's language.
													Locale locale = ResourceBundleMgr.getInstance().getClientLocale(loginId,request);
													session.setAttribute("USER_LOCALE", locale);
													LocalizationContext lContext = null;
													LocalizationContext localizationContext = new LocalizationContext(
															ResourceBundleMgr.getInstance().getBundle(locale),locale);
													Config.set(request,"javax.servlet.jsp.jstl.fmt.localizationContext",localizationContext);
													fillUserIds(bean, domainName, userName);
													bean.set("POLICY_ID",policyId);
													bean.set("USERNAME", userName);
													bean.set("DOMAIN_NAME",domainName);
													bean.set("LOGIN_ID",loginId);
													bean.set("USER_DN",userDN);
													// This must follow isUserReg, because
													// fillSecurityFeatures reads the configureMode that
													// isUserReg set.
													fillSecurityFeatures(domainName,userName,policyId,bean,session, request);
													ValidateAnswers.setQueList(request,bean);
												}
											} else {
												// Unlike the other branches, this message is already
												// resolved from the bundle rather than left as a
												// key.
												errorMessage = operation.equals("reset") ? rb.getString("adssp.common.error.reset_password_limit_exceed") : operation.equals("unlock") ? rb.getString("adssp.common.error.unlock_account_limit_exceed") : "";
											}	
										} else {
											errorMessage = "adssp.security.que.rp.ua.page.account.blocked";
										}
									} else {
										errorMessage = "adssp.common.error.permission_denied_restrict";
									}
								}
							} else {
								errorMessage = "adssp.reset_unlock.accounts.rp_ua.permission_denied_contact_admin";
							}
						} else {
							errorMessage = "adssp.reset_unlock.accounts.rp_ua.permission_denied_contact_admin";
						}
				} else if (userPro.containsKey("ERR_CODE")) {
					// One specific directory error code maps to the expired service-account key;
					// any other code reports the lookup's own message.
					String errVal=(String) userPro.get("ERR_CODE");
					if(errVal.equals("8007052e")){
						errorMessage = "adssp.custom.error.text_service_acc_expired";
					}else{
						errorMessage = (String) userPro.get("ERR_MSG");
					}
				} else {
					errorMessage = "adssp.reset_unlock.accounts.username.error_invalid_not_enrolled";
				}
				// Every rejection path ends here, placing the key in statusMessage for the failure
				// page.
				if(errorMessage != null) {
					request.setAttribute("statusMessage",errorMessage);
					forward = "failure";
				}
			} else {
				forward = "failure";
			}
		} catch (Exception e) {
			// Any unexpected exception leads to the failure page; errorMessage may then still be
			// null in the audit entry.
			forward = "failure";
			e.printStackTrace();
		}
		finally {
			// A null forward, possible when fillSecurityFeatures copies an unset configureMode, is
			// treated like failure.
			if (forward == null || forward.equals("failure")) {
				forwardList = ValidationUtil.getForwardPage(isGina, operation);
			} else {
				if (request.getAttribute("REMOVE_AUTH_TOKEN") != null && request.getAttribute("REMOVE_AUTH_TOKEN").equals("true")) {
					session = request.getSession();
					AuthTokenHandler.invalidateAuthToken(session);
				}
				// On success the page list comes from the bean fields filled above, not from
				// forward.
				forwardList = setForwardList(request,bean);
			}
			// Every call is audited, whether it succeeds or fails.
			AuditAPI.getInstance().addUserAttemptsAuditLog(request, userName, domainName, auditType, errorMessage);
		}
		return forwardList;
	}
	
	/**
	 * Returns null when the user may continue, otherwise a message key or, in one native-app case,
	 * literal text. Along the way it sets isEnrolled, ChooseMode and LOGIN_ID in the bean, lets
	 * ChooseRecipient fill recipient data, and sets configureMode.
	 */
	private static String isUserReg(Long loginId, String domainName, String loginName, Long policyId, DynaValidatorForm bean, HttpServletRequest request)
	{
		String errorMessage = null;
		try {
			Hashtable vcParams = new Hashtable();
			vcParams.put("LOGIN_ID", loginId);
			vcParams.put("DOMAIN_NAME", domainName);
			vcParams.put("LOGIN_NAME", loginName);
			vcParams.put("POLICY_ID", policyId);
			
			Boolean isNativeApp = MobileUtil.isNativeApp(request);
			Boolean isMFASupportedApp = MobileUtil.isMFASupportedApp(request);
			
			ArrayList ids = new ArrayList();
			boolean isEnrolled = EnrollmentHandler.isEnrolled(loginId, request).equals("true");
			bean.set("isEnrolled", isEnrolled);
			ids = IdentityVerifyHandler.getMandatoryVerifyList(policyId,
					request);
			// These flags stay true when the policy has no mandatory methods, so any enabled
			// method counts. With a mandatory list, only the methods in it count.
			boolean SQAM = true;
			boolean VCM = true;
			boolean AuthM = true;
			boolean DuoM = true;
			boolean RsaM = true;
			boolean RadiusM = true;
			if (!ids.isEmpty()) {
				boolean flag = true;

				int i = 0;
				// A mandatory Duo entry is skipped for an unregistered user on the native app. Any
				// other entry passes if it is registered, or if it is code verification and a
				// recipient can be filled; otherwise the loop stops with i at that entry. For
				// example, with ids [SQA, CODE], a registered SQA and no recipient, the loop stops
				// at i=1 and the call returns the verification-code key.
				for (i = 0; i < ids.size(); i++) {
					if (!((Long) ids.get(i))
							.equals(IdentityVerifyHandler.DUO_VERIFICATION_ID)
							|| EnrollmentHandler.isRegistered(loginId,
									(Long) ids.get(i))
							|| !isNativeApp) {
						if (((Long) ids.get(i))
								.equals(IdentityVerifyHandler.CODE_VERIFICATION_ID)
								|| EnrollmentHandler.isRegistered(loginId,
										(Long) ids.get(i))) {
							if (((Long) ids.get(i))
									.equals(IdentityVerifyHandler.CODE_VERIFICATION_ID))
							{
								if(!(ChooseRecipient.fillVerificationRecipient(vcParams,
										bean)))
								{
									flag = false;
									break;
								}
									
							}
						} else {
							flag = false;
							break;
						}
					}
				}
				// i still indexes the failing entry. If that entry is RSA or RADIUS, none of these
				// branches returns and evaluation continues.
				if (!flag) {
					if (((Long) ids.get(i))
							.equals(IdentityVerifyHandler.SQA_VERIFICATION_ID))
					{
						return "adssp.reset_unlock.accounts.not_reg_security_qa";
						
					}
					else if (((Long) ids.get(i))
							.equals(IdentityVerifyHandler.CODE_VERIFICATION_ID))
					{
						return "adssp.reset_unlock.accounts.not_reg_verification_code";
					}
					else if (((Long) ids.get(i))
							.equals(IdentityVerifyHandler.AUTHENTICATOR_VERIFICATION_ID))
					{
						return "adssp.reset_unlock.accounts.not_reg_auth_app";
						
					}
					else if (((Long) ids.get(i))
							.equals(IdentityVerifyHandler.DUO_VERIFICATION_ID))
					{
						return "adssp.reset_unlock.accounts.not_reg_duo_app";
					}
					
				}
				// With a mandatory list, only the listed methods may select a page or produce an
				// error below.
				SQAM = false;
				VCM = false;
				AuthM = false;
				DuoM = false;
				RsaM = false;
				RadiusM = false;

				if (ids.contains(IdentityVerifyHandler.SQA_VERIFICATION_ID)) {
					SQAM = true;
				}
				if (ids.contains(IdentityVerifyHandler.CODE_VERIFICATION_ID)) {
					VCM = true;
				}
				if (ids.contains(IdentityVerifyHandler.AUTHENTICATOR_VERIFICATION_ID)) {
					AuthM = true;
				}
				if (ids.contains(IdentityVerifyHandler.DUO_VERIFICATION_ID)) {
					DuoM = true;
				}
				if (ids.contains(IdentityVerifyHandler.RSA_VERIFICATION_ID)) {
					RsaM = true;
				}
				if (ids.contains(IdentityVerifyHandler.RADIUS_VERIFICATION_ID)) {
					RadiusM = true;
				}
			}
			JSONObject json = APCModuleHandler.getModuleFlagValues(
					policyId, "ID_VERIFICATIONS");
			String isSQAEnabled = (String) json.get("SECURITY_QA_AUTH");
			String isVerCodeExist = (String) json.get("VERIFICATION_CODE");
			// "1" marks that the policy forces at least one method; in that case ChooseVerifyMode
			// is never set here.
			String isIdentityForced = (ids.size() == 0) ? "0" : "1";
			String isAuthEnabled = (String) json.get("ENABLE_MOBILE_AUTH");
			String isDuoEnabled = (String) json.get("DUO_WEB");
			String isRSAEnabled = (String) json.get("RSA");
			String isRADIUSEnabled = (String) json.get("RADIUS");
			// Each flag needs the module enabled ("1"), the user registered and the method
			// allowed; Duo, RSA and RADIUS are also excluded on the native app.
			boolean QAReg = isSQAEnabled.equals("1")
					&& EnrollmentHandler.isUserQExist(loginId) && SQAM;
			boolean verCodeReg = isVerCodeExist.equals("1")
					&& ChooseRecipient.fillVerificationRecipient(vcParams,bean) && VCM;
			boolean mobAuthReg = isAuthEnabled.equals("1")
					&& EnrollmentHandler.isMobAuthRegistered(loginId) && AuthM;
			boolean duoReg = isDuoEnabled.equals("1")
					&& EnrollmentHandler.isDuoEnrollmentRegistered(loginId)
					&& DuoM && !isNativeApp;
			boolean rsaReg = isRSAEnabled.equals("1") && !isNativeApp;
			boolean radiusReg = isRADIUSEnabled.equals("1") && !isNativeApp;
			
			// True when at least two of the six methods are usable. For example, verCodeReg and
			// rsaReg alone give true through the verCodeReg branch, while duoReg alone gives
			// false.
			boolean isMulEnabled = (QAReg) ? (mobAuthReg || verCodeReg
					|| duoReg || rsaReg || radiusReg) : (mobAuthReg) ? (verCodeReg
					|| duoReg || rsaReg || radiusReg) : (verCodeReg) ? (duoReg
					|| rsaReg || radiusReg) : (duoReg) ? (rsaReg || radiusReg)
					: (rsaReg && radiusReg);

			// Workflow takes priority, then security questions, code, mobile authenticator, Duo,
			// RSA and RADIUS; if none applies, configureMode stays at the null set by validate.
			if (WorkflowConfigHandler
					.isWorkflowConfigured(
							policyId,
							"adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account")) {
				configureMode = "WFResetUnlock";
			} else if (QAReg) {
				configureMode = "SecurityQA";
			} else if (verCodeReg) {
				configureMode = "ChooseRecipient";
			} else if (mobAuthReg) {
				configureMode = "MobileAuthCode";
			} else if (duoReg) {
				configureMode = "DuoWeb";
			} else if (rsaReg) {
				configureMode = "RSA";
			} else if (radiusReg) {
				configureMode = "RADIUS";
			}
			// With nothing forced and two or more usable methods, the user picks one instead.
			if (isIdentityForced.equals("0") && isMulEnabled) {
				configureMode = "ChooseVerifyMode";
				bean.set("ChooseMode", true);
			}
			// Recomputed without the mandatory and native-app filters, so the stored enrollment
			// type reflects every registered method. This calls fillVerificationRecipient a second
			// time.
			QAReg = isSQAEnabled.equals("1")
					&& EnrollmentHandler.isUserQExist(loginId);
			verCodeReg = isVerCodeExist.equals("1")
					&& ChooseRecipient.fillVerificationRecipient(vcParams,bean);
			mobAuthReg = isAuthEnabled.equals("1")
					&& EnrollmentHandler.isMobAuthRegistered(loginId);
			duoReg = isDuoEnabled.equals("1")
					&& EnrollmentHandler.isDuoEnrollmentRegistered(loginId);
			rsaReg = isRSAEnabled.equals("1");
			radiusReg = isRADIUSEnabled.equals("1");
			// When no page was chosen, the error names the first enabled method the policy allows;
			// if none matches, errorMessage stays null.
			if (configureMode == null) {
				if (isSQAEnabled.equals("1") && SQAM) {
					errorMessage = "adssp.reset_unlock.accounts.not_reg_security_qa";
				} else if (isVerCodeExist.equals("1") && VCM) {
					errorMessage = "adssp.reset_unlock.accounts.not_reg_verification_code";
				} else if (isAuthEnabled.equals("1") && AuthM) {
					errorMessage = "adssp.reset_unlock.accounts.not_reg_auth_app";
				} else if (isDuoEnabled.equals("1") && DuoM && !isNativeApp) {
					errorMessage = "adssp.reset_unlock.accounts.not_reg_duo_app";
				}else if(isDuoEnabled.equals("1") && DuoM && isNativeApp){
					errorMessage = "adssp.reset_unlock.accounts.not_reg_duo_app_mobile";
				}
			} else {
				if (QAReg || mobAuthReg || verCodeReg || rsaReg || duoReg
						|| radiusReg) {
					try {
						Long enrollmentType = 0l;
						// The type starts from the code-verification enrollment type and ORs in
						// one bit per method. For example, with no code and with SQA and Duo
						// registered, it is 0|2|32 = 34.
						enrollmentType = (verCodeReg) ? (Long) vcParams
								.get("VC_ENROLLMENT_TYPE") : enrollmentType;
						enrollmentType = (QAReg) ? (enrollmentType | 2)
								: enrollmentType;
						enrollmentType = (mobAuthReg) ? (enrollmentType | 16)
								: enrollmentType;
						enrollmentType = (rsaReg) ? (enrollmentType | 64)
								: enrollmentType;
						enrollmentType = (duoReg) ? (enrollmentType | 32)
								: enrollmentType;
						enrollmentType = (radiusReg) ? (enrollmentType | 128)
								: enrollmentType;
						try {
							// A missing login is created here. Its id goes into the bean, which is
							// why validate reads LOGIN_ID back after this call.
							if (loginId == 0l) {
								loginId = ADMPUserHandler.addDomainUser(
										loginName, domainName);
							}
							EnrollmentHandler.updateEnrollmentType(loginId,
									enrollmentType);
							bean.set("LOGIN_ID", loginId);
							AgentSchedulerUtil.removeScriptPath(domainName,
									loginName);
						} catch (ADSSPException ex) {
							// A product exception without a message is reported as the
							// license-exceeded key.
							errorMessage = (ex.getMessage() == null) ? "adssp.reset_unlock.accounts.license_exceeded"
									: ex.getMessage();
						} catch (Exception e) {
							e.printStackTrace();
							errorMessage = "adssp.reset_unlock.accounts.rp_ua.permission_denied_contact_admin";
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// On the native app, a user whose only usable methods are Duo, RSA or RADIUS cannot
			// continue. MFA-supported apps get a key; other apps get the literal text.
			if(isNativeApp && !QAReg && !mobAuthReg && !verCodeReg && (rsaReg || duoReg || radiusReg))
			{
				errorMessage = isMFASupportedApp ? "adssp.reset_unlock.accounts.not_reg_duo_app_native" : "You have enrolled with the new Multi-factor Authentication Provider. But Mobile App doesn't have support for those as of now. Kindly use the mobile browser for Reset Password/ Unlock Account.";
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in this method is reported as permission denied.
			errorMessage = "adssp.reset_unlock.accounts.rp_ua.permission_denied_contact_admin";
		}
		return errorMessage;
	}

	/**
	 * Fills the security settings of the policy into the bean and sets the session expiry time.
	 * 
	 * @param bean
	 */
	private static void fillSecurityFeatures(String domainName,String loginName,Long policyId,
			DynaValidatorForm bean, HttpSession session, HttpServletRequest request) {
		try{
			ArrayList colNames = new ArrayList();		
			colNames.add("HIDE_ANSWER");
			colNames.add("HIDE_CAPTCHA_QA");
			colNames.add("HIDE_CAPTCHA_UV");
			colNames.add("HIDE_CAPTCHA_RU");
			colNames.add("HIDE_CAPTCHA_CH");
			colNames.add("HIDE_CAPTCHA_RSA");
			colNames.add("HIDE_CAPTCHA_RADIUS");
			colNames.add("SESSION_EXPIRY_TIME");
			
			Hashtable colValues = APCUtil.getRequiredPCValues(policyId,colNames,"SSPSecurity");
			
			String confirmAns = (String)colValues.get("HIDE_ANSWER");
			bean.set("CONFIRM_ANS", confirmAns);
			
			String hideCap = (String)colValues.get("HIDE_CAPTCHA_QA");
			bean.set("HIDE_CAPTCHA_QA", hideCap);
			bean.set("HIDE_CAPTCHA_UV",(String)colValues.get("HIDE_CAPTCHA_UV"));
			bean.set("HIDE_CAPTCHA_RU",(String)colValues.get("HIDE_CAPTCHA_RU"));
			bean.set("HIDE_CAPTCHA_CH",(String)colValues.get("HIDE_CAPTCHA_CH"));
			bean.set("HIDE_CAPTCHA_RSA",(String)colValues.get("HIDE_CAPTCHA_RSA"));
			bean.set("HIDE_CAPTCHA_RADIUS",(String)colValues.get("HIDE_CAPTCHA_RADIUS"));
			
			String sesExpTime = (String)colValues.get("SESSION_EXPIRY_TIME");
		    bean.set("SESSION_EXPIRY_TIME",sesExpTime);

			if(!sesExpTime.equals("-1")){
				int time = Integer.parseInt(sesExpTime) * 60 + 10;
				session.setMaxInactiveInterval(time);
			}
			
			//	get whether verification code is enabled for the policy
			JSONObject json = APCModuleHandler.getModuleFlagValues(policyId,"ID_VERIFICATIONS");
			String isVerCodeExist = (String) json.get("VERIFICATION_CODE");
			ArrayList verifyId = IdentityVerifyHandler.getMandatoryVerifyList(policyId, request);
			String isIdentityForced = (verifyId.size() == 0) ? "0" : "1";
			if(isIdentityForced.equals("0")){
				//setting configured verification type
				forward = configureMode;
			}else if(isVerCodeExist.equals("1")){
				forward = "ChooseRecipient";
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the user's SID and GUID from the domain user table by sAMAccountName and falls back to
	 * a directory query when no row exists. Either value is stored as null when neither source
	 * supplies it; any exception is printed and leaves the bean fields unset.
	 */
	private static void fillUserIds(DynaValidatorForm bean,String domainName,String loginName){
		try{
			String sId = null;
			String guid = null;
			String tableName = CommonUtil.getDomainUserTableName(domainName);
			Criteria c = new Criteria(new Column(tableName,
					"SAM_ACCOUNT_NAME"), loginName, 0);
			DataObject obj = CommonUtil.getPersistence().get(tableName,c);
			if (obj.isEmpty()) {
				String[] attrList = new String[] { "distinguishedName",
						"objectSID", "objectGUID" };
				Properties p = UserUtil.getUserObjectDetails(loginName,
						domainName, attrList);
				if (p != null) {
					sId = (String) p.get("objectSID");
					guid = (String) p.get("objectGUID");
				}
			} else {
				Row r = obj.getFirstRow(tableName);
				if (r != null) {
					sId = (String) r.get("SID_STRING");
					guid = (String) r.get("OBJECT_GUID");
				}
			}
			bean.set("OBJECT_SID", sId);
			bean.set("OBJECT_GUID",guid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the ordered page list: verification pages, then the workflow or action page, then
	 * "Result". For example, a reset with only security questions registered and no workflow gives
	 * [SecurityQA, ResetPassword, Result]. An exception returns whatever was added so far,
	 * possibly an empty list.
	 */
	private static ArrayList setForwardList(HttpServletRequest request, DynaValidatorForm bean)
	{
		ArrayList forwardList = new ArrayList();
		try{
			// This local operation shadows the static field and is read from the bean.
			String operation = (String) bean.get("OPERATION");
			Long loginId = (Long)bean.get("LOGIN_ID"); 
			Long policyId = (Long)bean.get("POLICY_ID");
			String loginName = (String)bean.get("USERNAME");
			String domainName = (String)bean.get("DOMAIN_NAME");
			Hashtable vcParams = new Hashtable();
			vcParams.put("LOGIN_ID", loginId);
			vcParams.put("POLICY_ID", policyId);
			vcParams.put("LOGIN_NAME", loginName);
			vcParams.put("DOMAIN_NAME", domainName);
		
			Boolean isNativeApp = MobileUtil.isNativeApp(request);
			JSONObject regData = EnrollmentHandler.getEnrollmentData(loginName,domainName,loginId,policyId, request);
			boolean QAReg = (Boolean)regData.get("isSQAReg");
			boolean mobAuthReg = (Boolean)regData.get("isAuthReg");
			// Code verification counts only if a recipient can be filled. Duo, RSA and RADIUS
			// never count on the native app.
			boolean verCodeReg = (Boolean)regData.get("isVCReg") && ChooseRecipient.fillVerificationRecipient(vcParams,bean);
			boolean duoReg = (Boolean)regData.get("isDuoReg") && !isNativeApp;
			boolean rsaReg = (Boolean)regData.get("isRSAReg") && !isNativeApp;
			boolean radiusReg = (Boolean)regData.get("isRadiusReg") && !isNativeApp;
			boolean isIdentityForced = (Boolean)regData.get("isIdentityForced");
			boolean isWFEnabled = WorkflowConfigHandler.isWorkflowConfigured(policyId,"adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account");
			// Same rule as in isUserReg: true when at least two methods are usable.
			boolean isMulEnabled = (QAReg) ? (mobAuthReg || verCodeReg
					|| duoReg || rsaReg || radiusReg) : (mobAuthReg) ? (verCodeReg
					|| duoReg || rsaReg || radiusReg) : (verCodeReg) ? (duoReg
					|| rsaReg || radiusReg) : (duoReg) ? (rsaReg || radiusReg)
					: (rsaReg && radiusReg);

		
			JSONObject identities = null;
			String agent = request.getHeader("user-agent");
			if(isMulEnabled) {
				if(isIdentityForced) {
					identities = IdentityVerifyHandler.getIdentityDetails(policyId, request);
					// Identities are keyed "1" to n. A mandatory one is added if it is registered
					// and not code verification, or whenever code, RSA or RADIUS is usable.
					// "VerifyCode" is always preceded by "ChooseRecipient".
					for(int i=1;i<=identities.length();i++) {
						JSONObject json = (JSONObject) identities.get(Integer.toString(i));
						Long identityId = (Long) json.get("VERIFICATION_ID");
						if((Boolean)json.get("IS_MANDATORY") && ((!identityId.equals(IdentityVerifyHandler.CODE_VERIFICATION_ID) && EnrollmentHandler.isRegistered(loginId, identityId)) 
								|| verCodeReg || rsaReg || radiusReg)) {
							String identityName = IdentityVerifyHandler.getIdentityName(identityId);
							if(identityName.equalsIgnoreCase("VerifyCode")) {
								forwardList.add("ChooseRecipient");
							}
							forwardList.add(identityName);
						}
					}
				}
				// If several methods are usable but none was forced or added, the user chooses a
				// method.
				if(forwardList.isEmpty()) {
					forwardList.add("ChooseVerifyMode");
				}
			}
			// With at most one usable method, the first in priority order gets its page. If none
			// is usable, no verification page is added.
			if(forwardList.isEmpty()) {
				if(QAReg) { 
					forwardList.add("SecurityQA");
				} else if (verCodeReg) {
					forwardList.add("ChooseRecipient");
					forwardList.add("VerifyCode");
				} else if (mobAuthReg) {
					forwardList.add("MobileAuthCode");
				} else if (duoReg) {
					forwardList.add("DuoWeb");
				} else if (rsaReg) {
					forwardList.add("RSA");
				} else if (radiusReg) {
					forwardList.add("RADIUS");
				}
			}
			// Workflow replaces the action page except for user agents containing "NAPP". Any
			// operation other than "reset" leads to UnlockAccount.
			if (isWFEnabled && (agent == null || !agent.contains("NAPP"))) {
				forwardList.add("WFResetUnlock");
			} else {
				if(operation.equalsIgnoreCase("reset")) {
					forwardList.add("ResetPassword");
				} else {
					forwardList.add("UnlockAccount");
				}
			}
			forwardList.add("Result");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return forwardList;
	}
}
