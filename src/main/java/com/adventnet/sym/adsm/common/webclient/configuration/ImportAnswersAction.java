/*
 * Struts dispatch action that bulk-enrolls users from an uploaded CSV of answers, mobile numbers
 * and mail addresses, and writes a downloadable sample CSV. unspecified resolves the policy,
 * unwraps the multipart request, builds a property table for EnrollUtil.enrollFromCSV and puts its
 * status message and failure list on the request. Whether the import ran or failed, retainUIValues
 * then re-populates the form inputs. saveSampleCSV builds rows with getSampleCSVText from the same
 * IMPORT_COLUMNS mask that the import uses. The two getHeaderIndex overloads check a CSV header
 * against the enabled columns and count those columns.
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.ProviderHandler;
import com.adventnet.sym.adsm.common.server.reports.AuditReportHandler;
import com.adventnet.sym.adsm.common.server.reports.enrollment.EnrollUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.MultipartRequestWrapper;
import org.apache.struts.validator.DynaValidatorForm;

public class ImportAnswersAction extends DispatchAction {
	/**
	 * Records the start and end time of each auto enrollment run.
	 */
	private static Logger logger = Logger.getLogger(ImportAnswersAction.class.getName());

		public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
			logger.log(Level.INFO, "Auto Enrollment Started @ "+CommonUtil.getSystemTimeFormat(System.currentTimeMillis()));
			String forward="page",statusMessage="",enrollType="addAns",overWrite="false";
			Long policyId=0L,queId=0L;
			// Defaults to 2 so the form keeps a column selection when no import has been
			// submitted.
			Integer importColumn=2;
			Hashtable props=new Hashtable(),hash = new Hashtable();
			try {
				DynaValidatorForm bean = (DynaValidatorForm) form;
				Hashtable h=PolicyHandler.getPolicyProps();
				request.setAttribute("PolicyProps",h);
				Properties p = DomainHandler.getSelectedDomain((Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"));
				if(request.getParameter("policyId") != null){
					policyId=Long.parseLong(request.getParameter("policyId"));
				}else{
					// Matches the selected domain name case-insensitively against the parallel
					// DOMAIN_NAMES and POLICY_IDS lists; the last match wins, and policyId stays 0
					// if none matches.
					ArrayList domains=(ArrayList)h.get("DOMAIN_NAMES");
					for(int i=0;i<domains.size();i++){
						if( ((String)domains.get(i)).equalsIgnoreCase((String)p.get("DOMAIN_NAME"))){
							policyId=(Long)((ArrayList)h.get("POLICY_IDS")).get(i);
						}
					}
				}
				// An import runs only on Save or pressEvent; any other request only loads the
				// form.
				if(request.getParameter("Save")!=null || request.getParameter("pressEvent") != null){
					importColumn=Integer.parseInt(request.getParameter("IMPORT_COLUMNS"));
					Hashtable impColhash = ProviderHandler.getImportColumn(importColumn);
					// The multipart wrapper has to be stripped before the uploaded file and the
					// remaining fields can be read; a request that is not wrapped throws
					// ClassCastException, which ends up as the status message.
					request = ((MultipartRequestWrapper) request).getRequest();
					File formFile=ClientUtil.getFileFromRequest(request, "browsefile");
					overWrite=request.getParameter("overWrite");
					boolean delPre=overWrite!=null && overWrite.equals("true")?true:false;
					// When the column map marks question as false, one questionId from the form is
					// read instead and passed on as QUESTION_ID.
					if(impColhash.get("question").equals(false)){
						queId=Long.parseLong(request.getParameter("questionId"));
					}
					
					ArrayList policyIds=new ArrayList();
					policyIds.add(policyId);
					props.put("SCHEDULED_POLICY_IDS",policyIds);
					props.put("IMPORT_COLUMNS", new Long(importColumn));
					props.put("CSV_FILE",(File)formFile);
					props.put("OVERWRITE", delPre);
					props.put("QUESTION_ID", queId);
					props.put("FILE_ENCODING",request.getParameter("fileEncoding"));
	
					hash=EnrollUtil.enrollFromCSV(props);
					request.setAttribute("statusMessage",hash.get("statusMessage"));
					if(hash.containsKey("failureList")){
				        request.setAttribute("failureList",(ArrayList) hash.get("failureList"));
					}
				}
			} catch (Exception e) {
				// The exception message becomes the status text; EnrollUtil and getHeaderIndex
				// throw with resource keys as messages.
				statusMessage=e.getMessage();
				request.setAttribute("statusMessage",statusMessage);
				e.printStackTrace();
			}
			retainUIValues(request, policyId, overWrite, queId, importColumn);
			logger.log(Level.INFO, "Auto Enrollment Finished @ "+CommonUtil.getSystemTimeFormat(System.currentTimeMillis()));
			return mapping.findForward(forward);
	    }

	   
		/**
		 * Writes sample.csv under server.home/webapps/adssp/html in the platform file.encoding,
		 * one comma-joined line per row with no quoting, then returns the forward for a null name.
		 */
		public ActionForward saveSampleCSV(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{
	    	
	    	FileOutputStream fos = null;
	        OutputStreamWriter osr = null;
	        BufferedWriter out = null;
	        
	        Integer importColumn=Integer.parseInt(request.getParameter("IMPORT_COLUMNS"));
	        try{
		        String productHomeDir = System.getProperty("server.home");
		        String filePath = productHomeDir + File.separator +"webapps"+File.separator+"adssp"+File.separator+"html"+File.separator+"sample.csv";
		        ArrayList list = getSampleCSVText(importColumn);
		        fos = new FileOutputStream(filePath);
		        osr = new OutputStreamWriter(fos, System.getProperty("file.encoding"));
		        out = new BufferedWriter(osr);
		        for(int i=0;i<list.size();i++){
		        	ArrayList csvArray=(ArrayList)list.get(i);
		        	for(int j=0;j<csvArray.size();j++){
			        	if(j!=0){
			        		out.write(",");
			        	}
			        	out.write((String)csvArray.get(j));
			        }
		        	out.newLine();
		        }
			}catch(Exception e){
				e.printStackTrace();
			}
	        finally{
	        	// Close errors are only printed, including the NullPointerException when a stream
	        	// was never opened.
	        	try{
	        		out.close();
	             	osr.close();	
	             	fos.close();
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	        }
	    
			return mapping.findForward(null);
		}
		
		/**
		 * Returns an ArrayList of Arraylist Object.
		 * Accepts a bit mask selecting the QUESTION (1), ANSWER (2), MOBILE (4) and MAIL (8) columns;
		 * the SAMACCOUNT column is always included.
		 * @param importedColumns
		 * @return ArrayList retList
		 */
		private ArrayList getSampleCSVText(Integer importedColumns){
			// A mask of 0 or less returns an empty list, which yields an empty sample file.
			// Example: mask 3 gives three rows of samAccountName, question and answer, the header
			// row first.
			ArrayList retList=new ArrayList();
			String[] nameArray=new String[]{"samAccountName","Jhon","Matrin"};
			String[] questionArray=new String[]{"question","What is your favourite sport?","What is your favourite color?"};
	    	String[] answerArray=new String[]{"answer","Football","Blue"};
	    	String[] mobileArray=new String[]{"mobile","9876543210","9812345607"};
	    	String[] mailArray=new String[]{"mail","jhon@test.com","martin.alex@test.com"};
			if(importedColumns.intValue()>0 ){
				for(int i=0;i<nameArray.length;i++){
					ArrayList list=new ArrayList();
					list.add(nameArray[i]);
					if(AuditReportHandler.isFilterEnabled(1L,importedColumns.intValue())){
						list.add(questionArray[i]);
					}
					if(AuditReportHandler.isFilterEnabled(2L,importedColumns.intValue())){
						list.add(answerArray[i]);
					}
					if(AuditReportHandler.isFilterEnabled(4L,importedColumns.intValue())){
						list.add(mobileArray[i]);
					}
					if(AuditReportHandler.isFilterEnabled(8L,importedColumns.intValue())){
						list.add(mailArray[i]);
					}
					
					retList.add(list);
				}
			}
			return retList;
		}
	    
		/**
		 * Maps each recognised column name to its position in the header, with -1 for columns that
		 * are absent, and rejects empty data, an empty header or a header whose size differs from
		 * hIndex.
		 */
		private Hashtable getHeaderIndex(ArrayList<Vector> list, int hIndex, Vector headerVector, Hashtable impColHash) throws Exception{
			Hashtable indexing =new Hashtable ();
			try{
				int sANPos=-1;
				int quePos=-1;
				int ansPos=-1;
				int mobilePos=-1;
				int mailPos=-1;
				if(list.size()==0){
					throw new Exception("adssp.admin.policies.import_ans.file_no_content");
				}else{
					if(headerVector.size()==0){
						throw new Exception("adssp.admin.policies.import_ans.provide_header");  
					}else if(hIndex != headerVector.size()){
						throw new Exception("adssp.admin.policies.import_ans.mismatch_option");
					}else{
						int allField=0;
						for(int j=0;j<hIndex;j++){
							String key=(String)headerVector.get(j);
							// A column is accepted only if it is samaccountname or a key
							// impColHash maps to true; anything else fails as mismatch_option.
							if(key.equalsIgnoreCase("samaccountname") || (impColHash.get(key.toLowerCase()) != null && ((Boolean)impColHash.get(key.toLowerCase())).booleanValue()) ){
								// Each column may appear once; a repeated name falls through to
								// the final else and fails as provide_header.
								if(key.equalsIgnoreCase("samaccountname") && sANPos==-1){
									sANPos=j;
									allField++;
								}else if(key.equalsIgnoreCase("question") && quePos==-1){
									quePos=j;
									allField++;
								}else if(key.equalsIgnoreCase("answer") && ansPos==-1){
									ansPos=j;
									allField++;
								}else if(key.equalsIgnoreCase("mobile") && mobilePos==-1){
									mobilePos=j;
									allField++;
								}else if(key.equalsIgnoreCase("mail")  && mailPos==-1){
									mailPos=j;
									allField++;
								}else{
									throw new Exception("adssp.admin.policies.import_ans.provide_header");	
								}
							}else{
								throw new Exception("adssp.admin.policies.import_ans.mismatch_option");
							}
						}
						// Example: hIndex 3 with header samAccountName, Question, Answer, where
						// question and answer are enabled, gives sANPos 0, quePos 1, ansPos 2, and
						// -1 for mobilePos and mailPos. A header without samaccountname fails
						// here.
						if(allField == hIndex && sANPos !=-1){
							indexing.put("sANPos", sANPos);
							indexing.put("quePos", quePos);
							indexing.put("ansPos", ansPos);
							indexing.put("mobilePos", mobilePos);
							indexing.put("mailPos", mailPos);
						}else{
							throw new Exception("adssp.admin.policies.import_ans.provide_header");
						}
					}
				}
			}catch(Exception e){
				// Rethrows with the message only, so callers see the resource key without the
				// original exception type.
				throw new Exception(e.getMessage());
			}
			return indexing;
		}

		/**
		 * Re-populates the form after every request, whether the import ran or not; a null
		 * overWrite shows as false, and errors are only printed.
		 */
		private void retainUIValues(HttpServletRequest request, Long policyId, String overWrite, Long queId, Integer importColumn){
			try{
				ArrayList questions=PolicyHandler.getQuestionDetails(policyId);
				request.setAttribute("queList", questions);
				request.setAttribute("policyId",policyId);
				request.setAttribute("overWrite",Boolean.parseBoolean(overWrite));
				request.setAttribute("qId",queId);
				Long resquestionId=PolicyHandler.getResestQId(policyId);
				request.setAttribute("resQId",resquestionId);
				request.setAttribute("importColumn",importColumn.toString());
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		/**
		 * Returns the count of enabled columns in hash + 1.
		 * Here the + 1 is for the SAMACCOUNT column, which is always present.
		 * @param hash
		 * @return
		 */
		private int getHeaderIndex(Hashtable hash){
			// Starts at 1 for the SAMACCOUNT column. Example: {question=true, answer=true,
			// mobile=false} returns 3; a value that is not a Boolean throws ClassCastException.
			int i=1;
			Enumeration e=hash.elements();
			while(e.hasMoreElements()){
				Boolean bool=(Boolean)e.nextElement();
				if(bool){
					i=i+1;
				}
			}
			return i;
		}
	}
