/*
 * Serves the connection settings page as a Struts dispatch action. When saveProtocol is sent,
 * connection stores the server-wide settings: LDAP SSL flag, keystore password mode, web server
 * port, session timeout and SSL. It then adds, deletes or loads for editing the links to other
 * products, and on add or delete tells the other product through updateProductDetails. Finally it
 * fills the form with the product list, protocols and session timeout choices. openSSLTool creates
 * a CSR on request, and updateProductDetails posts this server's address and key to the other
 * product and runs a database sync when that product answers Success.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.AdminHandler;
import com.adventnet.sym.adsm.common.server.admin.AdvancedPolicyHandler;
import com.adventnet.sym.adsm.common.server.configuration.WorkflowConfigHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.util.ConnectionUtil;
import com.adventnet.sym.adsm.common.webclient.util.SSLUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.start.util.SDInstallUtil;
import com.manageengine.ads.fw.api.RestAPI;
import com.manageengine.ads.fw.api.RestAPIKey;
import com.manageengine.ads.fw.api.RestAPIUtil;
import com.manageengine.ads.fw.dbsync.DBSyncModulesContainer;
import com.manageengine.ads.fw.dbsync.DBSynchronizer;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.ads.fw.util.jumpto.JumpToHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class ConnectionAction extends DispatchAction {

    private static Logger logger = Logger.getLogger(ConnectionAction.class.getName());

    public ActionForward connection(ActionMapping actionmapping,
            ActionForm actionform, HttpServletRequest request,
            HttpServletResponse response)
            throws Exception
    {
        String tile = "ConnectionSettings";
        try {
            DynaActionForm personaliseForm = (DynaActionForm) actionform;
            ResourceBundleMgr.getInstance().getBundle(request);
            Row userSettingsRow = null;
            // These names serve both as the product dropdown and as the filter passed to
            // getAddOnList.
            String [] products={"ManageEngine ADManager Plus","ManageEngine ServiceDesk Plus"};
            String message = "";

            // Server-wide settings are written only when the request contains saveProtocol.
            if (request.getParameter("saveProtocol") != null) {
                String ldapssl = (String) personaliseForm.get("enableLDAPSSL");
                // When the form has no value, the LdapSSL parameter is left unchanged.
                if (ldapssl != null) {
                    logger.log(Level.INFO, "Updating LDAPs to " + ldapssl);
                    ADSMPersUtil.updateSyMParameter("LdapSSL", ldapssl);
                    request.setAttribute("LDAPS","0");
                }

                String keystorePassword = request.getParameter("keystorePass");
                String pwdMacro = "${adssp.keystorePass}";

                // With ENABLE_ENCRYPTION the password is stored encrypted and Server.xml gets the
                // macro text in place of a literal password. Otherwise the flag is set to false
                // and, only if Server.xml still holds the macro, it is replaced by the value from
                // getEncryptedKeyStorePassword. The file path is relative to the working
                // directory.
                if(request.getParameter("ENABLE_ENCRYPTION") != null){
                    logger.log(Level.INFO, "Updating keystore password");
                    ADSMPersUtil.setEncryptedKeyStorePassword(keystorePassword);
                    ADSMPersUtil.updateSyMParameter("IS_ENCRYPTION_ENABLED","true");
                    ADSMPersUtil.setKeyStorePassword("..\\conf\\Server.xml", pwdMacro);
                }else{// Incase we disable the password.
                    ADSMPersUtil.updateSyMParameter("IS_ENCRYPTION_ENABLED","false");
                    pwdMacro = ADSMPersUtil.getEncryptedKeyStorePassword();
                    String keystorePassInXML = ADSMPersUtil.getKeyStorePassword("..\\conf\\Server.xml");
                    if(keystorePassInXML != null && keystorePassInXML.equals("${adssp.keystorePass}")){
                        ADSMPersUtil.setKeyStorePassword("..\\conf\\Server.xml",pwdMacro);
                    }
                }

                int currentPort = SDInstallUtil.getWebServerPort();
                int newPort = (Integer) personaliseForm.get("PORT_NUMBER");
                logger.log(Level.INFO, "New port value: " + newPort + "  Current Port: " + currentPort);
                // The port is changed only when it differs from the current one, and the returned
                // result code is turned into the HTTPPort message by getExtendedError.
                if (currentPort != newPort) {
                    int result = SDInstallUtil.changeWebServerPort(newPort);
                    request.setAttribute("HTTPPort", ConnectionUtil.getExtendedError(result));
                }

                // The value is in minutes, the same unit the form is filled with further down.
                int time = (Integer) personaliseForm.get("SESSION_EXPIRY_TIME");
                ConnectionUtil.updateSessionExpiry(time, request);
                //Implementing dynamic ssl support to ads server
                ConnectionUtil.updateSSL(personaliseForm,request);
            }

            String pdtName = (String) personaliseForm
                    .get("productName");
            // When ACCESS_URL is sent, the product name comes from the pdtName request parameter
            // rather than from the form.
            if (request.getParameter("ACCESS_URL") != null){
                pdtName = request.getParameter("pdtName");
            }
            // An empty name is shown as "--" in the form, while pdtName itself stays empty for the
            // checks below.
            if(pdtName.equals(""))
            {
                personaliseForm.set("productName", "--");
            }
            String operation = request.getParameter("operation");
            if(operation != null){
                if (operation.equals("add"))
                {
                    // saveAddOnSettings returns the message key to show. For the first product
                    // type in products, the other side is then given this server's details built
                    // from the PRO_ fields, and a failure there replaces the message with a
                    // failure key while the saved settings remain.
                    message = ConnectionUtil.saveAddOnSettings(personaliseForm, request);
                    String pName  = (String)personaliseForm.get("productName");
                    if(pName.contains("ADManager Plus"))
                    {
                        JSONObject details = new JSONObject();
                        details.put("PROTOCOL", (String)personaliseForm.get("PRO_PROTOCOL"));
                        details.put("HOST", (String)personaliseForm.get("PRO_HOST"));
                        details.put("PORT", (Integer)personaliseForm.get("PRO_PORT"));
                        details.put("PRODUCT_ID", CommonUtil.getProductId(pName));
                        details.put("UPDATE_TYPE", "add");
                        try {
                            updateProductDetails(request, details);
                        } catch (Exception ex) {
                            message = "ads.admin.integration_settings.message.failed_integrate";
                        }
                    }

                }
                // For the first product type the order is workflow configurations, then notifying
                // the other product, then deleting the row. For the second type, its stored
                // settings are removed and SDP ticket creation in the advanced policy is disabled.
                // The success message is set in every case.
                if (operation.equals("delete")){
                    if(pdtName.contains("ADManager Plus")){
                        //Don't try to edit this order. before "deleteAddOnRow", we have to delete
                        WorkflowConfigHandler.removeWorkflowConfigurations();

                        //To remove the current product details in ADMP side also
                        JSONObject details = new JSONObject();
                        details = JumpToHandler.getProductSettings(pdtName);
                        Iterator it = details.keys();
                        // Only the first entry of the stored product settings is sent, marked with
                        // UPDATE_TYPE remove.
                        if(it.hasNext()){
                            JSONObject settings = details.getJSONObject((String)it.next());
                            settings.put("UPDATE_TYPE", "remove");
                            try {
                                updateProductDetails(request, settings);
                            } catch (Exception ex) {
                                // The link is removed below even when the other product cannot be told.
                            }
                       }

                        AdminHandler.deleteAddOnRow(pdtName);
                    }else if(pdtName.contains("ManageEngine ServiceDesk Plus")){
                        JumpToHandler.removeSettings(pdtName);
                        AdvancedPolicyHandler.disableSDPTicket();
                    }

                    message = "adssp.common.text.success_deleted";
                }
            }

            String editDetails = "false";
            // The list is read after any add or delete above, so it reflects those changes.
            ArrayList<Properties> serverList = AdminHandler.getAddOnList(new ArrayList<String>(Arrays.asList(products)));


            // For modify, every property of the matching server entry is copied into the form; a
            // key the form cannot take throws and is skipped on its own. editDetails becomes true
            // even when no entry matches.
            if (operation != null && operation.equalsIgnoreCase("modify")) {
                for (Properties p : serverList)
                {
                    String product = (String) p.get("productName");
                    if (product.equalsIgnoreCase(pdtName)) {
                        Enumeration e = p.keys();
                        while (e.hasMoreElements()) {
                            String key = (String) e.nextElement();
                            try {
                                    personaliseForm.set(key, p.get(key));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                editDetails = "true";
            }

            request.setAttribute("errMsg", message);
            request.setAttribute("serverList", serverList);
            request.setAttribute("editDetails", editDetails);
            String[] protocols = {"http", "https"};
            personaliseForm.set("products", products);
            personaliseForm.set("protocols", protocols);
            // The PRO_HOST and PRO_PORT fields are preset from the HOST and PORT form fields.
            personaliseForm.set("PRO_HOST", (String) personaliseForm.get("HOST"));
            personaliseForm.set("PRO_PORT", (Integer) personaliseForm.get("PORT"));

            String[] times = {"-1", "10", "15", "20", "25", "30", "45", "60"} ;
            // The session timeout is in seconds: a negative value becomes -1, otherwise it is
            // turned into minutes, for example 1800 gives 30.
            int time = request.getSession().getMaxInactiveInterval();
            time = time < 0 ? -1 : time / 60;

            // More than 1440 minutes, one day, is also shown as -1.
            if(time < 0 || time > 1440){
            time = -1;
            }

            personaliseForm.set("SESSION_EXPIRY_TIME", new Integer(time));
            boolean defValue = false;
            // If the current timeout is not one of the preset choices, it is added to them so the
            // dropdown can show it.
            for(int i = 0;i<times.length;i++){
                if(times[i].equalsIgnoreCase(String.valueOf(time))){
                    defValue = true;
                }
            }
            if(!defValue){
                // Nine slots hold the eight presets plus the current value; i ends at 8 after the
                // loop, so the value lands in the last slot before sorting. For example 90 gives
                // -1, 10, 15, 20, 25, 30, 45, 60, 90.
                int[] integerTimes = new int[9];
                int i = 0;
                for(i = 0; i< times.length; i++){
                    integerTimes[i] = Integer.parseInt(times[i]);
                }

                integerTimes[i] = time;
                Arrays.sort(integerTimes);
                times = new String[9];
                for(i = 0; i< integerTimes.length; i++){
                    times[i] = String.valueOf(integerTimes[i]);
                }

            }

            personaliseForm.set("times", times);
            ConnectionUtil.setBeanProps(personaliseForm);
        }
        catch (Exception e) {
            // Exceptions are only printed, and the tile is still forwarded.
            e.printStackTrace();
        }
        return (actionmapping.findForward(tile));
    }

    /**
     * A CSR is created only when action is generateCSR; the SSL tool page is forwarded either way.
     */
    public ActionForward openSSLTool(ActionMapping actionMap, ActionForm actionForm,HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String action = request.getParameter("action");
        if (action != null && action.equals("generateCSR")) {
            SSLUtil.createCSR(request);
        }
        return actionMap.findForward("SSLTool");
    }

    /**
     * Reads the other product's id, protocol, host and port from details and posts this server's
     * own scheme, host name, server name, port and context, plus the handshake key, to that
     * product's UpdateProductDetails servlet. Only a Success reply counts; then the subscription
     * is stored and a database sync runs, and otherwise an exception is thrown with a JSON message
     * holding the failure key.
     */
    private void updateProductDetails(HttpServletRequest request, JSONObject details) throws Exception {
        try{
            Long productId = details.getLong("PRODUCT_ID");
            String protocol = details.getString("PROTOCOL");
            String host = details.getString("HOST");
            int port = details.getInt("PORT");
            String context ="";

            // Without UPDATE_TYPE the call is treated as add.
            String updateType = details.has("UPDATE_TYPE") ? details.getString("UPDATE_TYPE") : "add";
            String localHostName = InetAddress.getLocalHost().getHostName();
            String localHostCN = InetAddress.getLocalHost().getCanonicalHostName();
            boolean isRemotelyHosted = !InetAddress.getByName(host).getCanonicalHostName().equalsIgnoreCase(localHostCN);
            StringBuilder apiUrl = CommonUtil.constructURL(protocol, host, port, context, "/servlet/UpdateProductDetails");
            Properties params = new Properties();
            params.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
            params.put("PROTOCOL", request.getScheme());
            params.put("HOST", localHostName);
            params.put("SERVER_NAME", request.getServerName());
            params.put("PORT", request.getServerPort());
            params.put("CONTEXT", request.getContextPath());
            params.put("UPDATE_TYPE", updateType);
            // The sync events list is sent for every update type except remove.
            if(updateType == null || !updateType.equalsIgnoreCase("remove")){
                params.put("EVENTS", DBSyncModulesContainer.getExistingEvents().toString());
            }
            RestAPIKey.getInstance();
            params.put("HANDSHAKE_KEY",RestAPIKey.getKey());
            Long apiId = RestAPIUtil.getAPIId(productId, "UPDATE_PRODUCT_DETAILS");
            RestAPI api = new RestAPI();
            api.execute(apiId, apiUrl, params);
            // The reply is compared ignoring case, so any other text, including an error page,
            // counts as failure.
            if (api.getResponseText().equalsIgnoreCase("Success")) {
                DBSyncModulesContainer.storeSubscriptionDetails(productId.toString(), "0");
                DBSynchronizer db = new DBSynchronizer();
                        db.synchronize();
            }
            else{
                String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.failed_integrate").toString();
                throw new Exception(failureMsg);
            }
        }catch (Exception e){
          // The exception is printed and rethrown, so each caller decides how to report it.
          e.printStackTrace();  
          throw e;
        }
    }
}
