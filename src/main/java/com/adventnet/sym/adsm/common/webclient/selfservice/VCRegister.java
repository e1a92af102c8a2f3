/*
 * Stores and loads a user's extra email addresses and mobile numbers as comma-joined strings in
 * the user's personal settings. register and loadRegisteredVC both read the policy's notification
 * settings and act only on channels whose ENABLED flag is 1: id 4 drives mail and id 5 drives
 * mobile. loadRegisteredVC puts on the request both the primary values from
 * SecondaryAttributesHandler and the stored extra values, splitting the stored strings back into
 * lists. validate makes no checks and always returns success.
 */
package com.adventnet.sym.adsm.common.webclient.selfservice;

import com.adventnet.sym.adsm.common.server.admin.SecondaryAttributesHandler;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class VCRegister {

	private static Logger logger =Logger.getLogger(VCRegister.class.getName());


	public static void register(HttpServletRequest request, Long loginId, Long policyId, String domainName, String logonName) throws Exception {

		// The ids are passed as strings but the result is keyed by Long, hence the new Long
		// lookups below; a missing entry or flag throws, and register passes that to its caller.
		String[] notIds = {Long.toString(4), Long.toString(5)};
		Hashtable notify = APCUtil.getPolNotVals(policyId, notIds);
		Long isMailEnabled = (Long)((Hashtable)notify.get(new Long(4))).get("ENABLED");
		Long isSmsEnabled = (Long)((Hashtable)notify.get(new Long(5))).get("ENABLED");

		if(isMailEnabled.equals(1L)) {
			registerEmailAddress(request , loginId);
		}

		if(isSmsEnabled.equals(1L)) {
			registerMobileNumber(request, domainName, loginId, logonName);
		}

	}

	public static void registerEmailAddress(HttpServletRequest request , Long loginId) throws Exception {
		
		String[] ids = (String[])request.getParameterValues("otherMailAddress");
		String mailIds = "";
		if(ids!=null){
			for(String mailId : ids) {
				// Each non-empty value gets a trailing comma and empty ones add nothing, e.g.
				// ["a@x", "", "b@y"] gives "a@x,b@y,". With no parameter at all, an empty string
				// is stored.
				mailId = !mailId.equals("") ? mailId+"," : mailId;
				mailIds += mailId;
			}
		}
		
		Hashtable hash = new Hashtable();
		hash.put("EMAIL_ADDRESSES",mailIds);
		UserUtil.setUserPersonal(loginId, hash);
	}


	public static void registerMobileNumber(HttpServletRequest request, String domainName, Long loginId, String logonName) throws Exception {

		String[] ids = (String[])request.getParameterValues("otherMobile");
		String mobileNos = "";
		if(ids!=null){
			for(String mailId : ids) {
				// The values are joined the same way as email addresses, e.g. ["123", "456"] gives
				// "123,456,".
				mailId = !mailId.equals("") ? mailId+"," : mailId;
				mobileNos = mobileNos + mailId;	
			}
		}
		
		Hashtable hash = new Hashtable();
		hash.put("MOBILE_NUMBERS",mobileNos);

		UserUtil.setUserPersonal(loginId, hash);
	}

	public static void loadRegisteredVC(HttpServletRequest request, Long loginId, Long policyId, String domainName, String logonName) {
		try{
			// Unlike in register, any failure here is caught below and reported as an error status
			// on the request instead of being thrown.
			String[] notIds = {Long.toString(4), Long.toString(5)};
			Hashtable notify = APCUtil.getPolNotVals(policyId, notIds);
			Long isMailEnabled = (Long)((Hashtable)notify.get(new Long(4))).get("ENABLED");
			Long isSmsEnabled = (Long)((Hashtable)notify.get(new Long(5))).get("ENABLED");
			String[] secMailArr = {"EMAIL_ADDRESSES"};
			String[] secMobileArr = {"MOBILE_NUMBERS"};
			ArrayList attList = new ArrayList();
			ArrayList colList = new ArrayList();
			if(isMailEnabled.equals(1L)) {
				request.setAttribute("isEmailEnabled", 1L);
				attList.add("mail");
				colList.add(secMailArr[0]);
			}
			if(isSmsEnabled.equals(1L)) {
				request.setAttribute("isMobileEnabled", 1L);
				attList.add("mobile");
				colList.add(secMobileArr[0]);
			}
			// Only the columns of enabled channels are read; if both channels are disabled, the
			// column list is empty.
			Hashtable secValues = UserUtil.getUserPersonal(loginId, colList);
			Properties primaryValues = new Properties();
			
			// Primary values are looked up for both channels at once or for just the enabled one;
			// with neither enabled, primaryValues stays empty and is never read.
			if(attList.contains("mail") && attList.contains("mobile")) {
				primaryValues = SecondaryAttributesHandler.getNotificationAttributes(logonName, domainName);
			}else if(attList.contains("mail") || attList.contains("mobile")){
				String attributeType = attList.contains("mail") ? "MAIL" : "MOBILE";
				primaryValues = SecondaryAttributesHandler.getNotificationAttributes(logonName, domainName, attributeType);
			}

			if(isMailEnabled.equals(1L)) {
				List primaryList = (ArrayList)primaryValues.get("MAIL_IDS");
				request.setAttribute("mail", primaryList);
				ArrayList ids = new ArrayList();
				String secMail = (String)secValues.get(secMailArr[0]);
				// A stored value is split only if it contains a comma. Because register always
				// appends one, a single address 'a@x,' still splits to ['a@x'], since String.split
				// drops the trailing empty piece. Entries equal to '-' are skipped.
				if(secMail != null && secMail.contains(",")){
					String[] mailIds = secMail.split(",");
					for(String id : mailIds) {
						if(!id.equals("-")) {
							ids.add(id);
						}
					}
				}
				request.setAttribute("MailIdList", ids);
			}

			if(isSmsEnabled.equals(1L)) {
				List primaryList = (ArrayList)primaryValues.get("MOBILE_NUMBERS");
				request.setAttribute("MobileList", primaryList);
				ArrayList ids = new ArrayList();
				String secMobile = (String)secValues.get(secMobileArr[0]);
				// Same parsing as for mail: '123,-,456,' yields ['123', '456'].
				if(secMobile != null && secMobile.contains(",")){
					String[] mobileIds = secMobile.split(",");
					for(String id : mobileIds) {
						if(!id.equals("-")) {
							ids.add(id);
						}
					}
				}
				request.setAttribute("OtherMobileList", ids);
			}
		}catch (Exception e) {
			// Some request attributes may already be set and others missing; the error is reported
			// as the status.
			logger.log(Level.SEVERE, "Unable to load registered verification contacts for loginId " + loginId, e);
			request.setAttribute("messageType", "error");
			request.setAttribute("statusMessage", "adssp.reset_unlock.accounts.reset_result.error_in_action");
		}
    }


	public static Hashtable validate(HttpServletRequest request) {
		Hashtable result = new Hashtable();
		String errorStatus = "success"; 
		String errorMessage = "adssp.common.text.success";
		result.put("errorStatus", errorStatus);
		result.put("errorMessage", errorMessage);
		return result;
	}				
}
