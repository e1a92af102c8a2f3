package com.adventnet.sym.adsm.common.webclient.mobilemanager.profile.ios;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.DomainUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.api.authentication.APIAuthenticator;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.manageengine.ads.fw.mobile.mobilemanager.mdm.DeviceHandler;
import com.manageengine.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileInstallationHandler;
import com.manageengine.ads.fw.ssl.CertificateUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class IOSProfileInstallation extends DispatchAction
{
    private static Logger logger = Logger.getLogger(IOSProfileInstallation.class.getName());
    
    public ActionForward isEnrolled(ActionMapping actionmapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception
    {        
        String domainName = request.getParameter("domainName");
        String userName = request.getParameter("userName");
        
        // htmlunescaping the strings
        domainName = StrUtil.htmlUnescape(domainName);
        userName = StrUtil.htmlUnescape(userName);
        
        String status = "enrolled";
        // Only a return of 0 counts as unenrolled; any other value reports enrolled.
        if( DeviceHandler.isEnrolledDevice(domainName, userName) == 0 ) {
        	status = "unenrolled";
        }
        ClientUtil.setJSONElement(response, new JSONObject().put("status", status));
        // The JSON body is already written to the response, so no named page is looked up.
        return actionmapping.findForward(null);
    }
    
    public ActionForward unspecified(ActionMapping actionmapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
        try
        {
        	logger.log(Level.INFO, "MobilePage was accessed");
            // Each element is a Properties describing one domain for the drop-down.
            ArrayList domainList = DomainUtil.getDropDownDomains(true);
            ArrayList dNList = new ArrayList();
            // Copies four keys per domain, renaming SELECT_DOMAIN to IS_DEFAULT_DOMAIN. If any of
            // them is missing, Properties.put rejects the null value with NullPointerException,
            // the catch below prints it, and none of the request attributes get set.
            for (int i = 0; i < domainList.size();i++)
            {
            	Properties domainProps = new Properties();
            	Properties domainDetails = (Properties)domainList.get(i);
            	domainProps.put("DOMAIN_NAME", domainDetails.getProperty("DOMAIN_NAME"));
            	domainProps.put("DOMAIN_DNS_NAME", domainDetails.getProperty("DOMAIN_DNS_NAME"));
            	domainProps.put("IS_DEFAULT_DOMAIN", domainDetails.getProperty("SELECT_DOMAIN"));
            	domainProps.put("DOMAIN_DISPLAY_NAME", domainDetails.getProperty("DOMAIN_DISPLAY_NAME"));
            	dNList.add(domainProps);
            }	
            
            request.setAttribute("domainList", dNList);
            request.setAttribute("showDomainList", MobileUtil.showDomainList());
            // Stored as "true" or "false", computed for the host name the request was addressed
            // to.
            request.setAttribute("keystoreVerification",Boolean.toString(CertificateUtil.verifyKeystoreID(request.getServerName()))); 
            
        }
        catch (Exception e )
        {
            e.printStackTrace();
        }
		logger.log(Level.INFO, "Going out");
        // The authenticate page is forwarded to whether or not the attributes above were filled.
        return actionmapping.findForward("authenticate");
    }
    
    public ActionForward authenticate(ActionMapping actionmapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception
    {
		// Fetched outside the try so the catch can translate the exception message.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try
        {
           APIAuthenticator mADAuth = new APIAuthenticator();
           String domainName = request.getParameter("domainName");
           String loginName = request.getParameter("userName");
           String password = request.getParameter("password");
                             
           // htmlunescaping the strings
           domainName = StrUtil.htmlUnescape(domainName);
           loginName = StrUtil.htmlUnescape(loginName);
           password = StrUtil.htmlUnescape(password);
           
           mADAuth.init(loginName,password,domainName ,request);
           if(mADAuth.authenticate())
           {
        	   request.getSession(true).setAttribute("iosEnrollUser", domainName + "\\" + loginName);
        	   ClientUtil.setJSONElement(response, new JSONObject().put("status", "success"));
           }
           else
           {
        	   ClientUtil.setJSONElement(response, new JSONObject().put("status", "failed"));
           }                    
        }        
        catch(Exception e)
        {
            e.printStackTrace();
            // The exception message is used as a resource key; String.valueOf turns a null message
            // into the key "null".
            ClientUtil.setJSONElement(response, new JSONObject().put("status", "failed").put("reason", rb.getString(String.valueOf(e.getMessage()))));
        }
        return actionmapping.findForward(null);
        
    } 
    
    public ActionForward enroll(ActionMapping actionmapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response)
    {
        try
        {
            String domainName = request.getParameter("domainName");
            String loginName = request.getParameter("userName");
            
            // htmlunescaping the strings
            domainName = StrUtil.htmlUnescape(domainName);
            loginName = StrUtil.htmlUnescape(loginName);
            
            // getSession(false) avoids creating a session here, so a request that never
            // authenticated has none to match.
            HttpSession session = request.getSession(false);
            Credential credential = AuthUtil.getUserCredential();
            // The signed-in check ignores case and needs non-null domain and login, while the
            // session check below needs an exact match with the string authenticate stored.
            boolean isSignedInUser = credential != null && loginName != null && loginName.equalsIgnoreCase(credential.getLoginName()) && domainName != null && domainName.equalsIgnoreCase(credential.getDomainName());
            if(!isSignedInUser && (session == null || !(domainName + "\\" + loginName).equals(session.getAttribute("iosEnrollUser"))))
            {
                // Unauthorised callers receive an empty response with no profile.
                return actionmapping.findForward(null);
            }
            
            // The handler writes the profile and returns the response that is used from here on.
            response = IOSProfileInstallationHandler.installProfile(response,loginName,domainName);
            ArrayList domainList = DomainUtil.getDropDownDomains(true);
            ArrayList dNList = new ArrayList();
            for (int i = 0; i < domainList.size();i++)
            {
            	Properties domainProps = new Properties();
            	Properties domainDetails = (Properties)domainList.get(i);
            	domainProps.put("DOMAIN_NAME", domainDetails.getProperty("DOMAIN_NAME"));
            	domainProps.put("DOMAIN_DNS_NAME", domainDetails.getProperty("DOMAIN_DNS_NAME"));
            	domainProps.put("IS_DEFAULT_DOMAIN", domainDetails.getProperty("SELECT_DOMAIN"));
            	domainProps.put("DOMAIN_DISPLAY_NAME", domainDetails.getProperty("DOMAIN_DISPLAY_NAME"));
            	dNList.add(domainProps);
            }	
            // The drop-down attributes are set after the profile is written, with the same key
            // renaming as in unspecified.
            request.setAttribute("showDomainList", MobileUtil.showDomainList());
            request.setAttribute("domainList", dNList);
                        
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return actionmapping.findForward(null);
    }
    
}
