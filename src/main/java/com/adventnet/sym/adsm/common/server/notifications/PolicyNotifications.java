package com.adventnet.sym.adsm.common.server.notifications;

import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.ads.fw.mobile.pushnotification.PNEnrollmentHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The notifications of a policy (PolicyNotifications rows, see program.sql for the ids): their text,
 * with %name% standing for a value of the event (%userName%, %password%, %confirmCode%, ...), goes by
 * mail through the stored mail settings, by SMS through the stored SMS gateway, or (10, 11, 12) to the
 * user's app devices through the push service.
 */
public class PolicyNotifications
{
	public static final Long RESET_PASSWORD_MAIL = 1L;
	public static final Long RESET_PASSWORD_SMS = 6L;
	private static final Long ADMIN_MAIL = 9L;
	private static final Long ENROLLED_MAIL = 13L;
	private static final Long ENROLLED_SMS = 14L;
	private static final List<Long> SMS = Arrays.asList(5L, RESET_PASSWORD_SMS, 7L, 8L, ENROLLED_SMS, 16L);
	private static final List<Long> PUSH = Arrays.asList(10L, 11L, 12L);
	private static final String MAIL_SENT = "adssp.common.text.mail_sent_success";
	private static final String SMS_SENT = "adssp.common.text.smssent";
	private static final String SMS_NOT_SENT = "adssp.common.text.sms_not_sent";
	private static Logger logger = Logger.getLogger(PolicyNotifications.class.getName());

	/** {column: value} of the policy's notification; ENABLED is 0 for one never set. */
	public static JSONObject getNotificationDetails(Long policyId, Long notificationId, String column) throws Exception
	{
		Hashtable values = (Hashtable) APCUtil.getPolNotVals(policyId, new String[]{notificationId.toString()}).get(notificationId);
		return new JSONObject().put(column, values.get(column));
	}

	/**
	 * Sends each enabled notification of the ids to the user: a mail to emailAddress of the values, an
	 * SMS to mobileNumber, else to the user's mail or mobile in the directory, a push to the user's devices
	 * but EXEMPTED_DEVICE. Returns the status key of the last one sent ("" when none was).
	 */
	public static String sendNotification(String domainName, String userName, Long policyId, ArrayList<Long> ids, Hashtable values)
	{
		String status = "";
		try
		{
			String[] idNames = new String[ids.size()];
			for(int i = 0; i < idNames.length; i++)
			{
				idNames[i] = ids.get(i).toString();
			}
			Hashtable settings = APCUtil.getPolNotVals(policyId, idNames);
			for(Long id : ids)
			{
				Hashtable notification = (Hashtable) settings.get(id);
				if(!notification.get("ENABLED").equals(1L))
				{
					continue;
				}
				String text = fill((String) notification.get("MAIL_CONTENT"), userName, values);
				if(PUSH.contains(id))
				{
					PNEnrollmentHandler.pushNotification(domainName, userName, text, values.get("EXEMPTED_DEVICE"));
				}
				else if(SMS.contains(id))
				{
					status = sendSMS(getAddress(values, "mobileNumber", domainName, userName, "mobile"), text);
				}
				else
				{
					status = sendMail(getAddress(values, "emailAddress", domainName, userName, "mail"), fill((String) notification.get("SUBJECT"), userName, values), text);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Notifications of policy " + policyId + " not sent", e);
		}
		return status;
	}

	/** The address the values name under the key, else the user's directory attribute (null when there is none). */
	private static String getAddress(Hashtable values, String key, String domainName, String userName, String attribute) throws Exception
	{
		if(values.get(key) != null)
		{
			return (String) values.get(key);
		}
		Properties user = UserUtil.getUserObjectDetails(userName, domainName, new String[]{attribute});
		return user == null ? null : user.getProperty(attribute);
	}

	/** The text with each %name% replaced by the value of that name (%userName% by the user). */
	private static String fill(String text, String userName, Hashtable values)
	{
		String filled = text == null ? "" : text.replace("%userName%", userName);
		for(Object name : values.keySet())
		{
			filled = filled.replace("%" + name + "%", String.valueOf(values.get(name)));
		}
		return filled;
	}

	private static String sendMail(String to, String subject, String content) throws Exception
	{
		HashMap mail = new HashMap();
		mail.put("MAIL_SUBJECT", subject);
		mail.put("MAIL_CONTENT", content);
		mail.put("MAIL_IDS", to == null ? new String[0] : to.split(","));
		return SendMailAPI.getInstance().sendMail(mail, new Hashtable(), ServerUtil.getMailServerSettings());
	}

	/**
	 * Posts the number and the text (in the gateway's NUMBER_PARAM and MESSAGE_PARAM, with its further
	 * PARAMS) to the URL of the stored SMS gateway, and counts it as sent through SELECTED_PROVIDER.
	 */
	private static String sendSMS(String number, String text)
	{
		try
		{
			JSONObject gateway = ServerUtil.getSMSSettings();
			if(number == null || gateway.isNull("SELECTED_PROVIDER"))
			{
				return SMS_NOT_SENT;
			}
			JSONObject params = gateway.has("PARAMS") ? new JSONObject(gateway.getJSONObject("PARAMS").toString()) : new JSONObject();
			params.put(gateway.optString("NUMBER_PARAM", "to"), number);
			params.put(gateway.optString("MESSAGE_PARAM", "text"), text);
			StringBuilder body = new StringBuilder();
			for(Iterator names = params.keys(); names.hasNext();)
			{
				String name = (String) names.next();
				body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(params.getString(name), "UTF-8"));
			}
			int code = post(gateway.getString("URL"), body.toString(), new ByteArrayOutputStream());
			if(code / 100 != 2)
			{
				logger.warning("The SMS gateway answered " + code);
				return SMS_NOT_SENT;
			}
			String provider = gateway.getString("SELECTED_PROVIDER");
			ADSMPersUtil.updateSyMParameter("SMS_SENT_COUNT_" + provider, String.valueOf(ServerUtil.getSMSSentCount(provider) + 1));
			return SMS_SENT;
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "The SMS was not sent", e);
			return SMS_NOT_SENT;
		}
	}

