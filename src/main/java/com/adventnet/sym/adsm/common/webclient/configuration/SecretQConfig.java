/*
 * Edits the question list of a policy kept in the session form bean PolicyConfigBean and stores
 * each change through PolicyHandler, and also saves question and answer count and length settings.
 * execute branches on operation. Edit, delete, mandatory and removeMan apply to every ID in queIds
 * and reply with an XML status. addQue writes the new question ID to the response. Any other value
 * forwards to the settings page. QUESTIONS is changed in place and set back on the bean, so the
 * session copy follows the stored one.
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.validator.DynaValidatorForm;

public class SecretQConfig extends DispatchAction{
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		
	    String statusMessage			=	"";	    
	    String forward				=	"settings";
    
	    ResourceBundleMgr.getInstance().getBundle(request);
	    try{
		HttpSession session			=	request.getSession();
		DynaValidatorForm bean			=	(DynaValidatorForm)session.getAttribute("PolicyConfigBean");
		// A missing or non-numeric policyId throws before any operation and ends on the settings
		// page with the exception message.
		Long policyId				=	Long.parseLong(request.getParameter("policyId"));
		String[] preDefQues			=	request.getParameterValues("preQues");
		String operation			=	request.getParameter("operation");
		if(operation != null && (operation.equals("edit") || operation.equals("delete") || operation.equals("mandatory") || operation.equals("removeMan"))){
		    forward				=	null;	
		    // queIds is comma-separated and ques is split on ";;;", matched by index: queIds "4,7"
		    // with ques "A;;;B" sets question 4 to A and 7 to B.
		    String qIds[]			=	request.getParameter("queIds").split(",");
		    String ques[]			=	new String[qIds.length];
		    String queStr			=	request.getParameter("ques");
		    if(queStr != null) 
		    	ques=queStr.split(";;;");
		    ArrayList questions			=	(ArrayList)bean.get("QUESTIONS");
		    for(int j=0; j<qIds.length; j++){
			for(int i =0; i<questions.size(); i++){
			    Properties prop		=	(Properties)questions.get(i);
			    String queId		=	((Long)prop.get("QUESTION_ID")).toString();
			    if(queId.equals(qIds[j])){
				if(operation.equals("delete")){
				    questions.remove(i);
				    PolicyHandler.deleteQuestion(Long.parseLong(queId));
				}
				else{
				    if(operation.equals("edit"))
					prop.put("QUESTION_TEXT", ques[j]);
				    else if(operation.equals("mandatory"))
					prop.put("MANDATORY", "Yes");
				    else if(operation.equals("removeMan"))
					prop.put("MANDATORY", "No");
				    PolicyHandler.updateQuestionDetails(prop);
				}				
			    }	
			}
		    }
		    bean.set("QUESTIONS", questions);
		    // The XML status written here is the reply, so the forward is null.
		    ClientUtil.setStatusXMLElement(response, "Success", "Success");
		    return mapping.findForward(forward);
		}
		else if(operation != null && operation.equals("addQue")){
		    forward				=	"AddQuestions";
		    try{
			String quest			=	request.getParameter("addQuest");
			ArrayList questions		=	(ArrayList)bean.get("QUESTIONS");
			// The question is stored first to obtain its ID, then mirrored into the bean as a
			// PreDefined question that is not mandatory.
			Long qId			=	PolicyHandler.addQuestion(policyId, quest);			
			Properties prop			=	new Properties();
			prop.put("QUESTION_ID", qId);
			prop.put("QUESTION_TEXT", quest);
			prop.put("QUESTION_TYPE", "PreDefined");
			prop.put("MANDATORY", "No");	
			questions.add(prop);
			bean.set("QUESTIONS", questions);
			response.setContentType("text/xml");
			PrintWriter writer	=	response.getWriter();
			// The new ID is the whole body, so the client can refer to the question at once.
			writer.print(qId.toString());
			return mapping.findForward(null);
		    }
		    catch(Exception e){
			e.printStackTrace();
			statusMessage			=	e.getMessage();
		    }
		}
		request.setAttribute("policyId", policyId);
	    }
	    catch(Exception e){
		e.printStackTrace();
		statusMessage				=	e.getMessage();
	    }
	    request.setAttribute("statusMessage", statusMessage);
	    return mapping.findForward(forward);
    }
	
    /**
     * Defaults used when the request carries no settings: 2 predefined and 0 user-defined
     * questions, with question and answer lengths of 5 to 255.
     */
    private static Hashtable getQASettings(){
	Hashtable hash						=	new Hashtable();
	try{
	    hash.put("PRE_DEFINED_QUESTIONS", 2);
	    hash.put("USER_DEFINED_QUESTIONS", 0);
	    hash.put("QUES_MIN_LENGTH", 5);
	    hash.put("QUES_MAX_LENGTH", 255);
	    hash.put("ANS_MIN_LENGTH", 5);
	    hash.put("ANS_MAX_LENGTH", 255);
	}
	catch(Exception e){
	    e.printStackTrace();
	}
	return hash;
    }	
    
    
    /**
     * When PRE_DEFINED_QUESTIONS is sent, all six fields must be integer parameters, or parsing
     * throws. The add operation stores the settings as they are. Any other operation updates them
     * only when the predefined count is at least the number of mandatory questions: with 3
     * mandatory questions and a count of 2, setQASettings is skipped.
     */
    public static String  queAnsPolicy(HttpServletRequest request, Long policyId, String operation){
	String message				=	"";
	try {
		HttpSession session			=	request.getSession();
		DynaValidatorForm bean			=	(DynaValidatorForm)session.getAttribute("PolicyConfigBean");
		Hashtable hash				=	new Hashtable();
		String[] qNo				=	{"PRE_DEFINED_QUESTIONS", "USER_DEFINED_QUESTIONS", "QUES_MIN_LENGTH", "QUES_MAX_LENGTH", "ANS_MIN_LENGTH", "ANS_MAX_LENGTH"};
		if(request.getParameter("PRE_DEFINED_QUESTIONS") != null){
			for(String str:qNo)
			        hash.put(str, Integer.parseInt(request.getParameter(str)));
		}
		else
			hash					=	getQASettings();
		if(operation.equals("add")){
		    PolicyHandler.addQASettings(policyId, hash);
		}
		else{
		    ArrayList preDefinedList			=	PolicyHandler.getQuestionDetails(policyId);
			long  mandatoryCount				=	0L;
			for(int i=0; i<preDefinedList.size(); i++){
			    Properties prop	    			=	(Properties)preDefinedList.get(i);
			    String mandatory				=	(String)prop.get("MANDATORY");
				if(mandatory.equalsIgnoreCase("yes"))
				    mandatoryCount ++ ;
			}
			// The Integer is unboxed and widened to long for the comparison.
			if ( ((Integer)hash.get("PRE_DEFINED_QUESTIONS") >= mandatoryCount )  ) {
				PolicyHandler.setQASettings(policyId,hash);			
			}
		}
	}
	catch(Exception e){e.printStackTrace(); message = e.toString();}
	// message is set only when an exception is thrown; otherwise this returns "".
	return message;
    }
}
