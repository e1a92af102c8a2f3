/*
 * Handles admin requests that configure per-application host connections. Each public method is a
 * dispatch target that reads request parameters and calls the IAM handler classes, then either
 * forwards to a JSP view or writes JSON or text straight to the response and returns null. Saving
 * goes through update, which builds a host JSON, checks that SSO is configured only once per
 * provider, may call the app's authenticate method by reflection, stores the host, and then
 * rewrites its policy links and auto-link flag in addLinkedAccountDetails. Most flows end in view
 * or edit, which rebuild the page from the APP_ID, APP_NAME and TYPE parameters, so those must
 * still be present on the request.
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.AdminHandler;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.configuration.PasswordSyncHandler;
import com.adventnet.sym.adsm.common.server.selfservice.LinkAccountsHandler;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.HtmlUtil;
import com.manageengine.ads.fw.iamapps.handler.IAMAccountHandler;
import com.manageengine.ads.fw.iamapps.handler.IAMAppHandler;
import com.manageengine.ads.fw.iamapps.handler.IAMAttributeHandler;
import com.manageengine.ads.fw.iamapps.handler.sso.SSOSAMLHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.MultipartRequestWrapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Struts picks the method to run from the request's dispatch parameter, so every public method
 * here shares the DispatchAction signature.
 */
public class IAMAction extends DispatchAction {

    private static Logger logger = Logger.getLogger(IAMAction.class.getName());
    /**
     * Static, so one value is shared by every request and thread; update overwrites it on each
     * save.
     */
    public static boolean authResponse = false;

