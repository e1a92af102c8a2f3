/*
 * Runs the step of a self-service reset or unlock flow where the user picks how to prove who they
 * are. The user either picks a mail or mobile recipient for a verification code, or picks another
 * mode such as security questions or an authenticator. fillVerificationRecipient builds two
 * recipient menus (OTHER_EMAIL and OTHER_MOBILE, JSON objects keyed by index strings) from policy
 * notification rows, the user's personal record and secondary attributes, and stores them in the
 * form bean. choose later reads the index the user picked, looks up the real address in those
 * menus, sends the code and rewrites the bean's FORWARDLIST, whose first entry names the next
 * page. sendSecureLink is the mail branch that sends a link instead of a code and decides the next
 * page itself.
 */
package com.adventnet.sym.adsm.common.webclient.accounts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.AdvancedPolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.SecondaryAttributesHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.configuration.APCModuleHandler;
import com.adventnet.sym.adsm.common.server.configuration.IdentityVerifyHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.server.util.VpnUtil;
import com.adventnet.sym.adsm.common.webclient.api.passwordselfservice.PSSConstants;
import com.adventnet.sym.adsm.common.webclient.util.HtmlUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONObject;

public class ChooseRecipient implements PSSConstants {
    
    /**
     * Returns the bean's own FORWARDLIST object, changed in place on success, or the new list
     * built by sendSecureLink. Early exits return the list unchanged, with a statusMessage request
     * attribute for failed sends.
     */
    public static ArrayList choose(HttpServletRequest request, DynaValidatorForm bean)
    {
        
        String forward = "ChooseRecipient";
        ArrayList forwardList = (ArrayList)bean.get("FORWARDLIST");
        try
        {
            AdventNetResourceBundle rb =ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            // A HIDE_CAPTCHA_CH value of 1 skips the captcha check. A non-numeric value throws, is
            // caught below, and leaves the list unchanged.
            Long captcha = new Long((String) bean.get("HIDE_CAPTCHA_CH"));
            String verifyVia = request.getParameter("VerifyVia");
            
            if(captcha != 1L && !ValidationUtil.validateCaptcha(request, session, rb))
            {
                return forwardList;
            }


            String userName = (String) bean.get("USERNAME");
            String domainName = (String) bean.get("DOMAIN_NAME");
            // The login id is resolved from user and domain and written back to the bean so that
            // later steps can use it.
            Long loginId = ADMPUserHandler.getLoginId(userName,domainName);
            bean.set("LOGIN_ID",loginId);
            Long policyId = (Long) bean.get("POLICY_ID");

            JSONObject jsonMobList = (JSONObject) bean.get("OTHER_MOBILE");
            JSONObject jsonMailList = (JSONObject) bean.get("OTHER_EMAIL");
            Hashtable keyPairValue = new Hashtable();
            
            String sendVia = request.getParameter("SendVia");
            
            // A missing VerifyVia is handled like "verCode". It only changes how the forward list
            // is updated once the code has been sent.
            if(verifyVia == null || verifyVia.equalsIgnoreCase("verCode")){ //user chose MAIL/MOB
                // In choose mode, a request with no SendVia has not picked a channel yet, so
                // nothing is sent.
                if(sendVia == null && (Boolean) bean.get("ChooseMode")) {
                    return forwardList;
                }
                Boolean isEnrolled = (Boolean) bean.get("isEnrolled");
                // isServerConfigured fails only when the SMS provider or mail server setting is
                // absent. Any SendVia other than "SMS" is treated as mail from here on.
                if(!isServerConfigured(sendVia)){
                    request.setAttribute("statusMessage", "adssp.reset_unlock.accounts.status.unable_send_code");
                    return forwardList;
                }
                // Notification id 4 is the mail notification and 5 is the SMS notification,
                // matching the NOTIFICATION_ID rows read in fillVerificationRecipient.
                Long nType = 4L;
                String address = "";
                if(sendVia.equals("SMS")){
                    String sendTo = request.getParameter("otherMobile");
                    // otherMobile is a menu key such as "1". SERVER_VALUE holds the raw number,
                    // while CLIENT_VALUE only held the masked, escaped text shown to the user. A
                    // key that is not in the menu makes org.json throw, and the catch below
                    // returns the list unchanged.
                    JSONObject json = (JSONObject) jsonMobList.get(sendTo);
                    address = (String) json.get("SERVER_VALUE");
                    if(address == null) {
                        request.setAttribute("statusMessage", "adssp.reset_unlock.accounts.status.unable_send_code");
                        return forwardList;
                    }

                    keyPairValue.put("mobileNumber", address);
                    nType = 5L;
                }else {
                    String sendTo = request.getParameter("otherMail");
                    // Mail mirrors the SMS branch: otherMail selects a key in OTHER_EMAIL, and the
                    // raw address goes into the emailAddress placeholder.
                    JSONObject json = (JSONObject) jsonMailList.get(sendTo);
                    address = (String) json.get("SERVER_VALUE");
                    if(address == null) {
                        request.setAttribute("statusMessage", "adssp.reset_unlock.accounts.status.unable_send_code");
                        return forwardList;
                    }

                    keyPairValue.put("emailAddress", address);
                }
                // SEND_VIA and RECIPIENT_ADDRESS are saved in the bean before sending, so later
                // steps know where the code went.
                bean.set("SEND_VIA", sendVia);
                bean.set("RECIPIENT_ADDRESS", address);
                ArrayList nIds = new ArrayList();
                nIds.add(nType);
                // MAIL_SECURE_LINK "1" in the policy's VERIFICATION_CODE flags makes mail sends
                // use a link rather than a typed code.
                JSONObject json = APCModuleHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE");
                String mailLink = (String)json.get("MAIL_SECURE_LINK");
                if(sendVia.equalsIgnoreCase("MAIL") && mailLink.equals("1")) {
                    String agent = request.getHeader("user-agent");
                    // Clients whose user-agent lacks "NAPP" get the link flow. Clients with "NAPP"
                    // get a plain code that is put under both secureLink and confirmCode, so
                    // whichever placeholder the template uses carries the code.
                    if (agent == null || !agent.contains("NAPP")) {
                        return sendSecureLink(request, bean, nIds, keyPairValue);
                    }
                    else {
                        String confirmCode = IdentityVerifyHandler.generateVerificationCode(request);
                        bean.set("VERIFICATION_CODE", confirmCode);
                        keyPairValue.put("secureLink", confirmCode);
                        keyPairValue.put("confirmCode", confirmCode);
                    }
                }
                else {
                    // The generated code is kept in the bean so the verify step can compare the
                    // user's input against it.
                    String confirmCode = IdentityVerifyHandler.generateVerificationCode(request);
                    bean.set("VERIFICATION_CODE", confirmCode);
                    keyPairValue.put("confirmCode", confirmCode);
                }
                String status = PolicyNotifications.sendNotification(domainName, userName, policyId, nIds, keyPairValue);
                
                // Only the two status keys for "SMS sent" and "mail sent" count as success. Any
                // other key returned by sendNotification is shown as a failure to send.
                if(! (status.equalsIgnoreCase("adssp.common.text.smssent") || status.equalsIgnoreCase("adssp.common.text.mail_sent_success"))){
                    request.setAttribute("statusMessage", "adssp.reset_unlock.accounts.status.unable_send_code");
                    return forwardList;
                }
                // With an explicit VerifyVia, the first entry becomes VerifyCode. With none, the
                // ChooseRecipient and ChooseVerifyMode entries are removed wherever they sit.
                if(verifyVia != null){
                    forwardList.set(0, "VerifyCode");
                }else {
                    forwardList.remove("ChooseRecipient");
                    forwardList.remove("ChooseVerifyMode");
                }
                bean.set("IS_RECIPIENT_CHOSEN",true);
            }else if(verifyVia.equals("securityQA")){
                forwardList.set(0, "SecurityQA");
            }else if(verifyVia.equals("authenticator")){
                forwardList.set(0, "MobileAuthCode");
            }else if(verifyVia.equals("DuoWeb")){
                forwardList.set(0, "DuoWeb");
            }else if(verifyVia.equals("RSA")){
                forwardList.set(0, "RSA");
            }else if(verifyVia.equals("RADIUS")){
                forwardList.set(0, "RADIUS");
            }

        }
        catch (Exception e) {
            // The exception is only printed. The list is returned in whatever state it had
            // reached.
            e.printStackTrace();
        }
        return forwardList;
    }
    /**
     * Returns false only when SMS settings have a null SELECTED_PROVIDER, or when MAIL_SERVER is
     * an empty string. An exception while reading the settings is printed and the method returns
     * true.
     */
    public static Boolean isServerConfigured(String server){
        try{
            if(server.equals("SMS")){
                JSONObject smsProp = ServerUtil.getSMSSettings();
                if(smsProp.isNull("SELECTED_PROVIDER")){
                    return false;
                }
            }else {
                Properties mailProp = ADSMPersUtil.getMailServerSettings();
                if (((String)mailProp.get("MAIL_SERVER")).equals("")){
                    return false;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }
    
    /**
     * Fills OTHER_EMAIL and OTHER_MOBILE in the bean and writes VC_ENROLLMENT_TYPE into vcParams.
     * Returns false when both menus end up empty or when anything throws.
     */
    public static boolean fillVerificationRecipient(Hashtable vcParams, DynaValidatorForm bean){

        AdventNetResourceBundle rb =ResourceBundleMgr.getInstance().getBundle();
        Long loginId = (Long)vcParams.get("LOGIN_ID");
        Long policyId = (Long)vcParams.get("POLICY_ID");
        String loginName = (String)vcParams.get("LOGIN_NAME");
        String domainName = (String)vcParams.get("DOMAIN_NAME");
        boolean isFill = true;
        try{
            JSONObject jsonObj = APCModuleHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE");
            // ENABLE_SEC_MAIL_MOBILE 1 offers the personal-record addresses even when secondary
            // attributes supply some. Otherwise those addresses are used only when the matching
            // secondary list is null or empty.
            Long enSecMailMobile = new Long((String)jsonObj.get("ENABLE_SEC_MAIL_MOBILE"));            
            // SHOW_SELECT_MAIL_MOB 1 starts both indexes at 1, reserving key "0" for a "select"
            // placeholder added at the end.
            int isDefValEnabled = Integer.parseInt(AdvancedPolicyHandler.getRequiredPCValue(policyId, "SHOW_SELECT_MAIL_MOB", "SSPSecurity"));
            
            ArrayList attrList = new ArrayList();
            ArrayList adMobList =  new ArrayList();
            ArrayList adMailList = new ArrayList();
            
            JSONObject jsonMob = new JSONObject();
            JSONObject jsonMail = new JSONObject();
            int mailIndex = 0;
            int mobIndex = 0;
            if (isDefValEnabled == 1)
            {
                mailIndex = 1;
                mobIndex = 1;
            }
            // Reads this policy's PolicyNotifications rows whose NOTIFICATION_ID is 4 (mail) or 5
            // (mobile).
            Criteria c = new Criteria(new Column("PolicyNotifications", "POLICY_ID"), policyId, 0);
            Criteria nC = new Criteria(new Column("PolicyNotifications", "NOTIFICATION_ID"), 4L, 0);
            nC = nC.or(new Criteria(new Column("PolicyNotifications", "NOTIFICATION_ID"), 5L, 0));
            c = c.and(nC);
            DataObject obj  = CommonUtil.getPersistence().get("PolicyNotifications",c);
            if(!obj.isEmpty()){

                String showPartially = AdvancedPolicyHandler.getRequiredPCValue(policyId, "SHOW_IDENTITY_PARTIALLY", "SSPSecurity");
                // The first pass only records which channels are enabled, so that only the needed
                // secondary attributes are fetched.
                Iterator it = obj.getRows("PolicyNotifications");
                while (it.hasNext())
                {
                    Row row1 = (Row) it.next();
                    Long nId = (Long) row1.get("NOTIFICATION_ID");
                    Long isEnabled = (Long) row1.get("ENABLED");
                    if(nId == 4L && isEnabled == 1L){
                        attrList.add("mail");
                    }else if (nId == 5L && isEnabled == 1L){
                        attrList.add("mobile");
                    }
                }
                Properties properties = new Properties();
                // Both channels enabled fetches all attributes, one channel fetches only that
                // type, and none leaves an empty Properties, so both lists below are null.
                if(attrList.contains("mail") && attrList.contains("mobile")){
                    properties= SecondaryAttributesHandler.getNotificationAttributes(loginName,domainName);
                }else if(attrList.contains("mail")|| attrList.contains("mobile")){
                    String attributeType =  attrList.contains("mail") ? "MAIL" : "MOBILE";
                    properties= SecondaryAttributesHandler.getNotificationAttributes(loginName,domainName,attributeType);
                }
                adMobList = (ArrayList) properties.get("MOBILE_NUMBERS");
                adMailList = (ArrayList) properties.get("MAIL_IDS");
                
                // The second pass adds the user's own stored addresses, one block per enabled row.
                Iterator itr = obj.getRows("PolicyNotifications");
                while (itr.hasNext())
                {

                    Row row1 = (Row) itr.next();
                    Long nId = (Long) row1.get("NOTIFICATION_ID");
                    Long isEnabled = (Long) row1.get("ENABLED");
                    
                    String [] ele ={"EMAIL_ADDRESSES","MOBILE_NUMBERS"};
                    
                    // A loginId of 0 yields "-", which skips the row. An empty result leaves both
                    // values null, which also skips the row.
                    Hashtable userHash= UserUtil.getUserPersonal(loginId , ele);
                    String mailIds = null;
                    String mobileNos = null;
                    if(!userHash.isEmpty()) {
                        mailIds = !loginId.equals(Long.valueOf(0L)) ? (String)userHash.get(ele[0]) : "-";
                        mobileNos = !loginId.equals(Long.valueOf(0L)) ? (String)userHash.get(ele[1]) : "-";
                        
                    }
                    if(nId == 4L && isEnabled == 1L && mailIds != null &&  (enSecMailMobile == 1L || adMailList == null || adMailList.isEmpty())){
                        if(mailIds.equals("-")){
                            continue;
                        }
                        String[] idsArr = mailIds.split(",");
                        for(int i = 0; i < idsArr.length;i++){
                            String mailId = idsArr[i];
                            JSONObject json = new JSONObject();
                            if (mailId != null && !mailId.equals("") && StrUtil.isValidEmailID(mailId)){
                                // SHOW_IDENTITY_PARTIALLY "1" masks the displayed value. Only
                                // CLIENT_VALUE is masked and HTML escaped, while SERVER_VALUE
                                // stays raw for sending in choose.
                                String displayValue = showPartially.equals("1") ? StrUtil.getPartialMailID(mailId) : mailId;
                                json.put("SERVER_VALUE", mailId);
                                json.put("CLIENT_VALUE", HtmlUtil.htmlEscape(displayValue));
                                jsonMail.put(Integer.toString(mailIndex++), json);
                            }
                        }

                    }else if (nId == 5L && isEnabled == 1L && mobileNos != null && (enSecMailMobile == 1L || adMobList == null || adMobList.isEmpty() )){
                        if(mobileNos.equals("-")){
                            continue;
                        }
                        String[] idsArr = mobileNos.split(",");
                        for(int i = 0; i < idsArr.length;i++){
                            String mobileNo = idsArr[i];
                            JSONObject json = new JSONObject();
                            if (mobileNo != null && !mobileNo.equals("")){
                                String displayValue = showPartially.equals("1") ? StrUtil.getPartialMobNo(mobileNo) : mobileNo;
                                json.put("SERVER_VALUE", mobileNo);
                                json.put("CLIENT_VALUE", HtmlUtil.htmlEscape(displayValue));
                                jsonMob.put(Integer.toString(mobIndex++), json);
                            }
                        }
                    }
                }
                // Secondary-attribute numbers are appended after the personal ones and continue
                // the same index count. Values already listed are not removed.
                if(adMobList != null){
                    for(int i = 0; i < adMobList.size();i++){
                        String mobileNo = (String)adMobList.get(i);
                        JSONObject json = new JSONObject();
                        if (mobileNo != null && !mobileNo.equals("")){
                            String displayValue = showPartially.equals("1") ? StrUtil.getPartialMobNo(mobileNo) : mobileNo;
                            json.put("SERVER_VALUE", mobileNo);
                            json.put("CLIENT_VALUE", HtmlUtil.htmlEscape(displayValue));
                            jsonMob.put(Integer.toString(mobIndex++), json);
                        }
                    }
                }
                // Secondary mail addresses follow the same rules as personal ones: they must be
                // non-empty and pass isValidEmailID.
                if(adMailList != null){
                    for(int i = 0; i < adMailList.size();i++){
                        String mailId = (String)adMailList.get(i);
                        JSONObject json = new JSONObject();
                        if (mailId != null && !mailId.equals("") && StrUtil.isValidEmailID(mailId)){
                            String displayValue = showPartially.equals("1") ? StrUtil.getPartialMailID(mailId) : mailId;
                            json.put("SERVER_VALUE", mailId);
                            json.put("CLIENT_VALUE", HtmlUtil.htmlEscape(displayValue));
                            jsonMail.put(Integer.toString(mailIndex++), json);
                        }
                    }
                }
            }
            // The placeholder has SERVER_VALUE "-1" and goes to key "0" only when a menu already
            // has entries, so an empty menu stays empty for the checks below.
            if(isDefValEnabled == 1) {
                if(jsonMob.length() != 0) {
                    JSONObject init = new JSONObject();
                    init.put("SERVER_VALUE", "-1");
                    init.put("CLIENT_VALUE", rb.getString("adssp.reset_unlock.accounts.ver_code.select_mob"));
                    jsonMob.put(Integer.toString(0), init);
                }
                if(jsonMail.length() != 0) {
                    JSONObject init = new JSONObject();
                    init.put("SERVER_VALUE", "-1");
                    init.put("CLIENT_VALUE", rb.getString("adssp.reset_unlock.accounts.ver_code.select_mail"));
                    jsonMail.put(Integer.toString(0), init);
                }
            }
            bean.set("OTHER_EMAIL", jsonMail);
            bean.set("OTHER_MOBILE", jsonMob);
            // The enrollment type adds 4 when mail options exist and 8 when mobile options exist.
            // For example, both give 12 and neither gives 0.
            Long vcEnrollmentType = 0L;
            if(jsonMail.length() > 0) {
                vcEnrollmentType += 4L;
            }
            if(jsonMob.length() > 0) {
                vcEnrollmentType += 8L;
            }
            vcParams.put("VC_ENROLLMENT_TYPE", vcEnrollmentType);
            if(jsonMail.length() == 0 && jsonMob.length() == 0) {
                isFill=false;
            }
        }catch(Exception e){
            e.printStackTrace();
            // On an exception the bean's menus may not have been updated, and false is returned.
            isFill = false;
        }
        return isFill;
    }
    /**
     * Works on two copies of FORWARDLIST: one trimmed for the link flow and one kept as the
     * unchanged list for errors. It returns the list the caller should follow next.
     */
    private static ArrayList sendSecureLink(HttpServletRequest request, DynaValidatorForm bean, ArrayList nIds, Hashtable keyPairValue) {
        ArrayList forwardList = new ArrayList();
        ArrayList forwardListError = new ArrayList();
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            forwardList = new ArrayList((ArrayList) bean.get("FORWARDLIST"));
            forwardListError = new ArrayList((ArrayList) bean.get("FORWARDLIST"));
            String userName = (String) bean.get("USERNAME");
            String domainName = (String) bean.get("DOMAIN_NAME");
            Long policyId = (Long) bean.get("POLICY_ID");
            forwardList.remove("ChooseVerifyMode");
            forwardList.remove("VerifyCode");
            forwardList.remove("ChooseRecipient");
            // The trimmed list, without the code-entry pages, is stored in the bean before
            // getSecureLink is called, so that call sees the trimmed list.
            bean.set("FORWARDLIST", forwardList);
            String secureLink = SendSecureLink.getSecureLink(request, bean);
            keyPairValue.put("secureLink", secureLink);
            String linkStatus = PolicyNotifications.sendNotification(domainName, userName, policyId, nIds, keyPairValue);
            JSONObject status = new JSONObject();
            JSONObject statusMsg = new JSONObject();
            JSONObject statusList = new JSONObject();
            request.setAttribute("IS_VPN_ENABLED", VpnUtil.isVpnEnabled());
            if ("adssp.common.text.mail_sent_success".equals(linkStatus)) {
                String statusDisp = rb.getString("adssp.common.text.link_sent_success");
                // The {0} in the success text is replaced with emailAddress, which choose put in
                // keyPairValue on the mail branch.
                statusList.put("DISPLAY_MESSAGE", statusDisp.replace("{0}", (String) keyPairValue.get("emailAddress")));
                statusList.put("sStatus", "SUCCESS");
                request.setAttribute("status", "SUCCESS");
                // On success the flow ends at the Result page, and the bean is reset for the
                // current OPERATION.
                forwardList.clear();
                forwardList.add("Result");
                ValidationUtil.resetBean(bean, (String) bean.get("OPERATION"));    
            } else {
                // On failure the untrimmed copy is restored both as the return value and in the
                // bean, so the user stays on the earlier steps.
                forwardList = forwardListError;
                bean.set("FORWARDLIST", forwardListError);
                statusList.put("DISPLAY_MESSAGE", linkStatus);
                statusList.put("eStatus", "ERROR");
                request.setAttribute("status", "ERROR");
                request.setAttribute("statusMessage", linkStatus);    
            }
            statusMsg.put("STATUS", statusList);
            // append wraps statusMsg in a JSON array, giving {"STATUS":[{"STATUS":{...}}]}.
            status.append("STATUS", statusMsg);
            request.setAttribute("STATUS", status);
        }
        catch (Exception ex) {
            // Printed only. The returned list may be the trimmed copy, or empty if the failure
            // came before the copy was made.
            ex.printStackTrace();
        }
        return forwardList;
    }
}
