/*
 * Struts dispatch handlers for the password policy screen: the dispatch parameter picks a method,
 * which reads request parameters and passes them to PPEHandler or AdvancedPolicyHandler to load or
 * save rule settings, custom messages and dictionary files. Read handlers write their answer
 * straight into the response and return mapping.findForward(null). view and saveFile instead
 * forward to the PasswordPolicyEnforcer page with the default policy ID and dictionary list set on
 * the request. saveValues and saveCustomMsg print and rethrow failures, while the other handlers
 * only print them.
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.sym.adsm.common.server.admin.AdvancedPolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.configuration.PPEHandler;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.HtmlUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.MultipartRequestWrapper;
import org.json.JSONObject;

public class PasswordPolicyEnforcer extends DispatchAction{

	public ActionForward getAdvancedOptions(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response){

		try {
			String[] fieldsName={"field"};
			// policyId must be a decimal long; a missing or malformed value throws here, is
			// printed, and nothing is written to the response.
			Long policyId=Long.parseLong(request.getParameter("policyId"));
			ArrayList list = AdvancedPolicyHandler.getAPCDetails(policyId,request);
			// The detail list is written to the response together with the single field name
			// "field", so the caller reads the response body rather than a forwarded page.
			ClientUtil.setAPCXMLElement(response,fieldsName,list);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return mapping.findForward(null);

	}

	public ActionForward saveValues(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{

		try {
			String min=request.getParameter("min");
			String max=request.getParameter("max");
			String spl=request.getParameter("spl");
			String alpha=request.getParameter("alpha");
			String mixed=request.getParameter("mixed");
			String num=request.getParameter("num");
			String pal=request.getParameter("pal");
			String rep_char=request.getParameter("rep_char");
			String char_from_name=request.getParameter("char_from_name");
			String excluded=request.getParameter("excluded");
			String ginaEnforce=request.getParameter("ginaEnforce");
			String webEnforce=request.getParameter("webEnforce");
			String mobileEnforce=request.getParameter("mobileEnforce");
			String pLevel=request.getParameter("pLevel");
			String policyId=request.getParameter("policyId");
			String showOrHide=request.getParameter("showOrHide");
			String minNoOfCond=request.getParameter("minNoOfCond");
			String passPhMin=request.getParameter("passPhMin");
			String unicodeChars=request.getParameter("unicodeChars");
			String incremental=request.getParameter("incremental");
			String dict = request.getParameter("dict");
			String dictCheckType=request.getParameter("dictCheckType"); 

			// Only excluded and dict are HTML-unescaped; every other value is stored exactly as
			// received.
			excluded=StrUtil.htmlUnescape(excluded);
			dict=StrUtil.htmlUnescape(dict);

			// Hashtable rejects null values, so each parameter put here unchanged must be present:
			// a missing one makes put throw NullPointerException, which is printed and rethrown,
			// and nothing is saved.
			Hashtable PPEValues=new Hashtable();
			PPEValues.put("min",min);
			PPEValues.put("max",max);
			PPEValues.put("spl",spl); 
			PPEValues.put("alpha",alpha);
			PPEValues.put("mixed",mixed);
			PPEValues.put("num",num);
			PPEValues.put("pal",pal);
			PPEValues.put("rep_char",rep_char);
			PPEValues.put("char_from_name",char_from_name); 
			PPEValues.put("excluded",excluded);
			PPEValues.put("webEnforce",webEnforce);
			PPEValues.put("ginaEnforce",ginaEnforce);
			PPEValues.put("mobileEnforce",mobileEnforce);
			PPEValues.put("pLevel",pLevel);
			PPEValues.put("policyId",policyId);
			PPEValues.put("showOrHide",showOrHide);
			PPEValues.put("minNoOfCond",minNoOfCond);
			PPEValues.put("passPhMin",passPhMin);
			PPEValues.put("unicodeChars",unicodeChars);
			PPEValues.put("incremental",incremental);
			PPEValues.put("dict",dict);
			PPEValues.put("dictCheckType",dictCheckType);

			PPEHandler.savePPEValues(PPEValues);

		} catch(Exception e){
			e.printStackTrace();	
			throw e;
		} 

		return mapping.findForward(null);

	} 

	void validatePPE(){


	}

	void validateDict(){

	}

	public ActionForward saveCustomMsg(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{

		try{
			String priority=request.getParameter("priority");
			// Any &quot; entities in priority are turned back into double quotes before JSON
			// parsing; a missing priority fails here with NullPointerException, which is rethrown.
			priority=priority.replace("&quot;","\"");
			JSONObject priorityJson=new JSONObject(priority);

			Hashtable customMsg=new Hashtable();
			// 42 keys: the same 14 rule names, each with the suffix Web, Mob and Gina, giving one
			// message per rule and channel, so a new rule needs a key in all three rows.
			String[] customText={"minWeb","maxWeb","splWeb","alphaWeb","mixedWeb","numWeb","palWeb","rep_charWeb","char_from_nameWeb","excludedWeb","incWeb","unicWeb","dictWeb","passPhWeb",
					"minMob","maxMob","splMob","alphaMob","mixedMob","numMob","palMob","rep_charMob","char_from_nameMob","excludedMob","incMob","unicMob","dictMob","passPhMob",
					"minGina","maxGina","splGina","alphaGina","mixedGina","numGina","palGina","rep_charGina","char_from_nameGina","excludedGina","incGina","unicGina","dictGina","passPhGina"};

			for(int i=0;i < customText.length;i++)
				customMsg.put(customText[i],StrUtil.htmlUnescape(request.getParameter(customText[i])));
			PPEHandler.savePPECustomMsg(customMsg,priorityJson);

		}catch(Exception e) {
			e.printStackTrace(); 
			throw e;
		}
		return mapping.findForward(null);
	} 

	public ActionForward getCustomMsg(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{

		try{
			// pID must parse as a long; "ALL" is passed as the second argument, and the result is
			// wrapped in a JSONObject before ClientUtil writes it to the response.
			JSONObject j=new JSONObject(PPEHandler.getPwdPolCustomText(Long.valueOf(Long.parseLong(request.getParameter("pID"))),"ALL"));
			ClientUtil.setJSONElement(response,j);

		}catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null); 
	}

	public ActionForward getDictWords(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{

		try {
			String dictName=request.getParameter("dictName");
			dictName=StrUtil.htmlUnescape(dictName);
			PrintWriter out=response.getWriter();
			// The words for the unescaped dictName are printed directly to the response writer.
			out.println(PPEHandler.getDictWordsFor(dictName)); 
		} catch(Exception e){
			e.printStackTrace();
		} 

		return mapping.findForward(null);
	}

	public ActionForward view(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		try {
			// Both lookups share one try, so if the default ID lookup fails dictFiles is never
			// set, yet the page is still forwarded.
			Long defaultPolID=PolicyHandler.getDefaultDomainID();
			request.setAttribute("defaultPolID",defaultPolID);
			/*for selecting default Dictionaries if any */
			ArrayList dictFiles=PPEHandler.getDictFiles();
			request.setAttribute("dictFiles",dictFiles);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("PasswordPolicyEnforcer");

	}
	public ActionForward saveFile(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		try {

			// The request must be a MultipartRequestWrapper; otherwise the cast throws, the catch
			// prints it, and view is shown without storing anything.
			request=((MultipartRequestWrapper)request).getRequest();
			File dictFile = ClientUtil.getFileFromRequest(request,"dictFile");
			String dictFileName=ClientUtil.getUploadedFileName(request,"dictFile");
			/*Save the Dictionary file name with POlicy ID */
			String pID=request.getParameter("pID");
			// The last four characters of the uploaded name are dropped, then "___", the policy ID
			// and ".txt" are appended, e.g. "words.txt" with pID 5 becomes "words___5.txt"; a name
			// shorter than four characters throws and nothing is stored.
			dictFileName=dictFileName.substring(0,dictFileName.length()-4)+"___"+pID+".txt";
			if(dictFileName!=null&&!dictFileName.equals("")&&isInsideFolder("resources/dictionaries/",dictFileName))
				HtmlUtil.storeFile(dictFile,dictFileName,"resources/dictionaries/");
		} catch(Exception e){
			e.printStackTrace();
		}
		// view receives the unwrapped request and reloads the page with the current dictFiles
		// list.
		return view(mapping,form,request,response);
	} 

	/**
	 * Both paths are made canonical, which resolves "." and ".." against the process working
	 * directory, and the target must start with the base path plus a separator. With base
	 * /app/resources/dictionaries, "a___5.txt" passes, but "../a.txt" becomes /app/resources/a.txt
	 * and fails; the base folder itself also fails because of the required separator.
	 */
	private static boolean isInsideFolder(String folder, String name) throws IOException {
		File base = new File(folder).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		return target.getPath().startsWith(base.getPath() + File.separator);
	}

	public ActionForward deleteDict(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{

		try{
			String dictToDelete=request.getParameter("dictToDelete");
			dictToDelete=StrUtil.htmlUnescape(dictToDelete);
			PPEHandler.deleteDict(dictToDelete);
		} catch(Exception e){
			e.printStackTrace();
		}

		return mapping.findForward(null);
	}

}
