/*
 * Handles one request in a password reset or unlock flow, using the "LoginBean" form that must
 * already be in the session and that this class both reads and changes. When a Token parameter is
 * present, the secure link is checked first, and its parameters are copied into the bean by
 * setBean. A licence check follows. The work is then handed to VerifyUserImpl or
 * PasswordSelfServiceImpl, and the JSON they return gives the page to forward to. That result,
 * along with the user and domain names, is put on the request for the page.
 */
package com.adventnet.sym.adsm.common.webclient.accounts;

import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.server.selfservice.SecureLinkHandler;
import com.adventnet.sym.adsm.common.server.tfa.TFAHandler;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.webclient.accounts.implementation.PasswordSelfServiceImpl;
import com.adventnet.sym.adsm.common.webclient.accounts.implementation.VerifyUserImpl;
import com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.api.passwordselfservice.PSSConstants;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONObject;

public class PasswordSelfService extends Action implements PSSConstants
{
    private static Logger logger = Logger.getLogger(PasswordSelfService.class.getName());

    @Override
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception{

        // This is the default forward. It is also what gets returned, with an error message, after
        // an exception thrown before a step is chosen.
        String forward = "EnterUserRP";
        try{
            final HttpSession session = request.getSession();
            JSONObject responseObj = new JSONObject();
            // If no bean is in the session, the bean.get call below throws, the exception is
            // caught, and the default forward is returned with the error message.
            DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute("LoginBean");
            String token=request.getParameter("Token");
            String operation = request.getParameter("operation");
            Boolean hideMobileSite = false;

            // Boolean.valueOf is true only for "true" in any case, so a missing or other value
            // leaves mobile pages enabled.
            if(ADSMPersUtil.getSyMParameter("HIDE_MOBILE_SITE")!=null){
                hideMobileSite = Boolean.valueOf(ADSMPersUtil.getSyMParameter("HIDE_MOBILE_SITE"));
            }
            Long policyId = (Long)bean.get("POLICY_ID");

            if(token!=null){
                // A request without a User-Agent header throws here and falls to the catch with
                // the default forward.
                final String ua = request.getHeader("User-Agent").toLowerCase();

                // The token is checked together with the operation, and the expiry page gets an
                // empty Operation when the parameter is null.
                if(!SecureLinkHandler.isTokenExists(token,operation)) {
                    request.setAttribute("TokenExpire","true");
                    request.setAttribute("Operation",operation!=null?operation:"");
                    if(MobileUtil.isUserAgentMobile(ua) && !hideMobileSite){
                        return mapping.findForward("mSessionExpiry");
                    }
                    return mapping.findForward("SessionExpire");
                }
                // On a mobile agent, the flow returns right after the bean is filled, before the
                // licence check and the step logic run.
                setBean(bean, request);
                if(MobileUtil.isUserAgentMobile(ua) && !hideMobileSite){
                    return mapping.findForward("mPasswordSelfService");
                }
            }

            // The comparison ignores case, and a null value gives false, which selects the
            // PasswordSelfService module.
            final boolean isGina = "yes".equalsIgnoreCase((String)bean.get("isGina"));
            final String moduleName = isGina ? "WinLogonExtension" : "PasswordSelfService";

            if(!LicenseManager.getInstance().isModuleLicensed(moduleName)){
                return mapping.findForward("LicenseError");
            }
            final PasswordSelfServiceImpl pssIpml = new PasswordSelfServiceImpl();
            final String entry = request.getParameter("OPERATION");
            if(entry != null){
                // The entry page of a reset or unlock: the steps start anew.
                responseObj = new VerifyUserImpl().excute(request, entry);
                // Only the first page in the list from getForwardPage is used.
                responseObj.put("FORWARD", ValidationUtil.getForwardPage((String)bean.get("isGina"), entry).get(0));
            }else{
                responseObj = pssIpml.excute(request);
            }
            // If the response has no FORWARD key, JSONObject.get throws, and the catch keeps the
            // default forward.
            forward = (String)responseObj.get("FORWARD");
            // The case is ignored here. For example, forward "RSA" gives provider
            // "RSAAuthenticator" and mode "RSA", while "DuoWeb" gives "DuoWebAuthenticator" and
            // "DUOWEB".
            if (forward.equalsIgnoreCase("DuoWeb") || forward.equalsIgnoreCase("RSA") || forward.equalsIgnoreCase("RADIUS")) {
                String providerName = forward+"Authenticator";
                String modeName = forward.toUpperCase();
                TFAHandler.setPropsinRequest( request,(Long)bean.get("POLICY_ID"),providerName,modeName) ;
            }
            request.setAttribute("LOGIN_NAME",(String)bean.get("USERNAME"));
            request.setAttribute("DOMAIN_NAME",(String)bean.get("DOMAIN_NAME"));
            ADSSPAPIUtil.setResponseObjet(request,responseObj);
            
            logger.log(Level.INFO, "PasswordSelfService :: "+forward);
        }catch(final Exception e){
            e.printStackTrace();
            // The error message is set only when the failure happened before a step was chosen;
            // later failures keep the chosen forward with no message.
            if("EnterUserRP".equals(forward)){
                request.setAttribute("statusMessage", "adssp.reset_unlock.accounts.reset_result.error_in_action");
                request.setAttribute("status", "error");
            }
        }
        return mapping.findForward(forward);

    }

    /**
     * Parses the nested PARAMS JSON string of the secure link. It copies only keys the bean
     * already has, then marks FORWARD as "SecureLink". Any exception stops the copying partway,
     * keeps the keys already set, and skips the FORWARD mark.
     */
    private void setBean(DynaValidatorForm bean, HttpServletRequest request){
        JSONObject params;
        try{
            params = SecureLinkHandler.getSecureLinkParams(request);
            params = new JSONObject(params.get("PARAMS").toString());
            Set<String> keys = bean.getMap().keySet();
            Iterator<String> i = keys.iterator();
            while(i.hasNext()){
                String key = i.next();
                JSONArray array;
                ArrayList list;

                if(params.has(key)){
                    // A JSON Integer is widened to long. For example, 5 is stored as 5L, so the
                    // Long casts on the bean, such as POLICY_ID, still work.
                    if(Integer.class.isInstance(params.get(key))){
                        bean.set(key,(long)((Integer)params.get(key)).intValue());
                    }else{
                        // The branch depends on the bean's current value type, not on the
                        // parameter's type, so a JSON array is turned into an ArrayList only where
                        // the bean already holds one.
                        if(ArrayList.class.isInstance(bean.get(key))){
                            array = (JSONArray)params.get(key);
                            list = new ArrayList();
                            for(int k=0;k<array.length();k++){
                                list.add(array.get(k));
                            }
                            bean.set(key,list);
                        }else{
                            bean.set(key,params.get(key));
                        }
                    }
                }
            }
            bean.set("FORWARD","SecureLink");
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
