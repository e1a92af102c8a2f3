/*
 * A Struts dispatch action for the page where a user must change their password; DispatchAction
 * picks which method runs from the request. Both methods hand the work to a new
 * UserMustChangePwdImpl and pass its JSON result to the view as the RESPONSE attribute. view has
 * the impl fill that object from the request and forwards to page. changePassword takes the object
 * returned by the change itself and forwards to authroization.
 */
package com.adventnet.sym.adsm.common.webclient.selfservice;

import com.adventnet.sym.adsm.common.webclient.api.selfservice.changepassword.ChangePasswordConstants;
import com.adventnet.sym.adsm.common.webclient.selfservice.implementation.UserMustChangePwdImpl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class UserMustChangePwd extends DispatchAction implements ChangePasswordConstants{

    /**
     * Fills the response details and shows the change password page.
     */
    public ActionForward view (final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {	
        JSONObject responseObj = new JSONObject();
        UserMustChangePwdImpl umcpImpl = new UserMustChangePwdImpl();
        umcpImpl.fillRequest(request, responseObj);
        request.setAttribute("RESPONSE", responseObj);
        return mapping.findForward("page");
    }

    public ActionForward changePassword(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception{
    	UserMustChangePwdImpl umcpImpl = new UserMustChangePwdImpl();
        JSONObject responseObj = umcpImpl.changePassword(request, response);
        request.setAttribute("RESPONSE", responseObj);
        return mapping.findForward("authroization");
    }
}
