package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.configuration.IdentityVerifyHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The enrolment of each domain user's login (SSPEnrollment): whether the user has enrolled, with
 * Duo, and the verification methods last found usable for the user as bits of ENROLLMENT_TYPE
 * (2 security questions, 4 code by mail, 8 code by SMS, 16 authenticator, 32 Duo, 64 RSA,
 * 128 RADIUS). The methods themselves are held by SSPUserAnswers (the user's security answers),
 * SSPMobileAuthenticator (the authenticator key) and the mail addresses and mobile numbers of the
 * user's directory entry and personal settings.
 */
public class EnrollmentHandler
{
	/** "true" when the login has enrolled. */
	public static String isEnrolled(Long loginId) throws Exception
	{
		Row row = getRow(loginId);
		return String.valueOf(row != null && Boolean.TRUE.equals(row.get("IS_ENROLLED")));
	}

	public static String isEnrolled(Long loginId, HttpServletRequest request) throws Exception
	{
		return isEnrolled(loginId);
	}

	public static void setEnrolled(Long loginId) throws Exception
	{
		update(loginId, "IS_ENROLLED", Boolean.TRUE);
	}

	public static void setEnrolledforDuo(Long loginId) throws Exception
	{
		update(loginId, "DUO_ENROLLED", Boolean.TRUE);
	}

	/** Stores the methods (ENROLLMENT_TYPE bits) found usable for the login. */
	public static void updateEnrollmentType(Long loginId, Long enrollmentType) throws Exception
	{
		update(loginId, "ENROLLMENT_TYPE", enrollmentType);
	}

	/** Whether the verification method (IdentityVerifyHandler's id) was found usable for the login. */
	public static boolean isRegistered(Long loginId, Long verificationId) throws Exception
	{
		long[][] bits = {{IdentityVerifyHandler.SQA_VERIFICATION_ID, 2}, {IdentityVerifyHandler.CODE_VERIFICATION_ID, 12},
			{IdentityVerifyHandler.AUTHENTICATOR_VERIFICATION_ID, 16}, {IdentityVerifyHandler.DUO_VERIFICATION_ID, 32},
			{IdentityVerifyHandler.RSA_VERIFICATION_ID, 64}, {IdentityVerifyHandler.RADIUS_VERIFICATION_ID, 128}};
		long type = getEnrollmentType(loginId);
		for(long[] bit : bits)
		{
			if(bit[0] == verificationId && (type & bit[1]) != 0)
			{
				return true;
			}
		}
		return false;
	}

	public static boolean isUserQExist(Long loginId) throws Exception
	{
		return exists("SSPUserAnswers", loginId);
	}

	public static boolean isMobAuthRegistered(Long loginId) throws Exception
	{
		return exists("SSPMobileAuthenticator", loginId);
	}

	public static boolean isDuoEnrollmentRegistered(Long loginId) throws Exception
	{
		Row row = getRow(loginId);
		return row != null && Boolean.TRUE.equals(row.get("DUO_ENROLLED"));
	}

	/** Whether a mail address or mobile number is known for the user: in the directory or enrolled in the personal settings. */
	public static boolean isVCRegistered(Long loginId, Long policyId, String loginName, String domainName) throws Exception
	{
		ArrayList<String> attrs = SecondaryAttributesHandler.getAttributes(domainName, "MAIL");
		attrs.addAll(SecondaryAttributesHandler.getAttributes(domainName, "MOBILE"));
		Properties user = UserUtil.getUserObjectDetails(loginName, domainName, attrs.toArray(new String[attrs.size()]), true, false);
		for(String attr : attrs)
		{
			if(user.get(attr) instanceof ArrayList && !((ArrayList) user.get(attr)).isEmpty())
			{
				return true;
			}
		}
		Hashtable personal = UserUtil.getUserPersonal(loginId, new String[] {"EMAIL_ADDRESSES", "MOBILE_NUMBERS"});
		for(Object value : personal.values())
		{
			if(value != null && !"".equals(value) && !"-".equals(value))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * ENROLLED and YET_TO_ENROLL: the names (resource keys) of the methods the user's policy offers
	 * (the session's enrollmentProps), by whether the user has enrolled in them.
	 */
	public static Hashtable getEnrollmentMethodsStatus(Long loginId, HttpServletRequest request) throws Exception
	{
		Hashtable props = (Hashtable) request.getSession().getAttribute("enrollmentProps");
		ArrayList enrolled = new ArrayList();
		ArrayList yetToEnroll = new ArrayList();
		if(props != null)
		{
			String loginName = (String) props.get("LOGIN_NAME");
			String domainName = (String) props.get("DOMAIN_NAME");
			Long policyId = (Long) props.get("POLICY_ID");
			sort(props, "SQA_ENABLED", isUserQExist(loginId), "adssp.domain_user.enrollment.method.security_qa", enrolled, yetToEnroll);
			sort(props, "VC_ENABLED", isVCRegistered(loginId, policyId, loginName, domainName), "adssp.domain_user.enrollment.method.verification_code", enrolled, yetToEnroll);
			sort(props, "ENABLE_MOBILE_AUTH", isMobAuthRegistered(loginId), "adssp.domain_user.enrollment.method.authenticator", enrolled, yetToEnroll);
			sort(props, "DUO_WEB", isDuoEnrollmentRegistered(loginId), "adssp.domain_user.enrollment.method.duo", enrolled, yetToEnroll);
		}
		Hashtable status = new Hashtable();
		status.put("ENROLLED", enrolled);
		status.put("YET_TO_ENROLL", yetToEnroll);
		return status;
	}

	/** True while the user's policy makes every method mandatory (FORCE_ALL_IDENTITY) and one is not enrolled yet. */
	public static boolean getForceEnrollStatus(Long loginId, HttpServletRequest request) throws Exception
	{
		Hashtable props = (Hashtable) request.getSession().getAttribute("enrollmentProps");
		return props != null && Long.valueOf(1).equals(props.get("FORCE_ALL_IDENTITY"))
			&& !((ArrayList) getEnrollmentMethodsStatus(loginId, request).get("YET_TO_ENROLL")).isEmpty();
	}

	/**
	 * The methods found usable for the user at the last check (isSQAReg, isVCReg, isAuthReg,
	 * isDuoReg, isRSAReg, isRadiusReg) and isIdentityForced, whether the policy makes a method mandatory.
	 */
	public static JSONObject getEnrollmentData(String loginName, String domainName, Long loginId, Long policyId, HttpServletRequest request) throws Exception
	{
		long type = getEnrollmentType(loginId);
		JSONObject data = new JSONObject();
		data.put("isSQAReg", (type & 2) != 0);
		data.put("isVCReg", (type & 12) != 0);
		data.put("isAuthReg", (type & 16) != 0);
		data.put("isDuoReg", (type & 32) != 0);
		data.put("isRSAReg", (type & 64) != 0);
		data.put("isRadiusReg", (type & 128) != 0);
		data.put("isIdentityForced", !IdentityVerifyHandler.getMandatoryVerifyList(policyId, request).isEmpty());
		return data;
	}

	private static void sort(Hashtable props, String flag, boolean isEnrolled, String name, ArrayList enrolled, ArrayList yetToEnroll)
	{
		if(Long.valueOf(1).equals(props.get(flag)))
		{
			(isEnrolled ? enrolled : yetToEnroll).add(name);
		}
	}

	private static long getEnrollmentType(Long loginId) throws Exception
	{
		Row row = getRow(loginId);
		return row == null || row.get("ENROLLMENT_TYPE") == null ? 0 : ((Number) row.get("ENROLLMENT_TYPE")).longValue();
	}

	private static boolean exists(String table, Long loginId) throws Exception
	{
		return !CommonUtil.getPersistence().get(table, byLogin(table, loginId)).isEmpty();
	}

	private static Row getRow(Long loginId) throws Exception
	{
		return CommonUtil.getPersistence().get("SSPEnrollment", byLogin("SSPEnrollment", loginId)).getFirstRow("SSPEnrollment");
	}

	/** Sets the column of the login's row, adding the row first when it has none. */
	private static void update(Long loginId, String column, Object value) throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		DataObject dobj = pers.get("SSPEnrollment", byLogin("SSPEnrollment", loginId));
		Row row = dobj.getFirstRow("SSPEnrollment");
		if(row == null)
		{
			row = new Row("SSPEnrollment");
			row.set("LOGIN_ID", loginId);
			row.set(column, value);
			dobj.addRow(row);
		}
		else
		{
			row.set(column, value);
			dobj.updateRow(row);
		}
		pers.update(dobj);
	}

	private static Criteria byLogin(String table, Long loginId)
	{
		return new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
	}
}
