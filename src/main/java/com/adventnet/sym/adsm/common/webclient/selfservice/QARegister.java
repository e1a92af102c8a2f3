package com.adventnet.sym.adsm.common.webclient.selfservice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Enrolment of security questions: predefined questions of the policy (parameters preQue, with the
 * answers preAns in the same order) and the user's own (userQue, userAns), as many of each as the
 * policy's settings (SSPQASettings) ask for, stored as the login's answers (SSPUserAnswers).
 */
public class QARegister
{
	/** errorStatus "success", or "error" with errorMessage a resource key. */
	public static Hashtable validate(HttpServletRequest request, Long policyId) throws Exception
	{
		Hashtable settings = PolicyHandler.getQASettings(policyId);
		List<String[]> qa = getQA(request);
		String error = null;
		int pre = count(request.getParameterValues("preAns"));
		int user = count(request.getParameterValues("userAns"));
		HashSet<String> questions = new HashSet<String>();
		for(String[] pair : qa)
		{
			error = pair[0] == null || pair[0].trim().isEmpty() || !questions.add(pair[0].trim().toLowerCase()) ? "adssp.xml.qadesign.alert_select_qn" : error;
			int length = pair[1] == null ? 0 : pair[1].trim().length();
			error = error == null && (length < number(settings, "ANS_MIN_LENGTH") || length > number(settings, "ANS_MAX_LENGTH")) ? "adssp.domain_user.enrollment.qa.answer_length" : error;
		}
		if(error == null && (pre < number(settings, "PRE_DEFINED_QUESTIONS") || user < number(settings, "USER_DEFINED_QUESTIONS")))
		{
			error = "adssp.domain_user.enrollment.qa.answer_all";
		}
		Hashtable result = new Hashtable();
		result.put("errorStatus", error == null ? "success" : "error");
		result.put("errorMessage", error == null ? "adssp.common.text.success" : error);
		return result;
	}

	/** Stores the questions and answers in place of the login's earlier ones. */
	public static void register(HttpServletRequest request, Long loginId, Long policyId) throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		pers.delete(new Criteria(Column.getColumn("SSPUserAnswers", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		DataObject dobj = pers.constructDataObject();
		for(String[] pair : getQA(request))
		{
			Row row = new Row("SSPUserAnswers");
			row.set("LOGIN_ID", loginId);
			row.set("QUESTION", pair[0].trim());
			row.set("ANSWER", pair[1].trim());
			dobj.addRow(row);
		}
		pers.add(dobj);
	}

	/** The policy's predefined questions (Properties with QUESTION_TEXT, as EnrollmentImpl reads them) for the page (request attribute preDefinedSet). */
	public static void loadRegisteredSQ(Long policyId, HttpServletRequest request)
	{
		request.setAttribute("preDefinedSet", PolicyHandler.getQuestionDetails(policyId));
	}

	/** The posted [question, answer] pairs, predefined ones first. */
	private static List<String[]> getQA(HttpServletRequest request)
	{
		List<String[]> qa = new ArrayList<String[]>();
		for(String kind : new String[] {"pre", "user"})
		{
			String[] questions = request.getParameterValues(kind + "Que");
			String[] answers = request.getParameterValues(kind + "Ans");
			for(int i = 0; answers != null && i < answers.length; i++)
			{
				qa.add(new String[] {questions != null && i < questions.length ? questions[i] : null, answers[i]});
			}
		}
		return qa;
	}

	private static int count(String[] values)
	{
		return values == null ? 0 : values.length;
	}

	private static int number(Hashtable settings, String name)
	{
		return settings.get(name) == null ? 0 : ((Number) settings.get(name)).intValue();
	}
}
