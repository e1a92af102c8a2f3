package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import javax.servlet.http.HttpServletRequest;

/** A failure whose message is a resource key of the program's texts. */
public class ADSSPException extends Exception
{
	public ADSSPException(String messageKey)
	{
		super(messageKey);
	}

	/** The message in the language of the request. */
	public String getMessage(HttpServletRequest request)
	{
		return ResourceBundleMgr.getInstance().getBundle(request).getString(getMessage());
	}
}
