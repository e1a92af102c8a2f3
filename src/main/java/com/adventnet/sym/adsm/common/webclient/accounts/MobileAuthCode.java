package com.adventnet.sym.adsm.common.webclient.accounts;

import com.adventnet.sym.adsm.common.server.configuration.IdentityVerifyHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.selfservice.MobileAuthHandler;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.webclient.api.passwordselfservice.PSSConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;

public class MobileAuthCode implements PSSConstants {
    
    public static ArrayList validateCode(HttpServletRequest request, DynaValidatorForm bean)
    {
        String forward = "MobileAuthCode";
        AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(request);
        HttpSession session = request.getSession();
        ArrayList forwardList = (ArrayList)bean.get("FORWARDLIST");
        try {
            
            // HIDE_CAPTCHA_UV 1 skips the captcha check, and a failed check returns the list
            // unchanged.
            Long captcha = new Long((String) bean.get("HIDE_CAPTCHA_UV"));
            if(captcha != 1L && !ValidationUtil.validateCaptcha(request, session, rb)){
                return forwardList;
            }
            String operation = (String) bean.get("OPERATION");
            String isGina = (String) bean.get("isGina");
            Long policyId = (Long)bean.get("POLICY_ID");
            Long loginId = (Long) bean.get("LOGIN_ID");
            Boolean isUserAllowed = false;
            // A non-numeric or missing code throws and is caught below, leaving the list
            // unchanged.
            long code =  new Long(request.getParameter("CONFIRMATION_CODE"));
            String secretKey = MobileAuthHandler.getRegisteredKey(loginId) ;
            Long time =  System.currentTimeMillis();
            Boolean isValidCode =  MobileAuthHandler.verifyCode(secretKey,code,time,5);
            // Both valid and invalid attempts go through enrollBlocking. A blocked result is
            // audited and leads to the page from getForwardPage rather than the forward list.
            Properties prop = APCUtil.enrollBlocking(loginId,policyId,isValidCode,"audit.action.authenticator_code",request);
            String statusMsg = (String)prop.get("statusMsg");
            if(statusMsg.equals("adssp.security.que.rp.ua.page.account.blocked")){
                ValidationUtil.addAudit(request, loginId, "audit.action.authenticator_code", new Integer(0), "adssp.audit_rep.failed_attempt.status");
                request.setAttribute("statusMessage", statusMsg);
                return ValidationUtil.getForwardPage(isGina, operation);
            }
            forward = "MobileAuthCode";
            if(isValidCode){
                isUserAllowed = (Boolean)prop.get("STATUS");
            }else{
                ValidationUtil.addAudit(request, loginId, "audit.action.authenticator_code", new Integer(0), "adssp.audit_rep.failed_attempt.status");
                // When enrollBlocking reports STATUS false, its own message is shown. Otherwise
                // the generic "enter a valid code" message is used.
                String statusMessage = !((Boolean)prop.get("STATUS")) ? (String) prop.get("statusMsg"):"adssp.reset_unlock.accounts.status_msg.enter_valid_ver_code";
                request.setAttribute("statusMessage",statusMessage);
            }

            if(isUserAllowed){
                forward = "SecurityQA";
                bean.set("IS_CODE_VERIFIED",true);
                ArrayList colNames = new ArrayList();
                colNames.add("SEND_AUTO_GEN_PWD");
                Hashtable colValues = APCUtil.getRequiredPCValues(policyId,colNames,"SSPSecurity");
                String sendAutoGenPwd = (String)colValues.get("SEND_AUTO_GEN_PWD");
                ArrayList verifyId = IdentityVerifyHandler.getMandatoryVerifyList(policyId, request);
                String isIdentityForced = verifyId.size()==0 ? "0" : "1";
                if(operation.equals("reset") && sendAutoGenPwd.equals("1") && forwardList.get(1).equals("ResetPassword")){
                    String status = ValidationUtil.sendAutoGenPwd(request,bean);
                    if(status.equalsIgnoreCase("success")){
                        forwardList.remove("ResetPassword");
                    }
                }
                if(forward.equals("SecurityQA")){
                    ValidateAnswers.setQueList(request,bean);
                }
                // Removing index 0 drops this page, so the next entry becomes the page the caller
                // goes to.
                forwardList.remove(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return forwardList;
    }
    
}
