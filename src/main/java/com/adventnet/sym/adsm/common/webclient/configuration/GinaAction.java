/*
 * Drives an agent install or uninstall run for the caller's session. If ServerThreadPool already
 * reports a run for this session id, a "Stop" action stops the GinaListener held in the form bean;
 * any other action marks the page as a resumed process. Otherwise a new listener is created. When
 * no other session is flagged and the action is "Generate", it gets a generation id from a new
 * audit action, starts, and is stored in the bean so that later requests, including Stop, reach
 * the same instance.
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.sym.adsm.common.server.reports.ServerThreadPool;
import com.adventnet.sym.adsm.common.server.util.GinaUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GinaAction extends Action {
	private static Logger reportLogger=Logger.getLogger("ReportLogger");
	public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) {
		HttpSession session = request.getSession();
		ReportBean bean = (ReportBean)form;
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		String sessionId = session.getId();
		String action = request.getParameter("action");
		if(action == null){
			action = "";
		}
		String installAction = (String)request.getParameter("installAction");
		request.setAttribute("action",action);
		ServerThreadPool tPool = ServerThreadPool.getInstance();
		// The running check is keyed on the HTTP session id, so a second browser session does not
		// see this session's run.
		if(tPool.isRunning(sessionId)){
			if(action.equalsIgnoreCase("Stop"))
			{
			    reportLogger.log(Level.INFO,"Stopping the "+installAction+" process");
				((GinaListener)bean.get("ginaListener")).stop(request);
				return mapping.findForward(null);
			}
			else{
				// The page is told to keep showing progress of the run already in flight instead
				// of starting a new one.
				request.setAttribute("isResumedProcess",true);
			}
		}else{
			GinaListener listener = new GinaListener();			
			Boolean isAnotherSessAvail =  "true".equalsIgnoreCase(request.getParameter("isAnotherSessAvail"));
			request.setAttribute("isAnotherSessAvail",isAnotherSessAvail);
			// The listener takes the generationId parameter, or the most recent id when it is
			// absent. For a Generate run, this is replaced below by the id of the newly recorded
			// audit action.
			if(request.getParameter("generationId") != null){
				listener.setGenerationId(request);
			}
			try {
				if(!isAnotherSessAvail){
					if(action.equalsIgnoreCase("Generate")){
						
						// The install action is upper-cased before being recorded, so "install"
						// and "Install" are logged the same way.
						listener.setGenerationId(GinaUtil.addToAgentAuditActions(loginId, installAction.toUpperCase()));
						listener.start(request, bean);					
						bean.set("ginaListener", listener);
					}
					
				}				
			}catch(Exception e){
				e.printStackTrace();
			}
        }
		// Every path except Stop ends on "success", including when starting the run throws.
		return mapping.findForward("success");
	}
}
