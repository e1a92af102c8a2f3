/*
 * Manages the links between a directory login and user accounts in configured external
 * applications, using the persistence tables ADSIAMAppConfig, ADSIAMAppConfigParams,
 * SSPPSPolicies, SSPPSConfPolicy and SSPPSLinkedAccounts. getOtherUserAccounts collects the
 * enabled application configurations open to a policy as JSON entries. getLinkedAccounts filters
 * those entries and, for each one, takes the user name either from a stored link row or from the
 * auto-link mapping built by getMappedUserName and getADUserDetails. linkAccount and unlinkAccount
 * add and delete link rows, and verifyCode checks a code and email held in the HTTP session. All
 * methods are static and the logger is the only shared state; most of them catch exceptions, print
 * the stack trace and return a fallback value instead of throwing.
 */
package com.adventnet.sym.adsm.common.server.selfservice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.PasswordSyncConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.manageengine.ads.fw.iamapps.handler.IAMAccountHandler;
import com.manageengine.ads.fw.iamapps.handler.IAMAppHandler;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static helpers live here; nothing in the body uses members inherited from
 * PasswordSyncConstants.
 */
public class LinkAccountsHandler extends PasswordSyncConstants {

  private static Logger logger = Logger.getLogger(LinkAccountsHandler.class.getName());

  /**
   * Builds one JSON entry per enabled configuration, in two passes: first the configurations
   * listed for policyId in SSPPSPolicies, then those picked by a left-join query filtered on
   * SSPPSConfPolicy.ASSIGN_ALL_POLICIES. Each entry carries the config row's columns, provider
   * ICON_STYLE, APP_NAME and DISPLAY_NAME, the auto-link flag and IAM_MODULES. Any exception ends
   * both passes, and the entries gathered until then are returned.
   */
  public static JSONArray getOtherUserAccounts(Long policyId) {
    Criteria policiesCriteria = null;
    Criteria appConfigCriteria = null;
    Criteria confPolicyCriteria = null;
    Criteria paramsCriteria = null;
    DataObject policiesData = null;
    DataObject appConfigData = null;
    DataObject confPolicyData = null;
    DataObject paramsData = null;
    Iterator policiesRows = null;
    Iterator appConfigRows = null;
    Iterator confPolicyRows = null;
    Row policyRow = null;
    Row appConfigRow = null;
    Row confPolicyRow = null;
    Row paramsRow = null;
    JSONArray hosts = new JSONArray();
    String domainName = "";
    try {

      // The policy's DOMAIN_NAME is read up front because the second pass compares it with
      // HOST_NAME to drop one kind of entry.
      Criteria crit = new Criteria(Column.getColumn( "PolicyConfiguration", "POLICY_ID"), policyId, 0, false);
      DataObject obj = CommonUtil.getPersistence().get("PolicyConfiguration", crit);
      domainName = (String)obj.getFirstValue("PolicyConfiguration", "DOMAIN_NAME");

      // count is the next free index in hosts; it only advances when an entry is stored, so
      // skipped disabled configurations leave no gaps.
      int count=0;
      policiesCriteria = new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), policyId, 0);
      policiesData = CommonUtil.getPersistence().get("SSPPSPolicies", policiesCriteria);      
      policiesRows = policiesData.getRows("SSPPSPolicies");
      
