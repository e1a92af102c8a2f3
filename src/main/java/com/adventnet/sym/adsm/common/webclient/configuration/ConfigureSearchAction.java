/*
 * Shows and saves the directory search settings through a Struts dispatch action. Both handlers
 * put the details of search profile 1 and the domains with their OUs on the request and forward to
 * "configureSearch"; saving first stores the submitted request values and adds a status message.
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class ConfigureSearchAction extends DispatchAction{
    public ConfigureSearchAction(){}
    
    /**
     * Any error while loading is printed, and the page is still forwarded to without the
     * attributes.
     */
    public ActionForward configureSearch(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception{
        try{
            this.setAttributes(request);
        }catch(Exception e){
            e.printStackTrace();
        }
        return mapping.findForward("configureSearch");
    }
    
    /**
     * Saves the profile from the request parameters, then reloads the attributes so the page shows
     * the stored values.
     */
    public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception{
        String statusMessage = "adssp.admin.general.adsearch.update_success"; 
        try{
            SearchProfileHandler.getInstance().setSearchProfileDetails(request); 
            this.setAttributes(request);
        }catch(Exception e){
            e.printStackTrace();
            // A failed save changes the status key; the attributes may be missing if the save
            // failed before they were set.
            statusMessage = "adssp.admin.general.adsearch.update_error";
        }
        request.setAttribute("statusMessage",statusMessage);
        return mapping.findForward("configureSearch");
    }
    
    /**
     * Static and catching its own errors, so an error while loading leaves one or both attributes
     * off the request instead of failing the request.
     */
    public static void setAttributes(HttpServletRequest request){
        try{
            // Only the search profile with id 1 is read.
            Hashtable searchProfile    =SearchProfileHandler.getInstance().getSearchProfileDetails(Long.parseLong("1"));
            request.setAttribute("SEARCH_PROFILE_DETAILS",searchProfile);
            
            // A null argument is what this page passes to get the domains and their OUs.
            Hashtable domains=DomainHandler.getDomainsAndOUs(null);
            request.setAttribute("DOMAINS_AND_OUS",domains);
            
        }catch(Exception e){e.printStackTrace();}
    }
    
}
