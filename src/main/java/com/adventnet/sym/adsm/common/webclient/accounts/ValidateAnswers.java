package com.adventnet.sym.adsm.common.webclient.accounts;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.validator.DynaValidatorForm;

/**
 * The security-question step of password self-service: the user is asked some of the questions
 * enrolled (SSPUserAnswers), as many as the policy's settings ask for (predefined and user-defined
 * together, at least one), and must answer each (parameters "answer", in the order asked; letter case
 * and outer blanks do not count).
 */
public class ValidateAnswers
{
	/** Picks the questions to ask: kept in the bean (SEC_QUE_ANSWERED) and shown as the request's queList. */
	public static void setQueList(HttpServletRequest request, DynaValidatorForm bean) throws Exception
	{
		Hashtable answers = getAnswers((Long) bean.get("LOGIN_ID"));
		ArrayList questions = new ArrayList(answers.keySet());
		Collections.shuffle(questions);
		Hashtable settings = PolicyHandler.getQASettings((Long) bean.get("POLICY_ID"));
		int asked = count(settings, "PRE_DEFINED_QUESTIONS") + count(settings, "USER_DEFINED_QUESTIONS");
		questions = new ArrayList(questions.subList(0, Math.min(questions.size(), Math.max(1, asked))));
		bean.set("SEC_QUE_ANSWERED", questions);
		request.setAttribute("queList", questions);
	}

	/**
	 * Checks the captcha (unless the policy hides it) and the answers: the remaining steps when they
	 * are right, else the same ones with the status message (a resource key); failures count towards
	 * blocking the user (APCUtil.enrollBlocking).
	 */
	public static ArrayList validate(HttpServletRequest request, DynaValidatorForm bean) throws Exception
	{
		ArrayList forwardList = (ArrayList) bean.get("FORWARDLIST");
		String captcha = (String) request.getSession().getAttribute("SIMPLE_CAPCHA_SESSION_KEY");
		if(!"1".equals(bean.get("HIDE_CAPTCHA_QA")) && (captcha == null || !captcha.equalsIgnoreCase(request.getParameter("DIGEST"))))
		{
			request.setAttribute("statusMessage", "adssp.reset_unlock.accounts.captcha.enter_img_text");
			return forwardList;
		}
		Long loginId = (Long) bean.get("LOGIN_ID");
		Long policyId = (Long) bean.get("POLICY_ID");
		ArrayList questions = (ArrayList) bean.get("SEC_QUE_ANSWERED");
		String[] given = request.getParameterValues("answer");
		Hashtable answers = getAnswers(loginId);
		boolean right = questions != null && !questions.isEmpty() && given != null && given.length == questions.size();
		for(int i = 0; right && i < given.length; i++)
		{
			right = normal((String) answers.get(questions.get(i))).equals(normal(given[i]));
		}
		Properties status = APCUtil.enrollBlocking(loginId, policyId, right, "audit.action.security_qa", request);
		if(right && (Boolean) status.get("STATUS"))
		{
			bean.set("IS_ANSWERS_VERIFIED", true);
			forwardList.remove(0);
			return forwardList;
		}
		// blocked (enrollBlocking's message) or wrong: the user stays on the step with new questions
		request.setAttribute("statusMessage", right || !(Boolean) status.get("STATUS") ? status.get("statusMsg") : "adssp.reset_unlock.accounts.status_msg.enter_valid_answers");
		setQueList(request, bean);
		return forwardList;
	}

	/** The login's enrolled questions -> answers. */
	private static Hashtable getAnswers(Long loginId) throws Exception
	{
		Hashtable answers = new Hashtable();
		Criteria byLogin = new Criteria(Column.getColumn("SSPUserAnswers", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		for(Iterator rows = CommonUtil.getPersistence().get("SSPUserAnswers", byLogin).getRows("SSPUserAnswers"); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			answers.put(row.get("QUESTION"), row.get("ANSWER"));
		}
		return answers;
	}

	private static int count(Hashtable settings, String name)
	{
		return settings.get(name) == null ? 0 : ((Number) settings.get(name)).intValue();
	}

	private static String normal(String answer)
	{
		return answer == null ? "" : answer.trim().toLowerCase(Locale.ENGLISH);
	}
}
