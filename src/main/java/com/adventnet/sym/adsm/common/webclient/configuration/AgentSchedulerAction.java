/*
 * Handles the agent scheduler configuration page as a Struts dispatch action, so the request's
 * method parameter picks one of its handler methods. All handlers except the enable/disable toggle
 * read and update the form bean kept in the session under "AgentSchedulerBean", then put the
 * agent's scheduler list on the request and forward to "schedulePage". The session bean must
 * already exist before any of them runs. Exceptions are printed and swallowed, so the page is
 * still shown after a failure.
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.sym.adsm.common.server.admin.AgentSchedulerHandler;
import com.adventnet.sym.adsm.common.server.admin.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.taskengine.SchedulerConfiguration;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.util.ScheduleUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONObject;

/* Class which performs the Task of Agent Scheduler Configuration*/
public class AgentSchedulerAction extends DispatchAction {
   
    /**
     * Shows the scheduler page: a request without "action" is treated as a fresh visit and refills
     * the bean's option lists and defaults, while any "action" value leaves the bean as it is and
     * switches the page to edit mode.
     */
    public ActionForward view(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	try {
            HttpSession session = request.getSession();
            DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute("AgentSchedulerBean");
            String action = request.getParameter("action");
            // Only a fresh visit rebuilds the select options, so an edit in progress keeps the
            // values the user already entered in the session bean.
            if (action == null) {
                String init = request.getParameter("init");
                // With init=true the bean is reset to its configured initial values before the
                // options and defaults are applied on top.
                if (init != null && init.equalsIgnoreCase("true")) {
                    bean.initialize(mapping);
                }
                Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

                // Below code is used for value preparation for the HTML select option box 
                JSONObject timePeriodValues = ScheduleUtil.getScheduleTimePeriods();
                // The "days" entry holds resource bundle keys, not display text, so each key is
                // looked up in the request's locale bundle into a parallel array; other option
                // lists are copied unchanged.
                String[] daysKey = (String[]) timePeriodValues.get("days");
                String[] days = new String[daysKey.length];
                for (int i = 0; i < daysKey.length; i++) {
                    days[i] = rb.getString(daysKey[i]);
                }
                // Each label array goes with a matching values array (for example "minutes" with
                // "minValues"), so the page can pair a shown label with the submitted value by
                // index.
                bean.set("minutes", timePeriodValues.get("minutes"));
                bean.set("minValues", timePeriodValues.get("minValues"));
                bean.set("hourMins", timePeriodValues.get("hourMins"));
                bean.set("hourMinVals", timePeriodValues.get("hourMinVals"));
                bean.set("time", timePeriodValues.get("time"));
                bean.set("timeValues", timePeriodValues.get("timeValues"));
                bean.set("days", days);
                bean.set("dayValues", timePeriodValues.get("dayValues"));
                bean.set("date", timePeriodValues.get("date"));
                bean.set("dateValues", timePeriodValues.get("dateValues"));
                // Defaults are applied last so they fill the bean after the option lists are in
                // place, using the logged-in admin's id from the session.
                AgentSchedulerUtil.setDefaultProps(bean, loginId);
            } else {
                // Any action value only flags edit mode for the page and does not touch the bean.
                request.setAttribute("isEdit", "true");
            }

            //Adding all the schedulers to the request, so that the view page will be populated in <i>list</i> tag
            ArrayList scheduleConfigList = AgentSchedulerHandler.getTaskSchedulers(bean);
            request.setAttribute("scheduleList", scheduleConfigList);
	} catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("schedulePage");
    }

