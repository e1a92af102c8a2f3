/*
 * Serves a password sync agent in two steps on one instance. isValidUser checks the licence,
 * resolves the domain, the user's policy and directory attributes, and decides whether the agent's
 * reset is accepted. Along the way it stores policyId, loginId, pwdLastSetinAD, mobileNumber,
 * emailAddress and action on the instance. passwordReset then reads those fields to send
 * notifications, run the policy's custom script, reset through NonADHandler and write an audit. So
 * isValidUser must run first on the same instance. Every public method catches its own exceptions,
 * and only isValidUser turns them into a result.
 */
package com.adventnet.sym.adsm.common.webclient.api.passwordselfservice;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.AdvancedPolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.AuditAPI;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.SelfServiceHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPADAuthenticator;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.configuration.PPEHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.NonADHandler;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.TimeZoneUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.adventnet.sym.adsm.common.webclient.util.CustomScript;
import com.manageengine.ads.fw.agent.passwordmanager.PMHandler;
import com.manageengine.ads.fw.agent.passwordmanager.PasswordManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordManagerImpl implements PasswordManager {

	/**
	 * Filled by isValidUser and read later by passwordReset, sendNotification and addADAudit.
	 */
	public Long policyId, loginId;
	public String pwdLastSetinAD;
	public String mobileNumber, emailAddress;
	public String action;

	private static Logger logger = Logger.getLogger(PasswordManagerImpl.class.getName());
	
	/**
	 * Writes a success audit entry with the source "Password Sync Agent" for this.loginId, which
	 * must already be set. The time is the agent's RESET_TIME when it parses as a long, so "12345"
	 * is logged as 12345. Otherwise, as with "abc" or a missing key, the current time is used. A
	 * missing HOST_NAME or HOST_IP throws, is caught and printed, and no entry is written.
	 */
	public void addADAudit(JSONObject remoteAddr){
		   try {
		        Long userId = SelfServiceHandler.getUserId(this.loginId);
		        String action = "audit.action.reset_pwd";
		        
		        if(remoteAddr.has("RESET_TIME")) {
		        	try {
		        		Long resetTime = Long.parseLong(remoteAddr.getString("RESET_TIME"));
		        		
		        		AuditAPI.getInstance().addAuditLog(this.loginId, userId, action, resetTime, remoteAddr.getString("HOST_NAME"),
			            		remoteAddr.getString("HOST_IP"), new Hashtable<>(), 1, "adssp.common.text.success", "Password Sync Agent");
		        		
			            // Returning here stops the current-time entry below from being logged as a
			            // second entry.
			            return;
		        	} catch(NumberFormatException numE) {
		        		logger.log(Level.INFO, "Reset time sent was not correctly formatted. Defaulting to current time...");
		        	}
		        }
		        
		        AuditAPI.getInstance().addAuditLog(this.loginId, userId, action, System.currentTimeMillis(), remoteAddr.getString("HOST_NAME"),
		        		remoteAddr.getString("HOST_IP"), new Hashtable<>(), 1, "adssp.common.text.success", "Password Sync Agent");
		        
		        
		    }
		    catch (Exception e) {
		        e.printStackTrace();
		    }
}

	public Hashtable checkPermission(String domainName, String loginName){
		return PolicyHandler.checkPermission(domainName, loginName);
	}
	
	/**
	 * Returns false when the module is unlicensed, when the policy's RESET_PASSWORD is not "true",
	 * when a user with no login ID is not allowed in, or on any exception. It returns true for a
	 * newly added user. For a known user it returns the result of the pwdLastSet comparison. An
	 * audit is written only when the result is true.
	 */
	public Boolean isValidUser(String userName, String domainName, JSONObject remoteAddr) {
		try {
			logger.log(Level.INFO,"PasswordManager was called for the User - "+userName+" belonging to the Domain - "+domainName);
			boolean isPSSPurchased = LicenseUtil.isPSSModulePurchased();
			if (!isPSSPurchased) {
				logger.log(Level.INFO,"PS components license not purchased");
				return false;
			}
			
			// The domainName argument only looks up domain details; the DOMAIN_NAME found there is
			// used for every later lookup.
			String userdomainName = (String) DomainHandler.getDomainDetails(domainName).get("DOMAIN_NAME");

			Hashtable permissions = ADMPADAuthenticator.isValidDomainUser(userName, userdomainName);
			this.policyId = (Long) permissions.get("policyId");

			ArrayList columnNames = new ArrayList();
			columnNames.add("RESET_PASSWORD");

			Hashtable result = APCUtil.getRequiredPCValues(policyId, columnNames, "PolicyConfiguration");
			
			String[] attrList = { "pwdLastSet", "mobile", "mail" };
			
			Properties userProps = UserUtil.getUserObjectDetails(userName,userdomainName, attrList);
			this.pwdLastSetinAD = userProps.getProperty("pwdLastSet");
			this.mobileNumber = userProps.getProperty("mobile");
			this.emailAddress = userProps.getProperty("mail");
			// A remoteAddr without an "action" key throws here, before the policy check, and the
			// method returns false.
			this.action = remoteAddr.getString("action");
			
			// If RESET_PASSWORD is missing, the cast value is null and equals throws; the catch
			// then returns false.
			if (((String) result.get("RESET_PASSWORD")).equals("true")) {
				new ADMPUserHandler();
				this.loginId = ADMPUserHandler.getLoginId(userName, userdomainName);
				// A null login ID means the user has no login record yet.
				if (this.loginId == null) {
					if(PMHandler.isNewUserAllowed()==false){
						logger.log(Level.INFO,"Login ID not created as this is a new user created from ADUC");				
						return false;
					}
					else{
						// A new user is added and accepted without the pwdLastSet comparison that
						// known users go through.
						this.loginId = ADMPUserHandler.addDomainUser(userName, userdomainName);
						addADAudit(remoteAddr);
						return true;
					}					
				}
				
				// Checks the directory's pwdLastSet against the value held for this login ID; only
				// a match of true lets the reset through.
				boolean pwdCompare = UserUtil.comparePwdLastSet(userName, userdomainName, this.loginId, this.pwdLastSetinAD);
				if (pwdCompare) {
					addADAudit(remoteAddr);
				}
				return pwdCompare;
			} 
			else {
				logger.log(Level.INFO,"User validation returned False");
				return false;
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception occured during User validation");
			return false;
		}
	}

	public boolean isPwdPolicyEnabled(String domainName) {
		return PPEHandler.isPwdPolicyEnabled(domainName);
	}

	/**
	 * Runs in a fixed order: notification first, then the optional custom script, then the reset
	 * and its audit. An exception at any step skips the steps after it and is only printed.
	 */
	public void passwordReset(String userName, String password, String domainName, JSONObject remoteAddr) {
		try {			
			String action = "audit.action.reset_pwd";
			String userDomainName = (String) DomainHandler.getDomainDetails(domainName).get("DOMAIN_NAME");
			
			sendNotification(userName, password, userDomainName, remoteAddr.getString("HOST_IP"));
			
			// Looks up this policy's script settings; the script runs only when isEnabled is
			// exactly "1", with userName and password as its inputs.
			Hashtable customScriptValues = AdvancedPolicyHandler.getCustomScriptValues(this.policyId,1L);
            if ("1".equals(customScriptValues.get("isEnabled"))) {
                Hashtable keyPairValue = new Hashtable();
                keyPairValue.put("userName", (Object)userName);
                keyPairValue.put("password", (Object)password);
                CustomScript.runCustomScript((String)customScriptValues.get("scriptCommand"), keyPairValue);
            }
            logger.log(Level.INFO,"Custom script finished");
            
            // Relies on policyId and loginId from isValidUser; if loginId is null, longValue
            // throws and the catch ends the method before the audit.
            JSONObject resetPasswordResult = NonADHandler.resetPassword(userName,this.policyId.longValue(),password,this.loginId.longValue());
            logger.log(Level.INFO,"Result from resetPassword" + resetPasswordResult.toString());
            // Here the user id is looked up by name and domain, while addADAudit looks it up by
            // login ID.
            NonADHandler.addAudit(this.loginId,SelfServiceHandler.getUserId(userName, userDomainName),action,remoteAddr.getString("HOST_NAME"),remoteAddr.getString("HOST_IP"),null,resetPasswordResult);
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * The admin mail is sent before mobileNumber and emailAddress are added, so only the user
	 * notification to ids 1, 6 and 10 receives them. The domain name goes into the hostName key.
	 * Failures are printed and do not reach passwordReset.
	 */
	private void sendNotification(String userName, String password, String domainName, String ipAddr){
		try{
			Hashtable keyPairValue = new Hashtable();
			// The timestamp is formatted in the date format set for this loginId.
			keyPairValue.put("dateTime", TimeZoneUtil.getTimeInCustomFormat(Long.valueOf(System.currentTimeMillis()), TimeZoneUtil.getCustomDateFormat(loginId), ResourceBundleMgr.getInstance().getBundle()));
			keyPairValue.put("hostName", domainName);
			keyPairValue.put("password", password);
			keyPairValue.put("ipAddress",ipAddr);
			ArrayList nIds = new ArrayList(); 
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			nIds.add(new Long(1));
			nIds.add(new Long(6));
			nIds.add(new Long(10));
			keyPairValue.put("action",rb.getString("adssp.notification.actio.reset_pwd_admin"));
			keyPairValue.put("actionPhrase",rb.getString("adssp.notification.actio.reset_pwd_admin"));
			PolicyNotifications.sendMailToAdmin(domainName, userName, policyId, keyPairValue);
			// Missing directory attributes are left out of the map rather than stored as null.
			if(mobileNumber!=null){
				keyPairValue.put("mobileNumber", mobileNumber);
			}
			if(emailAddress!=null){
				keyPairValue.put("emailAddress", emailAddress);
			}
			String status=PolicyNotifications.sendNotification(domainName, userName, policyId, nIds, keyPairValue);
			logger.log(Level.INFO,"Password reset notification "+status);			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

}
