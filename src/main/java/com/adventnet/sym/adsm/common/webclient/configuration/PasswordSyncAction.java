/*
 * Struts dispatch handlers for password sync hosts: view chooses among the provider list, one
 * provider's host list and its config form. update, updatePolicy and status change hosts through
 * PasswordSyncHandler and then return view to redraw the page, while delete reloads the host list
 * itself. Results travel as request attributes: sSTATUS and eSTATUS carry message keys, and HOSTS,
 * POLICIES, PROVIDERS and HOST carry data for the page. Forward names are built from PROVIDER_NAME
 * plus an optional TYPE suffix, so the mapping needs a forward for each such name. update
 * authenticates a host through NonADHandler before saving it and turns failures into message keys.
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.configuration.PasswordSyncHandler;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.NonADHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.HtmlUtil;

import java.io.File;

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

public class PasswordSyncAction extends DispatchAction{

	public ActionForward view(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String forwardPage="page";
		JSONObject hosts;
		// Both APP_ID and PROVIDER_NAME are needed to open one provider; otherwise the provider
		// list is loaded and the "page" forward is used.
		if(request.getParameter("APP_ID")!=null&&request.getParameter("PROVIDER_NAME") != null){
			request.setAttribute("POLICIES", PolicyHandler.getAllPolicies());
			hosts= PasswordSyncHandler.getHosts(Long.valueOf(request.getParameter("APP_ID")));
			// A non-null hosts result is shown on providerList; with null the provider's config
			// form opens instead, e.g. PROVIDER_NAME "abc" gives forward "abcConfig".
			if(hosts!=null){
				request.setAttribute("HOSTS", hosts);
				forwardPage="providerList";
			}else{
				forwardPage=request.getParameter("PROVIDER_NAME")+"Config";
				if(request.getParameter("PROVIDER_NAME").equals("salesforce")) {
					try{
						// For this one provider, loading the client class by name checks that its
						// library is on the classpath; if it is not, JAR_MISSING_ERROR is set for
						// the page and the config form still opens.
						Class.forName("com.sforce.soap.partner.PartnerConnection");

					}catch(Exception e){
						request.setAttribute("JAR_MISSING_ERROR", "true");
						e.printStackTrace();

					}
				}
			}
		}else{
			JSONArray providers= PasswordSyncHandler.getProviders();
			request.setAttribute("PROVIDERS", providers);
		}
		// TYPE is appended after the forward is chosen, e.g. "abcConfig" with TYPE "Ajax" becomes
		// "abcConfigAjax".
		if(request.getParameter("TYPE")!=null)
			forwardPage+=request.getParameter("TYPE");
		return mapping.findForward(forwardPage);
	}
	/**
	 * Opens the config form for the named provider; edit and the failure path of update reach it
	 * with HOST already set, so the form can show existing values.
	 */
	public ActionForward add(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String forwardPage=null;
		if(request.getParameter("APP_ID")!=null && request.getParameter("PROVIDER_NAME") != null){
			request.setAttribute("POLICIES", PolicyHandler.getAllPolicies());
			forwardPage=request.getParameter("PROVIDER_NAME")+"Config";
		}
		if(request.getParameter("TYPE")!=null)
			forwardPage+=request.getParameter("TYPE");
		return mapping.findForward(forwardPage);
	}
	public ActionForward update(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException {
		JSONObject host= new JSONObject();
		String operation="add";
		try{
			// APP_ID is parsed first, so a non-numeric value fails before anything else and goes
			// to the catch.
			long pId=Long.parseLong(request.getParameter("APP_ID"));
			host.put("APP_ID",request.getParameter("APP_ID"));
			String hostname=request.getParameter("HOST_NAME");
			host.put("HOST_NAME",request.getParameter("HOST_NAME"));
			host.put("DESCRIPTION",request.getParameter("DESCRIPTION"));
			host.put("USER_NAME",request.getParameter("USER_NAME"));
			host.put("PASSWORD",request.getParameter("PASSWORD"));
			// The key file is read only from a multipart request and stored under one fixed name
			// and folder, whatever name it was uploaded with; the value storeFile returns is put
			// into P12_KEY.
			if (request instanceof MultipartRequestWrapper ) {
				request=((MultipartRequestWrapper) request).getRequest();
				File keyFile = ClientUtil.getFileFromRequest(request,"P12_KEY");
				if(keyFile!=null)
					host.put("P12_KEY",HtmlUtil.storeFile(keyFile,"gappskey.p12","../../bin/GoogleApps/"));
			} 
			if(request.getParameter("PROVIDER_NAME").equals("salesforce")) {
				try{
					Class.forName("com.sforce.soap.partner.PartnerConnection");

				}catch(Exception e){
					request.setAttribute("JAR_MISSING_ERROR", "true");
					request.setAttribute("eSTATUS", "adssp.config.admin_tools.pwd_sync.salesforce.jar_missing_error");
					e.printStackTrace();
					// Without the client library the host is not saved, and view redraws the page
					// with the error key.
					return view(mapping, form, request, response);
				}
			}
			if("true".equalsIgnoreCase(request.getParameter("AUTO_LINK_USER")))
				host.put("AUTO_LINK_USER",true);
			else
				host.put("AUTO_LINK_USER",false);

			String policy_array=request.getParameter("POLICY_ARRAY");

			// A non-empty POLICY_ARRAY limits the host to those policies; an empty or absent one
			// assigns all policies.
			if(policy_array!=null && !policy_array.equalsIgnoreCase("")){
				host.put("ASSIGN_ALL_POLICIES",false);
				host.put("POLICY",new JSONArray(policy_array));
			} else
				host.put("ASSIGN_ALL_POLICIES",true);

			if(request.getParameter("PARAMS")!=null && !request.getParameter("PARAMS").equalsIgnoreCase("")){
				JSONObject params= new JSONObject(request.getParameter("PARAMS"));
				host.put("PARAMS",params);
			}
			// A missing AUTH_TOKEN is stored as the four-letter string "null", not as a JSON null.
			if(request.getParameter("AUTH_TOKEN")!=null)
				host.put("AUTH_TOKEN",request.getParameter("AUTH_TOKEN"));
			else
				host.put("AUTH_TOKEN","null");
			// Authentication runs before any save; if it throws, nothing is stored and the catch
			// below reports the reason.
			NonADHandler.authenticate(host);						
			// operation becomes "edit" only here, after authentication has passed, so an
			// authentication failure while editing returns through add, showing the submitted
			// values as HOST.
			if(request.getParameter("HOST_ID")!=null){
				operation ="edit";
				host.put("APP_CONFIG_ID",request.getParameter("HOST_ID"));
				PasswordSyncHandler.addHostDetails(host);
				request.setAttribute("sSTATUS" , "adssp.config.admin_tools.pwd_sync." + operation +"_host_success" );
			}
			else if( !PasswordSyncHandler.isDomainExists(pId,hostname) && operation.equalsIgnoreCase("add") ){
				PasswordSyncHandler.addHostDetails(host);
				request.setAttribute("sSTATUS" , "adssp.config.admin_tools.pwd_sync." + operation +"_host_success" );
			}
			else {
				request.setAttribute("eSTATUS" , "adssp.config.admin_tools.pwd_sync.domain_already_exists");
			}

		} catch(Exception e) {
			e.printStackTrace();
			String eMsg=e.getMessage();
			// An error message that parses as JSON carries an ERROR_CODE that is mapped to a
			// message key, e.g. {"ERROR_CODE":"7"} gives the invalid credential key; any other
			// message is used as the key itself, with one key renamed from the ads. prefix to
			// adssp.
			if(eMsg!=null && isJSONValid(eMsg)){
				JSONObject errorMsg=new JSONObject(eMsg);
				String errMsg=setADSSPErrorMessage(errorMsg.getString("ERROR_CODE"));
				request.setAttribute("eSTATUS", errMsg);
			}else {
				if("ads.nonad.pwdsync.oracle_db.invalid_host_port".equals(eMsg))
					eMsg = "adssp.nonad.pwdsync.oracle_db.invalid_host_port";
				request.setAttribute("eSTATUS", eMsg);
			}

			// On failure the user is sent back to a form: edit reloads the stored host, while add
			// gets the submitted host as HOST so the entered fields stay filled.
			if(operation.equalsIgnoreCase("edit"))
				return edit(mapping,form,request,response);
			else{
				request.setAttribute("HOST", host);
				return add(mapping,form,request,response);
			}
		}
		return view(mapping,form,request,response);
	}

	/**
	 * Returns true when the text parses as a JSON object or, failing that, as a JSON array.
	 */
	boolean isJSONValid(String test) {
		try {
			new JSONObject(test);
		} catch (JSONException ex) {

			try {
				new JSONArray(test);
			} catch (JSONException ex1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Loads the stored host for HOST_ID into HOST, then add picks the provider's config forward; a
	 * bad ID is printed and the form opens without HOST.
	 */
	public ActionForward edit(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		if(request.getParameter("HOST_ID")!=null) {
			try {
				long cId = Long.valueOf(request.getParameter("HOST_ID"));
				request.setAttribute("HOST", PasswordSyncHandler.getHostDetails(cId));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return add(mapping,form,request,response);
	}

	public ActionForward updatePolicy(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		try {
			// The selected policies and hosts arrive as repeated ALLPOLICY and HOST parameters,
			// which are gathered into arrays so one handler call updates every chosen host.
			JSONArray policy = new JSONArray(request.getParameterValues("ALLPOLICY"));
			JSONArray cId = new JSONArray(request.getParameterValues("HOST"));
			PasswordSyncHandler.updateAssignedPolicies(cId,policy);
			request.setAttribute("sSTATUS" , "adssp.config.admin_tools.pwd_sync.update_policy_success" );
		} catch (Exception e) {
			request.setAttribute("eSTATUS" , "adssp.config.admin_tools.pwd_sync.update_policy_failure" );
			e.printStackTrace();
		}
		return view(mapping,form,request,response);
	}

	public ActionForward status(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		JSONArray cId = new JSONArray();
		boolean isAjaxCall=false;
		try {
			// A single HOST_ID marks an ajax toggle of one host, which returns without a forward
			// or status message; otherwise the repeated HOST values from the list form are used.
			if(request.getParameter("HOST_ID")!=null) {
				cId.put(Long.valueOf(request.getParameter("HOST_ID")));
				isAjaxCall=true;
			}else
				cId = new JSONArray(request.getParameterValues("HOST"));
			// Boolean.valueOf gives true only for "true" in any letter case, so any other or
			// missing STATUS sets false.
			PasswordSyncHandler.setHostStatus(cId,Boolean.valueOf(request.getParameter("STATUS")));
			if(isAjaxCall)
				return mapping.findForward(null);
			request.setAttribute("sSTATUS" , "adssp.config.admin_tools.pwd_sync.update_status_success" );
		} catch (Exception e) {
			request.setAttribute("eSTATUS" , "adssp.config.admin_tools.pwd_sync.update_status_failure" );
			e.printStackTrace();
		}

		return view(mapping,form,request,response);
	}

	public ActionForward delete(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) {

		String forwardPage="page";
		JSONArray cId = new JSONArray();
		try {
			if(request.getParameter("HOST_ID")!=null)
				cId.put(Long.valueOf(request.getParameter("HOST_ID")));
			else
				cId = new JSONArray(request.getParameterValues("HOST"));
			PasswordSyncHandler.deleteHost(cId);
			request.setAttribute("sSTATUS" , "adssp.config.admin_tools.pwd_sync.delete_host_success" );
		} catch (Exception e) {
			request.setAttribute("eSTATUS" , "adssp.config.admin_tools.pwd_sync.delete_host_failure" );
			e.printStackTrace();
		}
		// The host list is reloaded after the delete, whether or not it succeeded; when getHosts
		// returns null the provider list is shown instead.
		JSONObject hosts= PasswordSyncHandler.getHosts(Long.valueOf(request.getParameter("APP_ID")));
		if(hosts!=null){
			request.setAttribute("HOSTS", hosts);
			request.setAttribute("POLICIES", PolicyHandler.getAllPolicies());
			forwardPage="providerList";
		} else 
			request.setAttribute("PROVIDERS", PasswordSyncHandler.getProviders());
		return mapping.findForward(forwardPage);
	}
	/**
	 * Maps a numeric error code to a message key through independent checks. Codes 2, 7 and 28
	 * share invalid_credential, and 22 and 27 share invalid_apikey. A code outside 1 to 30 returns
	 * the empty string, and a non-numeric code throws NumberFormatException.
	 */
	String setADSSPErrorMessage(String errorCode){
		String adsspKey = "";
		Long errCode=Long.parseLong(errorCode);
		if(errCode==1)
			adsspKey = "adssp.nonad.pwdsync.power_shell_error";
		if(errCode==2)
			adsspKey = "adssp.nonad.pwdsync.invalid_credential";
		if(errCode==3)
			adsspKey = "adssp.nonad.pwdsync.enable_api";
		if(errCode==4)
			adsspKey = "adssp.nonad.pwdsync.proxy_error_details";
		if(errCode==5)
			adsspKey = "adssp.nonad.pwdsync.proxy_error_message";
		if(errCode==6)
			adsspKey = "adssp.nonad.pwdsync.error_in_domain_name";
		if(errCode==7)
			adsspKey = "adssp.nonad.pwdsync.invalid_credential";
		if(errCode==8)
			adsspKey = "adssp.nonad.pwdsync.access_denied";
		if(errCode==9)
			adsspKey = "adssp.nonad.pwdsync.internal_error";
		if(errCode==10)
			adsspKey = "adssp.nonad.pwdsync.no_certificate_installed";
		if(errCode==11)
			adsspKey = "adssp.nonad.pwdsync.certificate_installed_needed_restart";
		if(errCode==12)
			adsspKey = "adssp.nonad.pwdsync.system_unreachable";
		if(errCode==13)
			adsspKey = "adssp.nonad.pwdsync.user_not_found";
		if(errCode==14)
			adsspKey="adssp.nonad.pwdsync.email_not_valid";
		if(errCode==15)
			adsspKey="adssp.nonad.pwdsync.invalid_password";
		if(errCode==16)
			adsspKey="adssp.nonad.pwdsync.user_id_disabled";
		if(errCode==17)
			adsspKey="adssp.nonad.pwdsync.port_out_of_range";
		if(errCode==18)
			adsspKey="adssp.nonad.pwdsync.invalid_port";
		if(errCode==19)
			adsspKey="adssp.nonad.pwdsync.invalid_schema";
		if(errCode==20)
			adsspKey="adssp.nonad.pwdsync.domin_not_verified";
		if(errCode==21)
			adsspKey="adssp.nonad.pwdsync.unsupported_api";
		if(errCode==22)
			adsspKey = "adssp.nonad.pwdsync.invalid_apikey";
		if(errCode==23)
			adsspKey="adssp.nonad.pwdsync.ip_not_allowed_for_api";
		if(errCode==24)
			adsspKey="adssp.nonad.pwdsync.invalid_auth_header";
		if(errCode==25)
			adsspKey="adssp.nonad.pwdsync.unauthorized";
		if(errCode==26)
			adsspKey="adssp.nonad.pwdsync.class_not_found";
		if(errCode==27)
			adsspKey="adssp.nonad.pwdsync.invalid_apikey";
		if(errCode==28)
			adsspKey="adssp.nonad.pwdsync.invalid_credential";
		if(errCode==29)
			adsspKey="adssp.nonad.pwdsync.invalid_security_token";
		if(errCode==30)
			adsspKey = "adssp.nonad.pwdsync.google.enable_api";
		return adsspKey;
	}
}
