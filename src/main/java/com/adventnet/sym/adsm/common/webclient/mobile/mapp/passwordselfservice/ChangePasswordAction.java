/*
 * Handles the mobile change-password page by checking the session user's permission list and the
 * DirectoryUpdate license, then running ChangePasswordImpl and storing its JSON result in the
 * session before forwarding. The forward name comes from the result's FORWARD entry, except on a
 * license failure, where it depends on whether the login is a domain-user technician. If the
 * session already holds a STATUS array whose first entry has DISPLAY_MESSAGE, that array replaces
 * the result's STATUS. The STATUS the result ends up with is then written back to the session.
 */
package com.adventnet.sym.adsm.common.webclient.mobile.mapp.passwordselfservice;

import com.adventnet.sym.adsm.common.server.admin.EnrollmentHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;
import com.adventnet.sym.adsm.common.webclient.api.selfservice.changepassword.ChangePasswordConstants;
import com.adventnet.sym.adsm.common.webclient.selfservice.implementation.ChangePasswordImpl;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChangePasswordAction extends Action implements ChangePasswordConstants{

	public ChangePasswordAction() {
	}

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception  {

		String forwardPage = "page"; 

		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		// The permission list is positional and built from the session's login id, user DN and
		// group list.
		ArrayList permit=LoginUtil.getUserPermissions(loginId, (String)session.getAttribute("USER_DN"), (ArrayList)session.getAttribute("userGroups"));
		
		if(permit==null || permit.isEmpty()){
			response.sendRedirect("mErrorPage");
			return null;
		}
		else if(!Boolean.valueOf((String)permit.get(4))){
			response.sendRedirect("mErrorPage");
			return null;
		}
		
		Boolean isDUAsTech = ADMPUserHandler.isDomainUserTechnician(loginId);	

		// Without the DirectoryUpdate license, technicians get AdminLicenseError and other users
		// get DULicenseError, before any password logic runs.
		if(!LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate")){
			forwardPage = isDUAsTech ? "AdminLicenseError" : "DULicenseError";
			return mapping.findForward(forwardPage);
		}		
		if(isDUAsTech){
			forwardPage = "adminChangePwd";
		}					
		ChangePasswordImpl cImpl = new ChangePasswordImpl();
		JSONObject jObject = cImpl.excute(request, response);
		// The forward is taken from the implementation's result, so the value chosen just above is
		// replaced here.
		forwardPage=(String)jObject.get("FORWARD");
		Long loginID = (Long) jObject.get("LOGIN_ID");
		// FORCE_ENROLL is computed for the LOGIN_ID the implementation reports, not the session's
		// loginId.
		jObject.put("FORCE_ENROLL", EnrollmentHandler.getForceEnrollStatus(loginID,request));
		
		JSONArray Status = (JSONArray)session.getAttribute("STATUS");
		// Only a non-empty array whose first element carries DISPLAY_MESSAGE is kept; otherwise
		// the freshly computed STATUS stands.
		if (Status != null && Status.length()>0 && ((JSONObject) Status.get(0)).has("DISPLAY_MESSAGE")){
			jObject.put("STATUS",Status);
		}	
		session.setAttribute("STATUS", (JSONArray)jObject.get("STATUS"));
		session.setAttribute("RESPONSE", jObject);
		return mapping.findForward(forwardPage);
	}
}
