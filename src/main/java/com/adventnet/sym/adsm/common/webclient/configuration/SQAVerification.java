/*
 * Struts dispatch action that lists, adds, updates and deletes SQA verification records through
 * ProviderHandler, fetches user data for one record and enrolls chosen users into a policy. show,
 * add and update all finish in fillUIData, which marks the chosen record, lists the others and
 * attaches the question details of a policy. fetchData keeps its result in the session under
 * FETCHED_DATA, and populate reads that entry back, so populate only enrolls users after a
 * fetchData call in the same session. Each action catches its failures and shows the exception
 * message in place of the status key.
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.ProviderHandler;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class SQAVerification extends DispatchAction{

      /**
       * VERIFICATION_ID is optional: without it no record is marked and every record goes to the
       * name list. A non-numeric ID throws in the Long constructor and is only printed, so the
       * page renders without any UI data.
       */
      public ActionForward show(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
	    String forwardPage				=	"page";
	    try{
		String verId				=	request.getParameter("VERIFICATION_ID");
		fillUIData(verId == null?null:new Long(verId), request);
	    } 
	    catch(Exception e){			e.printStackTrace();}
	    return mapping.findForward(forwardPage);
      }
      /**
       * Splits the records by verId: with records 1, 2 and 3 and verId 2, record 2 becomes
       * SQAVerification, and the names and policy IDs of records 1 and 3 go into two parallel
       * lists at matching indexes.
       */
      private void fillUIData(Long verId, HttpServletRequest request){
	    ArrayList verNames				=	new ArrayList();
	    ArrayList apPolIds				=	new ArrayList();
	    ArrayList sQAVers				=	ProviderHandler.getSQAVerfications(null);
	    Long policyId				=	null;
	    for(int i=0;i<sQAVers.size();i++){
		Hashtable props				=	(Hashtable)sQAVers.get(i);
		// Long.equals also compares types, so a stored VERIFICATION_ID must be a Long to match.
		if(verId != null && verId.equals(props.get("VERIFICATION_ID"))){
		    request.setAttribute("SQAVerification", props);
		    policyId				=	(Long)props.get("POLICY_ID");
		    request.setAttribute("ImportColumn", ProviderHandler.getImportColumn(((Long)props.get("COLUMN_FLAGS")).intValue()));
		}
		else{
		    verNames.add((String)props.get("VERIFICATION_NAME"));
		    apPolIds.add((Long)props.get("POLICY_ID"));
		}
	    }
	    // The lists are set only when non-empty, so the page finds no attribute when there are no
	    // records or only the selected one.
	    if(!verNames.isEmpty()){
		request.setAttribute("VERIFICATION_NAMES", verNames);
		request.setAttribute("APPLIED_POLICIES", apPolIds);
	    }
	    // Questions come from the default domain when there is no verId or no record matched it.
	    if(policyId == null)
		policyId				=	PolicyHandler.getDefaultDomainID();
	    ArrayList questions				=	PolicyHandler.getQuestionDetails(policyId);
	    request.setAttribute("queList", questions);
      }
      /**
       * The ID returned for the new record is what selects it in fillUIData.
       */
      public ActionForward add(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
	    String forwardPage				=	"parent";
	    String statusMessage			=	"adssp.common.text.success_added";
	    Long verId					=	null;
	    try{
		verId					=	ProviderHandler.addSQAVerification(request);
	        fillUIData(verId, request);
	    }
	    catch(Exception e){			statusMessage = e.getMessage(); e.printStackTrace();}
	    request.setAttribute("statusMessage", statusMessage);
	    return mapping.findForward(forwardPage);
      }
      public ActionForward update(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
	    String forwardPage				=	"parent";
	    String statusMessage			=	"adssp.common.text.success_update";
	    try{
		// A missing or non-numeric VERIFICATION_ID throws here, before anything is updated, and
		// its message becomes the status.
		Long verId				=	new Long(request.getParameter("VERIFICATION_ID"));
		ProviderHandler.updateSQAVerification(verId, request);
	        fillUIData(verId, request);
	    }
	    catch(Exception e){			statusMessage = e.getMessage(); e.printStackTrace();}
	    request.setAttribute("statusMessage", statusMessage);
	    return mapping.findForward(forwardPage);
      }
      public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
	    String forwardPage				=	"parent";
	    String statusMessage			=	"adssp.common.text.success_deleted";
	    try{
		// No fillUIData call follows, so the parent page gets only the status message.
		Long verId				=	new Long(request.getParameter("VERIFICATION_ID"));
		ProviderHandler.deleteSQAVerification(verId);
	    }
	    catch(Exception e){			statusMessage = e.getMessage(); e.printStackTrace();}
	    request.setAttribute("statusMessage", statusMessage);
	    return mapping.findForward(forwardPage);
      }
      /**
       * With REQ_FROM set, props stays empty and the stored record is reloaded for display.
       * Otherwise props is rebuilt from the form so that unsaved input is shown again. POLICY_ID
       * and IMPORT_COLUMNS are required there, and a missing one throws before the fetch.
       */
      public ActionForward fetchData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
	    String forwardPage				=	"page";
	    String statusMessage			=	"";
	    String errorType				=	"error";
	    Hashtable props				=	new Hashtable();
	    Long verId					=	0L;
	    try{
		HttpSession session			=	request.getSession();
		String verIdStr				=	request.getParameter("VERIFICATION_ID");
		verId					=	verIdStr == null || verIdStr.equals("")?null:new Long(verIdStr);
		if(request.getParameter("REQ_FROM") != null)
		    forwardPage				=	"parent";
		else{
		    if(verId != null)
			props.put("VERIFICATION_ID", verId);
		    putIfPresent(props, "VERIFICATION_NAME", request.getParameter("VERIFICATION_NAME"));
		    putIfPresent(props, "DSID", request.getParameter("DSID"));
		    props.put("POLICY_ID", new Long(request.getParameter("POLICY_ID")));
		    putIfPresent(props, "QUERY", request.getParameter("QUERY"));
		    props.put("OVERWRITE", request.getParameter("OVERWRITE") != null);
		    props.put("COLUMN_FLAGS", new Long(request.getParameter("IMPORT_COLUMNS")));			
		}
		Hashtable result			=	ProviderHandler.fetchData(verId, request);
		// The session copy is the one populate reads later; the request copy is for this page.
		session.setAttribute("FETCHED_DATA", result);
		request.setAttribute("FETCHED_DATA", result);
		if((result).isEmpty()){
		    statusMessage			=	"adssp.common.text.no_users_found";
		}
		// An empty result still counts as success, only with the no-users message.
		errorType				=	"success";
	    }
	    catch(Exception e){			e.printStackTrace(); statusMessage = e.getMessage(); }
	    if(props.isEmpty())
		props					=	(Hashtable)ProviderHandler.getSQAVerfications(verId).get(0);
	    request.setAttribute("SQAVerification", props);
	    request.setAttribute("OVERWRITE", props.get("OVERWRITE"));
	    if(props.get("COLUMN_FLAGS") != null)
		request.setAttribute("ImportColumn", ProviderHandler.getImportColumn(((Long)props.get("COLUMN_FLAGS")).intValue()));
	    request.setAttribute("statusMessage", statusMessage);
	    request.setAttribute("errorType", errorType);
	    return mapping.findForward(forwardPage);
      }
      /**
       * Hashtable rejects null values, so optional parameters are only stored when sent.
       */
      private void putIfPresent(Hashtable props, String key, Object value){
	    if(value != null)
		props.put(key, value);
      }
      /**
       * Unless REQ_FROM is set, the form is saved first: it is updated when it has an ID and added
       * otherwise. With REQ_FROM set, the overwrite choice comes from SCH_OVERWRITE instead. When
       * no fetched data is in the session, the success key is returned without enrolling anyone.
       */
      public ActionForward populate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
	    String forwardPage				=	"parent";
	    String statusMessage			=	"adssp.admin.policies.import_ans.auto_enroll_success";
	    try{
		Boolean overwrite			=	false;
		if(request.getParameter("REQ_FROM") == null){
		    String verId			=	request.getParameter("VERIFICATION_ID");
		    if(verId != null && !verId.equals(""))
			ProviderHandler.updateSQAVerification(new Long(verId), request);
		    else
			ProviderHandler.addSQAVerification(request);
		    overwrite				=	request.getParameter("OVERWRITE") != null;
		}
		else
		    overwrite				=	"true".equals(request.getParameter("SCH_OVERWRITE"));
		HttpSession session			=	request.getSession();
		Hashtable fetchedData			=	(Hashtable)session.getAttribute("FETCHED_DATA");
		if(fetchedData != null && !fetchedData.isEmpty()){
		    String selIDs[]			=	request.getParameterValues("SELCTED_IDS");
		    Long policyId			=	new Long(request.getParameter("POLICY_ID"));
		    ArrayList usersList			=	new ArrayList();
		    // Each selected ID is parsed as an Integer key into the fetched data, so SELCTED_IDS 0
		    // and 2 pick fetchedData.get(0) and get(2). No selection yields an empty list.
		    for(String index:selIDs == null?new String[0]:selIDs)
			usersList.add(fetchedData.get(Integer.parseInt(index)))	;		
		    Hashtable result			=	ProviderHandler.populate(usersList, policyId, overwrite);
		    statusMessage			=	getStatusMessage(result, request);
		}
	    }
	    catch(Exception e){			statusMessage						=	e.getMessage(); e.printStackTrace();}	    
	    request.setAttribute("statusMessage", statusMessage);
	    return mapping.findForward(forwardPage);
      }
      /**
       * With TOTALSIZE 10, a FAILED size of 10 gives the all-failed key, 3 gives the some-failed
       * key, and 0 gives success. Both failure cases expose the list. A missing entry throws,
       * which is caught, and the method returns "".
       */
      private String getStatusMessage(Hashtable result, HttpServletRequest request){
	    String statusMessage			=	"";
	    try{			
		int list				=	(Integer)result.get("TOTALSIZE");
		ArrayList failure			=	(ArrayList)result.get("FAILED");				
		if((list	== 0))
		    statusMessage			=	"adssp.admin.policies.external_sources.sqa_no_users_found";
		else if(list == failure.size()){
		    request.setAttribute("failureList", failure);
		    statusMessage			=	"adssp.admin.policies.external_sources.sqa_failure_all_users";
		}
		else if(failure.size() != 0){
		    request.setAttribute("failureList", failure);
		    statusMessage			=	"adssp.admin.policies.external_sources.sqa_failure_some_users";
		}
		else{
		    statusMessage			=	"adssp.admin.policies.import_ans.auto_enroll_success";
		}
	    }
	    catch(Exception  e){
		e.printStackTrace();
	    }
	    return statusMessage;
      }
}
