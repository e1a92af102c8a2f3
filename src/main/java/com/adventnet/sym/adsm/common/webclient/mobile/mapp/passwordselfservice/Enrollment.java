/*
 * Serves mobile password-self-service enrollment through two dispatch methods: unspecified shows
 * the enrollment page and register saves the submitted details. Both delegate to EnrollmentImpl,
 * publish its JSON result with ADSSPAPIUtil.setResponseObjet and forward to the name in the
 * result's FORWARD key. register writes the result's STATUS into the session, and unspecified
 * copies any session STATUS into its own result, so a status left by register appears on the page
 * shown after it.
 */
package com.adventnet.sym.adsm.common.webclient.mobile.mapp.passwordselfservice;

import com.adventnet.sym.adsm.common.server.admin.EnrollmentHandler;
import com.adventnet.sym.adsm.common.server.configuration.APCModuleHandler;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.api.selfservice.enrollment.EnrollmentConstants;
import com.adventnet.sym.adsm.common.webclient.selfservice.implementation.EnrollmentImpl;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class Enrollment extends DispatchAction implements EnrollmentConstants {
	
	private static Logger logger = Logger.getLogger(Enrollment.class.getName());
	
	public Enrollment() {
	}
	
	@Override
	public ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		ArrayList permit=LoginUtil.getUserPermissions(loginId, (String)session.getAttribute("USER_DN"), (ArrayList)session.getAttribute("userGroups"));
		// An empty or missing permission list sends the user to errorPage.do before any index
		// below is read.
		if(permit==null || permit.isEmpty()){
		   response.sendRedirect("errorPage.do");	
		   return null;
		}
		// The list is positional: index 0 is the policy id, and indexes 1 and 2 hold the reset and
		// unlock permissions as strings.
		Long policyId = (Long)permit.get(0);
		String resetPwd=(String)permit.get(1);
		String unlockPwd=(String)permit.get(2);
		JSONObject json =APCModuleHandler.getModuleFlagValues(policyId,"ENROLLMENT");
		// PERMIT_QA_CONFIG arrives as a string and is parsed to a Long, so a non-numeric value
		// throws NumberFormatException out of this method.
		Long permitQA = new Long((String)json.get("PERMIT_QA_CONFIG"));
		String isReg = EnrollmentHandler.isEnrolled(loginId);			
		// Blocks when both reset and unlock are "false", or when PERMIT_QA_CONFIG is 1 and the
		// user is already enrolled. Example: reset "false", unlock "true" passes the first test,
		// yet with PERMIT_QA_CONFIG 1 and isEnrolled "true" the user is still redirected.
		if(( resetPwd.equalsIgnoreCase("false") && unlockPwd.equalsIgnoreCase("false")) || (permitQA.longValue()==1 && isReg.equals("true"))){
			//PSS is disabled in APC
			response.sendRedirect("mErrorPage");
			return null;
		}
		if(permit==null || permit.isEmpty()){
			response.sendRedirect("mErrorPage");
		}
		EnrollmentImpl eImpl = new EnrollmentImpl();
		JSONObject jObject=eImpl.excute(request);
		String forward=(String)jObject.get("FORWARD");
		ADSSPAPIUtil.setResponseObjet(request, jObject);

		// A status left in the session, such as the one register stores, is carried into the
		// response shown by this page.
		if(session.getAttribute("STATUS")!=null){
		   jObject.put("STATUS", session.getAttribute("STATUS"));
		}
		session.setAttribute("RESPONSE", jObject);

		return mapping.findForward(forward);
	}
	
	/**
	 * Registers the submitted enrollment details and forwards to the resulting page
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public ActionForward register(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		EnrollmentImpl eImpl=new EnrollmentImpl();
		JSONObject jObject=eImpl.register(request);
		String forward=(String) jObject.get("FORWARD");
		HttpSession session = request.getSession();
		// The status is parked in the session so the page reached next through unspecified can
		// show it.
		session.setAttribute("STATUS", jObject.get("STATUS"));
		ADSSPAPIUtil.setResponseObjet(request, jObject);
		return mapping.findForward(forward);
	}
}
