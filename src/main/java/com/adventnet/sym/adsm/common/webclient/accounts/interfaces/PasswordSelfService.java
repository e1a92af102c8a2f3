package com.adventnet.sym.adsm.common.webclient.accounts.interfaces;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * You can use this interface for password recovery
 */
public interface PasswordSelfService {
/**
 * @param req for getting all parameters
 * @return the jsonObject with the result
 */
    public JSONObject excute(HttpServletRequest req) throws Exception;
}
