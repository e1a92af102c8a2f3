package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * External sources of users' security answers and contact details (SSPSQAVerification): a data
 * source (DSID, a JDBC URL) and the QUERY whose columns samaccountname, question, answer, mobile and
 * mail fill the users of a policy. COLUMN_FLAGS (and a CSV import's columns) are bits: 1 question,
 * 2 answer, 4 mobile, 8 mail.
 */
public class ProviderHandler
{
	private static Logger logger = Logger.getLogger(ProviderHandler.class.getName());
	private static final String[] IMPORT_COLUMNS = {"question", "answer", "mobile", "mail"};	// No I18N
	private static final String[] FIELDS = {"VERIFICATION_NAME", "DSID", "QUERY"};	// No I18N

	/** The imported columns of the mask: question, answer, mobile, mail -> Boolean. */
	public static Hashtable getImportColumn(int mask)
	{
		Hashtable columns = new Hashtable();
		for(int i = 0; i < IMPORT_COLUMNS.length; i++)
		{
			columns.put(IMPORT_COLUMNS[i], (mask & (1 << i)) != 0);
		}
		return columns;
	}

	/** The stored verifications (only the one of verId when it is given), each as a Hashtable of its columns. */
	public static ArrayList getSQAVerfications(Long verId)
	{
		ArrayList list = new ArrayList();
		try
		{
			Criteria criteria = verId == null ? null : byId(verId);
			for(Iterator rows = getPersistence().get("SSPSQAVerification", criteria).getRows("SSPSQAVerification"); rows.hasNext();)
			{
				Row row = (Row) rows.next();
				Hashtable props = new Hashtable();
				for(Object column : row.getColumns())
				{
					if(row.get((String) column) != null)
					{
						props.put(column, row.get((String) column));
					}
				}
				list.add(props);
			}
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Cannot read the verifications", e);
		}
		return list;
	}

	/** Stores the verification of the request's VERIFICATION_NAME, DSID, POLICY_ID, QUERY, OVERWRITE and IMPORT_COLUMNS. */
	public static Long addSQAVerification(HttpServletRequest request) throws Exception
	{
		DataObject dobj = getPersistence().constructDataObject();
		Row row = fill(new Row("SSPSQAVerification"), request);
		dobj.addRow(row);
		getPersistence().add(dobj);
		return (Long) row.get("VERIFICATION_ID");
	}

	public static void updateSQAVerification(Long verId, HttpServletRequest request) throws Exception
	{
		DataObject dobj = getPersistence().get("SSPSQAVerification", byId(verId));
		dobj.updateRow(fill(dobj.getFirstRow("SSPSQAVerification"), request));
		getPersistence().update(dobj);
	}

	public static void deleteSQAVerification(Long verId) throws Exception
	{
		getPersistence().delete(byId(verId));
	}

	/**
	 * Runs the query of the verification (or, without verId, of the request's DSID and QUERY) on its
	 * data source: row number (Integer, from 0) -> the row's values by lower-case column name.
	 */
	public static Hashtable fetchData(Long verId, HttpServletRequest request) throws Exception
	{
		String dsid = request.getParameter("DSID");
		String query = request.getParameter("QUERY");
		if(verId != null)
		{
			Hashtable stored = (Hashtable) getSQAVerfications(verId).get(0);
			dsid = (String) stored.get("DSID");
			query = (String) stored.get("QUERY");
		}
		Hashtable data = new Hashtable();
		try(Connection con = DriverManager.getConnection(dsid); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query))
		{
			ResultSetMetaData meta = rs.getMetaData();
			while(rs.next())
			{
				Hashtable user = new Hashtable();
				for(int i = 1; i <= meta.getColumnCount(); i++)
				{
					if(rs.getString(i) != null)
					{
						user.put(meta.getColumnLabel(i).toLowerCase(Locale.ENGLISH), rs.getString(i));
					}
				}
				data.put(data.size(), user);
			}
		}
		return data;
	}

	/**
	 * Enrols the fetched users (samaccountname) of the policy's domain: the question and answer as a
	 * security answer, mobile and mail as the user's personal contact details. A user who has
	 * security answers keeps them unless overwrite. {TOTALSIZE: users given, FAILED: the names not enrolled}.
	 */
	public static Hashtable populate(ArrayList users, Long policyId, Boolean overwrite) throws Exception
	{
		String domainName = (String) ((Row) PolicyHandler.getDefaultDomainPolicy(policyId).get("policyConfig")).get("DOMAIN_NAME");
		ArrayList failed = new ArrayList();
		for(Object entry : users)
		{
			Hashtable user = (Hashtable) entry;
			String name = user == null ? null : (String) user.get("samaccountname");
			try
			{
				if(name == null || UserUtil.getUserDNFrmAD(domainName, name) == null)
				{
					throw new IllegalArgumentException("no user " + name + " in " + domainName);
				}
				DataObject account = ADAuthHandler.getAccountDO(name, domainName, "System");
				Long loginId = account.isEmpty() ? ADMPUserHandler.addDomainUser(name, domainName) : (Long) account.getFirstValue("AaaLogin", "LOGIN_ID");
				if(user.get("question") != null && user.get("answer") != null)
				{
					addAnswer(loginId, (String) user.get("question"), (String) user.get("answer"), overwrite);
				}
				Hashtable contact = new Hashtable();
				putContact(contact, "MOBILE_NUMBERS", user.get("mobile"));
				putContact(contact, "EMAIL_ADDRESSES", user.get("mail"));
				UserUtil.setUserPersonal(loginId, contact);
			}
			catch(Exception e)
			{
				logger.log(Level.INFO, "Not enrolled: " + name + ": " + e.getMessage());
				failed.add(name);
			}
		}
		Hashtable result = new Hashtable();
		result.put("TOTALSIZE", users.size());
		result.put("FAILED", failed);
		return result;
	}

	private static void addAnswer(Long loginId, String question, String answer, boolean overwrite) throws Exception
	{
		Criteria byLogin = new Criteria(Column.getColumn("SSPUserAnswers", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		if(!getPersistence().get("SSPUserAnswers", byLogin).isEmpty())
		{
			if(!overwrite)
			{
				return;
			}
			getPersistence().delete(byLogin);
		}
		Row row = new Row("SSPUserAnswers");
		row.set("LOGIN_ID", loginId);
		row.set("QUESTION", question);
		row.set("ANSWER", answer);
		DataObject dobj = getPersistence().constructDataObject();
		dobj.addRow(row);
		getPersistence().add(dobj);
	}

	/** Personal contact details are kept as "a,b," (EnrollmentHandler reads them). */
	private static void putContact(Hashtable contact, String name, Object value)
	{
		if(value != null)
		{
			contact.put(name, value + ",");
		}
	}

	private static Row fill(Row row, HttpServletRequest request)
	{
		for(String field : FIELDS)
		{
			row.set(field, request.getParameter(field));
		}
		row.set("POLICY_ID", Long.valueOf(request.getParameter("POLICY_ID")));
		row.set("OVERWRITE", request.getParameter("OVERWRITE") != null);
		row.set("COLUMN_FLAGS", Long.valueOf(request.getParameter("IMPORT_COLUMNS")));
		return row;
	}

	private static Criteria byId(Long verId)
	{
		return new Criteria(Column.getColumn("SSPSQAVerification", "VERIFICATION_ID"), verId, QueryConstants.EQUAL);
	}

	private static Persistence getPersistence()
	{
		return CommonUtil.getPersistence();
	}
}
