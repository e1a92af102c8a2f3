/*
 * Handles the personal settings page as a Struts dispatch action. On submit it may first change
 * the login's password, then checks the chosen time zone, date and time formats, naming format and
 * locale with validate and stores them for the user, collecting one result message in a buffer. On
 * every request it then fills the form with the locale and time zone lists and the user's current
 * values, and sets the JSTL localization context before forwarding. validate either returns true
 * or throws an exception whose message is a bundle key, which the caller turns into text.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.admin.NamingFormatHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.TimeZoneUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChangePasswordAction extends DispatchAction{

    private static Logger logger = Logger.getLogger(ChangePasswordAction.class.getName());

    public ActionForward personaliseSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String tile = "PersonaliseSettings";
        // rb is replaced after a locale change, so the result message and the locale names below
        // come out in the newly chosen language.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        DynaActionForm personaliseForm= (DynaActionForm) actionform;
        try {
            // Settings are written only when the request carries Submit; without it the method
            // only fills the form for display.
            if(request.getParameter("Submit") != null){
               String oldpass = (String)personaliseForm.get("OLD_PASSWORD");
                String newpass = (String)personaliseForm.get("NEW_PASSWORD");
                StringBuffer buf =new StringBuffer();
                // The message type starts as success, and either catch block below switches it to
                // error.
                request.setAttribute("messageType", "success");
                // The password change runs only when both fields are non-empty; if either is blank
                // it is skipped and only the personal settings are saved.
                if(oldpass != null && !oldpass.equals("") && newpass != null && !newpass.equals("")){
                    try{
                        String loginName=request.getUserPrincipal().getName();                      
                        changePassword(loginName, oldpass, newpass);
                        // This line is reached only when changePassword returned without throwing,
                        // so the flag is set to true after the first successful change.
                        String isPasswordChanged = ADSMPersUtil.getSyMParameter("IS_PASSWORD_CHANGED");
                        if(isPasswordChanged.equals("false")){
                            // change the status of IS_PASSWORD_CHANGED to true if required
                            ADSMPersUtil.updateSyMParameter("IS_PASSWORD_CHANGED", "true");
                        }
                    }catch(Exception ex){
                        String message = ex.getMessage();
                        request.setAttribute("messageType", "error");
                        // Only this exact exception message is replaced by localized text; any
                        // other message is appended as it stands.
                        if("Old password specified does not match".equals(message)) {
                            message= rb.getString("adssp.custom.error.text_old_pwd_incorrect");
                        }
                        // A password error left in buf blocks the success text added later, so it
                        // stays visible even when the settings themselves save.
                        buf.append(rb.getString("adssp.custom.error.text_change_pwd_failed")+". "+message);
                        logger.log(Level.WARNING, rb.getString("adssp.admin.general.personalize.exception_change_pwd"),ex);
                    }
                }
                Long localeId = (Long)personaliseForm.get("localeId");
                    HttpSession session = request.getSession();
                    Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
                    // Hashtable does not accept null values, so a request missing any of these
                    // parameters ends in the catch block below and is reported as an error.
                    String [] formats = {"TIME_ZONE", "DATE_FORMAT", "TIME_FORMAT", "NAMING_FORMAT_ID"};
                    try {
                        Hashtable props = new Hashtable();
                        for (String key : formats) {
                            String val = request.getParameter(key);
                            props.put(key,val);
                        }
                        // validate returns true or throws, so the settings are stored only when
                        // every value passes its checks.
                        if (validate(props, Long.toString(localeId))) {
                            UserUtil.setUserPersonal(loginId, props);
                            // For locale id 0, the language and country of the request's locale
                            // are recorded under that id before it is assigned to the user.
                            if (localeId.equals(0L))
                            {
                                Locale locale = request.getLocale();
                                ResourceBundleMgr.getInstance().updateLocaleDetails(localeId, locale.getLanguage(), locale.getCountry());
                            }
                            ResourceBundleMgr.getInstance().setUserLocale(loginId, localeId,request);
                            rb = ResourceBundleMgr.getInstance().getBundle(request);
                        }
                        Credential cred =AuthUtil.getUserCredential();
                        cred.getUserId();
                        // The session's date format is rebuilt from the values just saved, so
                        // later pages read the new format.
                        session.setAttribute("CUSTOM_DATE_FORMAT",TimeZoneUtil.getCustomDateFormat(loginId,request));
                        if (buf.length() == 0) {
                            buf.append(rb.getString("adssp.common.text.success_update"));
                        }
                    } catch(Exception e){
                        request.setAttribute("messageType", "error");
                        // An earlier password error is kept as it is; otherwise the exception
                        // message is looked up as a bundle key, as validate throws, and any lookup
                        // failure falls back to the generic failure text.
                        if (buf.length() == 0) {
                            try {
                                buf.append(rb.getString(e.getMessage()));
                            } catch (Exception lookupEx) {
                                buf.append(rb.getString("adssp.config.admin_tools.helpdesk.update_failed"));
                            }
                        }
                        e.printStackTrace();
                    }
                    session.removeAttribute("WELCOME_NAME");
                    // The same text is exposed twice, as the StringBuffer under changepassmessage
                    // and as a String under message.
                    request.setAttribute("changepassmessage",buf);
                    request.setAttribute("message",buf.toString());
           }
            // Runs for every request: the two lists are filled in step, so entry i of localeIds
            // belongs to display name i, and LOCALE_DISPLAY is a bundle key translated with the
            // current rb.
            JSONArray languageList = ADSMPersUtil.getLocaleSettings();
            ArrayList localeDisplayName = new ArrayList();
            ArrayList localeValuelist = new ArrayList();
            for(int z = 0; z < languageList.length(); z++ ) {
                    JSONObject language = languageList.optJSONObject(z);
                    localeValuelist.add(language.optString("LOCALE_ID"));
                    String localeName = rb.getString(language.optString("LOCALE_DISPLAY"));
                    localeDisplayName.add(localeName);
            }
            personaliseForm.set("localeName", localeDisplayName);
            personaliseForm.set("localeIds", localeValuelist);
            Properties timeZonePro = TimeZoneUtil.getAvailableTimeZones(request);
            ArrayList timeZoneIdList=(ArrayList)timeZonePro.get("TIME_ZONE_ID_LIST");
            ArrayList timeZoneDispList=(ArrayList)timeZonePro.get("TIMe_ZONE_DISP_LIST");

            personaliseForm.set("timeZoneId", timeZoneIdList);
            personaliseForm.set("timeZoneDisplayName", timeZoneDispList);
            HttpSession session = request.getSession();
            request.setAttribute("namingFormats",NamingFormatHandler.getNamingFormats());
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // A stored locale id of -1 is shown in the form as locale 0.
            Long localeId = ResourceBundleMgr.getInstance().getUserLocaleId(loginId);
            if (localeId == -1L)
            {
                localeId = 0L;
            }
            personaliseForm.set("localeId", localeId);
            Hashtable userPersonalHash = UserUtil.getUserPersonal(loginId, new String[]{"TIME_ZONE", "NAMING_FORMAT_ID"});
            String timeZoneDisplayName =null;
            // The user's saved time zone is preselected; without one, the server's default zone ID
            // is used.
            if(userPersonalHash.get("TIME_ZONE") !=null) {
                timeZoneDisplayName=(String)userPersonalHash.get("TIME_ZONE");
            } else {
                TimeZone timeZone= TimeZone.getDefault ();
                timeZoneDisplayName=timeZone.getID();
            }
            personaliseForm.set("TIME_ZONE", timeZoneDisplayName);
            // JSTL formatting tags on the page use the bundle for the session's USER_LOCALE, set
            // here as the request-scoped localization context.
            Locale locale = (Locale) session.getAttribute("USER_LOCALE");
            AdventNetResourceBundle rb1 =ResourceBundleMgr.getInstance().getBundle(locale);
            LocalizationContext lContext = null;
            lContext = new LocalizationContext(rb1,locale);
            Config.set(request, Config.FMT_LOCALIZATION_CONTEXT, lContext);        
        } catch(Exception e){
            e.printStackTrace();
        }
        return actionmapping.findForward(tile);
     }

    /**
     * Looks up the service name for the login and hands both passwords to AuthUtil.changePassword;
     * each catch branch logs and rethrows the same exception, so the caller sees its original
     * message, such as the old password mismatch.
     */
    private void changePassword(String loginName , String oldPasswd, String newPasswd) throws Exception{
        try{
            String serviceName = ADSMPersUtil.getServiceName(loginName);
            AuthUtil.changePassword(loginName, serviceName, oldPasswd, newPasswd, "ADSelfService Plus Authentication");
        }catch(PasswordException ex){
            logger.log( Level.WARNING, "Exception while changing password ", ex);
            throw ex;            
        }catch(Exception ex){
            logger.log( Level.WARNING, "Exception while changing password ", ex);
            throw ex;
        }
     }


    /**
     * Checks that localeId matches some LOCALE_ID in the locale settings and NAMING_FORMAT_ID
     * matches some FORMAT_ID, that both formats have non-null entries in the format maps, and that
     * TIME_ZONE is one of the JVM's available IDs; for example "Europe/Paris" passes, while a zone
     * string outside that list fails.
     */
    private boolean validate(Hashtable props, String localeId) throws Exception {
        boolean isValidLocale = false;
        JSONArray langList = ADSMPersUtil.getLocaleSettings();
        // Each loop stops as soon as a match is found; IDs are compared as strings, so locale 3
        // matches only the text "3".
        for(int i=0; i< langList.length() && !isValidLocale; i++) {
            JSONObject json = (JSONObject)langList.get(i);
            String localeStr = json.optString("LOCALE_ID");
            if(localeStr.equals(localeId)) {
                isValidLocale = true;
            }
        }

        boolean isValidFormat = false;
        JSONArray nameFormat = NamingFormatHandler.getNamingFormats();
        for(int i=0; i< nameFormat.length() && !isValidFormat; i++) {
            JSONObject json = (JSONObject)nameFormat.get(i);
            String formatStr = json.optString("FORMAT_ID");
            if(formatStr.equals(props.get("NAMING_FORMAT_ID"))) {
                isValidFormat = true;
            }
        }

        JSONObject dates = new JSONObject(UICustomizationAction.dateFormats);
        JSONObject times = new JSONObject(UICustomizationAction.timeFormats);
        List timeZoneList = Arrays.asList(TimeZone.getAvailableIDs());

        // isNull is true for a key that is missing or null, so a blank or unknown date or time
        // format fails here.
        if (isValidLocale && isValidFormat && !dates.isNull((String)props.get("DATE_FORMAT")) && !times.isNull((String)props.get("TIME_FORMAT")) && timeZoneList.contains((String)props.get("TIME_ZONE"))) {
            return true;
        } else {
            // The message is a bundle key rather than text; personaliseSettings resolves it
            // through the resource bundle.
            throw new Exception("adssp.config.admin_tools.helpdesk.update_failed");
        }
        
    }


}