      while (policiesRows.hasNext()) {
	policyRow = (Row) policiesRows.next();
	// Each SSPPSPolicies row names one APP_CONFIG_ID, and the config and conf-policy rows for that
	// id are loaded separately.
	Long pSConfigId = (Long) policyRow.get("APP_CONFIG_ID");
	appConfigCriteria = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), pSConfigId, 0);
	appConfigData = CommonUtil.getPersistence().get("ADSIAMAppConfig", appConfigCriteria);
	appConfigRows = appConfigData.getRows("ADSIAMAppConfig");
        
        confPolicyCriteria = new Criteria(Column.getColumn("SSPPSConfPolicy", "APP_CONFIG_ID"), pSConfigId, 0);
	confPolicyData = CommonUtil.getPersistence().get("SSPPSConfPolicy", confPolicyCriteria);
	confPolicyRows = confPolicyData.getRows("SSPPSConfPolicy");

	// The ADSIAMAppConfig and SSPPSConfPolicy iterators are advanced together, one row from each
	// per loop.
	while (appConfigRows.hasNext()) {
	  appConfigRow = (Row) appConfigRows.next();
          confPolicyRow = (Row) confPolicyRows.next();
	  if ((Boolean) appConfigRow.get("IS_ENABLED")) {
            paramsRow = null;
            paramsCriteria = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), pSConfigId, 0);
            // MODULES is an optional parameter row; when none exists, paramsRow stays null and the
            // default below is used.
            paramsCriteria = paramsCriteria.and(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "MODULES", 0));
	    paramsData  =   CommonUtil.getPersistence().get("ADSIAMAppConfigParams",paramsCriteria);
            if(!paramsData.isEmpty()) {
	      paramsRow  =  paramsData.getFirstRow("ADSIAMAppConfigParams");
	    }
	    JSONObject host = new JSONObject();
	    host.put("APP_CONFIG_ID",(Object) appConfigRow.get("APP_CONFIG_ID"));
	    host.put("USER_NAME",(Object) appConfigRow.get("USER_NAME"));
	    host.put("AUTH_TOKEN",(Object) appConfigRow.get("AUTH_TOKEN"));
	    host.put("APP_ID",(Object) appConfigRow.get("APP_ID"));
	    host.put("ICON_STYLE", getProviderAttribute((Long) appConfigRow.get("APP_ID"), "ICON_STYLE"));
            host.put("APP_NAME", getProviderAttribute((Long) appConfigRow.get("APP_ID"), "APP_NAME"));
	    host.put("PROVIDER_NAME", getProviderName((Long) appConfigRow.get("APP_ID")));
	    host.put("HOST_NAME", (Object) appConfigRow.get("HOST_NAME"));
	    host.put("DESCRIPTION", (Object) appConfigRow.get("DESCRIPTION"));
            // AUTO_LINK_USER holds whatever IAMAccountHandler.isAutoLinked returns;
            // getLinkedAccounts later compares it with the string "true".
            host.put("AUTO_LINK_USER",IAMAccountHandler.isAutoLinked((Long) appConfigRow.get("APP_CONFIG_ID")));
	    // Without a MODULES row the entry gets "PASSWORD_SYNC,SSO"; getLinkedAccounts drops only
	    // entries whose value is exactly "SSO", so this default keeps the entry.
	    host.put("IAM_MODULES", paramsRow != null ? (Object) paramsRow.get("PARAM_VALUE") : "PASSWORD_SYNC,SSO" );
	    hosts.put(count, host);
	    count++;
          }
        }
      }
      // Second pass: ADSIAMAppConfig left-joined with SSPPSConfPolicy, restricted by the
      // ASSIGN_ALL_POLICIES criteria below.
      ArrayList tablesList = new ArrayList();
      tablesList.add("ADSIAMAppConfig");
      tablesList.add("SSPPSConfPolicy");
      boolean[] isLeftJoins = new boolean[tablesList.size()];
      Arrays.fill(isLeftJoins, true);
      appConfigCriteria = new Criteria(Column.getColumn("SSPPSConfPolicy", "ASSIGN_ALL_POLICIES"), false, 1);
      SelectQuery query = (QueryConstructor.get(tablesList, isLeftJoins, appConfigCriteria));

      // The same query runs twice; the ADSIAMAppConfig rows come from the first result and the
      // SSPPSConfPolicy rows from the second, and the loop walks both in step.
      appConfigData = CommonUtil.getPersistence().get(query); 
      appConfigRows = appConfigData.getRows("ADSIAMAppConfig");
      confPolicyData = CommonUtil.getPersistence().get(query);
      confPolicyRows = confPolicyData.getRows("SSPPSConfPolicy");

      while (appConfigRows.hasNext()) {
	appConfigRow = (Row) appConfigRows.next();
        confPolicyRow = (Row) confPolicyRows.next();
	if ((Boolean) appConfigRow.get("IS_ENABLED")) {
          paramsRow = null;
          paramsCriteria = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"),appConfigRow.get("APP_CONFIG_ID"), 0);
          paramsCriteria = paramsCriteria.and(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "MODULES", 0));
          paramsData  =   CommonUtil.getPersistence().get("ADSIAMAppConfigParams",paramsCriteria);
          if(!paramsData.isEmpty()) {
	    paramsRow  =  paramsData.getFirstRow("ADSIAMAppConfigParams");
	  }
	  // The entry is built in full before the app 13 check, so a skipped entry is just dropped and
	  // count stays unchanged.
	  JSONObject host = new JSONObject();
	  host.put("APP_CONFIG_ID" ,(Object) appConfigRow.get("APP_CONFIG_ID"));
          host.put("APP_ID",(Object) appConfigRow.get("APP_ID"));
	  host.put("USER_NAME",(Object) appConfigRow.get("USER_NAME"));
	  host.put("AUTH_TOKEN",(Object) appConfigRow.get("AUTH_TOKEN"));
	  host.put("ICON_STYLE", getProviderAttribute((Long) appConfigRow.get("APP_ID"), "ICON_STYLE"));
          host.put("APP_NAME", getProviderAttribute((Long) appConfigRow.get("APP_ID"), "APP_NAME"));
	  host.put("PROVIDER_NAME", getProviderName((Long) appConfigRow.get("APP_ID")));
	  host.put("HOST_NAME",(Object) appConfigRow.get("HOST_NAME"));
          host.put("AUTO_LINK_USER",IAMAccountHandler.isAutoLinked((Long) appConfigRow.get("APP_CONFIG_ID")));
	  host.put("DESCRIPTION", (Object) appConfigRow.get("DESCRIPTION"));
	  host.put("IAM_MODULES", paramsRow != null ? (Object) paramsRow.get("PARAM_VALUE") : "PASSWORD_SYNC,SSO" );
          // Skip app 13 when it points at the policy's own domain
          if(String.valueOf((Object) appConfigRow.get("APP_ID")).equalsIgnoreCase(String.valueOf(13))) {
	    if(domainName.equalsIgnoreCase((String)appConfigRow.get("HOST_NAME"))) {
	      continue;
	    }
	  }
	  hosts.put(count, host);
	  count++;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return hosts;
  }

  /**
   * Returns the named column of the ADSIAMApplications row whose APP_ID is providerId, cast to
   * String. Any exception yields null. getOtherUserAccounts calls it with "ICON_STYLE" and
   * "APP_NAME".
   */
  public static String getProviderAttribute(Long providerId, String attribName) {
    String providerName = null;
    try {
      Criteria c = new Criteria(Column.getColumn("ADSIAMApplications", "APP_ID"), providerId, 0);
      DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMApplications", c);
      Row r = dataObject.getFirstRow("ADSIAMApplications");
      providerName = (String) r.get(attribName);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return providerName;
  }

  /**
   * Returns a JSON object for one configuration: HOST_NAME, PASSWORD as ADMIN_PASSWORD, USER_NAME
   * as ADMIN_USER_NAME and AUTH_TOKEN, plus one key per parameter row. No matching row, or any
   * exception, gives an empty or partly filled object.
   */
  public static JSONObject getHostDetails(long pSConfigId) {
    JSONObject host = new JSONObject();
    try {
      ArrayList tablesList = new ArrayList();
      tablesList.add("ADSIAMAppConfig");
      tablesList.add("ADSIAMAppConfigParams");

      boolean[] isLeftJoins = new boolean[tablesList.size()];
      java.util.Arrays.fill(isLeftJoins, true);

      Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), pSConfigId, 0);
      SelectQuery query = (QueryConstructor.get(tablesList, isLeftJoins, c));
      DataObject dataobject = CommonUtil.getPersistence().get(query);
      if (!dataobject.isEmpty()) {
        Row r = dataobject.getFirstRow("ADSIAMAppConfig");
        host.put("HOST_NAME", (Object) r.get("HOST_NAME"));
        host.put("ADMIN_PASSWORD", (Object) r.get("PASSWORD"));
        host.put("ADMIN_USER_NAME", (Object) r.get("USER_NAME"));
        host.put("AUTH_TOKEN", (Object) r.get("AUTH_TOKEN"));
        // Parameters are copied after the fixed keys, so a parameter whose PARAM_NAME matches one
        // of them, such as HOST_NAME, overwrites that value.
        if (dataobject.containsTable("ADSIAMAppConfigParams")) {
          Iterator params = dataobject.getRows("ADSIAMAppConfigParams");
          while (params.hasNext()) {
            r = (Row) params.next();
            host.put((String) r.get("PARAM_NAME"), (Object) r.get("PARAM_VALUE"));
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return host;
  }

  /**
   * Returns the SAML_URL parameter of appConfigId only when the configuration is open to policyId.
   * It is open when its SSPPSConfPolicy row matches the ASSIGN_ALL_POLICIES criteria, or when an
   * SSPPSPolicies row pairs it with policyId. Otherwise, with no SAML_URL row, or on any
   * exception, the result is null.
   */
  public static String getSAMLDetails(Long policyId, Long appConfigId) {
    try {
      Criteria c1 = new Criteria(Column.getColumn("SSPPSConfPolicy", "ASSIGN_ALL_POLICIES"), true,  0);
      c1 = c1.and(new Criteria(Column.getColumn("SSPPSConfPolicy", "APP_CONFIG_ID"), appConfigId,  0));
      DataObject dataObject = CommonUtil.getPersistence().get("SSPPSConfPolicy", c1);
      boolean shudReturn = false;
      if (!dataObject.isEmpty()) {
        shudReturn = true;
      } else {
        // The policy-specific assignment is checked only when the assign-all lookup found nothing.
        c1 = new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), policyId, 0);
        c1 = c1.and(new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), appConfigId, 0));
        dataObject = CommonUtil.getPersistence().get("SSPPSPolicies", c1);
        if (!dataObject.isEmpty()) {
          shudReturn = true;
        }
      }
      if (shudReturn) {
        c1 = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "SAML_URL", 0);
        c1 = c1.and(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), appConfigId, 0));
        dataObject = CommonUtil.getPersistence().get("ADSIAMAppConfigParams", c1);
        if (!dataObject.isEmpty()) {
          return dataObject.getFirstRow("ADSIAMAppConfigParams").get("PARAM_VALUE").toString();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  /**
   * Inserts one SSPPSLinkedAccounts row from LOGIN_ID, APP_CONFIG_ID and USER_NAME in
   * accountDetails. Unlike most methods here, the exception is printed and then rethrown, so the
   * caller sees a failed insert.
   */
  public static void linkAccount(JSONObject accountDetails) throws Exception {
    try { 
      DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
      // APP_CONFIG_ID must be stored in the JSON as a Long object; any other type fails this cast
      // and the exception is rethrown.
      long pSConfigId = (Long) accountDetails.get("APP_CONFIG_ID");
      Row r = new Row("SSPPSLinkedAccounts");           
      r.set("LOGIN_ID", accountDetails.get("LOGIN_ID"));
      r.set("APP_CONFIG_ID", pSConfigId);
      r.set("USER_NAME", accountDetails.get("USER_NAME"));
      dataobject.addRow(r);
      CommonUtil.getPersistence().add(dataobject);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Deletes the SSPPSLinkedAccounts rows that match both pSConfigId and loginId; failures are
   * printed and rethrown.
   */
  public static void unlinkAccount(long loginId, long pSConfigId) throws Exception {
    try {
      Criteria c = new Criteria(Column.getColumn("SSPPSLinkedAccounts", "APP_CONFIG_ID"), pSConfigId, 0);
      c = c.and(Column.getColumn("SSPPSLinkedAccounts", "LOGIN_ID"), loginId, 0);
      CommonUtil.getPersistence().delete(c);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /** Returns false when a linked account row exists, true otherwise. */
  public static boolean isAccountLinked(long loginId, long pSConfigId) {
    // A failed lookup also returns true, the same as no row. getLinkedAccounts then treats the
    // account as not linked and falls through to the auto-link branch.
    try {
      Criteria c = new Criteria(Column.getColumn("SSPPSLinkedAccounts", "APP_CONFIG_ID"), pSConfigId, 0);
      c = c.and(Column.getColumn("SSPPSLinkedAccounts", "LOGIN_ID"), loginId, 0);
      DataObject dataObject = CommonUtil.getPersistence().get("SSPPSLinkedAccounts", c);
      Iterator it = dataObject.getRows("SSPPSLinkedAccounts");
      if (!it.hasNext()) {
        return true;
      }
      Row r = (Row) it.next();
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      return true;
    }
  }

  /**
   * Returns DISPLAY_NAME of the ADSIAMApplications row for providerId, or null on any exception.
   * getLinkedAccounts compares this value with a fixed set of keys.
   */
  public static String getProviderName(Long providerId) {
    String providerName = null;
    try {
      Criteria c = new Criteria(Column.getColumn("ADSIAMApplications", "APP_ID"), providerId, 0);
      DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMApplications", c);
      Row r = dataObject.getFirstRow("ADSIAMApplications");
      providerName = (String) r.get("DISPLAY_NAME");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return providerName;
  }
  
  /**
   * Reads ICON_STYLE the same way getProviderAttribute(providerId, "ICON_STYLE") does, with null
   * on any exception.
   */
  public static String getProviderIcon(Long providerId){
	  String providerName = null;
	  try {
	      Criteria c = new Criteria(Column.getColumn("ADSIAMApplications", "APP_ID"), providerId, 0);
	      DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMApplications", c);
	      Row r = dataObject.getFirstRow("ADSIAMApplications");
	      providerName = (String) r.get("ICON_STYLE");
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    return providerName;
  }

  /**
   * Reads the IS_OTP_ENABLED parameter of configuration cId. Boolean.valueOf gives true only for
   * "true" in any letter case. A missing row, any other text, or an exception gives false.
   */
  public static Boolean isOTPEnabled(Long cId) {
    Boolean isOTPEnabled = false;
    try {
      Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), cId, 0);
      c = c.and(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "IS_OTP_ENABLED", 0));
      DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMAppConfigParams", c);
      if (!dataObject.isEmpty()) {
        Row r = dataObject.getFirstRow("ADSIAMAppConfigParams");
        isOTPEnabled = Boolean.valueOf((String) r.get("PARAM_VALUE"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return isOTPEnabled;
  }

  /**
   * Returns USER_NAME from the link row for the login and configuration pair, or null when the
   * lookup throws.
   */
  public static String getOtherAccountUserName(long loginId, long pSConfigId) {
    String username = null;
    try {
      Criteria c = new Criteria(Column.getColumn("SSPPSLinkedAccounts", "APP_CONFIG_ID"), pSConfigId, 0);
      c = c.and(Column.getColumn("SSPPSLinkedAccounts", "LOGIN_ID"), loginId, 0);
      DataObject dataObject = CommonUtil.getPersistence().get("SSPPSLinkedAccounts", c);
      Row r = dataObject.getFirstRow("SSPPSLinkedAccounts");
      username = (String) r.get("USER_NAME");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return username;
  }

  /**
   * Filters the entries from getOtherUserAccounts into the list shown for one user and adds a
   * USERNAME key to each kept entry. An entry is kept when a link row exists, using the stored
   * name, or when it is auto-linked, using the mapped name or userName as the fallback. Any
   * exception stops the loop, and the entries collected so far are returned.
   */
  public static JSONArray getLinkedAccounts(long policyId, String userName, long loginId, String operation) {
    JSONArray hosts = new JSONArray();
    JSONArray hostList = new JSONArray();
    try {
      hostList = LinkAccountsHandler.getOtherUserAccounts(policyId);
      for (int cid = 0; cid < hostList.length(); cid++) {
        JSONObject host = hostList.getJSONObject(cid);
        // Entries that serve only SSO are skipped; a combined value such as "PASSWORD_SYNC,SSO"
        // does not match and is kept.
        if( host.has("IAM_MODULES") && host.getString("IAM_MODULES").equals("SSO")){
            continue;
        }
        long providerId = (Long) host.get("APP_ID");
        String providerName = LinkAccountsHandler.getProviderName(providerId);
        host.put("PROVIDER_NAME", providerName);
        // The entry goes on to the link checks unless both hold: its display name is one of the
        // five keys listed and operation is "unlock". For example, with operation "unlock" and
        // DISPLAY_NAME equal to the zendesk key, the else branch runs and the entry is not added.
        if(!(providerName.equals("adssp.config.admin_tools.pwd_sync.google") || 
             providerName.equals("adssp.config.admin_tools.pwd_sync.office365") || 
             providerName.equals("adssp.config.admin_tools.pwd_sync.sales_force_text") || 
             providerName.equals("adssp.config.admin_tools.pwd_sync.zoho_text") || 
             providerName.equals("adssp.config.admin_tools.pwd_sync.zendesk")) 
          || !operation.equals("unlock")) {
          long pSConfigId = (Long) host.get("APP_CONFIG_ID");
          // isAccountLinked returns false when a link row exists, so this branch covers an
          // explicitly linked account and reads its stored user name.
          if(!LinkAccountsHandler.isAccountLinked(loginId, pSConfigId)) {
            String u_name = LinkAccountsHandler.getOtherAccountUserName(loginId, pSConfigId);
            host.put("USERNAME", u_name);
            hosts.put(host);
          }
        else {
             // Without a link row, the entry is kept only if auto-linking is on; getMappedUserName
             // returns null when it cannot map, and the caller's userName is then used.
             if (host.get("AUTO_LINK_USER").equals("true")) {
               String autoLinkedUserName = LinkAccountsHandler.getMappedUserName((Long) pSConfigId, (Long) loginId, userName);
               if (autoLinkedUserName != null) {
                 host.put("USERNAME", autoLinkedUserName);
               }
               else {
            	   host.put("USERNAME", userName);
               }
               hosts.put(host);
             }
          }
        }
        else {
          host.put("PROVIDER_NAME", providerName);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    logger.log(Level.INFO, "linkedaccounts ... " + hosts.length());
    return hosts;
  }

  public static String getEmailSuffix(String hostName) {

    String emailSuffix = hostName;

    try {
	  URL url = new URL(hostName);
	  emailSuffix = url.getHost();
	  if (emailSuffix.indexOf("www") != -1) {
		  emailSuffix = emailSuffix.substring((emailSuffix.indexOf("www")+4));
		  logger.log(Level.INFO, "Email suffix obtained from HostName "+emailSuffix);
	  }
	} catch (MalformedURLException malURL) {
		logger.log(Level.INFO, "HostName was not in URL format and hence appending it as it is.");
	}
    
    return emailSuffix;
  }

  /**
   * Checks a code entered for linking an account against session attributes whose names end with
   * the request's APP_CONFIG_ID. The result is "success", a message key for an email mismatch or a
   * wrong code, or "failure" when anything throws, for example when the code attribute is missing
   * or not numeric.
   */
  public static String verifyCode(HttpServletRequest request, Long userCode, String domainName) {
    String status = "failure";
    try {
      HttpSession session = request.getSession();
      String appConfigId = request.getParameter("APP_CONFIG_ID");
      Long verifyCodeForEmail = Long.parseLong((String)session.getAttribute("LINKED_ACC_VERIFY_CODE"+appConfigId));
      String regEmail = (String) session.getAttribute("LINKED_ACC_VERIFY_EMAIL"+appConfigId);
      String emailSuffix = getEmailSuffix(domainName);
      // The expected email is rebuilt as the submitted username, "@", and the suffix from
      // getEmailSuffix(domainName), then compared with the stored email ignoring case.
      String userEmail = request.getParameter("username") + "@" + emailSuffix;
      // The email is checked before the code, so a mismatched email reports the not-found or
      // expired key even when the code is correct.
      if( ! userEmail.equalsIgnoreCase(regEmail)){
    	  status = "adssp.domainuser.selfservice.linkaccounts.code_not_found_expiry";
      }else if (!verifyCodeForEmail.equals(userCode)) {
                status = "adssp.domainuser.selfservice.linkaccounts.verify_code_invalid";
      }else {
                status = "success";
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return status;
  }

  /**
   * Returns the APP_CONFIG_ID of every parameter row matching AUTO_LINK_USER with value true. The
   * list is empty when none match, and the result is null when the query throws.
   */
  public static ArrayList<Long> getAutoLinkedProviders(){
    try{
      ArrayList<Long> psConfigId = new ArrayList<Long> ();
      Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "AUTO_LINK_USER", 0);
      c = c.and(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "PARAM_VALUE"), true, 0));
      DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMAppConfigParams", c);
      if(!dataObject.isEmpty()){
        Iterator it = dataObject.getRows("ADSIAMAppConfigParams");	
        while(it.hasNext()) {
          Row r = (Row) it.next();
          Long pSConfigId = (Long) r.get("APP_CONFIG_ID");
          psConfigId.add(pSConfigId);
        }
      }
      return psConfigId;
    }catch(Exception e){
      e.printStackTrace();
    }
    return null;

 }

 /**
  * Works out the auto-linked user name for an application name, policy and login, and returns ""
  * when the application is not found or AUTO_LINK_USER is not "true". If the login has an
  * OBJECT_GUID, the name is assembled from directory attributes; otherwise sAMAccountName is used.
  * In both cases "@" plus getEmailSuffix(HOST_NAME) is appended when the name has no "@".
  */
 public static String getMappedUserName(String providerName, Long policyId, Long loginId, String sAMAccountName, String domainName) {

    String mappedUserName = "";

    try{
      Criteria c    =  new Criteria(Column.getColumn("ADSIAMApplications", "APP_NAME"), providerName, 0);
      Criteria polCri =  new Criteria(Column.getColumn("SSPPSPolicies","POLICY_ID"), policyId, 0);
      // The application must match by APP_NAME and be either assigned to policyId or marked
      // ASSIGN_ALL_POLICIES, with all five tables left-joined.
      polCri = polCri.or(new Criteria(Column.getColumn("SSPPSConfPolicy","ASSIGN_ALL_POLICIES"), true, 0));
      c =c.and(polCri);

      ArrayList tableList = new ArrayList();
      tableList.add("ADSIAMApplications");
      tableList.add("ADSIAMAppConfig");
      tableList.add("ADSIAMAppConfigParams");
      tableList.add("SSPPSPolicies");
      tableList.add("SSPPSConfPolicy");
      boolean[] isLeftJoins = new boolean[tableList.size()];
      Arrays.fill(isLeftJoins, Boolean.TRUE);

      DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
      if(dO.isEmpty()) {
        return mappedUserName;
      }
      // Only one ADSIAMAppConfig row from the joined result is used; its APP_CONFIG_ID and
      // HOST_NAME drive the rest of the method.
      Row row = dO.getRow("ADSIAMAppConfig");
      Long appConfigId = (Long)row.get("APP_CONFIG_ID");
      String hostName = (String)row.get("HOST_NAME");
      c = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), appConfigId, 0);
      c = c.and(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "AUTO_LINK_USER", 0);
      // If this configuration has no AUTO_LINK_USER row, row is null and the resulting exception
      // makes the method return "".
      row = dO.getRow("ADSIAMAppConfigParams", c);
      String autoLink = (String)row.get("PARAM_VALUE");
      if (!autoLink.equalsIgnoreCase("true"))
        return mappedUserName;

      // ATTRIBUTES maps keys "1", "2" and so on to attribute names in order, and ATTRIBUTES_INFO
      // maps each name to whether it is custom. Only non-custom names are fetched from the
      // directory.
      JSONObject attribDataModel = IAMAccountHandler.getMappedAttributes(appConfigId);
      JSONObject attribInfo = attribDataModel.getJSONObject("ATTRIBUTES_INFO");
      JSONObject attribDetails = attribDataModel.getJSONObject("ATTRIBUTES");
      String[] ADAttributes = new String[]{};
      ArrayList<String> ADAttribs = new ArrayList<>();
      for (int i=0; i<attribDetails.length(); i++) {
        String key = String.valueOf(i+1);
        String attrName = attribDetails.getString(key);
        Boolean isCustomAttrib = attribInfo.getBoolean(attrName);
        if( ! isCustomAttrib){
          ADAttribs.add(attrName);
        }
      }
      // sAMAccountName is always requested so the fallback below has a value to read.
      ADAttribs.add("sAMAccountName");
      ADAttribs.toArray(ADAttributes);
      logger.log(Level.INFO, "Mapped AD Attributes "+ADAttributes);
      logger.log(Level.INFO, "Mapped AD Attributes "+ADAttribs);
      logger.log(Level.INFO, "Mapped Attributes "+attribDetails);
      
      String guid = UserUtil.getReqUserAttribute(loginId, "OBJECT_GUID");
      if (guid != null) {
        JSONObject ADUserDetails = getADUserDetails(guid, domainName, ADAttribs);
        logger.log(Level.INFO, "AD User Details are "+ADUserDetails);
        logger.log(Level.INFO, "Attribute Data Model - "+attribDataModel);
        boolean isEmptyAttributes = true;
        // The name is built in key order: a non-custom attribute adds its directory value when
        // present, and a custom one adds its own name as literal text. With "1" givenName, "2" a
        // custom ".", and "3" sn, directory values "ab" and "cd" give "ab.cd".
        for (int i=0 ; i<attribDetails.length() ; i++ ) {
	    	String key = String.valueOf(i+1);
	    	String attrName = (String) attribDetails.getString(key);
            Boolean isCustomAttrib = attribInfo.getBoolean(attrName);
            if( ! isCustomAttrib){
            	if(ADUserDetails.has(attrName)) {
            		if(ADUserDetails.getString(attrName).length()!=0){
            			isEmptyAttributes = false;
            		}
            		mappedUserName += ADUserDetails.getString(attrName);
            	}
            }else{
	    	    mappedUserName += attrName;
            }
	    }
	    // The fallback runs when no non-custom attribute had a non-empty value, and that includes
	    // a mapping made only of custom entries.
	    if(isEmptyAttributes){
	    	logger.log(Level.INFO, "Empty attributes found so reverting to sAMAccountName");
	    	mappedUserName = ADUserDetails.getString("sAMAccountName");
	    }
	    // With the example above, "ab.cd" has no "@", so it becomes "ab.cd@" followed by the
	    // suffix derived from HOST_NAME.
	    mappedUserName = (mappedUserName.indexOf("@") == -1) ? mappedUserName+"@"+getEmailSuffix(hostName) : mappedUserName;
		
	    return mappedUserName;
	  }else{

	    logger.log(Level.INFO, "User has no GUID : loginId - "+loginId+" | domainName - "+domainName+" | sAMAccountName - "+sAMAccountName);
	    logger.log(Level.INFO, "Returning sAMAccountName as mappedUserName");
	    	// In this branch too the suffix from getEmailSuffix is appended.
	    	mappedUserName = (sAMAccountName.indexOf("@") == -1) ? sAMAccountName+"@"+getEmailSuffix(hostName) : sAMAccountName;
	    return mappedUserName;
	  }
	  } catch (Exception e) {
	    e.printStackTrace();
	  }
	  return mappedUserName;
  }

  /**
   * Returns null when the configuration is not auto-linked, when the directory lookup fails, or
   * on a JSONException. Other
   * exceptions propagate to the caller. Unlike the five-argument overload, no "@" suffix is ever
   * added.
   */
  public static String getMappedUserName(Long appConfigId, Long loginId, String sAMAccountName) {
    // Follows the same attribute steps as the five-argument overload. The auto-link flag comes
    // from IAMAccountHandler.isAutoLinked and the domain from
    // DomainHandler.getDomainName(loginId), with no table query.
    try {
      String isAutoLinked = IAMAccountHandler.isAutoLinked(appConfigId);
      if (! isAutoLinked.equalsIgnoreCase("true")) {
        return null;
      }
      JSONObject attribDataModel = IAMAccountHandler.getMappedAttributes(appConfigId);
      JSONObject attribInfo = attribDataModel.getJSONObject("ATTRIBUTES_INFO");
	  JSONObject attribDetails = attribDataModel.getJSONObject("ATTRIBUTES");
	  String[] ADAttributes = new String[]{};
	  ArrayList<String> ADAttribs = new ArrayList<>();
	  for (int i=0; i<attribDetails.length(); i++) {
	    String key = String.valueOf(i+1);
	    String attrName = attribDetails.getString(key);
	    Boolean isCustomAttrib = attribInfo.getBoolean(attrName);
	    if( ! isCustomAttrib){
	      ADAttribs.add(attrName);
	    }
	  }
	  ADAttribs.add("sAMAccountName");
	  ADAttribs.toArray(ADAttributes);
	  logger.log(Level.INFO, "Mapped AD Attributes "+ADAttributes);
	  logger.log(Level.INFO, "Mapped AD Attributes "+ADAttribs);
      logger.log(Level.INFO, "Mapped Attributes "+attribDetails);
      String guid = UserUtil.getReqUserAttribute(loginId, "OBJECT_GUID");
      String domainName = DomainHandler.getDomainName(loginId);
      if (guid != null) {
        JSONObject ADUserDetails = getADUserDetails(guid, domainName, ADAttribs);
        // A failed directory lookup returns null here instead of being dereferenced, so the caller
        // falls back to its own user name.
        if (ADUserDetails == null) {
          return null;
        }
        logger.log(Level.INFO, "AD User Details are "+ADUserDetails);
        logger.log(Level.INFO, "Attribute Data Model - "+attribDataModel);
        String mappedUserName = "";
        boolean isEmptyAttributes = true;
        for (int i=0 ; i<attribDetails.length() ; i++ ) {
	    	String key = String.valueOf(i+1);
	    	String attrName = (String) attribDetails.getString(key);
            Boolean isCustomAttrib = attribInfo.getBoolean(attrName);
            if( ! isCustomAttrib){
            	if(ADUserDetails.has(attrName)) {
            		if(ADUserDetails.getString(attrName).length()!=0){
            			isEmptyAttributes = false;
            		}
            	    mappedUserName += ADUserDetails.getString(attrName);
            	}
            }else{
	    	    mappedUserName += attrName;
            }
	    }
	    if(isEmptyAttributes){
	    	logger.log(Level.INFO, "Empty attributes found so reverting to sAMAccountName");
	    	return ADUserDetails.getString("sAMAccountName");
	    }
	    logger.log(Level.INFO, "Mapped User Name is "+mappedUserName);
	    return mappedUserName;
      }
      else {
        logger.log(Level.INFO, "User has no GUID : loginId - "+loginId+" | domainName - "+domainName+" | sAMAccountName - "+sAMAccountName);
        logger.log(Level.INFO, "Returning sAMAccountName as mappedUserName");
        return sAMAccountName;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Looks up a directory object by GUID in the given domain and returns a JSON object with the
   * first value of each requested attribute. Attributes that are absent or have no values are left
   * out, so callers test has() before reading. Any exception gives null.
   */
  public static JSONObject getADUserDetails(String guid, String domainName, ArrayList<String> attribs) {
    try{
      JSONObject ADUserDetails = new JSONObject();
      // The first and last characters of the GUID string are dropped, so a value such as "{ab-12}"
      // is passed on as "ab-12".
      guid = guid.substring(1, guid.length()-1);
      logger.log(Level.INFO, "get from ad debug "+guid+" "+domainName);
      Properties prop = ADHandler.getObjectFromGUID(DomainHandler.getConfiguredValues(domainName, Long.valueOf(1L), null), guid, attribs);
      for (int i=0;i<attribs.size();i++) {
    	String attrName = attribs.get(i);
    	String value = null;
        // Each property is expected to be a list of values; only the first one is kept, as its
        // toString() text.
        ArrayList propValue = (ArrayList)prop.get(attrName);
        if(propValue!=null && propValue.size()!=0){
        	value = propValue.get(0).toString();
        }
        if(value!=null){
          ADUserDetails.put(attrName,value);
        }
      }
      return ADUserDetails;
    } catch (Exception e){
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Finds the authentication class registered for appId, creates an instance by reflection and
   * reads its declared authMode field. The field is read with the Class object as the target,
   * which works for a static field. A failure at any step, such as a missing class or field,
   * leaves the default "FormVerification".
   */
  public static String getAuthMode(Long appId){
    String authModeFieldValue = "FormVerification";
    try {
      JSONObject classDet = IAMAppHandler.getClassLocationInJSON(appId,"AUTHENTICATION");
      String authClassLoc = (String)classDet.get("CLASS_LOCATION");
      Class<?> authClass  = Class.forName(authClassLoc);
      Object authClassObj = authClass.newInstance();
      Field authModeField     = authClassObj.getClass().getDeclaredField("authMode");
      authModeFieldValue   = (String)authModeField.get(authClassObj.getClass());

    } catch(Exception e){
  	logger.log(Level.INFO, "LinkAccountsHandler::getAuthMode No authMode found for this appId - "+appId);
    }
    return authModeFieldValue;
  }

  /**
   * Returns the colName column of the first SSPPSConfPolicy row for app_config_id. The result is
   * null when no row exists or when anything throws.
   */
  public static Object getIAMConfDetails(Long app_config_id, String colName){
    try{
    Criteria c = new Criteria(Column.getColumn("SSPPSConfPolicy", "APP_CONFIG_ID"), app_config_id, 0);
    DataObject dataobject = CommonUtil.getPersistence().get("SSPPSConfPolicy", c);
    if(dataobject.isEmpty()){
      return null;
    } 
    Row r = dataobject.getFirstRow("SSPPSConfPolicy");
    return r.get(colName);

	} catch(Exception e){
	    logger.log(Level.INFO, "Error in getting conf props");
	    return null;
	}
  }
  
 
}
