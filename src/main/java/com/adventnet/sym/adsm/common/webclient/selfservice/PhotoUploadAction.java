/*
 * Drives the photo upload and crop dialog, carrying dialog state between requests in the session
 * attributes divHandler, divHandlerExtra, newPhoto and objGuid. photoDiv stores the target
 * object's GUID and photo settings and opens the photo tab. uploadImage saves the upload
 * temporarily under the GUID stored in the session, then reopens the photo tab or forwards to the
 * self-service update page. cropImage crops the photo for the same session GUID, so photoDiv is
 * expected to run first.
 */
package com.adventnet.sym.adsm.common.webclient.selfservice;

import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.webclient.util.PhotoUpload;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class PhotoUploadAction extends DispatchAction {

    /**
     * Starts a photo session by recording the target GUID, extension and width and setting the
     * dialog flags before opening the photo tab.
     */
    public ActionForward photoDiv(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        session.setAttribute("divHandler", "notset");
        session.setAttribute("divHandlerExtra", "set");
        session.setAttribute("objGuid", request.getParameter("objGuid"));
        session.setAttribute("photoExtension", request.getParameter("photoExtension"));
        session.setAttribute("photoWidth", request.getParameter("photoWidth"));
        // The no-cache headers make the browser fetch the tab again instead of showing an older
        // photo.
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        return mapping.findForward("openPhotoTab");
    }

    public ActionForward uploadImage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        String userguid = (String) session.getAttribute("objGuid");
        // The upload is stored under the GUID from the session, which is read before objGuid is
        // replaced from the request below.
        PhotoUpload.temporaryUpload(request, userguid);
        session.setAttribute("divHandler", "set");
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        Long loginId                    = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        Boolean isDUAsTech              = ADMPUserHandler.isDomainUserTechnician(loginId);
        // Only the value "true" for seperatediv reopens the photo tab with newPhoto set. Any other
        // value, or none, falls through to the self-service forward.
        if (request.getParameter("seperatediv") != null) {
            if (request.getParameter("seperatediv").equals("true")) {
                session.setAttribute("divHandler", "notset");
                session.setAttribute("divHandlerExtra", "set");
                session.setAttribute("newPhoto", "set");
                session.setAttribute("objGuid", request.getParameter("objGuid"));
                return mapping.findForward("openPhotoTab");
            } else {
                session.setAttribute("objGuid", request.getParameter("objGuid"));
            }
        } else {
            session.setAttribute("objGuid", request.getParameter("objGuid"));
        }
        RequestDispatcher dispatch = null;
        // Technicians are forwarded to UpdateFields as a service inside the selfservice tab, and
        // other users to UpdateFields as its own tab.
        if(isDUAsTech){
             dispatch = request.getRequestDispatcher("SelfService.do?methodToCall=selfService&selectedService=UpdateFields&selectedTab=selfservice");
        }else{
             dispatch = request.getRequestDispatcher("SelfService.do?methodToCall=selfService&selectedTab=UpdateFields");
        }
         // The forwarded page receives the isReqFromServlet flag as a request attribute.
         request.setAttribute("isReqFromServlet", true );
         dispatch.forward(request, response);        
         // The forward has already produced the response, so null tells Struts not to forward
         // again.
         return null;
    }

    /**
     * Crops the photo for the GUID stored in the session. The response is left entirely to
     * PhotoUpload.cropPhoto, since this method returns nothing.
     */
    public void cropImage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        String userguid = (String) session.getAttribute("objGuid");
        PhotoUpload.cropPhoto(request, userguid);
    }
}
