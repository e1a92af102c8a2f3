package com.adventnet.sym.adsm.common.server.configuration;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The verification methods of a policy: which are enabled (the ID_VERIFICATIONS module, whose bit of a
 * method is its id), the order they are asked in and which are mandatory (SSPIdentityVerification), the
 * security-question settings (SSPQASettings), the second-factor providers' server settings, and the codes
 * sent by mail or SMS.
 */
public class IdentityVerifyHandler
{
	public static final Long SQA_VERIFICATION_ID = 1L;
	public static final Long CODE_VERIFICATION_ID = 2L;
	public static final Long AUTHENTICATOR_VERIFICATION_ID = 4L;
	public static final Long DUO_VERIFICATION_ID = 8L;
	public static final Long RSA_VERIFICATION_ID = 16L;
	public static final Long RADIUS_VERIFICATION_ID = 32L;

	private static final List<Long> IDS = Arrays.asList(SQA_VERIFICATION_ID, CODE_VERIFICATION_ID, AUTHENTICATOR_VERIFICATION_ID, DUO_VERIFICATION_ID, RSA_VERIFICATION_ID, RADIUS_VERIFICATION_ID);
	/** The page (forward) of each method, in the order of IDS. */
	private static final String[] NAMES = {"SecurityQA", "VerifyCode", "MobileAuthCode", "DuoWeb", "RSA", "RADIUS"};
	/** The second-factor provider of each mode whose server settings the administrator sets. */
	private static final String[][] PROVIDERS = {{"DUOWEB", "DuoWebAuthenticator"}, {"RADIUS", "RADIUSAuthenticator"}};
	private static Logger logger = Logger.getLogger(IdentityVerifyHandler.class.getName());
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The page that asks the method. */
	public static String getIdentityName(Long verificationId)
	{
		return NAMES[IDS.indexOf(verificationId)];
	}

	/**
	 * The policy's enabled methods in the order they are asked, keyed "1".."n": VERIFICATION_ID (Long)
	 * and IS_MANDATORY (Boolean). Methods without a stored order follow in the order of their ids.
	 */
	public static JSONObject getIdentityDetails(Long policyId, HttpServletRequest request) throws Exception
	{
		long enabled = APCModuleHandler.getModuleBitValue(APCModuleHandler.getModuleId("ID_VERIFICATIONS"), policyId);
		TreeMap<Long, Row> ordered = new TreeMap<Long, Row>();
		for(Iterator rows = getStoredDetails(policyId).getRows("SSPIdentityVerification"); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			ordered.put((Integer) row.get("PRIORITY") * 64L + IDS.indexOf(row.get("VERIFICATION_ID")), row);
		}
		List<Long> order = new ArrayList<Long>();
		List<Long> mandatory = new ArrayList<Long>();
		for(Row row : ordered.values())
		{
			order.add((Long) row.get("VERIFICATION_ID"));
			if((Boolean) row.get("IS_MANDATORY"))
			{
				mandatory.add((Long) row.get("VERIFICATION_ID"));
			}
		}
		for(Long id : IDS)
		{
			if(!order.contains(id))
			{
				order.add(id);
			}
		}
		JSONObject details = new JSONObject();
		for(Long id : order)
		{
			if((enabled & id) != 0)
			{
				JSONObject detail = new JSONObject();
				detail.put("VERIFICATION_ID", id);
				detail.put("IS_MANDATORY", mandatory.contains(id));
				details.put(Integer.toString(details.length() + 1), detail);
			}
		}
		return details;
	}

	private static DataObject getStoredDetails(Long policyId) throws Exception
	{
		return CommonUtil.getPersistence().get("SSPIdentityVerification", new Criteria(Column.getColumn("SSPIdentityVerification", "POLICY_ID"), policyId, QueryConstants.EQUAL));
	}

