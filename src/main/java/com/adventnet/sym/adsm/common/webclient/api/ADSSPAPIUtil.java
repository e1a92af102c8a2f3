/*
 * Static helpers for the self-service web API. They decide which tabs (enrollment, change
 * password, unavailable) a logged-in user may open and forward the request to the matching API.
 * They also build the password-policy properties sent to clients and package status and response
 * JSON on the request. In goToAuthorizedAPI, the session's login id, DN and groups feed
 * getPermitedFileds, which fills FORWARD and AVILABLE_OPTIONS;
 * removeEnrollmentOptionToLowerVersionApp then prunes enrollment, and getRequestedApi turns
 * FORWARD into a URL through the index-aligned tabArray and urlArray.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.admin.AdvancedPolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.EnrollmentHandler;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.SelfServiceHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler;
import com.adventnet.sym.adsm.common.server.configuration.APCModuleHandler;
import com.adventnet.sym.adsm.common.server.configuration.PPEHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthConstants;
import com.adventnet.sym.adsm.common.webclient.api.passwordselfservice.PSSConstants;
import com.manageengine.ads.fw.mobile.pushnotification.PNEnrollmentHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSSPAPIUtil implements AuthConstants, PSSConstants
{
    /**
     * Index 0 is enrollment, 1 change password and 2 unavailable; every method here uses these
     * fixed indices, and getRequestedApi pairs tabArray[i] with urlArray[i], so both arrays must
     * keep the same order and length.
     */
    public static String[] tabArray = {"Enrollment", "ChangePwd", "UnAvailable"};
    public static String[] urlArray = {"EnrollmentAPI?operation=enrollment", "ChangePasswordAPI?operation=changePassword", "AuthenticationAPI?operation=error"};
    
    /**
     * Static, so goToAuthorizedAPI overwrites it on each call and it holds the last request's
     * user-agent for all callers.
     */
    public static String agent = "";
    public static final String DUO_WEB = "DUO_WEB";
    public static final String RSA = "RSA";
    public static final String RADIUS = "RADIUS";
    
    
    /**
     * Bit flags tested against the ID_VERIFICATIONS module value; a policy counts as having a
     * primary verification method when any of the three bits is set.
     */
    private static final int SQA_VERIFICATION_ID = 1;
    private static final int CODE_VERIFICATION_ID = 2;
    private static final int AUTHENTICATOR_VERIFICATION_ID = 4;

    /**
     * Builds the tabs the user may open (AVILABLE_OPTIONS) and the one to open first (FORWARD).
     * On any exception, the result offers and forwards to UnAvailable only.
     */
    public static JSONObject getPermitedFileds(HttpServletRequest request, Long loginId, String userDN, ArrayList userGroups) throws JSONException
    {        
        JSONObject permitedFields = new JSONObject();
        String forward = null;
        String goToMethod = null;
        boolean forceEnrollStatus = false;
        try
        {
            // The permission list is positional: 0 policy id, 1 reset, 2 unlock, 3 self update, 4
            // change password; the flags are strings compared to "true" ignoring case.
            ArrayList permit = LoginUtil.getUserPermissions(loginId, userDN, userGroups);
            List<String> fields = new ArrayList<String>();
            Long policyId = (Long) permit.get(0);
            String resetPwd = (String) permit.get(1);
            String unlockPwd = (String) permit.get(2);
            String selfUpdate = (String) permit.get(3);
            String changePwd = (String) permit.get(4);
            if (resetPwd.equalsIgnoreCase("true") || unlockPwd.equalsIgnoreCase("true"))
            {
                String isReg = EnrollmentHandler.isEnrolled(loginId, request);
                JSONObject json = APCModuleHandler.getModuleFlagValues(policyId, "ENROLLMENT");
                // PERMIT_QA_CONFIG arrives as a string; a missing or non-numeric value throws and
                // lands in the catch below, giving UnAvailable.
                Long hideEnroll = new Long((String) json.get("PERMIT_QA_CONFIG"));
                // With the flag at 1 and the user already enrolled, the enrollment tab is hidden
                // and only change password or unavailable remain.
                if (hideEnroll.equals(1L) && isReg.equals("true"))
                {
                    if (changePwd.equalsIgnoreCase("true"))
                    {
                        forward = tabArray[1];
                        fields.add(tabArray[1]);
                    }
                    else
                    {
                        forward = tabArray[2];
                        fields.add(tabArray[2]);
                    }
                }
                else
                {
                    forward = tabArray[0];
                    fields.add(tabArray[0]);
                    // Both tabs are offered and FORWARD picks enrollment only when force
                    // enrollment is on. Example: reset "true", not enrolled, change "true", force
                    // off gives options [Enrollment, ChangePwd] and FORWARD ChangePwd.
                    if (changePwd.equalsIgnoreCase("true"))
                    {
                        fields.add(tabArray[1]);
                        forward = tabArray[0];
                        forceEnrollStatus = EnrollmentHandler.getForceEnrollStatus(loginId, request);

                        if (forceEnrollStatus)
                        {
                           forward = tabArray[0];
                        }
                        else if (changePwd.equalsIgnoreCase("true")) {
                            forward = tabArray[1];
                        }                       
                    }
                }
            }
            else if (changePwd.equalsIgnoreCase("true"))
            {
                forward = tabArray[1];
                fields.add(tabArray[1]);
            }
            else
            {
                forward = tabArray[2];
                fields.add(tabArray[2]);
            }
            permitedFields.put("FORWARD", forward);
            permitedFields.put("AVILABLE_OPTIONS", fields);
            // getSession creates a session when none exists.
            HttpSession session = request.getSession();
            
            boolean isPushConfigured=false;
            String appToken=(String)session.getAttribute("newAppToken");
            if (appToken !=null && !appToken.equals(""))
            {
                // IS_PUSH_CONFIGURED stays false when the session has no newAppToken or it is
                // empty.
                isPushConfigured= PNEnrollmentHandler.isPushConfigured(appToken, appToken);        
            }
            
            permitedFields.put("IS_PUSH_CONFIGURED",isPushConfigured);
            
            // Must run after FORWARD and AVILABLE_OPTIONS are stored, since it reads and rewrites
            // them and sets the NO_PRIM_MFC_ENABLED flag checked next.
            removeEnrollmentOptionToLowerVersionApp(permitedFields, policyId, changePwd, forceEnrollStatus);
            if(permitedFields.optBoolean("NO_PRIM_MFC_ENABLED", false)){
                request.setAttribute("dontForceEnrol", true);
            }

        }
        catch (Exception e)
        {
            // Any failure above, including a null or wrongly typed permission entry, replaces
            // FORWARD and AVILABLE_OPTIONS with UnAvailable only.
            e.printStackTrace();
            List<String> unavailable = new ArrayList<String>();
            unavailable.add(tabArray[2]);
            permitedFields.put("FORWARD", tabArray[2]);
            permitedFields.put("AVILABLE_OPTIONS", unavailable);
        }
        return permitedFields;
    }

    /**
     * When the policy has none of the three primary verification bits, marks NO_PRIM_MFC_ENABLED,
     * drops Enrollment from the options and moves FORWARD off Enrollment; otherwise the object is
     * left untouched.
     */
    public static void removeEnrollmentOptionToLowerVersionApp(JSONObject permitedFields , Long policyId , String changePwd,boolean forceEnrollStatus) throws Exception{

        Long moduleId = APCModuleHandler.getModuleId("ID_VERIFICATIONS");
        long moduleFlagValue = APCModuleHandler.getModuleBitValue(moduleId, policyId);

        // Example: a flag value of 5 has bit 1 set, so it counts as enabled; a value of 8 sets
        // none of the three bits.
        boolean primaryMFCEnabled = ((moduleFlagValue & SQA_VERIFICATION_ID) == SQA_VERIFICATION_ID) || ((moduleFlagValue & CODE_VERIFICATION_ID) == CODE_VERIFICATION_ID) || ((moduleFlagValue & AUTHENTICATOR_VERIFICATION_ID) == AUTHENTICATOR_VERIFICATION_ID);
        if(!primaryMFCEnabled){
            permitedFields.put("NO_PRIM_MFC_ENABLED", true);
            if(permitedFields.has("AVILABLE_OPTIONS")){
                
                List<String> fields = new ArrayList<String>();
                // JSONObject.put with a List stores it as a JSONArray, which is why this cast
                // holds for options written by getPermitedFileds.
                JSONArray fieldsJSONArray = (JSONArray)permitedFields.get("AVILABLE_OPTIONS");
                for(int index = 0 ; index < fieldsJSONArray.length() ; index++)
                {
                    String field = (String)fieldsJSONArray.get(index);
                    if(!field.equals(tabArray[0]))
                    {
                        fields.add(field);
                    }
                }
                // If Enrollment was the only option, the list becomes [UnAvailable] and FORWARD is
                // set to UnAvailable.
                if(fields.size()<=0){
                    fields.add(tabArray[2]);
                    permitedFields.put("FORWARD", tabArray[2]);
                }
                permitedFields.put("AVILABLE_OPTIONS", fields);
                
            }
            if(permitedFields.has("FORWARD")){
                String forward = permitedFields.getString("FORWARD");
                // Uses case-sensitive equals, so only exactly "true" redirects. Example: options
                // [Enrollment, ChangePwd], FORWARD Enrollment under forced enrollment, end as
                // [ChangePwd] with FORWARD ChangePwd.
                if(forward.equals(tabArray[0]) && changePwd.equals("true")){
                    permitedFields.put("FORWARD", tabArray[1]);
                }
            }
            
        }
    }
    
    
    
    /**
     * JSONObject.get throws when FORWARD is absent; a FORWARD value not in tabArray falls back to
     * the error URL.
     */
    public static String getRequestedApi(JSONObject responseObj) throws JSONException
    {
        String forward = (String) responseObj.get("FORWARD");
        for (int i = 0; i < urlArray.length; i++)
        {
            if (forward.equals(tabArray[i]))
            {
                return urlArray[i];
            }
        }
        return "AuthenticationAPI?operation=error";
    }

    /**
     * Stores the permitted fields under PERMITED_FIELDS and forwards to the mapped relative URL,
     * which the container resolves against the current request path.
     */
    public static void goToAuthorizedAPI(HttpServletRequest request, HttpServletResponse response) throws JSONException, ServletException, IOException
    {
        JSONObject responseObj = new JSONObject();
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

        agent = request.getHeader("user-agent");
        responseObj.put("PERMITED_FIELDS", getPermitedFileds(request, loginId, (String) session.getAttribute("USER_DN"), (ArrayList) session.getAttribute("userGroups")));
        String apiToCall = getRequestedApi((JSONObject) responseObj.get("PERMITED_FIELDS"));
        RequestDispatcher disp = request.getRequestDispatcher(apiToCall);
        disp.forward(request, response);  
    }

    /**
     * Returns the Locale's toString form, for example "en_US".
     */
    public static String getLocale(long loginId, HttpServletRequest request)
    {
        Locale locale = ResourceBundleMgr.getInstance().getClientLocale(loginId, request);
        String language = locale.toString();
        return language;
    }

    /**
     * Combines policy configuration columns, the advanced password policy, minimum age and
     * complexity from the user's PSO or the domain policy, and the user's account flags into one
     * JSON object.
     */
    public static JSONObject getPasswordProperties(String loginName, String domainName, long policyId, HttpServletRequest request) throws Exception
    {
        JSONObject PwdProperties = new JSONObject();

        ArrayList colNames = new ArrayList();
        colNames.add("PASSWORD_STRENGTH");
        colNames.add("ENFORCE_PWD_HIS");
        colNames.add("ONLY_PWD_EXPIRED");
        colNames.add("HIDE_OLD_PWD");
        colNames.add("PREVENT_COPY_PASTE");

        // Values come back as strings where "1" means enabled.
        Hashtable colValues = APCUtil.getRequiredPCValues(policyId, colNames, "SSPSecurity");
        
        String pwdStrCh = (String) colValues.get("PASSWORD_STRENGTH");
        Boolean preventCopyPaste = ((String) colValues.get("PREVENT_COPY_PASTE")).equals("1");
        JSONObject fields = new JSONObject();
        // Fills fields in place and returns the forced level; fields is then handed to setDictWord
        // and setPwdStrengthener.
        String forcedLevel = AdvancedPolicyHandler.getPasswordPolicy(policyId, fields);

        Long minPwdAge = 0L;
        String complexity = null;
        // A failure in this block is only logged, leaving minPwdAge at 0 and complexity null
        // unless already set.
        try
        {
            String pso = UserUtil.getReqUserAttribute(loginName, domainName, "PSO_RESULTANT");
            // An empty or "-" PSO_RESULTANT counts as no PSO, so the domain policy branch is used.
            boolean hasPSO = pso != null && (!pso.equals("")) && (!pso.equals("-"));
            Hashtable psoProp = DomainHandler.getPSOProp(domainName, pso, new String[]
            {
                "MIN_PWD_AGE", "PWD_COMPLEXITY"
            });

            if (hasPSO && psoProp.containsKey("MIN_PWD_AGE"))
            {
                minPwdAge = (Long) psoProp.get("MIN_PWD_AGE");
                // -1 maps to 0; otherwise the value is divided by the negative constant, e.g.
                // -1728000000000 yields 2.
                minPwdAge = (minPwdAge != -1) ? minPwdAge / (-864000000000L) : 0L;
                complexity = String.valueOf(psoProp.get("PWD_COMPLEXITY"));
            }
            else
            {
                Properties resetPolicy = new Properties();
                resetPolicy = ADHandler.getPasswordPolicy(domainName, 1L);
                // An empty domain policy gives 0; complexity may then be null.
                minPwdAge = (!resetPolicy.isEmpty()) ? (Long.parseLong((String) resetPolicy.get("minPwdAge"))) : 0L;
                complexity = (String) resetPolicy.get("pwdProperties");
            }
        }
        catch (NativeException ae)
        {
            ae.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        String enPwdHis = (String) colValues.get("ENFORCE_PWD_HIS");
        String onlyPwdExp = (String) colValues.get("ONLY_PWD_EXPIRED");
        String hideOldPwd = (String) colValues.get("HIDE_OLD_PWD");
        // Expiry is looked up only when ONLY_PWD_EXPIRED is "1"; otherwise false is sent.
        Boolean isUserPwdExp = (onlyPwdExp.equals("1")) ? SelfServiceHandler.isUserPasswordExpired(loginName, domainName).booleanValue() : false;
        Boolean isUserCantCP = ADHandler.checkCantChangePassword(domainName, 1L, loginName);
        Boolean isPwdNevExp = ADHandler.checkPasswordNeverExpires(domainName, 1L, UserUtil.getSID(domainName, loginName));

        PwdProperties.put("ENFORCE_PWD_HIS", enPwdHis);
        PwdProperties.put("ONLY_PWD_EXPIRED", onlyPwdExp);
        PwdProperties.put("HIDE_OLD_PWD", hideOldPwd);
        PwdProperties.put("USER_PWD_EXPIRED", isUserPwdExp);
        PwdProperties.put("USER_CANT_CP", isUserCantCP);
        PwdProperties.put("PWD_NEVER_EXPIRED", isPwdNevExp);
        PwdProperties.put("MIN_PWD_AGE", minPwdAge);
        PwdProperties.put("PWD_COMPLEXITY", complexity);
        PwdProperties.put("PASSWORD_STRENGTH", pwdStrCh);
        PwdProperties.put("FORCED_LEVEL", forcedLevel);
        PwdProperties.put("PREVENT_COPY_PASTE", preventCopyPaste);
        // Stored now and replaced by setPwdStrengthener with the same object after it adjusts
        // FORCE_LEVEL_Custom; the three setters run last because they read fields and the request.
        PwdProperties.put("PASSWORD_STRENGTHENER", fields);
        setDictWord(PwdProperties, fields, request);
        setCustomText(PwdProperties, policyId, request);
        setPwdStrengthener(PwdProperties, fields, request);
        return PwdProperties;
    }

    private static void setDictWord(JSONObject pwdProp, JSONObject pwdPolicy, HttpServletRequest request) throws Exception
    {
        String appVersion = request.getHeader("App-Version");
        // DICT_WORDS is added only for native app requests that send App-Version at or above 121
        // after conversion.
        if (MobileUtil.isNativeApp(request) && appVersion != null)
        {
            Long version = MobileUtil.convertVersionToLong(appVersion);
            if (version >= 121L)
            {
                pwdProp.put("DICT_WORDS", PPEHandler.getDictWords(pwdPolicy));
            }
        }
    }

    private static void setCustomText(JSONObject pwdProp, long policyId, HttpServletRequest request) throws Exception
    {
        Hashtable custom_text = new Hashtable();
        String clientAgent = "WEB";
        String uri = request.getRequestURI();
        // Native app requests and the mobile URI paths get the MOB custom text set; all others get
        // WEB.
        if (MobileUtil.isNativeApp(request) || uri.contains("/m/") || uri.contains("/mAuthorization") || uri.contains("/mSelfChangePassword") || uri.contains("/mPasswordSelfService"))
        {
            clientAgent = "MOB";
        }
        custom_text = PPEHandler.getPwdPolCustomText(policyId, clientAgent);
        // CUSTOM_TEXT is omitted entirely when the policy has no text for that client kind.
        if (!custom_text.isEmpty())
        {
            JSONObject customText = new JSONObject(custom_text);
            pwdProp.put("CUSTOM_TEXT", customText);
        }
    }

    private static void setPwdStrengthener(JSONObject pwdProp, JSONObject pwdPolicy, HttpServletRequest request) throws Exception
    {
        final int CUSTOM_LEVEL_BIT = 0x01;
        String force = pwdPolicy.getString("FORCE_LEVEL_Custom");
        if (MobileUtil.isNativeApp(request))
        {
            // Native apps get only the lowest bit of FORCE_LEVEL_Custom, e.g. "3" becomes "1" and
            // "2" becomes "0"; a non-numeric value throws.
            int enabledForceLevelBit = Integer.valueOf(force);
            pwdPolicy.put("FORCE_LEVEL_Custom", String.valueOf(enabledForceLevelBit & CUSTOM_LEVEL_BIT));
        }
        pwdProp.put("PASSWORD_STRENGTHENER", pwdPolicy);
    }

    /**
     * Returns an empty object when message is null or empty; message here is a resource key.
     */
    public static JSONObject getStatusObject(String message, String severity, String type, String source) throws JSONException
    {
        JSONObject status = new JSONObject();
        if (message != null && !message.equals(""))
        {
            status.put("TYPE", type);
            status.put("SOURCE", source);
            status.put("DISPLAY_MESSAGE", message);
            status.put("SEVERITY", severity);
        }
        return status;
    }

    public static Properties getFormattedStatus(String errorCode)
    {
        Properties statusProp = new Properties();
        try
        {
            // Only this error code produces a STATUS entry; any other code, or a failure, returns
            // empty Properties.
            if (errorCode.equals("00001007"))
            {
                statusProp.put("STATUS", getStatusArray(getStatusObject("adssp.common.error.not_authorized", "SEVERITY_HIGH", "ERROR", "ACTIVE DIRECOTRY")));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return statusProp;
    }

    public static JSONObject getResponseObject(HttpServletRequest request)
    {
        // Returns null when no response has been stored on the request.
        if (request.getAttribute("RESPONSE") != null)
        {
            return (JSONObject) request.getAttribute("RESPONSE");
        }
        return null;
    }

    public static void removeSecureValues(JSONObject responseObj)
    {
        String[] secureParams =
        {
            "OBJECT_GUID", "USER_DN", "OBJECT_SID", "VERIFICATION_CODE"
        };
        // Removing a key that is absent has no effect, so partial objects are fine.
        for (int index = 0; index < secureParams.length; index++)
        {
            responseObj.remove(secureParams[index]);
        }
    }

    public static void setResponseObjet(HttpServletRequest request, JSONObject responseObj)
    {
        // Strips the keys from the caller's object itself before storing it on the request.
        removeSecureValues(responseObj);
        request.setAttribute("RESPONSE", responseObj);
    }

    public static Boolean isRequestValid(HttpServletRequest request, JSONObject responseObj) throws JSONException
    {
        // Returns true and marks SESSION_STATUS INVALID for any URI outside /api/Authentication,
        // except /api/PasswordSelfService with apiToCall=verifyUser. Example:
        // /api/PasswordSelfService without apiToCall gives true; with apiToCall=verifyUser gives
        // false.
        if (!request.getRequestURI().startsWith("/api/Authentication") && (!request.getRequestURI().startsWith("/api/PasswordSelfService") || (request.getParameter("apiToCall") == null || !request.getParameter("apiToCall").equals("verifyUser"))))
        {
            responseObj.put("SESSION_STATUS", "INVALID");
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Stores the license status on the request directly, without passing through
     * removeSecureValues.
     */
    public static JSONObject setLicenseError(HttpServletRequest request) throws JSONException
    {
        JSONObject responseObj = new JSONObject();
        JSONObject status = getStatusObject("adssp.common.text.license_msg_components", "SEVERITY_HIGH", "ERROR", "ACTIVE DIRECTORY");
        JSONArray statusArray = new JSONArray();
        statusArray.put(status);
        responseObj.put("STATUS", statusArray);
        request.setAttribute("RESPONSE", responseObj);
        return responseObj;
    }

    public static JSONArray getStatusArray(JSONObject status)
    {
        JSONArray statusArray = new JSONArray();
        statusArray.put(status);
        return statusArray;
    }

    public static boolean isValidUserSession(HttpServletRequest request) throws Exception
    {
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

        Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
        String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
        String loginName = domainDetails.getProperty("LOGIN_NAME");
        // A missing domain or login name invalidates the whole session before returning false.
        if (domainName == null || loginName == null)
        {
            session.invalidate();
            return false;
        }
        return true;
    }

    public static boolean userHasCPPermission(String domainName, HttpServletRequest request)
    {
        try
        {
            HttpSession session = request.getSession();
            String userDN = (String) session.getAttribute("USER_DN");
            ArrayList userGroups = (ArrayList) session.getAttribute("userGroups");
            Hashtable policyHash = PolicyHandler.checkUserPermission(domainName, userDN, userGroups);
            Long policyId = (Long) policyHash.get("policyId");
            Hashtable h = PolicyHandler.getDefaultDomainPolicy(policyId);
            Row r = (Row) h.get("policyConfig");

            // Boolean.valueOf is true only for "true" ignoring case; a null value or any exception
            // along the way gives false.
            return Boolean.valueOf((String) r.get("CHANGE_PASSWORD"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

}