    /**
     * Streams the certificate through downloadHelper and then asks the mapping for a null forward
     * name, because the body has already been written to the response. Any exception is only
     * printed, so the client may receive a partial or empty file.
     */
    public ActionForward downloadCertificate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            response = downloadHelper(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);

    }

    /**
     * Sends the file as a binary attachment and returns the same response object it was given.
     */
    public static HttpServletResponse downloadHelper(HttpServletResponse response) throws Exception {

        FileInputStream in = null;
        ServletOutputStream outStream = null;
        // The output stream is obtained before the try block, so if getOutputStream throws, the
        // exception leaves this method and nothing in the finally block runs.
        outStream = response.getOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(outStream);

        try {
            // The path is relative to the process working directory, which resolves to a conf
            // folder that is a sibling of that directory.
            String filePath = ".." + File.separator + "conf" + File.separator + "rsacert.pem";
            File file = new File(filePath);

            response.setContentType("application/octet-stream");
            // The content length is taken from the file size before reading; a missing file has
            // length 0, and the FileInputStream constructor then throws FileNotFoundException.
            response.setContentLength((int) file.length());
            response.setHeader("Content-Disposition", "attachment;filename=\"rsacert.pem\"");

            in = new FileInputStream(file);
           
            // The buffer is sized to the whole file, and a single read call fills it before the
            // bytes are written out.
            byte[] sendData = new byte[(int)file.length()];
            in.read(sendData);
           
            bos.write(sendData, 0, sendData.length);
            bos.flush();
            response.flushBuffer();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The streams are closed only when the output stream was obtained; the input stream is
            // closed last and only if it was opened.
            if (outStream != null) {
                outStream.close();
                bos.close();
                if (in != null) {
                    in.close();
                }
            }
        }
        return response;
    }

    /**
     * Builds the add-host page. The forward name is APP_NAME + "Config" + TYPE; for example
     * APP_NAME=abc and TYPE=Edit give "abcConfigEdit". Without both APP parameters it falls back
     * to "providerList" + TYPE.
     */
    public ActionForward add(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String frwd = "providerList";
        if (request.getParameter("APP_ID") != null && request.getParameter("APP_NAME") != null) {
            frwd = request.getParameter("APP_NAME") + "Config";
            Long appId = Long.parseLong(request.getParameter("APP_ID"));
            // getHosts is called partly for its side effects on the request (domain and error
            // attributes for app 13). A non-null result only marks that hosts already exist for
            // this app.
            JSONObject hosts = getHosts(Long.valueOf(appId), request);
            if (hosts != null) {
                request.setAttribute("ADDITIONAL_SYSTEM", true);
            }
        }
        if (request.getParameter("TYPE") != null) {
            frwd = frwd + request.getParameter("TYPE");
        }
        // These attributes make the shared JSP show the policy picker and run the client-side
        // validatePolicies check before submitting.
        request.setAttribute("POLICIES", PolicyHandler.getAllPolicies());
        request.setAttribute("ENABLE_CUSTOM_OPTIONS", "true");
        request.setAttribute("CUSTOM_OPTIONS_URL", "/jsp/configuration/AvailablePolicies.jsp");
        request.setAttribute("ENABLE_CUSTOM_METHOD_VALIDATION", "true");
        request.setAttribute("CUSTOM_METHOD_NAME", "validatePolicies");
        request.setAttribute("UI_TYPE", "flat");
        SSOSAMLHandler.fillSAMLDetails(request, AdminHandler.getAccessURL());
        return mapping.findForward(frwd);
    }

    /**
     * Loads the stored host and its linked policies into request attributes, then delegates to
     * add, which still needs the APP_ID and APP_NAME request parameters to choose the forward.
     */
    public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (request.getParameter("APP_CONFIG_ID") != null) {
            try {
                long appConfigId = Long.valueOf(request.getParameter("APP_CONFIG_ID"));
                JSONObject host = IAMAppHandler.getHostDetails(appConfigId);
                request.setAttribute("HOST", host);
                request.setAttribute("POLICIES", PolicyHandler.getAllPolicies());
                request.setAttribute("EDIT_POLICY", true);
                JSONArray policies = getLinkedPolicies(appConfigId);
                // Returned hosts are ignored; the call sets the same per-app request attributes
                // that add would set.
                getHosts(Long.parseLong(host.getString("APP_ID")), request);
                request.setAttribute("EDIT_POLICY_DETAILS", policies);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return add(mapping, form, request, response);
    }

    /**
     * With APP_ID and APP_NAME, shows the host list ("providerList") when the app has hosts,
     * otherwise the app's config page. Without them, it fills and shows the list of all apps.
     */
    public ActionForward view(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String frwd = "IAMAppList";
        if (request.getParameter("APP_ID") != null && request.getParameter("APP_NAME") != null) {
            Long appId = Long.parseLong(request.getParameter("APP_ID"));
            String appName = request.getParameter("APP_NAME");
            frwd = appName + "Config";
            request.setAttribute("POLICIES", PolicyHandler.getAllPolicies());

            JSONObject hosts = getHosts(appId, request);
            if (hosts != null) {
                request.setAttribute("HOSTS", hosts);
                frwd = "providerList";
            }
        } else {
            IAMAppHandler.fillAppDetails(request, AdminHandler.getAccessURL());
        }
        // TYPE is appended to whichever forward was chosen, so "providerList" + "X" must also
        // exist in the mapping.
        if (request.getParameter("TYPE") != null) {
            frwd = frwd + request.getParameter("TYPE");
        }
        SSOSAMLHandler.fillSAMLDetails(request, AdminHandler.getAccessURL());
        
        request.setAttribute("ENABLE_CUSTOM_OPTIONS", "true");
        request.setAttribute("CUSTOM_OPTIONS_URL", "/jsp/configuration/AvailablePolicies.jsp");
        request.setAttribute("ENABLE_CUSTOM_METHOD_VALIDATION", "true");
        request.setAttribute("CUSTOM_METHOD_NAME", "validatePolicies");
        request.setAttribute("UI_TYPE", "flat");
        request.setAttribute("BASE_URL", ClientUtil.getBaseURL(request));
        return mapping.findForward(frwd);
    }

    /**
     * Adds or updates one host configuration. Any exception, including one thrown by the app's
     * authenticate method, is turned into an eSTATUS message and the edit page is shown again with
     * the partly built host.
     */
    public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject host = new JSONObject();
        String operation = "add";
        try {
            long pId = Long.parseLong(request.getParameter("APP_ID"));

            host.put("APP_ID", request.getParameter("APP_ID"));
            String hostname = request.getParameter("HOST_NAME");
            host.put("HOST_NAME", request.getParameter("HOST_NAME"));
            host.put("DESCRIPTION", request.getParameter("DESCRIPTION"));
            String username = "";
            String password = "";
            if (request.getParameter("USER_NAME") != null && request.getParameter("PASSWORD") != null) {
                username = request.getParameter("USER_NAME");
                password = request.getParameter("PASSWORD");
            }
            host.put("USER_NAME", username);
            host.put("PASSWORD", password);
            // Raw, not yet URL-decoded PARAMS text, so later checks such as contains("SSO") look
            // for substrings in the encoded form. If PARAMS is absent, those later contains calls
            // throw and the catch below handles it.
            String modules = request.getParameter("PARAMS");
            // POLICY must be present, or the split throws and the request ends in the error path.
            String[] policyArray = request.getParameter("POLICY").split(",");
            JSONArray policy_array = new JSONArray();
            // A blank POLICY splits into one empty element, which is skipped. For example, ""
            // gives no policies while "4,9" gives ["4","9"].
            if (!(policyArray.length == 0) && !(policyArray.length == 1 && policyArray[0].length() == 0)) {
                for (int i = 0; i < policyArray.length; i++) {
                    policy_array.put(policyArray[i]);
                }
            }
            // No explicit policies means the host is assigned all policies;
            // addLinkedAccountDetails later narrows this to the user's policies when needed.
            if (policy_array != null && policy_array.length() != 0) {
                host.put("ASSIGN_ALL_POLICIES", false);
                host.put("POLICY", policy_array);
                request.setAttribute("HOST", host);
            } else {
                host.put("ASSIGN_ALL_POLICIES", true);
            }
            host.put("AUTO_LINK_USER", "true");

			// For multipart posts, the wrapper is replaced by the underlying request before the
			// uploaded key is read, and all later getParameter calls go to that underlying
			// request.
			if (request instanceof MultipartRequestWrapper) {
                request = (HttpServletRequest) ((MultipartRequestWrapper) request).getRequest();
                File keyFile = ClientUtil.getFileFromRequest(request, "P12_KEY");
                if (keyFile != null) {
                    logger.log(Level.INFO, "Moving key to bin as gappskey.p12");
                    // The stored key location returned by storeFile is kept on the host, and
                    // moveP12Key relocates the key once the new config id is known.
                    host.put("P12_KEY", HtmlUtil.storeFile(keyFile, "gappskey.p12", "../../bin/GoogleApps/"));
                }
            }
            
            if(request.getParameter("PARAMS") != null && !request.getParameter("PARAMS").equalsIgnoreCase("")) {
            	// PARAMS arrives URL-encoded, so it is decoded before parsing. The host's
            	// AUTO_LINK_USER is copied into it so the stored params carry the same flag.
            	JSONObject params = new JSONObject(StrUtil.decodeURIComponent(request.getParameter("PARAMS")));
            	params.put("AUTO_LINK_USER", host.get("AUTO_LINK_USER"));
            	host.put("PARAMS", params);
            }
            
            if(request.getParameter("AUTH_TOKEN") != null) {
            	host.put("AUTH_TOKEN", request.getParameter("AUTH_TOKEN"));
            }else {
            	// With no token, the literal string "null" is stored rather than a JSON null.
            	host.put("AUTH_TOKEN", "null");
            }
            
            if (request.getParameter("APP_CONFIG_ID") != null) {
                host.put("APP_CONFIG_ID", request.getParameter("APP_CONFIG_ID"));
                // On update the auto-link flag is forced to "true" when the submitted MODULES
                // include SSO; otherwise it keeps the stored setting. This needs PARAMS with a
                // MODULES key, or getJSONObject/getString throw.
                host.put("AUTO_LINK_USER", host.getJSONObject("PARAMS").getString("MODULES").contains("SSO") ? "true" : IAMAccountHandler.isAutoLinked(Long.parseLong(request.getParameter("APP_CONFIG_ID"))));
                operation = "update";
            }
            // The app's registered authentication class is loaded and created through its
            // no-argument constructor, and its authenticate(JSONObject) method is looked up before
            // any SSO or save checks run.
            JSONObject classDet = IAMAppHandler.getClassLocationInJSON(pId, "AUTHENTICATION");
            String authClassLoc = (String) classDet.get("CLASS_LOCATION");
            String providerName = (String) classDet.get("PROVIDER_NAME");
            logger.log(Level.INFO, "class loading for authentication " + authClassLoc);
            Class cloudHandler = Class.forName(authClassLoc);
            Object cHandler = cloudHandler.newInstance();
            Method method = cHandler.getClass().getMethod("authenticate", JSONObject.class);
            
            // SSO may be enabled for only one configuration per provider. A save is rejected when
            // it newly adds SSO while the provider already has SSO enabled; an update whose stored
            // MODULES already contain SSO skips this check.
            if(operation.equals("update")) {
                JSONObject jOb = IAMAppHandler.getHostDetails(Long.parseLong(request.getParameter("APP_CONFIG_ID")));
                boolean ssoConfigExists = jOb.has("MODULES") && jOb.getString("MODULES").contains("SSO") ? true : false;
                if(!ssoConfigExists && modules.contains("SSO")) {
                    if(SSOSAMLHandler.isSSOModuleEnabled(providerName)) {
                        request.setAttribute("eSTATUS", "adssp.config.admin_tools.sso.config_already_exists");
                        logger.log(Level.INFO, "This app config Id doesnt has SSO and but another configuration already exists");
                        return view(mapping, form, request, response);
                    }
                }
            } else {
                if(modules.contains("SSO")) {
                    if(SSOSAMLHandler.isSSOModuleEnabled(providerName)) {
                        request.setAttribute("eSTATUS", "adssp.config.admin_tools.sso.config_already_exists");
                        logger.log(Level.INFO, "SSO configuration already exists and this is a new addition");
                        return view(mapping, form, request, response);
                    }
                }
            }
            
            // The remote credentials are checked only when PASSWORD_SYNC is among the modules.
            // When the reflective call fails, the app's exception arrives wrapped, and the catch
            // unwraps it with getCause.
            if (!modules.contains("PASSWORD_SYNC")) {
                authResponse = true;
            } else {
                authResponse = (boolean) method.invoke(cHandler, host);
            }
            
            // A duplicate host name blocks only new additions; an update may keep the same host
            // name.
            if (IAMAppHandler.isDomainExists(pId, hostname) && !operation.equalsIgnoreCase("update")) {
                request.setAttribute("eSTATUS", "adssp.config.admin_tools.pwd_sync.domain_already_exists");
            } else {
                // Saves the host and gets its config id, rewrites policy links and the auto-link
                // flag, and then maps sAMAccountName as the first account-matching attribute.
                Long cId = IAMAppHandler.addHostDetails(host);
                addLinkedAccountDetails(cId, host);
                Long attrId = IAMAttributeHandler.getAttributeId("sAMAccountName");
                IAMAccountHandler.mapAccDetails(cId, attrId.toString(), 1L);
                
                // Google app: move the uploaded p12 key for the new config
                if (request.getParameter("APP_NAME").equals("google") && !operation.equalsIgnoreCase("update") ) {
                    logger.log(Level.INFO, "Converting p12 key to pid " + cId);
                    IAMAppHandler.moveP12Key(cId.toString());
                }

                // The key becomes "...add_host_success" or "...update_host_success" depending on
                // the operation.
                request.setAttribute("sSTATUS", "adssp.config.admin_tools.pwd_sync." + operation + "_host_success");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Reflection wraps the app's exception, so its cause carries the app's message.
            // String.valueOf turns a missing message into "null", which is not valid JSON.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            String eMsg = String.valueOf(cause.getLocalizedMessage());
            logger.log(Level.INFO, "Error response from app " + eMsg);
            // Apps may report errors as JSON with an ERROR_CODE, which is translated to a resource
            // key; any other message is shown as it is.
            if (isJSONValid(eMsg)) {
                JSONObject errorMsg = new JSONObject(eMsg);
                String errMsg = setADSSPErrorMessage(errorMsg.getString("ERROR_CODE"));
                request.setAttribute("eSTATUS", errMsg);
            } else {
                request.setAttribute("eSTATUS", eMsg);
            }
            request.setAttribute("HOST", host);
            return edit(mapping, form, request, response);
        }
        return view(mapping, form, request, response);
    }

    /**
     * Deletes either the single APP_CONFIG_ID or every checked HOST value. Afterwards the app's
     * host list is shown, or the app list when no hosts remain.
     */
    public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String forwardPage = "IAMAppList";
        JSONArray cId = new JSONArray();
        try {
            if (request.getParameter("APP_CONFIG_ID") != null) {
                cId.put(Long.valueOf(request.getParameter("APP_CONFIG_ID")));
            } else {
                cId = new JSONArray(request.getParameterValues("HOST"));
            }
            PasswordSyncHandler.deleteHost(cId);
            request.setAttribute("sSTATUS", "adssp.config.admin_tools.pwd_sync.delete_host_success");
        } catch (Exception e) {
            request.setAttribute("eSTATUS", "adssp.config.admin_tools.pwd_sync.delete_host_failure");
            e.printStackTrace();
        }
        // APP_ID must be present even after a failed delete, or Long.valueOf throws out of this
        // method.
        JSONObject hosts = getHosts(Long.valueOf(request.getParameter("APP_ID")), request);
        Long.valueOf(request.getParameter("APP_ID"));
        if (null != hosts) {
            request.setAttribute("HOSTS", hosts);
            request.setAttribute("POLICIES", PolicyHandler.getAllPolicies());
            forwardPage = "providerList";
        } else {
            IAMAppHandler.fillAppDetails(request, AdminHandler.getAccessURL());
        }
        return mapping.findForward(forwardPage);
    }

    /**
     * Writes the app's hosts as JSON with a CONFIGS array of their keys, the config ids, and
     * returns null because the response is already written.
     */
    public ActionForward getConfigDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long appId = Long.parseLong(request.getParameter("APP_ID"));
        JSONObject configDetails = IAMAppHandler.getHosts(appId);
        JSONArray appConfigIds = new JSONArray();
        if (configDetails == null) {
            configDetails = new JSONObject();
            // With no hosts, the null array makes org.json's put remove CONFIGS, so the client
            // receives an empty object.
            appConfigIds = null;
        }
        Iterator keys = configDetails.keys();
        while (keys.hasNext() == true) {
            String cId = (String) keys.next();
            appConfigIds.put(cId);
        }
        configDetails.put("CONFIGS", appConfigIds);
        response.getWriter().write(configDetails.toString());
        return null;
    }

    /**
     * Returns the mapped attributes plus the auto-link flag and the number of entries under
     * ATTRIBUTES.
     */
    public ActionForward getAccMappingDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long appConfigId = Long.parseLong(request.getParameter("APP_CONFIG_ID"));
        JSONObject attributes = IAMAccountHandler.getMappedAttributes(appConfigId);
        attributes.put("IS_AUTO_LINKED", IAMAccountHandler.isAutoLinked(appConfigId));
        int count = attributes.getJSONObject("ATTRIBUTES").length();
        attributes.put("ATTRIBUTES_COUNT", count);
        response.getWriter().write(attributes.toString());
        return null;
    }

    /**
     * APP_CONFIG_IDS is a comma-separated list wrapped in brackets to parse as a JSON array; for
     * example, "4,7" becomes [4,7]. Boolean.valueOf is true only for "true" in any case, so a
     * missing STATUS disables the hosts.
     */
    public ActionForward setStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONArray appConfigIds = new JSONArray();
        if (request.getParameter("APP_CONFIG_IDS") != null) {
            appConfigIds = new JSONArray("[" + request.getParameter("APP_CONFIG_IDS") + "]");
        } else {
            Long appConfigId = Long.parseLong(request.getParameter("APP_CONFIG_ID"));
            appConfigIds.put(appConfigId);
        }
        IAMAppHandler.setHostStatus(appConfigIds, Boolean.valueOf(request.getParameter("STATUS")));
        return view(mapping, form, request, response);
    }

    /**
     * Without APP_CONFIG_IDS, an empty array is passed to deleteHosts. If hosts remain, view
     * rebuilds the page from the APP_ID and APP_NAME parameters; otherwise the full app list is
     * shown.
     */
    public ActionForward deleteHosts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONArray appConfigIds = new JSONArray();
        request.setAttribute("POLICIES", PolicyHandler.getAllPolicies());
        if (request.getParameter("APP_CONFIG_IDS") != null) {
            appConfigIds = new JSONArray("[" + request.getParameter("APP_CONFIG_IDS") + "]");
        }
        IAMAppHandler.deleteHosts(appConfigIds);
        JSONObject hosts = IAMAppHandler.getHosts(Long.valueOf(request.getParameter("APP_ID")));
        if (hosts != null) {
            return view(mapping, form, request, response);
        }
        IAMAppHandler.fillAppDetails(request, AdminHandler.getAccessURL());
        return mapping.findForward("IAMAppList");
    }

    /**
     * Replaces a config's account-matching attributes in their submitted order and writes
     * "success" or "error" as plain text.
     */
    public ActionForward updateAccMappingDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long appId = Long.parseLong(request.getParameter("APP_ID"));
        Long appConfigId = Long.parseLong(request.getParameter("APP_CONFIG_ID"));
        String autoLink = request.getParameter("AUTO_LINK_USER");
        String mappingSchema = request.getParameter("AD_ACC_FORMAT");
        logger.log(Level.INFO, "APPID : " + appId + "   MAPPING_SCHEMA : " + mappingSchema);
        // Attribute names are joined with ";;;". For example, "mail;;;sAMAccountName" maps mail as
        // order 1 and sAMAccountName as order 2.
        String[] attribs = mappingSchema.split(";;;");
        boolean isAutoLinked = Boolean.parseBoolean(autoLink);
        String modules = IAMAccountHandler.getParamForProvider("MODULES", appConfigId);
        // SSO configurations must stay auto-linked, so switching auto-link off is refused before
        // any mapping is touched.
        if (!(isAutoLinked) && modules.contains("SSO")) {
            response.getWriter().write("error");
        } else {
            // Old mappings are flushed first so the loop rewrites a complete, freshly numbered
            // set.
            IAMAccountHandler.flushMapDetails(appConfigId);
            for (int i = 0; i < attribs.length; i++) {
                Long attrId = IAMAttributeHandler.getAttributeId(attribs[i]);
                IAMAccountHandler.mapAccDetails(appConfigId, attrId.toString(), i + 1L);
            }
            IAMAccountHandler.setAutoLink(autoLink, appConfigId);
            response.getWriter().write("success");
        }
        return null;
    }

    /**
     * Accepts text that parses as either a JSON object or a JSON array. Other runtime failures are
     * printed and also count as invalid.
     */
    public static boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Translates a numeric error code from an app into a resource key. The string is parsed, so
     * leading zeros do not matter: "00012" and "12" both map to system_unreachable. An unmatched
     * code returns "", and a non-numeric code throws NumberFormatException.
     */
    public static String setADSSPErrorMessage(String errorCode) {
        String adsspKey = "";
        Long errCode = Long.parseLong(errorCode);
        // The Long is unboxed for ==, so the comparison is by value.
        if (errCode == Long.parseLong("00001")) {
            adsspKey = "adssp.nonad.pwdsync.power_shell_error";
        } else if (errCode == Long.parseLong("00002")) {
            adsspKey = "adssp.nonad.pwdsync.invalid_credential";
        } else if (errCode == Long.parseLong("00003")) {
            adsspKey = "adssp.nonad.pwdsync.enable_api";
        } else if (errCode == Long.parseLong("00004")) {
            adsspKey = "adssp.nonad.pwdsync.proxy_error_details";
        } else if (errCode == Long.parseLong("00005")) {
            adsspKey = "adssp.nonad.pwdsync.proxy_error_message";
        } else if (errCode == Long.parseLong("00006")) {
            adsspKey = "adssp.nonad.pwdsync.error_in_domain_name";
        } else if (errCode == Long.parseLong("00007")) {
            adsspKey = "adssp.nonad.pwdsync.invalid_credential";
        } else if (errCode == Long.parseLong("00008")) {
            adsspKey = "adssp.nonad.pwdsync.access_denied";
        } else if (errCode == Long.parseLong("00009")) {
            adsspKey = "adssp.nonad.pwdsync.internal_error";
        } else if (errCode == Long.parseLong("00010")) {
            adsspKey = "adssp.nonad.pwdsync.no_certificate_installed";
        } else if (errCode == Long.parseLong("00011")) {
            adsspKey = "adssp.nonad.pwdsync.certificate_installed_needed_restart";
        } else if (errCode == Long.parseLong("00012")) {
            adsspKey = "adssp.nonad.pwdsync.system_unreachable";
        } else if (errCode == Long.parseLong("00013")) {
            adsspKey = "adssp.nonad.pwdsync.user_not_found";
        } else if (errCode == Long.parseLong("00014")) {
            adsspKey = "adssp.nonad.pwdsync.email_not_valid";
        } else if (errCode == Long.parseLong("00015")) {
            adsspKey = "adssp.nonad.pwdsync.invalid_password";
        } else if (errCode == Long.parseLong("00016")) {
            adsspKey = "adssp.nonad.pwdsync.user_id_disabled";
        } else if (errCode == Long.parseLong("00017")) {
            adsspKey = "adssp.nonad.pwdsync.port_out_of_range";
        } else if (errCode == Long.parseLong("00018")) {
            adsspKey = "adssp.nonad.pwdsync.invalid_port";
        } else if (errCode == Long.parseLong("00019")) {
            adsspKey = "adssp.nonad.pwdsync.invalid_schema";
        } else if (errCode == Long.parseLong("00020")) {
            adsspKey = "adssp.nonad.pwdsync.domin_not_verified";
        } else if (errCode == Long.parseLong("00021")) {
            adsspKey = "adssp.nonad.pwdsync.unsupported_api";
        } else if (errCode == Long.parseLong("00022")) {
            adsspKey = "adssp.nonad.pwdsync.invalid_apikey";
        } else if (errCode == Long.parseLong("00023")) {
            adsspKey = "adssp.nonad.pwdsync.ip_not_allowed_for_api";
        } else if (errCode == Long.parseLong("00024")) {
            adsspKey = "adssp.nonad.pwdsync.invalid_auth_header";
        } else if (errCode == Long.parseLong("00025")) {
            adsspKey = "adssp.nonad.pwdsync.unauthorized";
        } else if (errCode == Long.parseLong("00026")) {
            adsspKey = "adssp.nonad.pwdsync.class_not_found";
        } else if (errCode == Long.parseLong("00027")) {
            adsspKey = "adssp.nonad.pwdsync.invalid_apikey";
        } else if (errCode == Long.parseLong("00028")) {
            adsspKey = "adssp.nonad.pwdsync.invalid_credential";
        } else if (errCode == Long.parseLong("00029")) {
            adsspKey = "adssp.nonad.pwdsync.invalid_security_token";
        } else if (errCode == Long.parseLong("00030")) {
            adsspKey = "adssp.nonad.pwdsync.google.enable_api";
        } else if (errCode == Long.parseLong("00031")) {
            adsspKey = "ads.common.error.invalid_client_id_secret";
        } else if (errCode == Long.parseLong("00032")) {
            adsspKey = "adssp.nonad.pwdsync.office365.power_shell_error";
        }

        return adsspKey;
    }

    /**
     * Rewrites a config's policy assignment and auto-link parameter. Every row the user may change
     * is deleted first, then the new rows are added as one data object. Any failure is rethrown
     * unchecked so update's catch reports it.
     */
    void addLinkedAccountDetails(Long cId, JSONObject host) {
        try {

            JSONArray policies = host.has("POLICY") ? host.getJSONArray("POLICY") : new JSONArray();

            // These are the policy ids returned for the current login, which are the only links
            // this method deletes and recreates.
            List policyIds = APCUtil.getAllDomainPolicyIds();

            Long[] loggedInRolePolicies = (Long[]) policyIds.toArray(new Long[policyIds.size()]);
            String autoLinkUser = (String) host.get("AUTO_LINK_USER");
            boolean assignAllPolicies = host.getBoolean("ASSIGN_ALL_POLICIES");
            boolean isAssignAllPoliciesFromDB = false;
            Object aAPFromDB = LinkAccountsHandler.getIAMConfDetails(cId, "ASSIGN_ALL_POLICIES");
            if (aAPFromDB != null) {
                isAssignAllPoliciesFromDB = (boolean) aAPFromDB;
            }
            ArrayList allPolicies = PolicyHandler.getAllPolicyIds();
            // Choosing all policies is stored as the flag only when the user's list covers every
            // policy. Otherwise the flag is cleared and the user's policies are stored one by one;
            // for example, with policies {1,2,3} in total and {1,2} for the user, rows 1 and 2 are
            // stored with the flag false.
            if (assignAllPolicies && (allPolicies.size() != loggedInRolePolicies.length)) {
                assignAllPolicies = false;
                policies = new JSONArray();
                for (int i = 0; i < loggedInRolePolicies.length; i++) {
                    policies.put(loggedInRolePolicies[i]);
                }
            } else if (assignAllPolicies) {
                policies = new JSONArray();
            } else if (isAssignAllPoliciesFromDB) {
                for (int i = 0; i < allPolicies.size(); i++) {
                    Long policyId = (Long) allPolicies.get(i);
                    if (!policyIds.contains(policyId)) {
                        policies.put(policyId);
                    }
                }
            }

            Criteria c = new Criteria(Column.getColumn("SSPPSConfPolicy", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL, false);
            CommonUtil.getPersistence().delete(c);
            c = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL, false);
            c = c.and(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "AUTO_LINK_USER", QueryConstants.EQUAL, false));
            CommonUtil.getPersistence().delete(c);
            // Only links to the user's own policies are deleted, so links to other policies stay
            // in place.
            c = new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL, false);
            c = c.and(new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), loggedInRolePolicies, QueryConstants.IN, false));
            CommonUtil.getPersistence().delete(c);
            Row r = new Row("SSPPSConfPolicy");
            r.set("APP_CONFIG_ID", cId);
            r.set("ASSIGN_ALL_POLICIES", assignAllPolicies);
            DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
            dataobject.addRow(r);
            r = new Row("ADSIAMAppConfigParams");
            r.set("APP_CONFIG_ID", cId);
            r.set("PARAM_NAME", "AUTO_LINK_USER");
            r.set("PARAM_VALUE", autoLinkUser);
            dataobject.addRow(r);
            for (int i = 0; i < policies.length(); i++) {
                r = new Row("SSPPSPolicies");
                r.set("APP_CONFIG_ID", cId);
                // Policy ids may arrive as strings from the request or as Longs, so each is
                // converted through toString.
                r.set("POLICY_ID", Long.valueOf(policies.get(i).toString()));
                dataobject.addRow(r);
            }
            CommonUtil.getPersistence().add(dataobject);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Left-joins policy links with policy configurations, restricted to the user's domain unless
     * the login is an ADSSP user, and returns the POLICY_ID values linked to the given config.
     * Errors give an empty array.
     */
    JSONArray getLinkedPolicies(Long appConfigId) {
        JSONArray policies = new JSONArray();
        try {
            ArrayList<String> tablesList = new ArrayList<String>();
            tablesList.add("SSPPSPolicies");
            tablesList.add("PolicyConfiguration");
            boolean[] isLeftJoins = new boolean[tablesList.size()];
            Arrays.fill(isLeftJoins, true);
            Criteria c = null;
            Credential cred = AuthUtil.getUserCredential();
            Long loggedOnLoginId = cred.getLoginId();
            if (!ADMPRoleHandler.isADSSPUser(loggedOnLoginId)) {
                String domainName = DomainHandler.getDomainName(loggedOnLoginId);
                c = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            }
            SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
            DataObject dataobject = CommonUtil.getPersistence().get(query);
            // The query fetches links for every config, so rows are filtered here to this config
            // id.
            Iterator policyiterator = dataobject.getRows("SSPPSPolicies", new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
            while (policyiterator.hasNext()) {
                Row r = (Row) policyiterator.next();
                policies.put(r.get("POLICY_ID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return policies;
    }

    private JSONObject getHosts(Long appId, HttpServletRequest request) {
        // App 13 also needs the configured domains and each host's linked policies
        if (appId == 13L) {
            try {
                Hashtable domainSettings = DomainHandler.getConfiguredDomains();
                // At most one configured domain, or a login that is not an ADSSP user, sets an
                // error key for the page, but the hosts are still loaded and returned.
                if (domainSettings.size() <= 1) {
                    request.setAttribute("SHOW_AD_PROVIDER_ERROR", "ads.nonad.pwdsync.activedirectory.need_two_domain");
                } else if (!ADMPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId())) {
                    request.setAttribute("SHOW_AD_PROVIDER_ERROR", "ads.nonad.pwdsync.activedirectory.need_super_admin");
                }

                request.setAttribute("DOMAIN_HASH", domainSettings);
                JSONObject hosts = IAMAppHandler.getHosts(appId);
                if (hosts != null) {
                    Iterator keys = hosts.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        JSONArray policies = getLinkedPolicies(Long.parseLong(key));
                        // The flag is stored as a string; when no value is stored, String.valueOf
                        // yields "null".
                        String assignAllPolices = String.valueOf(LinkAccountsHandler.getIAMConfDetails(Long.parseLong(key), "ASSIGN_ALL_POLICIES"));
                        ((JSONObject) hosts.get(key)).put("policies", policies);
                        ((JSONObject) hosts.get(key)).put("ASSIGN_ALL_POLICIES", assignAllPolices);
                    }
                }
                // A null from IAMAppHandler.getHosts passes through, and any exception also ends
                // in null, which callers treat as "no hosts".
                return hosts;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return IAMAppHandler.getHosts(appId);
        }
        return null;
    }
}
