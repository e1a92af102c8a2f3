/*
 * Handles the self-service enrollment API as Struts dispatch methods, and each method writes a
 * JSON reply to the request and forwards to "success". enrollment and register check the session
 * or register the user through EnrollmentImpl, then let EnrollmentUtil.enrollmentResponse add the
 * forward, permitted fields, locale, push status and token. enrollApp is the mobile entry point.
 * It checks the license, logs the user in from an existing session or from credentials, and
 * enrolls the device for push. It then runs enrollment or change password, as the user's
 * permissions decide. The session attributes "appToken", "newAppToken" and "ADMP_SESSION_LOGIN_ID"
 * link this class to EnrollmentUtil.
 */
package com.adventnet.sym.adsm.common.webclient.api.selfservice.enrollment;

import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthAction;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthConstants;
import com.adventnet.sym.adsm.common.webclient.api.selfservice.changepassword.ChangePasswordUtil;
import com.adventnet.sym.adsm.common.webclient.selfservice.implementation.ChangePasswordImpl;
import com.adventnet.sym.adsm.common.webclient.selfservice.implementation.EnrollmentImpl;
import com.adventnet.sym.adsm.common.webclient.util.ImageUtil;
import com.manageengine.ads.fw.mobile.pushnotification.PNEnrollmentHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Implementing the constants interfaces lets the methods use SEVERITY_HIGH and similar keys
 * without qualification.
 */
public class EnrollmentAction extends DispatchAction implements EnrollmentConstants, AuthConstants {

    private static Logger logger = Logger.getLogger(EnrollmentAction.class.getName());

    static JSONObject responseObj = new JSONObject();

