package com.adventnet.sym.adsm.common.server.mail;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** Sends mails through a mail server. */
public class SendMailAPI
{
	private static final SendMailAPI INSTANCE = new SendMailAPI();
	private static Logger logger = Logger.getLogger(SendMailAPI.class.getName());

	public static SendMailAPI getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Sends MAIL_SUBJECT and MAIL_CONTENT (HTML) of the mail to its MAIL_IDS (String[]) with the
	 * attachments (name to File) through the server of the settings (MAIL_SERVER, MAIL_PORT), from its
	 * ADMIN_MAIL_ID (the first of a list). Returns the status key: mail_sent_success, or mail_not_sent.
	 */
	public String sendMail(HashMap mail, Hashtable attachments, Properties settings)
	{
		try
		{
			Properties props = new Properties();
			props.setProperty("mail.smtp.host", settings.getProperty("MAIL_SERVER"));
			props.setProperty("mail.smtp.port", settings.getProperty("MAIL_PORT", "25"));
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(InternetAddress.parse(settings.getProperty("ADMIN_MAIL_ID"))[0]);
			for(String to : (String[]) mail.get("MAIL_IDS"))
			{
				message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			}
			message.setSubject((String) mail.get("MAIL_SUBJECT"), "UTF-8");
			Multipart parts = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText((String) mail.get("MAIL_CONTENT"), "UTF-8", "html");
			parts.addBodyPart(text);
			for(Object name : attachments.keySet())
			{
				MimeBodyPart attachment = new MimeBodyPart();
				attachment.attachFile((File) attachments.get(name));
				attachment.setFileName((String) name);
				parts.addBodyPart(attachment);
			}
			message.setContent(parts);
			Transport.send(message);
			return "adssp.common.text.mail_sent_success";
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "The mail was not sent", e);
			return "adssp.common.text.mail_not_sent";
		}
	}
}
