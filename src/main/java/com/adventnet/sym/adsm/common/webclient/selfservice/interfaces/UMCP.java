package com.adventnet.sym.adsm.common.webclient.selfservice.interfaces;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/** The forced password change at logon ("user must change password") of a user who is not signed in. */
public interface UMCP
{
	public JSONObject changePassword(HttpServletRequest request, HttpServletResponse response) throws Exception;

	public void fillRequest(HttpServletRequest request, JSONObject responseObj) throws Exception;
}