    public static ActionForward enrollment(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "API:Enrollment calling View");
        JSONObject responseObj = new JSONObject();
        try {
            // An invalid session returns early with only the error status, so the forward,
            // permitted fields and locale from enrollmentResponse are not added.
            if (!ADSSPAPIUtil.isValidUserSession(request)) {
                responseObj.put("STATUS", ADSSPAPIUtil.getStatusArray(ADSSPAPIUtil.getStatusObject("adssp_api_exception", SEVERITY_HIGH, "TYPE", "ACTIVE DIRECOTRY")));
                ADSSPAPIUtil.setResponseObjet(request, responseObj);
                return mapping.findForward("success");
            }
            EnrollmentImpl eImpl = new EnrollmentImpl();
            responseObj = eImpl.excute(request, false);
        } catch (Exception e) {
            e.printStackTrace();
            responseObj.put("STATUS", ADSSPAPIUtil.getStatusArray(ADSSPAPIUtil.getStatusObject("adssp_api_exception", SEVERITY_HIGH, "TYPE", "ACTIVE DIRECOTRY")));
        }
        EnrollmentUtil.enrollmentResponse(request, responseObj);
        return mapping.findForward("success");
    }

    public static ActionForward register(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "API:Enrollment calling Register");
        JSONObject responseObj = new JSONObject();
        try {
            EnrollmentImpl eImpl = new EnrollmentImpl();
            responseObj = eImpl.register(request);
            // This sits inside the try, so a failure here or in register leaves a reply holding
            // only the error status.
            EnrollmentUtil.enrollmentResponse(request, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
            responseObj.put("STATUS", ADSSPAPIUtil.getStatusArray(ADSSPAPIUtil.getStatusObject("adssp_api_exception", SEVERITY_HIGH, "TYPE", "ACTIVE DIRECOTRY")));
        }
        // This runs on both paths. On success enrollmentResponse has already set the object, and
        // on failure this is the only call that puts the error status on the request.
        ADSSPAPIUtil.setResponseObjet(request, responseObj);

        return mapping.findForward("success");
    }

    public static ActionForward enrollApp(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        Long loginId = null;
        Boolean mAppEnrolled = false;
        String loginStatus = null;
        String moduleName = "DirectoryUpdate";

        // Without a license for the "DirectoryUpdate" module, no login is attempted and only the
        // license error is returned.
        if (!LicenseManager.getInstance().isModuleLicensed(moduleName)) {
            ADSSPAPIUtil.setLicenseError(request);
            return mapping.findForward("success");
        }

        JSONObject responseObj = new JSONObject();
        String domainName = request.getParameter("domainName");
        String loginName = request.getParameter("userName");
        String password = request.getParameter("password");

        String oldAppToken = request.getParameter("oldAppToken");
        String newAppToken = request.getParameter("newAppToken");
        String appBundleId = request.getParameter("appBundleId");
        String deviceModel = request.getParameter("DEVICE_MODEL");
        String osVersion = request.getParameter("OS_VERSION");
        String platform = request.getHeader("User-Agent");

        // Only the exact User-Agent "NAPP_Android" maps to ANDROID. Any other value, including a
        // missing header, is treated as IOS.
        if ("NAPP_Android".equals(platform)) {
            platform = "ANDROID";
        } else {
            platform = "IOS";
        }
        String deviceId = request.getParameter("DEVICE_UNIQUE_ID");
        HttpSession session = request.getSession();

        // Appending "" stores the text "null" when the parameter is absent, so these session
        // values are never Java null. EnrollmentUtil.enrollmentResponse later reads "appToken".
        session.setAttribute("appToken", request.getParameter("oldAppToken") + "");
        session.setAttribute("newAppToken", request.getParameter("newAppToken") + "");

        logger.log(Level.INFO, "Login Request for the user :: " + loginName);
        // When an AUTH_TOKEN parameter is sent, the existing session login is reused. If that
        // session has no login id, loginStatus stays null and the request ends as a failed login.
        if (request.getParameterMap().containsKey("AUTH_TOKEN")) {
            loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            if (loginId != null) {
                loginStatus = "true";
            }
        } else {
            loginStatus = AuthAction.loginAccount(loginName, password, domainName, request, response);
            // loginAccount may have written the response itself, and returning null then keeps
            // Struts from forwarding over it.
            if (response.isCommitted()) {
                return null;
            }
        }

        if ("true".equals(loginStatus)) {

            // The session and login id are read again because the earlier reads happened before
            // loginAccount ran.
            session = request.getSession();
            loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // Push enrollment happens only for a non-empty new token. Otherwise mAppEnrolled stays
            // false and the reply gets the mismatched-version status key below.
            if ((newAppToken != null) && (!newAppToken.equals(""))) {
                mAppEnrolled = PNEnrollmentHandler.enrollDevice(loginId, oldAppToken, newAppToken, platform, deviceId, deviceModel, osVersion, appBundleId);
            }
            if (mAppEnrolled) {
                if (session.getAttribute("ADMP_SESSION_LOGIN_ID") != null) {
                    loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                }

                JSONObject permissionObj = ADSSPAPIUtil.getPermitedFileds(request, loginId, (String) session.getAttribute("USER_DN"), (ArrayList) session.getAttribute("userGroups"));
                String forward = (String) permissionObj.get("FORWARD");
                // The FORWARD value from the permissions picks the flow. Any other value leaves
                // responseObj empty, but it still gets the permission and locale fields below.
                if (forward.equals("Enrollment")) {
                    EnrollmentImpl eImpl = new EnrollmentImpl();
                    responseObj = eImpl.excute(request);
                } else if (forward.equals("ChangePwd")) {
                    request.setAttribute("MOBILE_API_ACCESS", true);
                    ChangePasswordImpl cImpl = new ChangePasswordImpl();
                    responseObj = cImpl.excute(request, response);
                }

                responseObj.put("PERMITED_FIELDS", permissionObj);
                // Top-level FORWARD is copied before the override below. For example, with login
                // and change-password options both off, top-level FORWARD keeps "Enrollment" while
                // PERMITED_FIELDS.FORWARD becomes "UnAvailable".
                JSONObject permit = (JSONObject) responseObj.get("PERMITED_FIELDS");
                responseObj.put("FORWARD", permit.get("FORWARD"));
                Boolean chPwdOptEnabled = MobileUtil.isChangePwdOptEnabled();
                if (!MobileUtil.isLoginOptEnabled() && !chPwdOptEnabled) {
                    permit.put("FORWARD", "UnAvailable");
                }
                responseObj.put("PERMITED_FIELDS", permit);
                // String.valueOf of a boolean already gives "true" or "false", so the reply holds
                // one of those two strings.
                responseObj.put("AUTO_LOGIN_STATUS", String.valueOf(MobileUtil.isAutoLoginEnabled()).toLowerCase());
                responseObj.put("LOCALE", ADSSPAPIUtil.getLocale(loginId, request));
                responseObj.put("AUTH_TOKEN", (String) session.getAttribute("AUTH_TOKEN"));
                // Clearing appToken makes a later enrollmentResponse in this session skip
                // updatePushConfigure and report IS_NEW_USER as true.
                session.setAttribute("appToken", "");
                loginStatus = "true";

                try {

                    // A failure to read the photo is only printed, and the reply is still sent
                    // without PROFILE_IMAGE.
                    byte[] profileImageBytes = ImageUtil.getUserProfilePhoto(request);
                    if (profileImageBytes != null) {
                        String base64String = Base64.encodeBase64String(profileImageBytes);
                        responseObj.put("PROFILE_IMAGE", base64String);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The message key replaces "true", so the app sees the push-enrollment failure as
                // the login status.
                loginStatus = "adssp.mobile.push_common.alert.push_fail_mismatched_version";
            }
        }
        // Enrolled status is added whenever a login id is known, including when push enrollment
        // failed.
        if (loginId != null) {
            ChangePasswordUtil.fetchEnrolledStatus(loginId, responseObj, request);
        }
        responseObj.put("LOGIN_STATUS", loginStatus);
        if (!responseObj.has("LOCALE")) {
            // When no user-specific locale was set, the locale for login id 1 is used.
            responseObj.put("LOCALE", ADSSPAPIUtil.getLocale(1L, request));
        }
        request.setAttribute("RESPONSE", responseObj);
        // keep the session token out of the log
        Object authToken = responseObj.remove("AUTH_TOKEN");
        logger.log(Level.INFO, "EnrollApp response" + responseObj.toString());
        // The request attribute set above refers to this same object, so putting the token back
        // restores it in the reply after the log line is written.
        if (authToken != null) {
            responseObj.put("AUTH_TOKEN", authToken);
        }
        return mapping.findForward("success");
    }
}
