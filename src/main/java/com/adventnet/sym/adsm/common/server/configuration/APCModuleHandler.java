package com.adventnet.sym.adsm.common.server.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The flags of a policy's modules (ENROLLMENT, ID_VERIFICATIONS, VERIFICATION_CODE): each flag is a bit
 * (APCModuleFlag) of the module's value for the policy (APCPolicyModule).
 */
public class APCModuleHandler
{
	public static Long getModuleId(String module) throws Exception
	{
		return (Long) CommonUtil.getPersistence().get("APCModule", new Criteria(Column.getColumn("APCModule", "MODULE_NAME"), module, QueryConstants.EQUAL)).getFirstValue("APCModule", "MODULE_ID");
	}

	/** The module's flags of the policy as one value, a bit each; 0 when none was ever set. */
	public static long getModuleBitValue(Long moduleId, Long policyId) throws Exception
	{
		Row match = new Row("APCPolicyModule");
		match.set("POLICY_ID", policyId);
		match.set("MODULE_ID", moduleId);
		Object value = CommonUtil.getPersistence().get("APCPolicyModule", match).getFirstValue("APCPolicyModule", "FLAG_VALUE");
		return value == null ? 0L : (Long) value;
	}

	private static Iterator getFlags(Long moduleId) throws Exception
	{
		DataObject dobj = CommonUtil.getPersistence().get("APCModuleFlag", new Criteria(Column.getColumn("APCModuleFlag", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
		return dobj.getRows("APCModuleFlag");
	}

	/** Each flag of the module by name, "1" when on for the policy, else "0". */
	public static JSONObject getModuleFlagValues(Long policyId, String module) throws Exception
	{
		Long moduleId = getModuleId(module);
		long value = getModuleBitValue(moduleId, policyId);
		JSONObject flags = new JSONObject();
		for(Iterator rows = getFlags(moduleId); rows.hasNext();)
		{
			Row flag = (Row) rows.next();
			flags.put((String) flag.get("FLAG_NAME"), (value & (Long) flag.get("FLAG_BIT")) != 0 ? "1" : "0");
		}
		return flags;
	}

	/**
	 * Stores the module's flags of the policy of the request parameter policyId: a flag is on when the
	 * request has a parameter of its name other than "0".
	 */
	public static void setModuleValues(HttpServletRequest request, String module)
	{
		try
		{
			storeModuleValues(request, module);
		}
		catch(Exception e)
		{
			throw new IllegalStateException("The flags of " + module + " were not stored", e);
		}
	}

	private static void storeModuleValues(HttpServletRequest request, String module) throws Exception
	{
		Long moduleId = getModuleId(module);
		long value = 0;
		for(Iterator rows = getFlags(moduleId); rows.hasNext();)
		{
			Row flag = (Row) rows.next();
			String param = request.getParameter((String) flag.get("FLAG_NAME"));
			if(param != null && !param.equals("0"))
			{
				value |= (Long) flag.get("FLAG_BIT");
			}
		}
		HashMap key = new HashMap();
		key.put("POLICY_ID", Long.valueOf(request.getParameter("policyId")));
		key.put("MODULE_ID", moduleId);
		HashMap values = new HashMap();
		values.put("FLAG_VALUE", value);
		APCUtil.storeRow("APCPolicyModule", key, values);
	}
}
