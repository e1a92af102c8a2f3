/*
 * Runs password reset, change and unlock for one user across configured non-AD hosts, plus
 * single-host authenticate and connect calls. Each bulk method loads host details through
 * PasswordSyncHandler and picks a target username for each host from linked-account data. It
 * writes END_USER_NAME, and NEW_PASSWORD where needed, into that host's JSON and wraps it in a
 * PasswordSyncListener, whose worker thread starts at construction. A second loop joins each
 * listener in order. It then replaces the host-id key in the status object with a labelled key
 * that holds the provider's result, and addAudit can log those entries one by one.
 */
package com.adventnet.sym.adsm.common.server.selfservice.nonad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.AuditAPI;
import com.adventnet.sym.adsm.common.server.configuration.PasswordSyncHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.selfservice.LinkAccountsHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class NonADHandler extends PasswordSyncConstants {
	/**
	 * Looks up the synchronizer class name for pId through PasswordSyncHandler and builds it with
	 * its public no-arg constructor; a class that is not a PasswordSynchronizer fails with
	 * ClassCastException.
	 */
	public static PasswordSynchronizer getPwdSyncInstance(long pId) throws Exception {
		String className = PasswordSyncHandler.getClassName(pId);
		return (PasswordSynchronizer) Class.forName(className).getConstructor().newInstance();
	}

	/**
	 * The host's APP_ID must be stored as a String holding a long, since it is cast to String and
	 * parsed with Long.valueOf; any other type throws before the provider is reached.
	 */
	public static boolean authenticate(JSONObject host) throws Exception {
		PasswordSynchronizer pwdsync = getPwdSyncInstance(Long.valueOf((String) host.get("APP_ID")));
		return pwdsync.authenticate(host);
	}

	/**
	 * Policy-driven reset that returns a status object keyed by "hostName[provider label]" for
	 * each host acted on. Hosts whose MODULES is SSO are skipped, and so are hosts that are linked
	 * but whose app is not in the auto-linked list.
	 */
	public static JSONObject resetPassword(String tempUsername, long policyId, String password, long loginId) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONArray hostList = PasswordSyncHandler.getHostList(policyId);
		JSONObject hostDetails = PasswordSyncHandler.getHosts(hostList);
		// exacthostArray and the first exacthostList slots of pwdsync are filled together, so
		// index i in both refers to the same host.
		JSONArray exacthostArray = new JSONArray();
		JSONObject status = new JSONObject();
		int exacthostList = 0;
		ArrayList<Long> autoLinkedAcc = LinkAccountsHandler.getAutoLinkedProviders();
		// Sized for the case where every host is used; only the first exacthostList entries get
		// filled and the rest stay null.
		PasswordSyncListener[] pwdsync = new PasswordSyncListener[hostList.length()];
		for(int i=0;i<hostList.length();i++)
		{
		   JSONObject host = (JSONObject) hostDetails.get(hostList.get(i).toString());
		   if(host.has("MODULES") && (host.getString("MODULES").equals("SSO"))){
			   continue;
		   }
		   Boolean isAccLinked = LinkAccountsHandler.isAccountLinked(loginId,hostList.getInt(i));
		   Long appId=(Long)host.get("APP_CONFIG_ID");
		   // Unlinked host: the username comes from the other-account mapping for this login and
		   // app.
		   if(!isAccLinked)
		   {
			   String username = PasswordSyncHandler.getOtherAccountUserName(loginId,appId);
			   host.put("END_USER_NAME", username);
			   host.put("NEW_PASSWORD", password);
			   // Constructing the listener starts its thread at once, so hosts are worked on in
			   // parallel while this loop goes on building the rest.
			   pwdsync[exacthostList++] = new PasswordSyncListener(host, "resetPassword");
			   exacthostArray.put((Long) hostList.get(i));
			   // Temporary entry keyed by host id that holds the host name; the second loop
			   // removes it and re-adds the result under the labelled key.
			   status.put(hostList.get(i).toString(), (Object) host.get("HOST_NAME"));
		   }
		   else if(autoLinkedAcc != null && autoLinkedAcc.contains(appId)){
			   String mappedUsername=tempUsername;
			   String autoLinkedUserName = LinkAccountsHandler.getMappedUserName(appId,loginId,tempUsername);
			   if(autoLinkedUserName != null){
				   mappedUsername = autoLinkedUserName;
			   }
			   host.put("END_USER_NAME", mappedUsername);
			   host.put("NEW_PASSWORD", password);
			   pwdsync[exacthostList++] = new PasswordSyncListener(host, "resetPassword");
			   exacthostArray.put((Long) hostList.get(i));
			   status.put(hostList.get(i).toString(), (Object) host.get("HOST_NAME"));
		   }
		}
		// Runs hostList.length() times, but only indices below exacthostList hold listeners, hence
		// the guard.
		for(int i=0;i<hostList.length();i++)
		{
		   if(i < exacthostList){
		   	// Blocks until that host's thread finishes, so getStatus below reads a completed
		   	// result.
		   	pwdsync[i].doAction();
		   	String psid = exacthostArray.get(i).toString();
		   	long psConfigId = Long.parseLong(psid);
		   	long providerId = getProviderId(psConfigId);
		   	String providerName = LinkAccountsHandler.getProviderName(providerId);
		   	String hostName = (String)status.remove(psid);
		   	// Example: host id "12" with HOST_NAME "mail01", whose provider name resolves in the
		   	// bundle to "Mail", becomes key "mail01[Mail]", which maps to the listener's status
		   	// JSON.
		   	hostName = hostName + "[" + rb.getString(providerName) + "]";
		   	status.put(hostName, pwdsync[i].getStatus());
		   }
		}
		return status;
	}

	/**
	 * Reset over an explicit host list with no SSO or link filtering. Every listed host gets a
	 * listener, so pwdsync is fully filled and both loops index it directly by i.
	 */
	public static JSONObject resetPassword(String tempUsername, String password, JSONArray hostList, long loginId) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject hostDetails = PasswordSyncHandler.getHosts(hostList);
		JSONObject status = new JSONObject();
		PasswordSyncListener[] pwdsync = new PasswordSyncListener[hostList.length()];
		for(int i=0;i<hostList.length();i++)
		{
			JSONObject host = (JSONObject)hostDetails.get(hostList.get(i).toString());
			Long appId=(Long)host.get("APP_CONFIG_ID");
			status.put(hostList.get(i).toString(), (Object) host.get("HOST_NAME"));
			// Name resolution order: the other-account name for this login, else the auto-mapped
			// name, else tempUsername.
			String username = PasswordSyncHandler.getOtherAccountUserName(loginId,appId);
			String mappedUsername=username;
			if(username==null){
				String autoLinkedUserName = LinkAccountsHandler.getMappedUserName(appId,loginId,tempUsername);
				if(autoLinkedUserName != null){
					mappedUsername = autoLinkedUserName;
				}
				else{
					mappedUsername = tempUsername;
				}
			}			
			host.put("END_USER_NAME", mappedUsername);
			host.put("NEW_PASSWORD", password);
			pwdsync[i] = new PasswordSyncListener(host, "resetPassword");
		}
		for(int i=0;i<hostList.length();i++)
		{
			pwdsync[i].doAction();
			String psid = hostList.get(i).toString();
			long psConfigId = Long.parseLong(psid);
			long providerId = getProviderId(psConfigId);
			String providerName = LinkAccountsHandler.getProviderName(providerId);
			String hostName = (String)status.remove(psid);
			hostName = hostName + "[" + rb.getString(providerName) + "]";
			status.put(hostName, pwdsync[i].getStatus());
		}
		return status;
	}


	/**
	 * Same host selection and two-phase run as the policy reset, but with the changePassword
	 * action and no SSO skip; only NEW_PASSWORD is written into the host JSON.
	 */
	public static JSONObject changePassword(long pId, String userName, String oldPassword, String newPassword, long loginId) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONArray hostList = PasswordSyncHandler.getHostList(pId);
		JSONObject hostDetails = PasswordSyncHandler.getHosts(hostList);
		JSONArray exacthostArray = new JSONArray();
		JSONObject status = new JSONObject();
		int exacthostList = 0;
		PasswordSyncListener[] pwdsync = new PasswordSyncListener[hostList.length()];
		ArrayList<Long> autoLinkedAcc = LinkAccountsHandler.getAutoLinkedProviders();
		for(int i=0;i<hostList.length();i++)
		{
		   JSONObject host = (JSONObject) hostDetails.get(hostList.get(i).toString());
		   Boolean isAccLinked = LinkAccountsHandler.isAccountLinked(loginId,hostList.getInt(i));
		   Long appId=(Long)host.get("APP_CONFIG_ID");
		   if(!isAccLinked)
		   {
			   String username = PasswordSyncHandler.getOtherAccountUserName(loginId,appId);
			   host.put("END_USER_NAME", username);
			   host.put("NEW_PASSWORD", newPassword);
			   pwdsync[exacthostList++] = new PasswordSyncListener(host, "changePassword");
			   exacthostArray.put((Long) hostList.get(i));
			   status.put(hostList.get(i).toString(), (Object) host.get("HOST_NAME"));
		   }
		   else if(autoLinkedAcc != null && autoLinkedAcc.contains(appId))
		   {
			   String mappedUsername=userName;
			   String autoLinkedUserName = LinkAccountsHandler.getMappedUserName(appId,loginId,userName);
			   if(autoLinkedUserName != null){
				   mappedUsername = autoLinkedUserName;
			   }
			   host.put("END_USER_NAME", mappedUsername);
			   host.put("NEW_PASSWORD", newPassword);
			   pwdsync[exacthostList++] = new PasswordSyncListener(host, "changePassword");
			   exacthostArray.put((Long) hostList.get(i));
			   status.put(hostList.get(i).toString(), (Object) host.get("HOST_NAME"));
		   }
		}
		for(int i=0;i<hostList.length();i++)
		{
		   if(i < exacthostList){
		   	pwdsync[i].doAction();
		   	String psid = exacthostArray.get(i).toString();
		   	long psConfigId = Long.parseLong(psid);
		   	long providerId = getProviderId(psConfigId);
		   	String providerName = LinkAccountsHandler.getProviderName(providerId);
		   	String hostName = (String)status.remove(psid);
		   	hostName = hostName + "[" + rb.getString(providerName) + "]";
		   	status.put(hostName, pwdsync[i].getStatus());
		   }
		}
		return status;
	}

	/**
	 * Same as the policy-based change, except the hosts come from the caller's list instead of a
	 * policy lookup.
	 */
	public static JSONObject changePassword(String tempUsername, String oldPassword, String newPassword, JSONArray hostList, long loginId) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();		
		JSONObject hostDetails = PasswordSyncHandler.getHosts(hostList);
		JSONObject status = new JSONObject();
		JSONArray exacthostArray = new JSONArray();
		int exacthostList = 0;
		PasswordSyncListener[] pwdsync = new PasswordSyncListener[hostList.length()];
		ArrayList<Long> autoLinkedAcc = LinkAccountsHandler.getAutoLinkedProviders();
		for(int i=0;i<hostList.length();i++)
		{
			JSONObject host = (JSONObject) hostDetails.get(hostList.get(i).toString());
			Boolean isAccLinked = LinkAccountsHandler.isAccountLinked(loginId,hostList.getInt(i));
			Long appId=(Long)host.get("APP_CONFIG_ID");
			if(!isAccLinked)
			{
			   String username = PasswordSyncHandler.getOtherAccountUserName(loginId,appId);
			   host.put("END_USER_NAME", username);
			   host.put("NEW_PASSWORD", newPassword);
			   pwdsync[exacthostList++] = new PasswordSyncListener(host, "changePassword");
			   exacthostArray.put((Long) hostList.get(i));
			   status.put(hostList.get(i).toString(), (Object) host.get("HOST_NAME"));
			}
		   else if(autoLinkedAcc != null && autoLinkedAcc.contains(appId))
		   {
			   String mappedUsername=tempUsername;
			   String autoLinkedUserName = LinkAccountsHandler.getMappedUserName(appId,loginId,tempUsername);
			   if(autoLinkedUserName != null){
				   mappedUsername = autoLinkedUserName;
			   }
			   host.put("END_USER_NAME", mappedUsername);
			   host.put("NEW_PASSWORD", newPassword);
			   pwdsync[exacthostList++] = new PasswordSyncListener(host, "changePassword");
			   exacthostArray.put((Long) hostList.get(i));
			   status.put(hostList.get(i).toString(), (Object) host.get("HOST_NAME"));
		   }
		}
		for(int i=0;i<hostList.length();i++)
		{
		   if(i < exacthostList){
		   	pwdsync[i].doAction();
		   	String psid = exacthostArray.get(i).toString();
		   	long psConfigId = Long.parseLong(psid);
		   	long providerId = getProviderId(psConfigId);
		   	String providerName = LinkAccountsHandler.getProviderName(providerId);
		   	String hostName = (String)status.remove(psid);
		   	hostName = hostName + "[" + rb.getString(providerName) + "]";
		   	status.put(hostName, pwdsync[i].getStatus());
		   }
		}
		return status;
	}

	/**
	 * Reads APP_ID from the first ADSIAMAppConfig row selected by APP_CONFIG_ID and psConfigId.
	 * Any exception is printed and the method returns 0, and callers then ask for the provider
	 * name of id 0.
	 */
	public static long getProviderId(Long psConfigId) {
  		long providerId = 0L;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), psConfigId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSIAMAppConfig", c);
			Row r = dataObject.getFirstRow("ADSIAMAppConfig");
			providerId = (Long)r.get("APP_ID");
		}catch(Exception e){
			e.printStackTrace();
		}
		return providerId;
	}

	/**
	 * Unlocks the same userName on every host of the policy, with no link lookup or filtering.
	 */
	public static JSONObject unlockUser(long pId, String userName) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONArray hostList = PasswordSyncHandler.getHostList(pId);
		JSONObject hostDetails = PasswordSyncHandler.getHosts(hostList);
		JSONObject status = new JSONObject();
		PasswordSyncListener[] pwdsync = new PasswordSyncListener[hostList.length()];
		for(int i=0;i<hostList.length();i++)
		{
		   JSONObject host = (JSONObject) hostDetails.get(hostList.get(i).toString());
		   status.put(hostList.get(i).toString(), (Object) host.get("HOST_NAME"));
		   host.put("END_USER_NAME", userName);
		   pwdsync[i] = new PasswordSyncListener(host, "unlockUser");
		}
		for(int i=0;i<hostList.length();i++)
		{
		   pwdsync[i].doAction();
		   String psid = hostList.get(i).toString();
		   long psConfigId = Long.parseLong(psid);
		   long providerId = getProviderId(psConfigId);
		   String providerName = LinkAccountsHandler.getProviderName(providerId);
		   String hostName = (String)status.remove(psid);
		   hostName = hostName + "[" + rb.getString(providerName) + "]";
		   status.put(hostName, pwdsync[i].getStatus());
		}
		return status;
	}

	/**
	 * Policy-based unlock that skips hosts whose DISPLAY_NAME is one of the five listed provider
	 * keys. Each remaining host is included, its username resolved as in the other methods, with
	 * tempUsername as the last fallback.
	 */
	public static JSONObject unlockUser(String tempUsername, long policyId, long loginId) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONArray hostList = PasswordSyncHandler.getHostList(policyId);
		JSONObject hostDetails = PasswordSyncHandler.getHosts(hostList);
		JSONObject status = new JSONObject();
		// Holds host ids in the same order as the filled pwdsync slots, so linkedHostList.get(i)
		// matches pwdsync[i].
		JSONArray linkedHostList = new JSONArray();
		int linkedHostCount = 0;
		PasswordSyncListener[] pwdsync = new PasswordSyncListener[hostList.length()];
		ArrayList<Long> autoLinkedAcc = LinkAccountsHandler.getAutoLinkedProviders();
		for(int i=0;i<hostList.length();i++)
		{
			JSONObject host = (JSONObject) hostDetails.get(hostList.get(i).toString());
			String providerName = (String)host.get("DISPLAY_NAME");
			if(providerName.equals("adssp.config.admin_tools.pwd_sync.google")
			|| providerName.equals("adssp.config.admin_tools.pwd_sync.office365")
			|| providerName.equals("adssp.config.admin_tools.pwd_sync.sales_force_text")
			|| providerName.equals("adssp.config.admin_tools.pwd_sync.zoho_text")
			|| providerName.equals("adssp.config.admin_tools.pwd_sync.zendesk")){
				continue;
			}
			String username=null;
			Boolean isAccLinked = LinkAccountsHandler.isAccountLinked(loginId,hostList.getInt(i));
			Long appId=(Long)host.get("APP_CONFIG_ID");
			if(!isAccLinked)
			{
				username = PasswordSyncHandler.getOtherAccountUserName(loginId,appId);
			}
			else if(autoLinkedAcc != null && autoLinkedAcc.contains(appId))
			{
			   String autoLinkedUserName = LinkAccountsHandler.getMappedUserName(appId,loginId,tempUsername);
			   if(autoLinkedUserName != null){
				   username = autoLinkedUserName;
			   }
			}
			if(username==null)
			{
			   username=tempUsername;
			}
			if(username!=null)
			{
			   String hostId = hostList.get(i).toString();
			   linkedHostList.put(hostId);
			   host.put("END_USER_NAME", username);
			   status.put(hostId, (Object) host.get("HOST_NAME"));
			   pwdsync[linkedHostCount++] = new PasswordSyncListener(host, "unlockUser");
			}
		}
		// Bounded by linkedHostCount, so the null slots left by skipped hosts are never touched.
		for(int i=0;i<linkedHostCount;i++)
		{
		   pwdsync[i].doAction();
		   String psid = linkedHostList.get(i).toString();
		   long psConfigId = Long.parseLong(psid);
		   long providerId = getProviderId(psConfigId);
		   String providerName = LinkAccountsHandler.getProviderName(providerId);
		   String hostName = (String)status.remove(psid);
		   hostName = hostName + "[" + rb.getString(providerName) + "]";
		   status.put(hostName, pwdsync[i].getStatus());
		}
		return status;
	}

	/**
	 * Unlock over a caller-supplied list; every host is included, and the name falls back to
	 * tempUsername when neither lookup yields one.
	 */
	public static JSONObject unlockUser(String tempUsername,JSONArray hostList, long loginId) throws Exception {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject hostDetails = PasswordSyncHandler.getHosts(hostList);
		JSONObject status = new JSONObject();
		PasswordSyncListener[] pwdsync = new PasswordSyncListener[hostList.length()];
		ArrayList<Long> autoLinkedAcc = LinkAccountsHandler.getAutoLinkedProviders();
		for(int i=0;i<hostList.length();i++)
		{
			JSONObject host = (JSONObject) hostDetails.get(hostList.get(i).toString());
			status.put(hostList.get(i).toString(), (Object) host.get("HOST_NAME"));
			Boolean isAccLinked = LinkAccountsHandler.isAccountLinked(loginId,hostList.getInt(i));
			Long appId=(Long)host.get("APP_CONFIG_ID");
			String username=null;
			if(!isAccLinked)
			{
				username = PasswordSyncHandler.getOtherAccountUserName(loginId,appId);
			}
			else if(autoLinkedAcc != null && autoLinkedAcc.contains(appId))
			{
				String autoLinkedUserName = LinkAccountsHandler.getMappedUserName(appId,loginId,tempUsername);
				if(autoLinkedUserName != null){
					username = autoLinkedUserName;
				}
			}
			if(username==null)
			{
				username=tempUsername;
			}
			host.put("END_USER_NAME", username);
			pwdsync[i] = new PasswordSyncListener(host, "unlockUser");
		}
		for(int i=0;i<hostList.length();i++)
		{
			pwdsync[i].doAction();
			String psid = hostList.get(i).toString();
			long psConfigId = Long.parseLong(psid);
			long providerId = getProviderId(psConfigId);
			String providerName = LinkAccountsHandler.getProviderName(providerId);
			String hostName = (String)status.remove(psid);
			hostName = hostName + "[" + rb.getString(providerName) + "]";
			status.put(hostName, pwdsync[i].getStatus());
		}
		return status;
	}

	/**
	 * Writes one audit record for each entry of a status object built by the methods above; the
	 * entry's key (the host label) prefixes the localized message.
	 */
	public static void addAudit(Long loginId, Long userId, String action, String host, String ip, String accessMode, JSONObject nonADStatus) throws Exception
	{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		if(nonADStatus != null && nonADStatus.length() > 0) {
			Iterator it = nonADStatus.keys();
			while(it.hasNext()){
				String cId = it.next().toString();
				// Each value must be a JSONObject; getJSONObject throws otherwise, which stops the
				// remaining entries from being audited.
				JSONObject pwdSyncStatus = nonADStatus.getJSONObject(cId);
				Integer syncStatus = 0;
				String msg;
				// An sSTATUS key marks success (audit status 1) and eSTATUS keeps status 0;
				// entries with neither key are not audited. The message text is looked up in the
				// resource bundle, and each record gets its own current timestamp.
				if(pwdSyncStatus.has("sSTATUS")) {
					syncStatus = 1;
					msg = (String) pwdSyncStatus.get("sSTATUS");
				} else if(pwdSyncStatus.has("eSTATUS")){
					msg = (String) pwdSyncStatus.get("eSTATUS");
				} else {
					continue;
				}
				AuditAPI.getInstance().addAuditLog(loginId, userId, action, System.currentTimeMillis(), host, ip, new Hashtable(), syncStatus,
				cId + " - " + rb.getString(msg), accessMode);
			}
		}
	}

	/**
	 * Same APP_ID rules as authenticate; the call goes to the provider's connectAccount.
	 */
	public static boolean connectAccount(JSONObject host) throws Exception {
		PasswordSynchronizer pwdsync = getPwdSyncInstance(Long.valueOf((String) host.get("APP_ID")));
		return pwdsync.connectAccount(host);
	}
}
