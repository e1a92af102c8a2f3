/*
 * Drives each step of the mobile reset and unlock flow for the user held in the session's
 * LoginBean form. After a PasswordSelfService license check, a request carrying an OPERATION
 * parameter counts as an entry page and is verified by VerifyUserImpl, with its forward chosen by
 * ValidationUtil; any other request lets PasswordSelfServiceImpl run the current step. The result
 * is published on the request and in the session, two-factor forwards get provider properties, and
 * a failed reset with retry enabled is sent back to ResetPassword. On an exception the forward
 * reached so far is kept, with an error status added only while it is still the default
 * EnterUserRP.
 */
package com.adventnet.sym.adsm.common.webclient.mobile.mapp.passwordselfservice;

import com.adventnet.sym.adsm.common.server.tfa.TFAHandler;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.webclient.accounts.ValidationUtil;
import com.adventnet.sym.adsm.common.webclient.accounts.implementation.PasswordSelfServiceImpl;
import com.adventnet.sym.adsm.common.webclient.accounts.implementation.VerifyUserImpl;
import com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.api.passwordselfservice.PSSConstants;
import com.manageengine.ads.fw.i18n.I18N;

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
import org.json.JSONObject;

public class PasswordSelfService extends Action implements PSSConstants {

	private static Logger logger = Logger.getLogger(PasswordSelfService.class.getName());

	/**
	 * This procedure checks which flow has to be executed by using the logic from the dispatch action's module
	 * If the flow is determined, based on which it forwards the appropriate form
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @exception Exception
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Loads the mobile resource bundle for this request's locale before any page text is
		// needed.
		I18N.getInstance().getBundle("adssp/mobile/ApplicationResources", request);
		String forward = "EnterUserRP";
		try {
			HttpSession session=request.getSession();
			// LoginBean must already be in the session; if it is absent, bean.get throws, and the
			// catch below forwards to EnterUserRP with an error status.
			DynaValidatorForm bean=(DynaValidatorForm) session.getAttribute("LoginBean");
			String operation=(String) bean.get("OPERATION");
			Long policyId = (Long) bean.get("POLICY_ID");
			//// checking for the PSS license ////
			String moduleName="PasswordSelfService";
			if(!LicenseManager.getInstance().isModuleLicensed(moduleName)){
				return mapping.findForward("LicenseError");
			}
			/// executing business logic to get JSONobject
			PasswordSelfServiceImpl pssIpml=new PasswordSelfServiceImpl();
			JSONObject responseObj=new JSONObject();
			String entry = request.getParameter("OPERATION");
			if(entry != null){
				// The entry page of a reset or unlock: the steps start anew.
				responseObj = new VerifyUserImpl().excute(request, entry);
				// getForwardPage returns a list whose first element is the page for this entry,
				// chosen by the isGina flag and the operation.
				responseObj.put("FORWARD", ValidationUtil.getForwardPage((String) bean.get("isGina"), entry).get(0));
			}else{
				responseObj=pssIpml.excute(request);
			}

			ADSSPAPIUtil.setResponseObjet(request, responseObj);
			session.setAttribute("RESPONSE", responseObj);
			forward =(String) responseObj.get("FORWARD");
			
			// For the three named factors, the provider name is the forward plus "Authenticator"
			// and the mode is its upper-case form, e.g. RadIUS wouldn't match but "RSA" gives
			// RSAAuthenticator and RSA.
			if(forward.equalsIgnoreCase("DuoWeb")||forward.equalsIgnoreCase("RSA")||forward.equalsIgnoreCase("RADIUS")){
				String providerName = forward+"Authenticator";
				String modeName = forward.toUpperCase();
				TFAHandler.setPropsinRequest(request, (Long) bean.get("POLICY_ID"), providerName, modeName);
			}
			request.setAttribute("LOGIN_NAME", (String) bean.get("USERNAME"));
			request.setAttribute("DOMAIN_NAME",((String) bean.get("DOMAIN_NAME")));
			// The status attribute is read from the request, where the step just run may have set
			// it.
			String status=(String)request.getAttribute("status");

			// The response is read back from the request, where setResponseObjet stored it above,
			// before its retry flag is checked.
			responseObj = ADSSPAPIUtil.getResponseObject(request);
			String isRetryEnabled=(String)responseObj.get("IS_RETRY_ENABLED");
			
			// Retry applies only when all four hold: the step ended on Result, IS_RETRY_ENABLED is
			// "1", the status is not success, and the bean's operation is reset. The flag goes on
			// both the bean and the response so the ResetPassword page sees the earlier failure.
			if(forward.equalsIgnoreCase("Result") && isRetryEnabled.equalsIgnoreCase("1") && !status.equalsIgnoreCase("success") && operation.equalsIgnoreCase("reset")) {
				bean.set("OPERATION_FAILED","true");
				responseObj.put("OPERATION_FAILED","true");
				ADSSPAPIUtil.setResponseObjet(request, responseObj);
				forward ="ResetPassword";
			}
			logger.log(Level.INFO, "PasswordSelfService :: "+forward);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "PasswordSelfService :: failed to process the request", e);
			// The error message is set only if the failure came before a step chose a page;
			// otherwise the forward already reached is kept without an error.
			if("EnterUserRP".equals(forward)) {
				request.setAttribute("statusMessage", "adssp.reset_unlock.accounts.reset_result.error_in_action");
				request.setAttribute("status", "error");
			}
		}
		return mapping.findForward(forward);
	}
}
