package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.DynaProperty;
import org.apache.struts.validator.DynaValidatorForm;

/**
 * The schedules that push the logon agent to the computers of chosen domains and OUs: each agent
 * (SSPASConfiguration) has a schedule of the task engine (Schedule, Task_Input, ADSMScheduleDetails)
 * and its containers (SSPASDomainOUs: a domain's naming context stands for the whole domain).
 */
public class AgentSchedulerHandler
{
	/** Each agent's schedule: AGENT_ID, SCHEDULE_ID, SCHEDULE_NAME, SCHEDULE_TYPE, DESCRIPTION, ADMIN_STATUS, domainOUList. */
	public static ArrayList getTaskSchedulers(DynaValidatorForm bean) throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		ArrayList schedulers = new ArrayList();
		for (Iterator it = per.get("SSPASConfiguration", (Criteria) null).getRows("SSPASConfiguration"); it.hasNext();)
		{
			Row agent = (Row) it.next();
			Object scheduleId = agent.get("SCHEDULE_ID");
			DataObject schedule = per.get(Arrays.asList("Schedule", "Task_Input"), new Criteria(new Column("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			Row details = per.get("ADSMScheduleDetails", new Criteria(new Column("ADSMScheduleDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstRow("ADSMScheduleDetails");
			Hashtable props = new Hashtable();
			props.put("AGENT_ID", agent.get("AGENT_ID"));
			props.put("SCHEDULE_ID", scheduleId);
			props.put("SCHEDULE_NAME", schedule.getFirstValue("Schedule", "SCHEDULE_NAME"));
			props.put("ADMIN_STATUS", schedule.getFirstValue("Task_Input", "ADMIN_STATUS"));
			props.put("SCHEDULE_TYPE", details.get("SCHEDULE_TYPE"));
			props.put("DESCRIPTION", details.get("DESCRIPTION") == null ? "" : details.get("DESCRIPTION"));
			props.put("domainOUList", AgentSchedulerUtil.getDomainOUs((Long) agent.get("AGENT_ID"), "SSPASDomainOUs"));
			schedulers.add(props);
		}
		return schedulers;
	}

	/** Fills the form with the schedule of the request's scheduleId to edit it. */
	public static void getAgentSchedulerDetails(HttpServletRequest request, DynaValidatorForm bean) throws Exception
	{
		setSchedulerDetails(bean, Long.valueOf(request.getParameter("scheduleId")));
	}

	/**
	 * Fills the form with the schedule: AGENT_ID, SCHEDULE_ID, SCHEDULE_NAME, TASK_ID, TASK_NAME,
	 * DESCRIPTION, SCHEDULE_TYPE and its times, domains (those pushed to whole) and domainOUList.
	 */
	public static void setSchedulerDetails(DynaValidatorForm bean, Long scheduleId) throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		Criteria bySchedule = new Criteria(new Column("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		Row input = per.get("Task_Input", bySchedule).getFirstRow("Task_Input");
		Row details = per.get("ADSMScheduleDetails", new Criteria(new Column("ADSMScheduleDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstRow("ADSMScheduleDetails");
		Long agentId = (Long) per.get("SSPASConfiguration", new Criteria(new Column("SSPASConfiguration", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstValue("SSPASConfiguration", "AGENT_ID");
		bean.set("AGENT_ID", agentId);
		bean.set("SCHEDULE_ID", scheduleId);
		bean.set("SCHEDULE_NAME", per.get("Schedule", new Criteria(new Column("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstValue("Schedule", "SCHEDULE_NAME"));
		bean.set("TASK_ID", input.get("TASK_ID"));
		bean.set("TASK_NAME", per.get("TaskEngine_Task", new Criteria(new Column("TaskEngine_Task", "TASK_ID"), input.get("TASK_ID"), QueryConstants.EQUAL)).getFirstValue("TaskEngine_Task", "TASK_NAME"));
		bean.set("DESCRIPTION", details.get("DESCRIPTION") == null ? "" : details.get("DESCRIPTION"));
		bean.set("SCHEDULE_TYPE", details.get("SCHEDULE_TYPE"));
		for (String column : new String[] {"TIME_OF_DAY", "MINS_OF_HOUR", "DAY_OF_WEEK", "DATE_OF_MONTH"})
		{
			bean.set(column, details.get(column));
		}
		bean.set("TIME_PERIOD", details.get("TIME_OF_DAY"));
		bean.set("HOURLY_MINS_OF_HOUR", details.get("MINS_OF_HOUR"));
		Hashtable domainOUs = AgentSchedulerUtil.getDomainOUs(agentId, "SSPASDomainOUs");
		ArrayList domains = new ArrayList();
		for (Object domain : domainOUs.keySet())
		{
			if (((ArrayList) domainOUs.get(domain)).contains(DomainHandler.getDomainData("DOMAIN_NAME", (String) domain, "DEFAULT_NAMING_CONTEXT")))
			{
				domains.add(domain);
			}
		}
		bean.set("domains", (String[]) domains.toArray(new String[domains.size()]));
		bean.set("domainOUList", domainOUs);
	}

	/**
	 * Stores what the schedule's agent is pushed to: the domains of the form's domains whole, and the
	 * OUs of the request's OU_DN values, each in the domain whose naming context (dnDomainNameMap)
	 * it ends with. The form's domainOUList becomes the selection.
	 */
	public static void updateASConfiguration(Object scheduleId, DynaValidatorForm bean, HttpServletRequest request) throws Exception
	{
		Map dnDomainNameMap = (Map) bean.get("dnDomainNameMap");
		ArrayList dns = new ArrayList();
		for (Object context : dnDomainNameMap.keySet())
		{
			if (Arrays.asList((String[]) bean.get("domains")).contains(dnDomainNameMap.get(context)))
			{
				dns.add(context);
			}
		}
		dns.addAll(Arrays.asList(request.getParameterValues("OU_DN") == null ? new String[0] : request.getParameterValues("OU_DN")));
		Hashtable domainOUs = new Hashtable();
		for (Object dn : dns)
		{
			Object best = null;
			for (Object context : dnDomainNameMap.keySet())
			{
				if (((String) dn).toLowerCase().endsWith(((String) context).toLowerCase())
					&& (best == null || ((String) context).length() > ((String) best).length()))
				{
					best = context;
				}
			}
			if (best != null)
			{
				Object domain = dnDomainNameMap.get(best);
				if (!domainOUs.containsKey(domain))
				{
					domainOUs.put(domain, new ArrayList());
				}
				((ArrayList) domainOUs.get(domain)).add(dn);
			}
		}
		Persistence per = CommonUtil.getPersistence();
		Long agentId = (Long) per.get("SSPASConfiguration", new Criteria(new Column("SSPASConfiguration", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).getFirstValue("SSPASConfiguration", "AGENT_ID");
		per.delete(new Criteria(new Column("SSPASDomainOUs", "AGENT_ID"), agentId, QueryConstants.EQUAL));
		AgentSchedulerUtil.addDomainOUs(agentId, domainOUs, "SSPASDomainOUs");
		bean.set("domainOUList", domainOUs);
	}

	/**
	 * Stores the agent's (the form's AGENT_ID) texts, the form's other text fields, and the path of
	 * its icon (ICON_PATH) when one was uploaded; the agent's custom values now.
	 */
	public static Properties updateCustomTexts(DynaValidatorForm bean, String iconPath) throws Exception
	{
		Long agentId = (Long) bean.get("AGENT_ID");
		Properties texts = new Properties();
		for (DynaProperty property : bean.getDynaClass().getDynaProperties())
		{
			if (property.getType() == String.class && bean.get(property.getName()) != null)
			{
				texts.setProperty(property.getName(), (String) bean.get(property.getName()));
			}
		}
		if (iconPath != null)
		{
			texts.setProperty("ICON_PATH", iconPath);
		}
		Persistence per = CommonUtil.getPersistence();
		DataObject dobj = per.constructDataObject();
		for (String name : texts.stringPropertyNames())
		{
			per.delete(new Criteria(new Column("SSPASCustomValues", "AGENT_ID"), agentId, QueryConstants.EQUAL)
				.and(new Criteria(new Column("SSPASCustomValues", "PARAM_NAME"), name, QueryConstants.EQUAL)));
			Row row = new Row("SSPASCustomValues");
			row.set("AGENT_ID", agentId);
			row.set("PARAM_NAME", name);
			row.set("PARAM_VALUE", texts.getProperty(name));
			dobj.addRow(row);
		}
		per.add(dobj);
		return AgentSchedulerUtil.getCustomProps(agentId);
	}
}