	/** The ids of the policy's enabled methods that each user must pass, in order. */
	public static ArrayList<Long> getMandatoryVerifyList(Long policyId, HttpServletRequest request) throws Exception
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		JSONObject details = getIdentityDetails(policyId, request);
		for(int i = 1; i <= details.length(); i++)
		{
			JSONObject detail = details.getJSONObject(Integer.toString(i));
			if(detail.getBoolean("IS_MANDATORY"))
			{
				ids.add(detail.getLong("VERIFICATION_ID"));
			}
		}
		return ids;
	}

	/** Stores the order and the mandatory flags of the policy's methods, in the form getIdentityDetails gives. */
	public static void setIdentityDetails(Long policyId, JSONObject details) throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		pers.delete(new Criteria(Column.getColumn("SSPIdentityVerification", "POLICY_ID"), policyId, QueryConstants.EQUAL));
		DataObject dobj = pers.constructDataObject();
		for(int i = 1; i <= details.length(); i++)
		{
			JSONObject detail = details.getJSONObject(Integer.toString(i));
			Row row = new Row("SSPIdentityVerification");
			row.set("POLICY_ID", policyId);
			row.set("VERIFICATION_ID", detail.getLong("VERIFICATION_ID"));
			row.set("PRIORITY", i);
			row.set("IS_MANDATORY", detail.getBoolean("IS_MANDATORY"));
			dobj.addRow(row);
		}
		pers.add(dobj);
	}

	public static void setMandatory(Long policyId, Long verificationId, boolean mandatory)
	{
		HashMap key = new HashMap();
		key.put("POLICY_ID", policyId);
		key.put("VERIFICATION_ID", verificationId);
		HashMap values = new HashMap();
		values.put("IS_MANDATORY", mandatory);
		try
		{
			APCUtil.storeRow("SSPIdentityVerification", key, values);
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Mandatory flag of " + verificationId + " not stored", e);
		}
	}

	/** The policy's security-question settings (the columns of its SSPQASettings row) as numbers; empty without a row. */
	public static JSONObject getQASettings(Long policyId) throws Exception
	{
		JSONObject settings = new JSONObject();
		Row row = getQARow(policyId);
		for(Object column : row == null ? new ArrayList() : row.getColumns())
		{
			if(!column.equals("POLICY_ID") && row.get((String) column) != null)
			{
				settings.put((String) column, ((Number) row.get((String) column)).longValue());
			}
		}
		return settings;
	}

	private static Row getQARow(Long policyId) throws Exception
	{
		return CommonUtil.getPersistence().get("SSPQASettings", new Criteria(Column.getColumn("SSPQASettings", "POLICY_ID"), policyId, QueryConstants.EQUAL)).getFirstRow("SSPQASettings");
	}

	/** Stores the security-question settings that the request sends (parameters named as the columns) for its policyId. */
	public static void setQASettings(HttpServletRequest request) throws Exception
	{
		Long policyId = Long.valueOf(request.getParameter("policyId"));
		HashMap values = new HashMap();
		for(ColumnDefinition definition : MetaDataUtil.getTableDefinitionByName("SSPQASettings").getColumnList())
		{
			String column = definition.getColumnName().toUpperCase(Locale.ENGLISH);
			if(!column.equals("POLICY_ID") && request.getParameter(column) != null)
			{
				values.put(column, Long.valueOf(request.getParameter(column)));
			}
		}
		if(!values.isEmpty())
		{
			APCUtil.setRequestedPCValues(policyId, "SSPQASettings", values);
		}
	}

	/**
	 * Stores the server settings of the providers of the modes (DUOWEB, RADIUS) for the request's
	 * policyId: each parameter named <mode>_<setting> as the provider's setting; true when stored.
	 */
	public static boolean setMFAProviderServerSettings(HttpServletRequest request, ArrayList<String> modes)
	{
		try
		{
			storeProviderSettings(request, modes);
			return true;
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Second-factor server settings not stored", e);
			return false;
		}
	}

	private static void storeProviderSettings(HttpServletRequest request, ArrayList<String> modes) throws Exception
	{
		Long policyId = Long.valueOf(request.getParameter("policyId"));
		for(String[] provider : PROVIDERS)
		{
			if(modes.contains(provider[0]))
			{
				for(Enumeration names = request.getParameterNames(); names.hasMoreElements();)
				{
					String name = (String) names.nextElement();
					if(name.startsWith(provider[0] + "_"))
					{
						HashMap key = new HashMap();
						key.put("POLICY_ID", policyId);
						key.put("PROVIDER_NAME", provider[1]);
						key.put("PARAM_NAME", name.substring(provider[0].length() + 1));
						HashMap values = new HashMap();
						values.put("PARAM_VALUE", request.getParameter(name));
						APCUtil.storeRow("SSPTFASettings", key, values);
					}
				}
			}
		}
	}

	/** Digits of the configured length (product parameter VERIFICATION_CODE_LENGTH, 6 by default). */
	public static int getVerificationCodeLength()
	{
		String length = ADSMPersUtil.getSyMParameter("VERIFICATION_CODE_LENGTH");
		return length == null ? 6 : Integer.parseInt(length);
	}

	/** A new random code of getVerificationCodeLength() digits. */
	public static String generateVerificationCode(HttpServletRequest request)
	{
		StringBuilder code = new StringBuilder();
		for(int i = getVerificationCodeLength(); i > 0; i--)
		{
			code.append(RANDOM.nextInt(10));
		}
		return code.toString();
	}
}
