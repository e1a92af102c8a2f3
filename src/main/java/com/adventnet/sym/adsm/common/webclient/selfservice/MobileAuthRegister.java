/*
 * Supports enrolment of a mobile authenticator through static helpers that share the session
 * attribute SECRET_KEY. loadRegisteredSK fetches a key from MobileAuthHandler and puts it in the
 * session and the request. validate checks a submitted AUTH_CODE against that key, and register
 * saves the key for a login ID in the SSPMobileAuthenticator table. loadRegisteredSK must
 * therefore run earlier in the session, before validate or register read the key.
 */
package com.adventnet.sym.adsm.common.webclient.selfservice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.selfservice.MobileAuthHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class MobileAuthRegister {

     /**
      * Returns a table whose errorStatus is "success" or "error" and whose errorMessage is the
      * matching message key. Both values start as the success pair.
      */
     public static Hashtable validate(HttpServletRequest request){
        Hashtable hash                          = new Hashtable();
        String status                           = "success";
        String statusMsg                        = "adssp.common.text.success";
        String strCode                          = request.getParameter("AUTH_CODE");
        HttpSession session                     = request.getSession();
        Long time                               = System.currentTimeMillis();
        if(strCode!=""){
        // Only digits are accepted, so "12a" gives invalid_numb and never reaches the key check.
        if(!(strCode.matches("[0-9]+"))){
            status                              = "error";
            statusMsg                           = "adssp.domain_user.enrollment.auth.invalid_numb";
        }else{
            String secretKey                    = (String)session.getAttribute("SECRET_KEY");
            try{
                // A digit string too long for a long, e.g. twenty digits, throws here and is
                // reported as invalid_code.
                long code                       = new Long(strCode);
                // The code is checked against the session key using the current time in
                // milliseconds and the value 5.
                boolean isValid                 = MobileAuthHandler.verifyCode(secretKey,code,time,5); 
                  if(!isValid){
                      status                    = "error";
                      statusMsg                 = "adssp.domain_user.enrollment.auth.invalid_code";
                  }
            }catch(Exception ex){
                 ex.printStackTrace();
                 status                         = "error";
                 statusMsg                      = "adssp.domain_user.enrollment.auth.invalid_code";
                 hash.put("errorStatus", status);
                 hash.put("errorMessage", statusMsg);
             }
        }
        }
        hash.put("errorStatus", status);
        hash.put("errorMessage", statusMsg);
        return hash;
    }
    /**
     * Saves the session's secret key for the login ID, adding a row if there is none and updating
     * the first row otherwise.
     */
    public static void register(HttpServletRequest request,Long loginId,Long policyId){
        HttpSession session                         = request.getSession();
        String secretKey                            = (String)session.getAttribute("SECRET_KEY");
        String tableName                            = "SSPMobileAuthenticator";
        try{
            Criteria crit                           = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
            DataObject dobj                         = CommonUtil.getPersistence().get(tableName, crit);
            // An empty result means no key has been stored for this login yet.
            if(dobj.isEmpty()){
                Row r                               = new Row(tableName);
                r.set("LOGIN_ID",           loginId);
                r.set("SECRET_KEY",         secretKey);
                dobj.addRow(r);
                CommonUtil.getPersistence().add(dobj);
            }else{
                Row r                               = dobj.getFirstRow(tableName);
                r.set("SECRET_KEY",         secretKey);
                dobj.updateRow(r);
                CommonUtil.getPersistence().update(dobj);
            }
         }catch(Exception ex){
             ex.printStackTrace();
         }
    }
    /**
     * Fetches a secret key and exposes it as the request attribute SecretKey for the page and as
     * the session's SECRET_KEY for validate and register.
     */
    public static void loadRegisteredSK(HttpServletRequest request){    
        try{
            String   msg =(String) request.getAttribute("messageType");
            // The fetch is skipped when the request's messageType is "error", which leaves any key
            // already in the session in place.
            if(msg==null||!msg.equals("error")){
            JSONObject jObject = MobileAuthHandler.getKey(request);       
            String secretKey        =(String)jObject.get("AUTH_SECRET_KEY");
            request.setAttribute("SecretKey", secretKey );
            HttpSession session = request.getSession();
            session.setAttribute("SECRET_KEY",secretKey);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
