package com.adventnet.sym.adsm.common.server.selfservice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONObject;

/**
 * The secure links of password self-service (SSPSecureLink): a token mailed to a user that, for a
 * day, resumes a reset or unlock with the saved state of the user's steps (PARAMS, JSON of LoginBean
 * properties). A link ends when the operation is done.
 */
public class SecureLinkHandler
{
	/** How long a link stays valid. */
	public static final long LINK_VALIDITY = 24 * 3600 * 1000L;

	/** The session attribute that holds the token a link was opened with. */
	public static final String SESSION_TOKEN = "SECURE_LINK_TOKEN";

	private static Criteria is(String column, Object value)
	{
		return new Criteria(Column.getColumn("SSPSecureLink", column), value, QueryConstants.EQUAL);
	}

	/** Stores a new link of the user's operation with the state to resume; returns its token. */
	public static String addSecureLink(JSONObject params) throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		pers.delete(is("USER_NAME", params.getString("USERNAME")).and(is("DOMAIN_NAME", params.getString("DOMAIN_NAME"))).and(is("OPERATION", params.getString("OPERATION"))));
		Row row = new Row("SSPSecureLink");
		String token = UUID.randomUUID().toString();
		row.set("TOKEN", token);
		row.set("OPERATION", params.getString("OPERATION"));
		row.set("USER_NAME", params.getString("USERNAME"));
		row.set("DOMAIN_NAME", params.getString("DOMAIN_NAME"));
		row.set("LOGIN_ID", params.optLong("LOGIN_ID"));
		row.set("PARAMS", params.toString());
		row.set("CREATED_TIME", System.currentTimeMillis());
		DataObject dobj = pers.constructDataObject();
		dobj.addRow(row);
		pers.add(dobj);
		return token;
	}

	/** Whether the token is a link of the operation made within its validity. */
	public static boolean isTokenExists(String token, String operation) throws Exception
	{
		return !CommonUtil.getPersistence().get("SSPSecureLink", is("TOKEN", token).and(is("OPERATION", operation))
			.and(new Criteria(Column.getColumn("SSPSecureLink", "CREATED_TIME"), System.currentTimeMillis() - LINK_VALIDITY, QueryConstants.GREATER_THAN))).isEmpty();
	}

	/** The link of the request's Token (kept in the session for the steps that follow): {PARAMS}. */
	public static JSONObject getSecureLinkParams(HttpServletRequest request) throws Exception
	{
		String token = request.getParameter("Token");
		request.getSession().setAttribute(SESSION_TOKEN, token);
		return new JSONObject().put("PARAMS", new JSONObject((String) CommonUtil.getPersistence().get("SSPSecureLink", is("TOKEN", token)).getFirstValue("SSPSecureLink", "PARAMS")));
	}

	/** Ends the links of the bean's login and operation (the bean's user name is cleared by then). */
	public static void clearSecureLink(DynaValidatorForm bean)
	{
		try
		{
			CommonUtil.getPersistence().delete(is("LOGIN_ID", bean.get("LOGIN_ID")).and(is("OPERATION", bean.get("OPERATION"))));
		}
		catch(Exception e)
		{
			java.util.logging.Logger.getLogger(SecureLinkHandler.class.getName()).log(java.util.logging.Level.WARNING, "Secure links not cleared", e);
		}
	}
}
