/*
 * Serves the search page. It first checks that search profile 1 is enabled, otherwise redirecting
 * to errorPage.cc, and picks the result forward from the logged-in user's roles. It then requires
 * the DirectoryUpdate module licence. A SearchListener is kept in the session and reused across
 * requests: it is rebuilt when absent or when a new Search is asked for. The search and paging
 * parameters are then copied into request attributes for the view.
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.util.TechnicianUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.webclient.admin.SearchListener;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EsearchAction extends Action{
	public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,                             	
            HttpServletResponse response)
	throws Exception {
		// Stays "ResultUnAuth" when the session has no login id. Any licence suffix is added to
		// whichever value was chosen, so a SelfService Portal user without the licence goes to
		// "ResultDULicenseErr".
		String forward = "ResultUnAuth";
		try{
		Long spId = 1L;
		if(!SearchProfileHandler.getInstance().isSearchProfileEnabled(spId)) {
			response.sendRedirect("errorPage.cc");
			return null;
		}
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		if(loginId != null) {
			ArrayList adsspRoles = TechnicianUtil.getRolesForId(loginId);
			forward = adsspRoles.contains("SelfService Portal") ? "ResultDU" : "ResultAU"; 
		}
		boolean isModLicensed = LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate");
		if(!isModLicensed){
			forward += "LicenseErr";				
			return mapping.findForward(forward);
		}
		String action = request.getParameter("actionId");
		if(action == null){
			action = "showList";
		}
		SearchListener listener = (SearchListener)session.getAttribute("SearchListener");
		
		// A Search always starts from a fresh listener, discarding the earlier results in the
		// session, while showList reuses the existing one to page through rows.
		if(listener == null || action.equalsIgnoreCase("Search")){
			listener = new SearchListener();
			listener.init(request);
			session.setAttribute("SearchListener", listener);
		}
		if(action.equalsIgnoreCase("showList")) {
			listener.setReportRows(request);
		}else if(action.equalsIgnoreCase("Search")) {
			listener.start(request);			
		}
			
		String range = request.getParameter("RANGE");
		String searchBy = request.getParameter("searchBy");
		String searchType = request.getParameter("searchType");
		String genId = String.valueOf(listener.getGenerationId());
		
		request.setAttribute("GENERATION_ID", genId);
		request.setAttribute("action", action);
		request.setAttribute("searchBy", searchBy);
		request.setAttribute("searchType", searchType);
		// The page size falls back to "25" when RANGE is not sent.
		request.setAttribute("range", (range==null) ? "25" : range);
		}catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward(forward);	
	}
}
