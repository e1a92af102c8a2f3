/*
 * Contract for one change-password step that takes the servlet request and response and returns
 * its outcome as JSON.
 */
package com.adventnet.sym.adsm.common.webclient.selfservice.interfaces;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public interface ChangePassword {

	public JSONObject excute(HttpServletRequest request, HttpServletResponse response) throws Exception;

}
