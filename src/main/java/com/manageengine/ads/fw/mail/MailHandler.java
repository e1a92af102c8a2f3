package com.manageengine.ads.fw.mail;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import org.json.JSONObject;

public class MailHandler
{
	private static final String[] SETTINGS = {"MAIL_SERVER", "MAIL_PORT", "ADMIN_MAIL_ID"};

	/** The mail server settings (parameters MAIL_SERVER, MAIL_PORT, ADMIN_MAIL_ID); empty when no mail server is set. */
	public static JSONObject getMailSettings() throws Exception
	{
		JSONObject settings = new JSONObject();
		if(ADSMPersUtil.getSyMParameter("MAIL_SERVER") != null)
		{
			for(String name : SETTINGS)
			{
				settings.put(name, ADSMPersUtil.getSyMParameter(name));
			}
		}
		return settings;
	}
}
