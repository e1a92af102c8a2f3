/*
 * Contract for enrollment, where one method runs the step for a request and another registers it,
 * and both return JSON.
 */
package com.adventnet.sym.adsm.common.webclient.selfservice.interfaces;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public interface Enrollment {

	public org.json.JSONObject excute(HttpServletRequest request) throws JSONException;
	public org.json.JSONObject register(HttpServletRequest request) throws JSONException;

}
