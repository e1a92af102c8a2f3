/*
 * Handles technician-management requests for a Struts page. When an "action" parameter is present,
 * it reads the login, role and domain parameters. It then runs one of create, changeRole,
 * changePassword, delete or changePermission through the handler classes and writes a status XML
 * reply with a message type, a localized message and a property table, returning null. Exceptions
 * whose message is a resource key become localized error replies. Without an "action" parameter,
 * or when an exception escapes before the reply is written, the request is forwarded to "Page".
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADSSPException;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.EnrollmentHandler;
import com.adventnet.sym.adsm.common.server.admin.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TechnicianConfiguration extends Action {
	private static Logger logger =
	    Logger.getLogger(TechnicianConfiguration.class.getName());
  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response) throws Exception {
    try {
      AdventNetResourceBundle rb =
          ResourceBundleMgr.getInstance().getBundle(request);
      String action = request.getParameter("action");
      if (action != null) {
        // Each request starts as a success; either catch block below switches this to "error" and
        // replaces the message.
        String messageType = "success";
        String message = "";
        Long loginId = null;
        Long roleId = null;
        Hashtable props = new Hashtable();
        // domainDN also serves as the domain name and display name until the create branch
        // resolves them for directory domains.
        String domainDN =
          StrUtil.htmlUnescape(request.getParameter("domainDN"));
        String userDN = StrUtil.htmlUnescape(request.getParameter("userDN"));
        String loginName =
          StrUtil.htmlUnescape(request.getParameter("loginName"));
        Credential cred = AuthUtil.getUserCredential();
        Long loggedOnLoginId = cred.getLoginId();
        String domainName = domainDN;
        String domainDisplayName = domainDN;
        // A missing loginId or roleId stays null, while a non-numeric value throws outside the
        // inner try, so the outer catch logs it and the request is forwarded to "Page" with no
        // status reply.
        if (request.getParameter("loginId") != null)
          loginId = Long.parseLong(request.getParameter("loginId"));
        if (request.getParameter("roleId") != null)
          roleId = Long.parseLong(request.getParameter("roleId"));
        try {
          // This check runs before any branch, so on MSSQL without that license feature every
          // action fails, with a resource key that the generic catch localizes.
          if (action != null && CommonUtil.isMSSQL() &&
                  !LicenseUtil.isMSSQLSupported()) {
              throw new Exception("adssp.layout.component.text.license_upgrade_prof_mssql_support");
          }
          if (action.equalsIgnoreCase("create")) {
            // For the built-in authentication domain the DN is used as the name directly;
            // otherwise the naming context is mapped to a domain name, and that name to its
            // display name.
            if(!domainDN.equals("ADSelfService Plus Authentication")){
            	domainName = DomainHandler.getDomainData("DEFAULT_NAMING_CONTEXT",domainDN,"DOMAIN_NAME");
            	domainDisplayName = DomainHandler.getDomainData("DOMAIN_NAME",domainName,"DOMAIN_DISPLAY_NAME"); 
            }
            // A null role means no login exists yet for this name in this domain, so a new account
            // is created.
            String roleName =
              TechnicianHandler.getRoleName(loginName, domainName);
            if (roleName == null) {
                // When the licensed user count is exceeded, this returns without writing any
                // status reply.
                if(LicenseUtil.isUserCountExceeded()){ //NO OUTPUTENCODING
                    return null;
                }
              // Built-in authentication accounts get the submitted password, while directory
              // accounts are added through ADMPUserHandler with the domain name taken from the DN.
              if(domainName.equals("ADSelfService Plus Authentication"))
            	  loginId =
            	    TechnicianHandler.createUser(domainDN, loginName,  //NO OUTPUTENCODING
                    request.getParameter("password"), roleId);
              else
            	  loginId =
            	    ADMPUserHandler.addUser(userDN, DomainHandler.getDomainName(domainDN), true,roleId, new String());
              props.put("roleId", roleId);
              props.put("domainName", domainName);
              props.put("domainDisplayName", domainDisplayName);
            } else {
              // An existing login is reused only when its role is "SelfService Portal", and it is
              // moved to the requested role; any other role produces the "account exists" error
              // key.
              if (!roleName.equals("SelfService Portal"))
                throw new Exception("adssp.admin.configuration.technician.user_account_exist");
              // The login is matched on both name and domain; if no row matches, loginId stays
              // null and no role changes, but the success message is still sent.
              Criteria criteria = new Criteria(new Column("AaaLogin", "NAME"),loginName, 0);
              criteria = criteria.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"),domainName, 0));
              DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);  //NO OUTPUTENCODING
              if (!dataObject.isEmpty()) {
                Row row = dataObject.getRow("AaaLogin");
                loginId = (Long) row.get("LOGIN_ID");
                TechnicianHandler.changeRoleID(loginId, roleId, new String());
              }
              props.put("roleId", roleId);
              props.put("domainName", domainName);
              props.put("domainDisplayName", domainDisplayName);
            }
            message =
              rb.getString("adssp.admin.configuration.tech_success_user_created"); //No OutPutEncoding
          } else if (action.equalsIgnoreCase("changeRole")) {
        	  logger.log(Level.INFO,"LoggedOnLoginId : "+loggedOnLoginId+" ::: loginId : "+loginId);
            // This stops signed-in users from changing their own role; Long.equals returns false
            // for a null loginId, so a missing loginId does not trip this check.
            if (loggedOnLoginId.equals(loginId))
              throw new Exception("adssp.config.tech.error_cannot_change_role_logon_user");  //No OutPutEncoding
            if (!TechnicianHandler.changeRoleID(loginId, roleId, new String()))
              throw new Exception("adssp.exception.java.user_role_not_updated");//No OutPutEncoding
            message =
              rb.getString("adssp.admin.configuration.tech_success_role_updated"); //No OutPutEncoding
          } else if (action.equalsIgnoreCase("changePassword")) {
            if (loggedOnLoginId.equals(loginId))
              throw new Exception("adssp.config.tech.error_cannot_change_password_logon_user");  //No OutPutEncoding
            TechnicianHandler.changePassword(loginId,request.getParameter("password"));  //NO OUTPUTENCODING
            message =
              rb.getString("adssp.admin.configuration.tech_success_password_updated");  //No OutPutEncoding
          } else if (action.equalsIgnoreCase("delete")) {
        	  if(loggedOnLoginId.equals(loginId))
        		  throw new Exception("adssp.config.tech.error_cannot_delete_logon_user");  //No OutPutEncoding
        	  // Technician properties are removed only for a non-null loginId, but the enrollment
        	  // check below runs either way.
        	  if(loginId !=null)
        		  TechnicianHandler.deleteTechnicianProperties(loginId);
        	  String isEnrollUser = EnrollmentHandler.isEnrolled(loginId);
        	  logger.log(Level.INFO,"isEnrollUser : "+isEnrollUser);
        	  // Enrolled users keep their login and only get role 10000; all other users have
        	  // their account deleted, and a failed delete is reported through an error key.
        	  if(isEnrollUser.equals("true"))
        	  {
        		  TechnicianHandler.changeRoleID(loginId, Long.valueOf(10000L), new String());
        		  logger.log(Level.INFO,"Changed the role to domain user from technician");
        	  }
        	  else{
        		  if (!ADMPUserHandler.deleteADMPUser(loginId)) //No OutPutEncoding
        			  throw new Exception("adssp.exception.java.unable_delete_user");  //No OutPutEncoding
        	  }
            message =
              rb.getString("adssp.admin.configuration.tech_success_user_deleted");  //No OutPutEncoding
          } else if (action.equalsIgnoreCase("changePermission")) {
        	Long actionID = Long.parseLong(request.getParameter("actionID"));
        	// Any value other than "true" (case-insensitive) disables the permission.
        	boolean enable= request.getParameter("enable").equalsIgnoreCase("true")?true:false;
        	boolean result = TechnicianHandler.changePermission(roleId, actionID, enable);
            // The boolean is returned in props as well, so the client can act on it separately
            // from the message text.
            props.put("result",result);
        	if(result)
                message = rb.getString("adssp.common.text.success_update");  //No OutPutEncoding
        	else{
                message = rb.getString("adssp.config.admin_tools.helpdesk.update_failed");  //No OutPutEncoding
                messageType = "error";
        	}
          }
          // loginId is added for every action that set it, including a newly created or reused
          // login.
          if (loginId != null)
            props.put("loginId", loginId);
        } catch (ADSSPException ae) {
          messageType = "error";
          // ADSSPException localizes its own message; one specific native error is swapped for a
          // clearer message about incorrect domain admin credentials.
          message = ae.getMessage(request);  //No OutPutEncoding
          if (message.equals(rb.getString("adssp.native.err.old_pwd_wrong_or_domainsettings_wrong")))
            message = rb.getString("adssp.custom.error.text.domain_admin_credentials_incorrect");  //No OutPutEncoding
        } catch (Exception ee) {
          ee.printStackTrace();
          messageType = "error";
          // Other exceptions are expected to carry a resource key as their message, which is
          // looked up here.
          message = rb.getString(ee.getMessage());
        }
        ClientUtil.setStatusXMLElement(response, messageType, message,props);  //NO OUTPUTENCODING
        return null;
      }
    } catch(Exception ee){
        ee.printStackTrace();
      }
    return mapping.findForward("Page");
  }
}
