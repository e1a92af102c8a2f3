package com.adventnet.sym.adsm.common.server.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The questions a help-desk request for a reset or unlock asks the user (ADSWFADQuestion), each
 * answered from the user's AD attribute ATTRIB_LDAP_NAME; SELECTED ones are asked. Errors are
 * resource keys.
 */
public class ADQuestionsHandler
{
	private static final String TABLE = "ADSWFADQuestion";

	/** Adds the question (qid empty or null) or changes its text and attribute. */
	public static void updateADQuestion(String qid, String text, String ldapAttr) throws Exception
	{
		if(text == null || text.trim().isEmpty() || ldapAttr == null || ldapAttr.trim().isEmpty())
		{
			throw new Exception("adssp.config.admin_tools.helpdesk.update_failed");
		}
		Persistence per = CommonUtil.getPersistence();
		if(qid == null || qid.trim().isEmpty())
		{
			Row row = new Row(TABLE);
			row.set("QUESTION_TEXT", text.trim());
			row.set("ATTRIB_LDAP_NAME", ldapAttr.trim());
			row.set("SELECTED", Boolean.TRUE);
			DataObject dobj = per.constructDataObject();
			dobj.addRow(row);
			per.add(dobj);
			return;
		}
		update(qid, "QUESTION_TEXT", text.trim());
		update(qid, "ATTRIB_LDAP_NAME", ldapAttr.trim());
	}

	public static void deleteADQuestion(String qid) throws Exception
	{
		CommonUtil.getPersistence().delete(byId(qid));
	}

	/** Asks the question ("true") or not. */
	public static void selectADQuestion(String qid, String selected) throws Exception
	{
		update(qid, "SELECTED", Boolean.valueOf(selected));
	}

	public static void changeAttribute(String qid, String ldapAttr) throws Exception
	{
		update(qid, "ATTRIB_LDAP_NAME", ldapAttr);
	}

	/** Every question: QUESTION_ID, QUESTION_TEXT, ATTRIB_LDAP_NAME, SELECTED, in the order they were added. */
	public static Object getADQuestions() throws Exception
	{
		JSONArray questions = new JSONArray();
		for(Iterator rows = CommonUtil.getPersistence().get(TABLE, (Row) null).getRows(TABLE); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			JSONObject question = new JSONObject();
			for(String column : new String[]{"QUESTION_ID", "QUESTION_TEXT", "ATTRIB_LDAP_NAME", "SELECTED"})
			{
				question.put(column, row.get(column));
			}
			questions.put(question);
		}
		return questions;
	}

	private static void update(String qid, String column, Object value) throws Exception
	{
		UpdateQuery update = new UpdateQueryImpl(TABLE);
		update.setCriteria(byId(qid));
		update.setUpdateColumn(column, value);
		if(CommonUtil.getPersistence().update(update) == 0)
		{
			throw new Exception("adssp.config.admin_tools.helpdesk.update_failed");
		}
	}

	private static Criteria byId(String qid)
	{
		return new Criteria(Column.getColumn(TABLE, "QUESTION_ID"), Long.valueOf(qid), QueryConstants.EQUAL);
	}
}
