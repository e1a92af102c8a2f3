package com.manageengine.ads.fw.alarm;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.ads.fw.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.i18n.I18N;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.mail.MailAction;
import com.manageengine.ads.fw.mail.MailHandler;

import java.text.MessageFormat;

import org.json.JSONObject;

public class LicenseExpiryAlarm
{
	/**
	 * Mails the licence contact and the administrator how many days the licence has left, or,
	 * for the free edition (F), that the licence has expired. That mail goes once: it sets the
	 * parameter IS_EXPIRED_MAIL_SENT, and without resend nothing is sent once it is set. Nothing is
	 * sent when no mail server is set.
	 */
	public static void triggerMail(boolean resend) throws Exception
	{
		JSONObject details = LicenseManager.getLicenseDetails();
		boolean expired = "F".equals(details.getString("LICENSE_TYPE_CODE"));
		JSONObject serverProps = MailHandler.getMailSettings();
		if(serverProps.length() == 0 || (expired && !resend && "true".equals(ADSMPersUtil.getSyMParameter("IS_EXPIRED_MAIL_SENT"))))
		{
			return;
		}
		if(details.has("LICENSE_MAIL_ID"))
		{
			serverProps.put("ADMIN_MAIL_ID", details.getString("LICENSE_MAIL_ID") + "," + serverProps.getString("ADMIN_MAIL_ID"));
		}
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		String key = expired ? "adssp.license.expiry_alarm.expired" : "adssp.license.expiry_alarm.expires";
		JSONObject mailProps = new JSONObject();
		Object[] values = {details.getString("PRODUCT_NAME"), details.getLong("DAYS_TO_EXPIRE")};
		mailProps.put("SUBJECT", MessageFormat.format(rb.getString(key + "_sub"), values));
		mailProps.put("MESSAGE", MessageFormat.format(rb.getString(key + "_body"), values));
		MailAction.sendMail(mailProps, serverProps);
		if(expired)
		{
			ADSMPersUtil.updateSyMParameter("IS_EXPIRED_MAIL_SENT", "true");
		}
	}
}
