package com.adventnet.sym.adsm.common.webclient.accounts;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.AuditAPI;
import com.adventnet.sym.adsm.common.server.admin.SecondaryAttributesHandler;
import com.adventnet.sym.adsm.common.server.admin.SelfServiceHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONObject;

public class ValidationUtil {

    /**
     * Returns a one-element list holding a page name: "reset" (any case) gives EnterUserRP and any
     * other operation gives EnterUserUA, and isGina "yes" adds Gina, so ("yes", "reset") gives
     * [EnterUserRPGina]. A null operation leaves the name empty, and a null isGina leaves the base
     * name.
     */
    public static ArrayList getForwardPage(String isGina, String operation) {
        String forwardPage="";
        ArrayList forwardList = new ArrayList();
        try {
            if(operation.equalsIgnoreCase("reset")) {
                forwardPage = "EnterUserRP";
            } else {
                forwardPage = "EnterUserUA";
            }

            if(isGina.equalsIgnoreCase("yes")) {
                forwardPage=forwardPage+"Gina";
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        forwardList.add(forwardPage);
        return forwardList;
    }

    /**
     * The DIGEST request parameter must match the session's SIMPLE_CAPCHA_SESSION_KEY, ignoring
     * case. If either is missing it counts as a mismatch, and a status message and an "error"
     * status are set on the request for the page to show.
     */
    public static Boolean validateCaptcha(HttpServletRequest request, HttpSession session, AdventNetResourceBundle rb) {
        Boolean isValid = true;
        try {
            String hipId = request.getParameter("DIGEST");
            String hip  = (String) session.getAttribute("SIMPLE_CAPCHA_SESSION_KEY");
            if(hipId == null || hip == null || !hip.equalsIgnoreCase(hipId)) {
                isValid = false;
                request.setAttribute("statusMessage", "adssp.reset_unlock.accounts.captcha.enter_img_text");
                request.setAttribute("status", "error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValid;
    }

    /**
     * Writes one audit entry for an action, with its status and error text, after resolving who
     * acted and from which address.
     */
    public static void addAudit(HttpServletRequest request,Long loginId, String action, Integer status, String errorMSG)
    {
        try
        {
            Long userId = loginId;

            String userName=null;
            String domainName=null;
            HttpSession session=request.getSession();
            // A logged-in session overrides the passed loginId, and the user id is looked up from
            // that id. Otherwise the user id comes from the LoginBean's user and domain, and the
            // passed loginId is kept as the user id when either of them is null.
            if(session.getAttribute("ADMP_SESSION_LOGIN_ID") != null)
            {
                loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
                userId = SelfServiceHandler.getUserId(loginId);
            }
            else
            {
            DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute("LoginBean");
            userName = (String) bean.get("USERNAME");
            domainName = (String) bean.get("DOMAIN_NAME");
            if(userName != null && domainName != null) {
                userId = SelfServiceHandler.getUserId(userName, domainName);
            }
            }
            String accessMode = ReportClientUtil.getSSPAccessMode(request);
            String ipAddress = request.getRemoteAddr();
            String forwardedFor = request.getHeader("X-FORWARDED-FOR");

            InetAddress inetAddr = InetAddress.getByName(ipAddress);
            if(forwardedFor != null && inetAddr.isLoopbackAddress()) {
                ipAddress = forwardedFor.substring(forwardedFor.lastIndexOf(',') + 1).trim();
            }
            // The host name comes from a reverse lookup of the chosen address. getRemoteHost is
            // used only when no address is known.
            String host = ipAddress != null ? Inet4Address.getByName(ipAddress).getHostName() : request.getRemoteHost();

            AuditAPI.getInstance().addAuditLog(loginId, userId, action, System.currentTimeMillis(), host, ipAddress, new Hashtable(), status, errorMSG, accessMode);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Clears the user, the domain, the chosen channel and every verification flag, and records the
     * new operation, so that a new reset or unlock run starts from an empty state. If one set
     * fails, the fields after it keep their old values.
     */
    public static void resetBean(DynaValidatorForm bean, String operation) {
        try {
            bean.set("OPERATION", operation);
            bean.set("USERNAME", null);
            bean.set("DOMAIN_NAME", null);
            bean.set("IS_ANSWERS_VERIFIED", false);
            bean.set("SEC_QUE_ANSWERED", new ArrayList());
            bean.set("IS_CODE_VERIFIED", false);
            bean.set("IS_RECIPIENT_CHOSEN", false);
            bean.set("SEND_VIA", null);
            bean.set("RECIPIENT_ADDRESS", null);

            bean.set("ChooseMode", false);
            bean.set("FORWARD", null);
            bean.set("FORWARDLIST", new ArrayList());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "success" only when a password was generated and sent, the result reports the mail
     * or the SMS as sent, and the request's status attribute is not "error". Every other path
     * returns "error".
     */
    public static String sendAutoGenPwd(HttpServletRequest request, DynaValidatorForm bean) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        HttpSession session = request.getSession();
        String status = "error";
        try {
            String userName = (String) bean.get("USERNAME");
            Long policyId = (Long) bean.get("POLICY_ID");
            String domainName = (String) bean.get("DOMAIN_NAME");

            ArrayList attrList = new ArrayList();
            boolean isMailAvail=false, isSMSAvail=false, isPNAvail=false;

            JSONObject json = new JSONObject();
            // Each lookup returns the policy's ENABLED flag for one notification type, and a type
            // counts as enabled when the flag equals 1.
            json=PolicyNotifications.getNotificationDetails(policyId, PolicyNotifications.RESET_PASSWORD_MAIL, "ENABLED");
            Long isMailEnabled = (Long)json.get("ENABLED");

            json=PolicyNotifications.getNotificationDetails(policyId, PolicyNotifications.RESET_PASSWORD_SMS, "ENABLED");
            Long isSMSEnabled = (Long)json.get("ENABLED");

            json=PolicyNotifications.getNotificationDetails(policyId, 10L, "ENABLED");
            Long isPNEnabled = (Long)json.get("ENABLED");

            // Holds the user's secondary mail IDs and mobile numbers, read by the checks below.
            Properties mailMobProp = SecondaryAttributesHandler.getNotificationAttributes(userName, domainName);

            // Mail or SMS counts as available only when the policy enables it and the user has at
            // least one address for it.
            if (isMailEnabled.equals((long)1)) {
            ArrayList otherMail = (ArrayList)mailMobProp.get("MAIL_IDS");
                if(otherMail!=null && otherMail.size()>0) {
                    isMailAvail=true;
                }
            }
            if (isSMSEnabled.equals((long)1)) {
            ArrayList otherMobile = (ArrayList)mailMobProp.get("MOBILE_NUMBERS");
                if(otherMobile!=null && otherMobile.size()>0) {
                    isSMSAvail=true;
                }
            }
            // The notification type 10 counts as available when enabled, with no address check.
            if(isPNEnabled.equals((long)1)) {
                isPNAvail=true;
            }
            if(attrList.size() != 0) {
                Properties p = UserUtil.getObjValList(userName, DomainHandler.getConfiguredValues(domainName, new Long(1L)), attrList);
                if(p.get("mail") != null) {
                    isMailAvail=true;
                }
                if((p.get("mobile") != null) || (p.get("otherMobile") != null)) {
                    isSMSAvail=true;
                }
            }

            // Goes ahead when any channel is available or the user has already chosen a SEND_VIA
            // target.
            if(isPNAvail || isMailAvail || isSMSAvail || bean.get("SEND_VIA")!=null) {
                String password = PasswordGenerator.generatePassword(policyId, userName);
                request.setAttribute("AD","enable");
                JSONObject statusMsg = Result.resetPassword(bean, request, password);
                String sendVia = (String)bean.get("SEND_VIA");
                String msg = sendVia!=null ? "adssp.reset_unlock.accounts.reset_result.reset_pwd_send_to_choosen_address"
                : "adssp.reset_unlock.accounts.reset_result.reset_pwd_send_to_default_address";
                // The first STATUS entry is keyed by the localized Active Directory label. Its
                // DISPLAY_MESSAGE is replaced only when it has sSTATUS, using the chosen-address
                // text if SEND_VIA is set and the default-address text if not, and the edited
                // structure is then written back and stored as the request's STATUS.
                JSONArray msgArray = (JSONArray)statusMsg.get("STATUS");
                JSONObject sMsg = msgArray.getJSONObject(0);
                JSONObject adMsg = (JSONObject) sMsg.get(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"));
                JSONObject notifyStatus=(JSONObject)adMsg.get("MAIL_NOTIFICATION_STATUS");

                if(adMsg.has("sSTATUS")) {
                    adMsg.put("DISPLAY_MESSAGE", msg);
                }
                sMsg.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"), adMsg);
                msgArray.put(0, sMsg);
                statusMsg.put("STATUS", msgArray);
                request.setAttribute("STATUS", statusMsg);
                // A missing MAIL or SMS key counts as a failed send.
                String mailStatus = notifyStatus.has("MAIL") ? (String) notifyStatus.get("MAIL") : "error";
                String SMSStatus = notifyStatus.has("SMS") ? (String) notifyStatus.get("SMS") : "error";

                if(mailStatus.equalsIgnoreCase("adssp.common.text.mail_sent_success") || SMSStatus.equalsIgnoreCase("adssp.common.text.smssent")){
                    status="success";
                }
                // An "error" left in the request's status attribute overrides a successful send.
                if(((String) request.getAttribute("status")).equalsIgnoreCase("error")){
                    status="error";
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return status;
    }
}
