/*
 * Fills enrollment and registration replies from data stored in the HTTP session during login,
 * then hands the JSON to ADSSPAPIUtil.setResponseObjet. enrollmentResponse adds the forward,
 * permitted fields, locale, push status, auth token, profile photo and alert period.
 * registerResponse adds only permitted fields and locale. Both private helpers read the session
 * login id, DN and groups.
 */
package com.adventnet.sym.adsm.common.webclient.api.selfservice.enrollment;

import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.util.ImageUtil;
import com.manageengine.ads.fw.mobile.pushnotification.PNEnrollmentHandler;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.codec.binary.Base64;

public class EnrollmentUtil implements EnrollmentConstants {

    public static void enrollmentResponse(HttpServletRequest request, JSONObject responseObj) throws JSONException {
        responseObj.put(FORWARD, FORWARD_ENROLLMENT);
        responseObj.put(PERMITED_FIELDS, getPermitedFields(request));
        responseObj.put(LOCALE, getUserLocale(request));
        HttpSession session = request.getSession();
        Long loginID = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String appToken = (String) session.getAttribute("appToken");

        // appToken is set by EnrollmentAction.enrollApp. A non-empty value asks
        // PNEnrollmentHandler whether the user is new and copies the token into "newAppToken". An
        // empty or missing value reports IS_NEW_USER as true.
        if (appToken != null && !appToken.equals("")) {

            responseObj.put("IS_NEW_USER", PNEnrollmentHandler.updatePushConfigure(loginID, appToken));
            session.setAttribute("newAppToken", appToken);

        } else {
            responseObj.put("IS_NEW_USER", true);
        }

        String authToken = (String) session.getAttribute("AUTH_TOKEN");
        // The token is added only when it is present and non-empty.
        if (authToken != null && !authToken.equals("")) {

            responseObj.put("AUTH_TOKEN", authToken);
        }
        try {

            // Failures while loading the photo are printed and ignored, so the reply is still
            // built.
            byte[] profileImageBytes = ImageUtil.getUserProfilePhoto(request);
            if (profileImageBytes != null) {
                String base64String = Base64.encodeBase64String(profileImageBytes); //base64 encoded string
                responseObj.put("PROFILE_IMAGE", base64String);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        responseObj.put("PUSH_CONFIG_ALERT_DISABLE_PERIOD", MobileUtil.getPNConfigAlertDisablePeriod());
        ADSSPAPIUtil.setResponseObjet(request, responseObj);
    }

    public static void registerResponse(HttpServletRequest request, JSONObject responseObj) throws JSONException {
        responseObj.put(PERMITED_FIELDS, getPermitedFields(request));
        request.setAttribute(RESPONSE, responseObj);
        // Here the locale becomes a request attribute rather than a JSON field, which differs from
        // enrollmentResponse.
        request.setAttribute(LOCALE, getUserLocale(request));
        ADSSPAPIUtil.setResponseObjet(request, responseObj);
    }

    private static String getUserLocale(HttpServletRequest request) {
        // Login id 1 is the fallback when the session has no login id.
        Long loginId = 1L;
        HttpSession session = request.getSession();
        if (session.getAttribute("ADMP_SESSION_LOGIN_ID") != null) {
            loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        }
        return ADSSPAPIUtil.getLocale(loginId, request);
    }

    private static JSONObject getPermitedFields(HttpServletRequest request) throws JSONException {
        HttpSession session = request.getSession();
        // Unlike getUserLocale, no default is applied here, so a null login id is passed through
        // as is.
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        return ADSSPAPIUtil.getPermitedFileds(request, loginId, (String) session.getAttribute("USER_DN"), (ArrayList) session.getAttribute("userGroups"));
    }
}
