package com.adventnet.sym.adsm.common.webclient.selfservice;

import com.adventnet.sym.adsm.common.webclient.selfservice.implementation.ChangePasswordImpl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/** The signed-in user's change of password on the web: the page, and the change with OK (ChangePasswordImpl). */
public class SelfChangePasswordAction extends Action
{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject result = new ChangePasswordImpl().excute(request, response);
		if(response.isCommitted())
		{
			return null;
		}
		request.setAttribute("RESPONSE", result);
		return mapping.findForward(result.getString("FORWARD"));
	}

	/** After the AD change: the user's notifications and the linked non-AD accounts, as on the change password page. */
	public static void postAction(HttpServletRequest request, Long policyId, String domainName, String loginName) throws Exception
	{
		ChangePasswordImpl.postAction(request, policyId, domainName, loginName);
	}
}
