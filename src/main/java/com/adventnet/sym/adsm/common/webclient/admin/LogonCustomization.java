/*
 * Struts dispatch actions behind the logon settings screen. unspecified both saves and loads the
 * page, while the other methods answer asynchronous requests for per-domain SSO parameters, custom
 * login attributes and mobile logo previews. When a Save parameter is present, unspecified saves
 * either the mobile settings through saveMobileSettings, when form is mob, or the general logon
 * flags, captcha limits, domain visibility, login attributes and access control. It then refills
 * the form and request attributes from the stores and forwards to LogonCustomization. Errors in
 * unspecified reach the page through its message and messageType attributes, while the other
 * handlers write their replies straight to the response.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.sym.adsm.common.server.DomainUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.server.sso.NTLMHandler;
import com.adventnet.sym.adsm.common.server.util.CaptchaUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.HtmlUtil;
import com.adventnet.sym.adsm.common.webclient.util.ImageUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.MultipartRequestWrapper;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogonCustomization extends DispatchAction

{


    // Form field names and the stored parameter names they map to, index by index

    private static String[] formElements = { "hideAdminLogin", "enableSSO", "showDomainBox", "selectDomainOption","SHOW_CAPTCHA_LOGIN_PAGE","SHOW_CAPTCHA_RUL_PAGE","HIDE_DU_HELP","HIDE_MACCESS_BUTTON", "otherLoginAttributes", "audioCaptcha"};

    /**
     * Must keep the same length and order as formElements, because both loops in unspecified index
     * the two arrays with one counter; only the first two names differ from their form field.
     */
    private static String[] dbElements = { "hideAdminDiv", "SingleSignOn", "showDomainBox", "selectDomainOption", "SHOW_CAPTCHA_LOGIN_PAGE", "SHOW_CAPTCHA_RUL_PAGE", "HIDE_DU_HELP", "HIDE_MACCESS_BUTTON", "otherLoginAttributes", "audioCaptcha"};

    public LogonCustomization() {
    }

    /**
     * Handles both a save and a plain page load: the save steps run first, then the form is
     * refilled from stored values so the page shows what was persisted.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
String message = "";
        String messageType="";
        try
        {
            DynaActionForm dynForm = (DynaActionForm) form;
           // This login id selects the per-user ACCESS_CONTROL value that is written and read
           // below.
           Long loginId=(Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            ArrayList logonList = DomainUtil.getDomainShowStatus();
            ArrayList loginAttrList = DomainUtil.getLoginAttributeList();

            // Handling the save button: This block will be called when the save button is pressed
            if (request.getParameter("Save") != null) {
                // The success message is set before saving. If a save step throws, the catch
                // replaces the message and sets messageType to "error".
                message = rb.getString("adssp.common.text.success_update"); //No I18N
                messageType = "success";
                // With form=mob only the mobile settings are saved, and the general logon flags
                // are left untouched.
                if("mob".equalsIgnoreCase(request.getParameter("form"))) {
                    saveMobileSettings(logonList, request);
                    request.setAttribute("form", "mob");
                } else {
                    // A null form value is skipped, so a field missing from the submitted form
                    // keeps its stored value.
                    for (int i = 0; i < formElements.length; i++) {
                        String formElement = dbElements[i];
                        String formValue = (String) dynForm.get(formElements[i]);
                        if(formValue != null) {
                            ADSMPersUtil.updateSyMParameter(formElement,formValue);
                        }
                    }
                    // Captcha limits are written only when captcha is on for the login or the RUL
                    // page, and CUSTOM_CAPTCHA false stores them as disabled with zero limits.
                    // When both pages are off, the captcha settings are left as they were.
                    if(dynForm.get("SHOW_CAPTCHA_LOGIN_PAGE").toString().equals("true") || dynForm.get("SHOW_CAPTCHA_RUL_PAGE").toString().equals("true")) {
                        if((Boolean)dynForm.get("CUSTOM_CAPTCHA")) {
                            // Non-numeric limits throw NumberFormatException, which the outer
                            // catch turns into an error message on the page.
                            int maxLogin = Integer.parseInt(dynForm.get("MAX_INVALID_LOGIN").toString());
                            int resetTime = Integer.parseInt(dynForm.get("RESET_TIME").toString());
                            CaptchaUtil.updateLogonCaptchaSettings(true, maxLogin, resetTime);
                        } else {
                            CaptchaUtil.updateLogonCaptchaSettings(false, 0, 0);
                        }
                    } 
                    if ("true".equalsIgnoreCase((String) dynForm.get("showDomainBox"))) {//No I18N
                        for (int j = 0; j < logonList.size(); j++) {
                            Properties p = (Properties) logonList.get(j);
                            String domainName = (String) p.get("DOMAIN_NAME");//No I18N
                            int formStatus = 0;
                            // Each domain has a checkbox named after it, e.g. domain CORP is read
                            // from CORP_CHK; a missing or non-true value gives status 0.
                            String formDomainStatus = request.getParameter(domainName + "_CHK");//No I18N
                            if ("true".equalsIgnoreCase(formDomainStatus))//No I18N
                            {
                                formStatus = 1;
                            }
                            DomainUtil.addUpdateLogonDomains(domainName,new String[]{"DISPLAY_STATUS"},new int[]{formStatus}); //No I18N
                        }
                    }
                   
                    ArrayList finalList = new ArrayList();
                    // Every known login attribute is rebuilt from its LDAP_NAME_LCHK checkbox, so
                    // an attribute whose box was not ticked is saved as disabled; only LDAP_NAME
                    // and ENABLE_STATUS are passed on.
                    for(int j=0;j<loginAttrList.size();j++) 
                    {
                        Properties p = (Properties) loginAttrList.get(j);
                        String ldapName = (String) p.get("LDAP_NAME"); //No I18N
                        Boolean enableStatus = (Boolean) p.get("ENABLE_STATUS");  //No I18N
                        String loginAttrEnableStatus = request.getParameter(ldapName + "_LCHK");//No I18N
                        if ("true".equalsIgnoreCase(loginAttrEnableStatus))//No I18N
                        {
                            enableStatus = true;
                        }
                        else
                        {
                            enableStatus = false;
                        }
                        Properties savedProp = new Properties();
                        savedProp.put("LDAP_NAME", ldapName);//No I18N
                        savedProp.put("ENABLE_STATUS",enableStatus);//No I18N
                        finalList.add(savedProp);
                   
                   }
                    DomainUtil.setLoginAttributeList(finalList);
		           Hashtable props = new Hashtable();
                    String accCtrl = request.getParameter("ACCESS_CONTROL"); //No I18N
                    // A missing ACCESS_CONTROL parameter is stored as an empty string.
                    props.put("ACCESS_CONTROL",accCtrl == null ? "" :accCtrl);
                    UserUtil.setUserPersonal(loginId,props);
                    // A settings QR code is generated only when the mobile access button is not
                    // hidden.
                    if(dynForm.get("HIDE_MACCESS_BUTTON").toString().equals("false")) {
                        CommonUtil.generateQrForSettingsConfiguration();
                    }
                }
            } else {
                // Resetting the mobile settings without saving sets MOBILE_DISPLAY_STATUS to 1 for
                // every listed domain.
                if("mob".equalsIgnoreCase(request.getParameter("form"))) {
                    // Only the exact value true triggers the reset, and in either case the page
                    // reopens on the mobile tab.
                    String resetMobileSettings = request.getParameter("resetMobSettings");
                    if(resetMobileSettings != null && resetMobileSettings.equals("true")){ // No i18n
                        for(int j=0; j<logonList.size(); j++) {
                            Properties p = (Properties) logonList.get(j);
                            String domainName = (String) p.get("DOMAIN_NAME");//No I18N
                            DomainUtil.addUpdateLogonDomains(domainName,new String[]{"MOBILE_DISPLAY_STATUS"},new int[]{1}); //No I18N
                        }
                        MobileUtil.resetMobileSettings();
                    }
                    request.setAttribute("form", "mob"); // No i18n
                    
                }
            }
            
            // Refills every form field from the stored parameters, so the page shows persisted
            // values after a save as well as on a plain load.
            for (int i = 0; i < formElements.length; i++) {
                        String formValue= ADSMPersUtil.getSyMParameter(dbElements[i]);
                        dynForm.set(formElements[i],formValue); 

            }
            request.setAttribute("MOBILE_SETTINGS", MobileUtil.getMobileAppSettings());
            MobileUtil.removeTempImage();
            // Any form parameter is passed back so the page reopens on the same tab.
            if (request.getParameter("form") != null) {
                request.setAttribute("form", request.getParameter("form")); // No i18n
            }
            
            JSONObject capParams =  CaptchaUtil.getLogonCaptchaSettings();
            // The limits are copied into the form only when the stored captcha settings are
            // enabled; otherwise only CUSTOM_CAPTCHA is set.
            if(capParams.getBoolean("IS_ENABLED")) {
                dynForm.set("MAX_INVALID_LOGIN", capParams.getInt("MAX_INVALID_LOGIN"));
                dynForm.set("RESET_TIME", capParams.getInt("TIME_TO_RESET"));
                dynForm.set("CUSTOM_CAPTCHA", true);
            } else {
                dynForm.set("CUSTOM_CAPTCHA", false);
            }
            
		    Hashtable hash = UserUtil.getUserPersonal(loginId,new String[]{"ACCESS_CONTROL"});
            String val = (String)hash.get("ACCESS_CONTROL");
        	// A missing value or the stored text - is shown as an empty field.
        	if(val == null || val.equals("-"))
	        {	
				val = "";
			}
            dynForm.set("ACCESS_CONTROL",val); 
			 
            // The domain list is read again only when the domain box is shown, so it reflects the
            // statuses saved above; otherwise the list read at the start is used.
            if ("true".equalsIgnoreCase((String) dynForm.get("showDomainBox"))) {//No I18N

                logonList = DomainUtil.getDomainShowStatus();
            }
            request.setAttribute("logonList", logonList);
            
            loginAttrList = DomainUtil.getLoginAttributeList();
            request.setAttribute("loginAttrList", loginAttrList);

           /*
                * Adding the SSO settings of each listed domain.
                */
            ArrayList domList = new ArrayList();
            for (int j = 0; j < logonList.size(); j++) {
                Properties p = (Properties) logonList.get(j);
                String domainName = (String) p.get("DOMAIN_NAME");//No I18N
                domList.add(domainName);
            }
            request.setAttribute("domainSSOProps", NTLMHandler.getSSOProps(domList));
             
        } catch (Exception e) {
            // Any failure while saving or loading replaces the message with the exception text,
            // and the page is still forwarded with whatever the form holds.
            e.printStackTrace();
             message = e.getMessage();
             messageType = "error";
        }
         request.setAttribute("message",message);
         request.setAttribute("messageType",messageType);
        return mapping.findForward("LogonCustomization");

    }

    /**
     * Replies with plain text: success, or an error text. createComputerAccount is true only when
     * its parameter is true in any letter case.
     */
    public ActionForward saveSSOParams(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        String status = "success";
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try 
        {
            String domainName = request.getParameter("domainName");//No I18N
            String computerAccount = request.getParameter("computerAccount");//No I18N
            String password = request.getParameter("password");//No I18N
            boolean createComputerAccount = (request.getParameter("createComputerAccount")!=null && request.getParameter("createComputerAccount").equalsIgnoreCase("true"))?true:false;
            Properties ssoProps = new Properties();
            // Properties rejects null values, so a missing computerAccount, password or domainName
            // throws here and is reported through the catch.
            ssoProps.setProperty("ACCOUNT_NAME", computerAccount);
            ssoProps.setProperty("PASSWORD", password);
            ssoProps.setProperty("DOMAIN_NAME", domainName);
            
            // DNS servers and DNS site are optional and are set only when the request sends them.
            if (request.getParameter("dnsServers") != null) {
                ssoProps.setProperty("DNS_SERVERS", request.getParameter("dnsServers"));//No I18N
            }
            if (request.getParameter("dnsSite") != null) {
                ssoProps.setProperty("DNS_SITE", request.getParameter("dnsSite"));//No I18N
            }

            NTLMHandler.setSSOProps(domainName, ssoProps, createComputerAccount);
        } catch (Exception e) 
        {
            // The exception message is tried as a resource key; when the lookup returns the same
            // text, the generic update error is sent instead, and a null message is looked up as
            // the text null.
            status = rb.getString(String.valueOf(e.getMessage())); 
            if(status.equalsIgnoreCase(String.valueOf(e.getMessage())))
            {
                status = rb.getString("adssp.admin.general.adsearch.update_error"); 
            }
            e.printStackTrace();
        }
        // The writer is closed after the reply, so nothing more can be written to this response.
        PrintWriter out = response.getWriter();
        out.write(status);
        out.close();
        return mapping.findForward(null);
    }
    
    /**
     * ENABLE_STATUS and PREDEFINED are false unless their parameter is true in any letter case.
     * The one new attribute is handed to setLoginAttributeList, and the reply is the full list
     * read back afterward, as a JSON array.
     */
    public ActionForward addCustomLoginAttribute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
    {
        try
        {
            String ldapName = request.getParameter("LDAP_NAME");
            Boolean enableStatus = Boolean.parseBoolean(request.getParameter("ENABLE_STATUS")); 
            Boolean isPredefined = Boolean.parseBoolean(request.getParameter("PREDEFINED")); //No I18N
            Properties p = new Properties();
            p.put("LDAP_NAME", ldapName); //No I18N
            p.put("ENABLE_STATUS", enableStatus); //No I18N
            p.put("PREDEFINED",isPredefined); //No I18N
            ArrayList finalList = new ArrayList();
            finalList.add(p);
            DomainUtil.setLoginAttributeList(finalList);

            finalList = DomainUtil.getLoginAttributeList();
            JSONArray jsonList = new JSONArray(finalList);
            PrintWriter out = response.getWriter();
            out.print(jsonList.toString());
            out.flush();
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    
    /**
     * Only LDAP_NAME is set on the Properties passed for deletion. The reply is the list read back
     * afterward, as a JSON array; on failure the trace is printed and nothing is written.
     */
    public ActionForward deleteCustomLoginAttribute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
    {
        try
        {
            String ldapName = request.getParameter("LDAP_NAME");
            Properties p = new Properties();
            p.put("LDAP_NAME", ldapName); //No I18N
            DomainUtil.deleteFromLoginAttributeList(p);
            ArrayList finalList = new ArrayList();
            finalList = DomainUtil.getLoginAttributeList(); 
            JSONArray jsonList = new JSONArray(finalList);
            PrintWriter out = response.getWriter();
            out.print(jsonList.toString());
            out.flush();
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
   
   /**
    * Collects the mobile tab fields into one JSON object and saves it with
    * MobileUtil.updateMobileAppSettings at the end, after the per-domain mobile visibility is
    * updated. A failure is rethrown as a RuntimeException, which the catch in unspecified shows as
    * the page error, and the final settings update is then skipped.
    */
   private void saveMobileSettings(ArrayList logonList,HttpServletRequest request)
   {
        try
        {
            JSONObject mobSettingsProp = new JSONObject();
            
            for(int i = 0;i<MobileUtil.mobFormElements.length; i++) {
                String formId = MobileUtil.mobFormElements[i];
                // Each flag in MobileUtil.mobFormElements is true only when its parameter is true
                // in any letter case, so an absent parameter gives false.
                Boolean formValue = Boolean.valueOf(request.getParameter(formId));
                if(formValue == null){
                    formValue = false;
                }
                mobSettingsProp.put(formId,formValue);
            }
            
           String mobCustomHomeProp = request.getParameter("HOME_VIEW_PROPERTIES");//No i18N
           mobSettingsProp.put("HOME_VIEW_PROPERTIES",mobCustomHomeProp);

           Boolean showDomainList = Boolean.valueOf(request.getParameter("MOBILE_SHOW_DOMAIN_LIST")); //No i18N
           mobSettingsProp.put("MOBILE_SHOW_DOMAIN_LIST",showDomainList);//No i18N
           
           // RESTRICT_MOBILE_ACCESS must be an integer; a missing or non-numeric value throws and
           // aborts the whole save.
           Integer mobileAccessibility = Integer.valueOf(request.getParameter("RESTRICT_MOBILE_ACCESS"));//No i18N
           mobSettingsProp.put("RESTRICT_MOBILE_ACCESS",mobileAccessibility);//No i18N
           
           // The request must be a multipart wrapper, and it is unwrapped to reach the uploaded
           // image; parameters read after this line come from the unwrapped request.
           request=((MultipartRequestWrapper)request).getRequest();  
           String mobLogoName ,mobLogoPath;
           mobLogoName = mobLogoPath = null;
           File mobLogoFile = ClientUtil.getFileFromRequest(request,"image");//No i18N
           
           // A logo is stored only when a file was uploaded and its name passes getLogoFileName;
           // otherwise MOBILE_LOGO is left out of the settings.
           if(mobLogoFile != null){
               mobLogoName = ClientUtil.getUploadedFileName(request,"image");//No i18N
               if(mobLogoName != null){
                   mobLogoName = getLogoFileName(mobLogoName);
               }
           }
           
           if(mobLogoName != null && !mobLogoName.equals("")){//No i18N
              // A failure while storing the logo is printed and skipped, so the other settings are
              // still saved without MOBILE_LOGO.
              try
              {
                  mobLogoPath = HtmlUtil.storeFile(mobLogoFile, mobLogoName,"images/logos/mobile/"); //No I18N
                  mobSettingsProp.put("MOBILE_LOGO",mobLogoPath);//No i18N
              }
              catch(Exception e)
              {
                e.printStackTrace();
              }
           }
           
           if(showDomainList)//No I18N
            {
                for(int j=0;j<logonList.size();j++) 
                {
                    Properties p = (Properties) logonList.get(j);
                    String domainName = (String) p.get("DOMAIN_NAME");//No I18N
                    int formStatus = 0;
                    // Per-domain mobile checkboxes use the suffix _MCHK, e.g. CORP_MCHK, and are
                    // read only when the domain list is shown on mobile.
                    String formDomainStatus = request.getParameter(domainName + "_MCHK");//No I18N
                    if("true".equalsIgnoreCase(formDomainStatus))//No I18N
                    {
                        formStatus = 1;
                    }
                   DomainUtil.addUpdateLogonDomains(domainName,new String[]{"MOBILE_DISPLAY_STATUS"},new int[]{formStatus});//No I18N
                }
            }
       
           Boolean selectDomainOption = Boolean.valueOf(request.getParameter("MOBILE_SELECT_DOMAIN_OPTION")); //No i18N
           mobSettingsProp.put("MOBILE_SELECT_DOMAIN_OPTION",selectDomainOption); //No i18N
           MobileUtil.updateMobileAppSettings(mobSettingsProp);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage(), e);
        }      
   }

   /**
    * Returns the bare file name when its extension is an allowed image type, else null. Everything
    * up to the last slash or backslash is dropped, e.g. C:\images\logo.PNG gives logo.PNG, which
    * passes because the extension png is compared in lower case. A name whose last dot is its
    * first character, such as .png, or a name with no dot gives null.
    */
   private static String getLogoFileName(String uploadedName)
   {
       String name = uploadedName.substring(Math.max(uploadedName.lastIndexOf('/'), uploadedName.lastIndexOf('\\')) + 1);
       int dot = name.lastIndexOf('.');
       if(dot <= 0) {
           return null;
       }
       String ext = name.substring(dot + 1).toLowerCase();
       return Arrays.asList("jpg,jpeg,bmp,png,gif".split(",")).contains(ext) ? name : null; //No I18N
   }
    
   
   /**
    * Checks an uploaded logo and, if it passes, stores it as tempMobPreview.jpeg under /temp/ and
    * replies with a script that points the parent page's #mobLogo and #tabLogo images at it. When
    * a check fails, the reply body is empty.
    */
   public ActionForward previewMobLogo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
       
       PrintWriter responseWriter =null;
       try 
       {
           String messageType = "success";//No I18N
           request=((MultipartRequestWrapper)request).getRequest(); 
           String mobLogoName = "tempMobPreview.jpeg",mobLogoPath; //No i18N
           mobLogoPath = null;
           File mobLogoFile = ClientUtil.getFileFromRequest(request,"image");
           
           if(mobLogoFile != null)
           {
               String allowedFiles = "jpg,jpeg,bmp,png,gif";//No I18N
               String previewImgName = ClientUtil.getUploadedFileName(request,"image");//No i18N
               
               if(previewImgName!=null && previewImgName != "" && previewImgName.lastIndexOf(".")>0) 
               {
                   String ext = previewImgName.substring(previewImgName.lastIndexOf(".")+1,previewImgName.length());//No I18N
                   if(ext != "" && allowedFiles.indexOf(ext.toLowerCase()) == -1) //No I18N
                   {
                       messageType = "error";//No I18N
                   }
               }

               // The limits are 1000 pixels wide and 400 high. The size check uses integer
               // division by 1048576 and rejects only quotients above 2, e.g. 3145727 bytes gives
               // 2 and passes, while 3145728 gives 3 and fails.
               long allowedSize = 1048576;
               int allowedMBSize = 2;
               int logoHeight = 400;
               int logoWidth = 1000;

               // The image is read for its dimensions even when the extension check above has
               // already set error.
               Properties prop = ImageUtil.getImageProperties(mobLogoFile);
               int imageWidth = ((Integer)prop.get("ImageWidth")).intValue();//No i18N
               int imageHeight = ((Integer)prop.get("ImageHeight")).intValue();//No i18N

               if((imageHeight > logoHeight) || (imageWidth > logoWidth) || ((mobLogoFile.length()/allowedSize) > allowedMBSize))//No i18N
               {
                   messageType = "error";//No i18N
               }
               
               if(messageType.equals("success")){ // No i18N
                   // Every preview overwrites the same fixed file name.
                   mobLogoPath = HtmlUtil.storeFile(mobLogoFile,mobLogoName,"/temp/"); //No I18N
               }
           }
           
           responseWriter=response.getWriter();
 
           // When no file was uploaded, messageType stays success and the script is still sent,
           // pointing at whatever file is at that path.
           if(messageType.equals("success")){ // No i18N
               String contextPath = "";
               if(request.getContextPath()!=null){ // No i18N
                   contextPath=request.getContextPath();
               }
               responseWriter.print("<script type=\"text/javascript\">");
               responseWriter.print("var d = new Date();");
               // The timestamp query string makes the browser fetch the image again instead of
               // reusing a cached copy of the same URL.
               responseWriter.print("window.parent.$(\"#mobLogo\").attr(\"src\",\""+contextPath+"/temp/tempMobPreview.jpeg?\"+d.getTime());");  //No i18N
               responseWriter.print("window.parent.$(\"#tabLogo\").attr(\"src\",\""+contextPath+"/temp/tempMobPreview.jpeg?\"+d.getTime());");  //No i18N
               responseWriter.print("</script>");
           }
       
       } 
       catch (Exception e)
       {
        e.printStackTrace();
       } 
       finally
       {
           // Flushing in finally sends whatever was printed even if an exception occurred.
           if(responseWriter!=null){
               responseWriter.flush();
           }
       }
       return mapping.findForward(null);
   }


}
