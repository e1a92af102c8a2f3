package com.manageengine.ads.fw.mail;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;

public class MailAction
{
	/**
	 * Sends SUBJECT and MESSAGE (HTML when ENABLE_HTML_FORMAT) of mailProps through the server of
	 * serverProps (MAIL_SERVER, MAIL_PORT) from and to its ADMIN_MAIL_ID, which may list several
	 * addresses separated by commas.
	 */
	public static void sendMail(JSONObject mailProps, JSONObject serverProps) throws Exception
	{
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", serverProps.getString("MAIL_SERVER"));
		props.setProperty("mail.smtp.port", serverProps.optString("MAIL_PORT", "25"));
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		InternetAddress[] recipients = InternetAddress.parse(serverProps.getString("ADMIN_MAIL_ID"));
		message.setFrom(recipients[recipients.length - 1]);
		message.setRecipients(Message.RecipientType.TO, recipients);
		message.setSubject(mailProps.getString("SUBJECT"), "UTF-8");
		message.setText(mailProps.getString("MESSAGE"), "UTF-8", mailProps.optBoolean("ENABLE_HTML_FORMAT") ? "html" : "plain");
		Transport.send(message);
	}
}
