/*
 * Serves the self-service pages that link the logged-in user's accounts on other configured hosts
 * for password sync. The session's ADMP_SESSION_LOGIN_ID identifies the user throughout. Every
 * entry point except sendVerificationCode first checks the PasswordSync module licence and sends
 * technicians and plain users to different licence error pages. Linking works in one of two ways:
 * by checking a username and password against the host, or by a code that sendVerificationCode
 * mails and stores in the session under the host's APP_CONFIG_ID, which linkAccountUsingOTP then
 * checks. The link, OTP-link and unlink methods end by calling loadAccounts, so the sSTATUS or
 * eSTATUS they set is shown with a freshly loaded host list.
 */
package com.adventnet.sym.adsm.common.webclient.selfservice;

import com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.configuration.IdentityVerifyHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.selfservice.LinkAccountsHandler;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.NonADHandler;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;
import com.adventnet.sym.adsm.common.webclient.configuration.IAMAction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class LinkAccounts extends DispatchAction{
    private static Logger out =  Logger.getLogger(LinkAccounts.class.getName());

    /**
     * Opens the link-accounts page. Domain-user technicians get the admin variant
     * "adminLinkAccount" and everyone else gets "page", once the licence check passes.
     */
    public ActionForward view(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String forwardPage = "page";
        HttpSession session = request.getSession();
        Long loginId                = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Boolean isDUAsTech          = ADMPUserHandler.isDomainUserTechnician(loginId);
        // Without the PasswordSync licence no page is shown, and the error forward depends on the
        // user type.
        if(!LicenseManager.getInstance().isModuleLicensed("PasswordSync")){
            return mapping.findForward(isDUAsTech ? "AdminLicenseError" : "DULicenseError");
        }
        if(isDUAsTech){
            forwardPage = "adminLinkAccount";
        }
        return mapping.findForward(forwardPage);
    }
    
    /**
     * Reloads the hosts the user can link to into HOST_LIST and forwards to the AJAX fragment
     * "pageAjax". The link and unlink methods also call it as their last step, so it repeats the
     * licence check for them.
     */
    public ActionForward loadAccounts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        Long loginId                = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Boolean isDUAsTech          = ADMPUserHandler.isDomainUserTechnician(loginId);
        if(!LicenseManager.getInstance().isModuleLicensed("PasswordSync")){
            return mapping.findForward(isDUAsTech ? "AdminLicenseError" : "DULicenseError");
        }
        String forwardPage = "pageAjax";
        // The permission list is built from the login ID and the DN and group list kept in the
        // session.
        ArrayList permit     = LoginUtil.getUserPermissions(loginId, (String)session.getAttribute("USER_DN"), (ArrayList)session.getAttribute("userGroups"));
        // The first permission entry is read as the policy ID that decides which hosts are listed,
        // so the list must be non-empty and start with a Long.
        Long policyId = (Long)permit.get(0);
        JSONArray hosts      = LinkAccountsHandler.getOtherUserAccounts(policyId);
        request.setAttribute("HOST_LIST", hosts);
        return mapping.findForward(forwardPage);
    }
    
    /**
     * Mails a verification code to the address the user claims on a host and writes a plain-text
     * result straight to the response instead of forwarding.
     */
    public ActionForward sendVerificationCode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try{
            AdventNetResourceBundle rb          = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session                 = request.getSession();
            String status                       = "adssp.domainuser.selfservice.linkaccounts.verify_mail_send_success";
            String verifyCode                   = IdentityVerifyHandler.generateVerificationCode(request);
            String appConfigId                  = request.getParameter("APP_CONFIG_ID");
            // The host is found from the APP_CONFIG_ID parameter, and a missing or non-numeric ID
            // throws here and falls into the generic not-sent reply.
            String hostName                     = LinkAccountsHandler.getHostDetails(Long.parseLong(appConfigId)).optString("HOST_NAME");
            String email                        = request.getParameter("username")+"@"+LinkAccountsHandler.getEmailSuffix(hostName);
            // The code and address are stored with the APP_CONFIG_ID appended to the key, so codes
            // for several hosts can be pending in one session, and linkAccountUsingOTP reads the
            // address back with the same key.
            session.setAttribute("LINKED_ACC_VERIFY_CODE"+appConfigId, verifyCode);
            session.setAttribute("LINKED_ACC_VERIFY_EMAIL"+appConfigId, email);
            Long loginId                        = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Properties domainDetails            = ADAuthHandler.getLoginUserDetails(loginId);
            String loginName                    = domainDetails.getProperty("LOGIN_NAME");
            // The bundle template gets the login name as argument 0 and the code as argument 1.
            String content                      = MessageFormat.format(rb.getString("adssp.domain_user.selfservice.link_accounts.mail.content"), loginName, verifyCode);
            HashMap map = new HashMap();
            map.put("MAIL_SUBJECT",rb.getString("adssp.domain_user.selfservice.link_accounts.mail.subject"));
            map.put("MAIL_CONTENT",content);
            map.put("MAIL_IDS",new String[] {email});
            out.log(Level.INFO, "Sending mail to "+email);
            // sendMail returns a resource key rather than a flag, and only the key
            // "adssp.common.text.mail_sent_success" counts as success.
            String statusMessage        = SendMailAPI.getInstance().sendMail(map, new Hashtable(), ServerUtil.getMailServerSettings());
            if(statusMessage.equals("adssp.common.text.mail_sent_success")){
                request.setAttribute("sSTATUS", rb.getString(status));
                response.getWriter().write(rb.getString("adssp.domain_user.selfservice.link_accounts.mail.sent_success"));
            }else{
                // Any other returned key is itself looked up in the bundle and sent back as the
                // error text.
                request.setAttribute("eSTATUS", rb.getString(statusMessage));
                response.getWriter().write(rb.getString(statusMessage));
                }
            
        }catch(Exception e){
            e.printStackTrace();
            // The fallback message is written only if nothing has been committed yet, so it is not
            // appended to a reply already sent.
            if(!response.isCommitted()){
                response.getWriter().write(ResourceBundleMgr.getInstance().getBundle(request).getString("adssp.common.text.mail_not_sent"));
            }
        }
        // Returning null tells Struts the response is finished and no forward follows.
        return null;
    }

    /**
     * Links a host account after checking the submitted username and password against that host.
     */
    public ActionForward linkAccount(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String linkId = null;
        try{
                HttpSession session                     = request.getSession();
                Long loginId                            = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
                Boolean isDUAsTech                      = ADMPUserHandler.isDomainUserTechnician(loginId);
                if(!LicenseManager.getInstance().isModuleLicensed("PasswordSync")){
                    return mapping.findForward(isDUAsTech ? "AdminLicenseError" : "DULicenseError");
                }
                // Both credentials must be present. Otherwise only the cannot_be_null error is set
                // and the page is reloaded.
                if(request.getParameter("username") != null && request.getParameter("password") != null){
                    String hostName                         = request.getParameter("HOST_NAME");
                    String pSConfigIdStr                    = request.getParameter("APP_CONFIG_ID");
                    long pSConfigId                         = Long.parseLong(pSConfigIdStr);
                    String provId                           = request.getParameter("APP_ID");
                    linkId                                  = request.getParameter("SelectedLink");
                    JSONObject host                         = new JSONObject();
                    host                                    = LinkAccountsHandler.getHostDetails(pSConfigId);
                    // The host name used in status messages is taken from the stored host details,
                    // replacing the HOST_NAME request parameter.
                    hostName                                = host.optString("HOST_NAME");
                    // The host details are extended with the config ID, login ID, credentials and
                    // APP_ID, and the same object is passed to both the connection check and the
                    // link call.
                    host.put("APP_CONFIG_ID",pSConfigId);
                    host.put("LOGIN_ID", loginId);
                    String username                         = request.getParameter("username");
                    String password                         = request.getParameter("password");
                    host.put("USER_NAME", username);
                    host.put("PASSWORD", password);
                    host.put("APP_ID", provId);
                    // The account is linked only if connectAccount returns true. A false result
                    // sets no status message at all.
                    if(NonADHandler.connectAccount(host)){
                        try{
                            LinkAccountsHandler.linkAccount(host);
                            // The status is a message key followed by a space and the host name,
                            // e.g. "...account_linked hostA".
                            request.setAttribute("sSTATUS", "adssp.nonad.pwdsync.link_account.account_linked "+hostName);
                        }catch(Exception e){
                            request.setAttribute("eSTATUS", "adssp.nonad.pwdsync.link_account.account_not_linked "+hostName);
                        }
                    }
                }else{
                    request.setAttribute("eSTATUS", "adssp.nonad.pwdsync.link_account.cannot_be_null");
                }
                
        }catch(Exception e){
            // Handler errors may carry a JSON message with an ERROR_CODE, which is turned into
            // display text. Any other message is shown as it is.
            String eMsg = e.getMessage();
            if(IAMAction.isJSONValid(eMsg)){
                JSONObject errorMsg = new JSONObject(eMsg);
                eMsg = IAMAction.setADSSPErrorMessage(errorMsg.getString("ERROR_CODE"));
                request.setAttribute("eSTATUS", eMsg);
            }else{
                request.setAttribute("eSTATUS", eMsg);
            }
        }
        // LINK_ID is set even after a failure, and it stays null if the failure came before
        // SelectedLink was read.
        request.setAttribute("LINK_ID", linkId);
        return loadAccounts(mapping, form, request, response);
    }

    /**
     * Links a host account after checking the mailed verification code instead of a password.
     */
    public ActionForward linkAccountUsingOTP(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String linkId = null;
        // The host name is read before the try block so the catch handlers can include it in their
        // messages.
        String hostName                     = request.getParameter("HOST_NAME");
        try{
            HttpSession session                 = request.getSession();
            Long loginId                        = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Boolean isDUAsTech                  = ADMPUserHandler.isDomainUserTechnician(loginId);
            if(!LicenseManager.getInstance().isModuleLicensed("PasswordSync")){
                return mapping.findForward(isDUAsTech ? "AdminLicenseError" : "DULicenseError");
            }
            if(request.getParameter("username") != null){
                
                String pSConfigIdStr                = request.getParameter("APP_CONFIG_ID");
                long pSConfigId                     = Long.parseLong(pSConfigIdStr);
                String provId                       = request.getParameter("APP_ID");
                linkId                              = request.getParameter("SelectedLink");                
                JSONObject host                     = new JSONObject();
                host                                = LinkAccountsHandler.getHostDetails(pSConfigId);
                // Here the request's HOST_NAME replaces the stored host name, and it is also the
                // name passed to verifyCode.
                host.put("HOST_NAME", hostName);
                host.put("APP_CONFIG_ID",pSConfigId);
                host.put("LOGIN_ID", loginId);
                String username                     = request.getParameter("username");
                // A missing or non-numeric code throws NumberFormatException, which reaches the
                // otp_error handler. A bad APP_CONFIG_ID does the same.
                Long userCode                       = Long.parseLong(request.getParameter("VERIFICATION_CODE"));
                host.put("USER_NAME", username);
                host.put("APP_ID", provId);
                // The address key exists only if sendVerificationCode ran for this same
                // APP_CONFIG_ID in this session.
                if(session.getAttribute("LINKED_ACC_VERIFY_EMAIL"+pSConfigId) == null){
                    request.setAttribute("eSTATUS", "adssp.domainuser.selfservice.linkaccounts.email_not_found");
                }else{
                    // verifyCode returns "success" or an error message key, and the key is shown
                    // unchanged as eSTATUS.
                    String status               = LinkAccountsHandler.verifyCode(request, userCode, hostName);
                    if(!status.equals("success")){
                        request.setAttribute("eSTATUS", status);
                    }else{
                        LinkAccountsHandler.linkAccount(host);
                        request.setAttribute("sSTATUS", "adssp.domainuser.selfservice.linkaccounts.account_linking_success "+hostName);
                    }
                }
            }else{
                request.setAttribute("eSTATUS", "adssp.nonad.pwdsync.link_account.cannot_be_null");
            }
        }catch(NumberFormatException numE){
            request.setAttribute("eSTATUS", "adssp.user.applications.link_account.otp_error");
        }catch(Exception e){
            // Any other failure, including one from linkAccount, is reported as account_not_linked
            // followed by the host name.
            request.setAttribute("eSTATUS", "adssp.nonad.pwdsync.link_account.account_not_linked "+hostName);
            e.printStackTrace();
        }
        request.setAttribute("LINK_ID", linkId);
        return loadAccounts(mapping, form, request, response);
    }


    /**
     * Removes the link between the logged-in user and the host given by APP_CONFIG_ID, then
     * reloads the list.
     */
    public ActionForward unlinkAccount (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String hostName                 = request.getParameter("HOST_NAME");
        try{
            HttpSession session             = request.getSession();
            Long loginId                    = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Boolean isDUAsTech              = ADMPUserHandler.isDomainUserTechnician(loginId);
            if(!LicenseManager.getInstance().isModuleLicensed("PasswordSync")){
                return mapping.findForward(isDUAsTech ? "AdminLicenseError" : "DULicenseError");
            }
            String pSConfigIdStr            = request.getParameter("APP_CONFIG_ID");
            // A missing or non-numeric APP_CONFIG_ID throws here and is reported as
            // account_not_unlinked.
            long pSConfigId                 = Long.parseLong(pSConfigIdStr);
            LinkAccountsHandler.unlinkAccount(loginId,pSConfigId);
            request.setAttribute("sSTATUS", "adssp.nonad.pwdsync.link_account.account_unlinked "+hostName);
        }catch(Exception e){
            request.setAttribute("eSTATUS", "adssp.nonad.pwdsync.link_account.account_not_unlinked "+hostName);
        }
        return loadAccounts(mapping, form, request, response);
    }

}