	/** Sends the new password to the user (reset notifications 1 by mail and 6 by SMS): {MAIL, SMS} status keys. */
	public static JSONObject sendPassword(String domainName, String userName, Long policyId, Hashtable values) throws Exception
	{
		return sendPair(domainName, userName, policyId, RESET_PASSWORD_MAIL, RESET_PASSWORD_SMS, values);
	}

	private static JSONObject sendPair(String domainName, String userName, Long policyId, Long mailId, Long smsId, Hashtable values) throws Exception
	{
		JSONObject status = new JSONObject();
		status.put("MAIL", sendNotification(domainName, userName, policyId, new ArrayList<Long>(Arrays.asList(mailId)), values));
		status.put("SMS", sendNotification(domainName, userName, policyId, new ArrayList<Long>(Arrays.asList(smsId)), values));
		return status;
	}

	/** Tells the user that the enrolment is complete (notifications 13 by mail and 14 by SMS): {MAIL, SMS} status keys. */
	public static JSONObject sendEnrolledAcknowledgement(HttpServletRequest request, Long policyId, String domainName, String loginName) throws Exception
	{
		Hashtable values = new Hashtable();
		values.put("dateTime", new Date().toString());
		return sendPair(domainName, loginName, policyId, ENROLLED_MAIL, ENROLLED_SMS, values);
	}

	/** Mails the administrator (ADMIN_MAIL_ID of the mail settings) of the user's action when the policy's notification 9 is on. */
	public static void sendMailToAdmin(String domainName, String userName, Long policyId, Hashtable values)
	{
		try
		{
			Hashtable mailValues = new Hashtable(values);
			mailValues.put("emailAddress", ServerUtil.getMailServerSettings().getProperty("ADMIN_MAIL_ID"));
			sendNotification(domainName, userName, policyId, new ArrayList<Long>(Arrays.asList(ADMIN_MAIL)), mailValues);
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "No mail to the administrator", e);
		}
	}

	/**
	 * Calls the help-desk REST API at URLSTRING: posts TECHNICIAN_KEY, OPERATION_NAME and mailText (as
	 * INPUT_DATA). Returns STATUS (success or failed) and MESSAGE, the answer's body.
	 */
	public static Properties callSDPAPI(Properties request)
	{
		Properties result = new Properties();
		try
		{
			String body = "TECHNICIAN_KEY=" + URLEncoder.encode(request.getProperty("TECHNICIAN_KEY", ""), "UTF-8") + "&OPERATION_NAME=" + URLEncoder.encode(request.getProperty("OPERATION_NAME", ""), "UTF-8")
				+ "&INPUT_DATA=" + URLEncoder.encode(request.getProperty("mailText", ""), "UTF-8");
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			boolean ok = post(request.getProperty("URLSTRING"), body, answer) / 100 == 2;
			result.setProperty("STATUS", ok ? "success" : "failed");
			result.setProperty("MESSAGE", answer.toString("UTF-8"));
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "The help-desk call failed", e);
			result.setProperty("STATUS", "failed");
			result.setProperty("MESSAGE", "failed");
		}
		return result;
	}

	/** Posts the form to the URL; the answer's body goes to the stream. Returns the HTTP status. */
	public static int post(String url, String form, ByteArrayOutputStream answer) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try(OutputStream out = c.getOutputStream())
		{
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		int code = c.getResponseCode();
		try(InputStream in = code / 100 == 2 ? c.getInputStream() : c.getErrorStream())
		{
			byte[] buffer = new byte[4096];
			for(int n; in != null && (n = in.read(buffer)) > 0;)
			{
				answer.write(buffer, 0, n);
			}
		}
		return code;
	}
}
