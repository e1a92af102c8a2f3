package com.adventnet.sym.adsm.common.webclient.accounts.interfaces;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * You can use this interface to verify the user
 */
public interface VerifyUser {
/**
 * @param req for getting all parameters
 * @param linuxBox the value to verify the user against
 * @return the jsonObject with the verification result
 */
    public JSONObject excute(HttpServletRequest req, String linuxBox) throws Exception;

}