    /**
     * Saves one scheduler: it copies the schedule fields from the session bean into a table,
     * checks that the schedule already has properties stored, and only then updates the scheduler
     * and the agent's task configuration, reporting success or an update failure.
     */
    public ActionForward saveValues(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	String message = "adssp.common.text.success_update";
        try{
            HttpSession session = request.getSession();
            DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute("AgentSchedulerBean");

            Long agentId = (Long) bean.get("AGENT_ID");
            String taskName = (String)bean.get("TASK_NAME");
            //Hashtable which holds the Task Scheduler Properties
            Hashtable scheduleProps = new Hashtable();

            // The schedule type comes from the request rather than the bean, and it decides below
            // which pair of time fields is used.
            String schType = request.getParameter("SCHEDULE_TYPE");
            // Hashtable rejects null values, so a missing bean field or schedule type throws here
            // and ends in the catch block, which reports the update failure.
            scheduleProps.put("SCHEDULE_ID", bean.get("SCHEDULE_ID"));
            scheduleProps.put("SCHEDULE_NAME", bean.get("SCHEDULE_NAME"));
            scheduleProps.put("DESCRIPTION", bean.get("DESCRIPTION"));
            scheduleProps.put("SCHEDULE_TYPE", schType);
            scheduleProps.put("DAY_OF_WEEK", bean.get("DAY_OF_WEEK")); // Weekly Scheduler
            scheduleProps.put("DATE_OF_MONTH", bean.get("DATE_OF_MONTH")); // Monthly Scheduler
            scheduleProps.put("domainOUList", bean.get("domainOUList"));
	    scheduleProps.put("dnDomainNameMap", bean.get("dnDomainNameMap"));
	    scheduleProps.put("domainList", bean.get("domainList"));
            scheduleProps.put("TASK_ID", bean.get("TASK_ID"));
            scheduleProps.put("ADMIN_STATUS", new Integer(3));

            Long timeOfDay = null;
            Long minOfHour  = null;

            //Time of either Hour (or) Day will be Selected based on the scheduler
            if ("Hourly".equalsIgnoreCase(schType)) {
                // For example, with SCHEDULE_TYPE "hourly" (matched ignoring case) the hourly
                // period and hourly minutes fields are stored under TIME_OF_DAY and MINS_OF_HOUR;
                // every other type uses the time-of-day fields.
                timeOfDay = (Long) bean.get("TIME_PERIOD");
                minOfHour = (Long) bean.get("HOURLY_MINS_OF_HOUR");
            } else {
                timeOfDay = (Long) bean.get("TIME_OF_DAY");
                minOfHour = (Long) bean.get("MINS_OF_HOUR");
            }
            scheduleProps.put("TIME_OF_DAY", timeOfDay);
            scheduleProps.put("MINS_OF_HOUR", minOfHour);

            Hashtable schdProps = new Hashtable();
            schdProps.put("SCHEDULE_ID", (Long) scheduleProps.get("SCHEDULE_ID"));
            // The stored properties for this schedule id are looked up first; a missing
            // ADMIN_STATUS is taken to mean there is no schedule to update.
            schdProps = SchedulerHandler.getSchedulerProps((Long) scheduleProps.get("SCHEDULE_ID"), schdProps);

            if (schdProps.get("ADMIN_STATUS") == null) {
                request.setAttribute("wSTATUS", "adssp.config.management.agent_scheduler.unable_to_update");
                // Clearing the message keeps the success text from showing next to the failure
                // status.
                message = null;
            } else {
                SchedulerHandler ins = SchedulerHandler.getInstance();
                // The scheduler is updated first because the id it returns is what the agent task
                // configuration is then tied to.
                Object scheduleId = ins.updateReportScheduler(scheduleProps, request,false);
                //Updating the Task Scheduler Configuration
                AgentSchedulerHandler.updateASConfiguration(scheduleId,bean,request);
            }

            // Gets all the  Task Scheduler added in the agent to showin the view page
            ArrayList scheduleConfigList = AgentSchedulerHandler.getTaskSchedulers(bean);
            request.setAttribute("scheduleList", scheduleConfigList);

            request.setAttribute("message", message);
        } catch (Exception e) {
            e.printStackTrace();
            // Only the failure status is set here, and "message" is not set on the request when an
            // exception occurs.
            request.setAttribute("wSTATUS", "adssp.config.management.agent_scheduler.unable_to_update");
        }
        return mapping.findForward("schedulePage");
    }

    /**
     * Loads the selected scheduler into the session bean for editing and shows the page in edit
     * mode.
     */
    public ActionForward editScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
	try{
            HttpSession session = request.getSession();
            DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute("AgentSchedulerBean");

            //Resetting the values in order to prevent the old values from showing
            String[] domains = {};
            // The domain selection and OU table are emptied before loading, so a scheduler without
            // domains does not inherit those chosen during an earlier edit in the same session.
            bean.set("domains", domains);
            bean.set("domainOUList", new Hashtable());
            //Used to get the Task Scheduler Configuration based on the Selected Task Scheduler
            AgentSchedulerHandler.getAgentSchedulerDetails(request,bean);

            // Gets all the  Task Scheduler added in the agent to show in the view page
            ArrayList scheduleConfigList = AgentSchedulerHandler.getTaskSchedulers(bean);
            request.setAttribute("scheduleList", scheduleConfigList);
            request.setAttribute("isEdit","true");
        }catch(Exception e){
            e.printStackTrace();
        }
        return mapping.findForward("schedulePage");
    }

    /**
     * Toggles the enabled state of the scheduler named by the "scheduleId" parameter and writes
     * the string that the status change returns straight into the response body.
     */
    public ActionForward enableDisableScheduler(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String image = "";
        try {
            String schId = request.getParameter("scheduleId");
            image = SchedulerConfiguration.changeAdminStatus(schId);

            // The response is written and closed here, so the page depends on this text rather
            // than on a forwarded page.
            PrintWriter out = response.getWriter();
            out.write(image);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
}
