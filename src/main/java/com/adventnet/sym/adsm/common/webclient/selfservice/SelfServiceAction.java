/*
 * Serves a domain user's self-update page: it shows the user's own directory attributes, and on
 * submit it writes the allowed changes back or files them as a workflow request. selfService first
 * checks the module licence and the user's self-update policy. When the request carries "Update
 * User", it compares the submitted form bean with the session snapshot from the previous render,
 * adds changes derived by updateModificationRuleProps, screens the attribute list and applies it.
 * Whenever the session holds allowed action IDs, it then reloads the user's current values into
 * the bean and stores a fresh snapshot plus DN, GUID and SID in the session. That makes a page
 * render a precondition for the next update. The private helpers turn result Properties into
 * status messages, check move targets against the policy and send user and admin notifications.
 */
package com.adventnet.sym.adsm.common.webclient.selfservice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.admin.LayoutHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.util.TimeZoneUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;
import com.adventnet.sym.adsm.common.webclient.accounts.ValidationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.PhotoUpload;
import com.adventnet.sym.adsm.common.webclient.workflow.WFSelfUpdate;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the Struts DispatchAction, so the configured request parameter picks selfService by
 * method name. Apart from the static logger the class holds no fields, so all per-user state lives
 * in the HTTP session and request.
 */
public class SelfServiceAction extends DispatchAction {

	private static Logger logger = Logger.getLogger(SelfServiceAction.class.getName());

	/** Relational operators usable in modification rule conditions. */
	public static enum RELATIONAL_OPERATORS { EQUALS, NOT_EQUALS, CONTAINS, NOT_CONTAINS, STARTS_WITH, ENDS_WITH };

	/**
	 * Returns the Struts forward to render. The default is selfServicePage, adminSelfService for
	 * domain-user technicians, and a licence-error forward when the module is unlicensed. It
	 * returns null after redirecting to errorPage.do, which tells Struts the response is already
	 * committed. Failures inside the licensed branch are caught and turned into an error status on
	 * the same page instead of propagating.
	 */
	public ActionForward selfService(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception{
		String forward = "selfServicePage";
		HttpSession session = request.getSession();
		JSONArray updatedAttr = new JSONArray();
		session.setAttribute("selfforce","forcerender");
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		String samAccountName = "";
		Boolean isDUAsTech = ADMPUserHandler.isDomainUserTechnician(loginId);
		// Maps each LDAP name used as a macro in an enabled rule to the user's current first
		// value, or "" if none. It is stored in the bean as MACRO_LDAP_VS_VALUE, where
		// updateModificationRuleProps reads it to expand rule values.
		JSONObject macroLdapVsValue = new JSONObject();
		// Maps a MODIFY_ID to its LDAP name, only for attributes that are also macro sources. It
		// is stored in the bean as MACRO_ID_VS_LDAP.
		JSONObject macroIdVsLdap = new JSONObject();
		if(LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate")){
			String message="";
			// Added to every attribute query, so the DN, GUID and SID needed for the session keys
			// and photo calls are fetched even when the layout does not show them.
			String[] uniqueLdap = {"objectSID","distinguishedName","objectGUID"};
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			boolean isWorkflowEnabled = false;
			try{
				if(isDUAsTech){
					forward = "adminSelfService";
				}
				SelfServiceBean bean = (SelfServiceBean)form;
				Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
				String domainName = domainDetails.getProperty("LOGIN_DOMAIN_NAME");
				String loginName = domainDetails.getProperty("LOGIN_NAME");
				request.setAttribute("showResetLink", "false");
				Long policyId = null;
				Long layoutId = null;
				// Index 0 of the permission list is the policy ID and index 3 is the self-update
				// flag as a string. A null, empty, non-self-update or policy-less result redirects
				// to the error page before anything else runs.
				ArrayList permit = LoginUtil.getUserPermissions(loginId,(String)session.getAttribute("USER_DN"),(ArrayList)session.getAttribute("userGroups"));
				if(permit != null && !permit.isEmpty()){
					policyId = (Long)permit.get(0);
					Boolean selfUpdate = Boolean.valueOf((String)permit.get(3));
					// Only this empty branch lets processing continue. Every other outcome
					// redirects.
					if(selfUpdate && (policyId != null)){
					}else{
						response.sendRedirect("errorPage.do");
						return null;
					}
				}else{
					response.sendRedirect("errorPage.do");
					return null;
				}
				request.setAttribute("policyId", policyId);
				// With workflow on, changes become a request for approval instead of being
				// written. The audit entry, the local user-name update and the change notification
				// are then skipped further down.
				isWorkflowEnabled = WFSelfUpdate.isWorkflowEnabled(policyId);
				// Every directory call below passes this fixed login ID 1, not the session's
				// loginId.
				Long adminLoginId = new Long(1L);
				// Replaces domainName with the stored DOMAIN_NAME value. The same Properties
				// object later supplies DOMAIN_DNS_NAME, receives NEED_DN and is exposed to the
				// page as domainProps.
				Properties properties = DomainHandler.getUnAuthenticatedDomainDetails(domainName,"DOMAIN_NAME");
				domainName = properties.getProperty("DOMAIN_NAME");
				String defaultNamingContext = properties.getProperty("DEFAULT_NAMING_CONTEXT");
				// ACTION_TEXT holds the allowed action IDs. LAYOUTDETAILS holds the layout's
				// rules, fields, nonCustomFields and photoUploadConfig. If ADMP_AAA_DETAILS is
				// absent, the NullPointerException lands in the generic catch and shows as an
				// error status.
				Hashtable aaaDetails = (Hashtable)session.getAttribute("ADMP_AAA_DETAILS");
				Long[] ids = (Long[])aaaDetails.get("ACTION_TEXT");
				Hashtable layoutDetails = (Hashtable)aaaDetails.get("LAYOUTDETAILS");
				// The same list object goes into the session and to AddUserListener and
				// UserAttributeHandler, which add primary-group data to it.
				ArrayList primaryGroupList = new ArrayList();
				session.setAttribute("userCreationGroupList", primaryGroupList);
				// Without allowed action IDs, both the update and the attribute reload are
				// skipped, and only the page-level request attributes at the end are set.
				if(ids != null){
					layoutId = LayoutHandler.getLayoutID(policyId);
					if(request.getParameter("Update User") != null){
						Properties prop = new Properties();
						String container = request.getParameter("containerText");
						// CLONE_BEAN and updateDN were stored by the previous render of this page.
						// The submitted bean is diffed against that snapshot, not against the live
						// directory.
						SelfServiceBean bmBean = (SelfServiceBean)session.getAttribute("CLONE_BEAN");
						String updateDN = (String)session.getAttribute("updateDN");
						updateDN = CommonUtil.escapeSpecialCharacters(updateDN);
						String[] ldapNamesArray = request.getParameterValues("ldapName");
						String[] ldapValuesArray = request.getParameterValues("ldapValue");
						Hashtable customIDVsValue = new Hashtable();
						// Each ldapValue entry names another request parameter. When that
						// parameter exists, its value replaces the name in the array and is
						// recorded under the name. For example ldapValue=["x"] with x=Sales gives
						// {x: Sales} and ["Sales"]. Entries with no such parameter keep the name.
						if(ldapValuesArray != null){
							for(int i=0;i<ldapValuesArray.length;i++){
								String cusVal = ldapValuesArray[i];
								String val = request.getParameter(cusVal);
								if(val != null){
									customIDVsValue.put(cusVal, val);
									ldapValuesArray[i] = val;
								}
							}
						}
						bean.set("CUSTOM_ID_VS_VALUE", customIDVsValue);
						bean.set("CUSTOM_ATTRIB_NAME", ldapNamesArray);
						bean.set("CUSTOM_ATTRIB_VALUE", ldapValuesArray);
						// The privilege check is switched on only while the submitted values are
						// saved. It is switched off again before the bean is rebuilt for display.
						bean.setCheckPrivilege(true);
						bean.saveUserDetails(request);
						AddUserClientUtil.setAccountProperties(bean,domainName);
						logger.log(Level.INFO,"bean ::: " + bean);
						logger.log(Level.INFO,"bmBean ::: " + bmBean);
						// Each returned entry carries USER_INDEX and USER_VALUES. USER_VALUES
						// holds the per-attribute change hashtables derived from comparing bean
						// with bmBean.
						ArrayList<Hashtable> userDetailsList = AddUserClientUtil.getUpdatedBean(bean,bmBean,updateDN,policyId,domainName,ids);
						logger.log(Level.INFO,"userDetailsList ::: " + userDetailsList);

						// Reuses the bean's own listener when it has one. Otherwise a new listener
						// shares primaryGroupList.
						AddUserListener listener = (AddUserListener) bean.getListener();
						if(listener == null) {
							listener = new AddUserListener(primaryGroupList);
						}
						// Every entry rebuilds its own lists and replaces prop. Values read after
						// the loop, such as prop, samAccountName and the password request
						// attribute, therefore come from the last entry processed.
						for (Hashtable hashtable : userDetailsList) {
							Long userIndex = (Long) hashtable.get("USER_INDEX");
							ArrayList<Hashtable> valuesList = (ArrayList<Hashtable>) hashtable.get("USER_VALUES");
							ArrayList<Hashtable> propList = new ArrayList<Hashtable>();
							ArrayList<Hashtable> modifyList = new ArrayList<Hashtable>();
							ArrayList<Hashtable> tsList = new ArrayList<Hashtable>();
							ArrayList<Hashtable> winNTAttributeList = new ArrayList<Hashtable>();
							ArrayList<String> groupList = new ArrayList<String>();
							Properties props = new Properties();
							props.put("domainDNS", properties.get("DOMAIN_DNS_NAME"));
							Integer nandAccountStatus = (Integer)bean.get("NAND_ACCOUNT_STATUS");
							// Rules run before the listener, so the entries they append to
							// valuesList are converted into propList and the other lists together
							// with the user's own edits.
							updateModificationRuleProps(valuesList, bean, bmBean, (ArrayList<JSONObject>) layoutDetails.get("rules"));
							// The listener fills the empty lists and props from valuesList. It
							// receives the bitwise complement of NAND_ACCOUNT_STATUS, so 2 is
							// passed as -3. A null status fails at unboxing.
							listener.getProperties(true,valuesList,propList, modifyList, tsList, winNTAttributeList, groupList, props,~nandAccountStatus);
							// The filter is built from the escaped login name, so the modify call
							// finds the logged-in account rather than any DN the form supplies.
							String searchString ="(&(objectClass=user)(objectCategory=user)(sAMAccountName="+ ADHandler.escapeFilter(loginName) +"))";
							String distinguishedName = "";
							if(props.get("distinguishedName") != null)
								distinguishedName = props.getProperty("distinguishedName");
							String userName = "";
							Boolean isUpdateAva = false;
							if(props.get("userName") != null){
								userName = props.getProperty("userName");
								isUpdateAva = true;
							}
							int index = 0;
							if(updateDN.contains("OU="))
								index = updateDN.indexOf("OU=");
							else
								index = updateDN.lastIndexOf("CN=");
							if(props.get("samAccountName") != null){
								samAccountName = props.getProperty("samAccountName");
							}
							String password = null;
							if(props.get("password") != null){
								password = props.getProperty("password");
							}
							String remoteHomeDir = "";
							if(props.get("remoteHomeDir") != null)
								remoteHomeDir = props.getProperty("remoteHomeDir");
							String tsRemoteHomeDir = "";
							if(props.get("tsRemoteHomeDir") != null)
								tsRemoteHomeDir = props.getProperty("tsRemoteHomeDir");
							// Each entry is used as a regular expression in replaceAll and is also
							// appended to the replacement, where the doubled backslash yields one
							// literal backslash. An entry "," would turn "Doe, John" into "Doe\,
							// John".
							for(String string : UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS) {
								if(userName.contains(string)) {
									logger.log(Level.FINE, "replacing.... " + string);
									userName = userName.replaceAll(string, "\\\\"+string);
									logger.log(Level.FINE, "replaced userName " + userName);
								}
							}
							// The first attribute the reports handler says cannot be modified sets
							// the error state and ends the scan. That error makes the block below
							// skip every write.
							for(int i=0;i< propList.size();i++){
								Hashtable p = propList.get(i);
								if(!ReportAttributeHandler.isAttributeModifiable((String)p.get("ATTRIB_LDAP_NAME"))){
									request.setAttribute("messageType", "error");
									prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
									prop.setProperty("STATUS_MESSAGE", MessageFormat.format(rb.getString("adssp_config_su_custom_attrib_cant_modify"), (String)p.get("ATTRIB_DISP_NAME")));
									break;
								}
								// A new manager must be the layout default or lie within the allowed containers
								if("manager".equalsIgnoreCase((String)p.get("ATTRIB_LDAP_NAME")) && session.getAttribute("MANAGER_CONTAINERS") != null && ((JSONObject)session.getAttribute("MANAGER_CONTAINERS") ).length() > 0 ) {
									// This check runs only when the session holds a non-empty
									// MANAGER_CONTAINERS map. Otherwise any manager value passes.
									boolean isManagerAllowed = false;
									// The fields JSON is double-encoded: each key maps to a JSON
									// array string whose items are JSON object strings. That is
									// why each level is parsed again.
									JSONObject fields = new JSONObject((String)layoutDetails.get("fields"));
									Iterator fieldIterator = fields.keys();
									while(fieldIterator.hasNext()){
										String key = (String)fieldIterator.next();
										JSONArray fieldArr = new JSONArray(fields.getString(key));
										for(int fieldIndex = 0; fieldIndex < fieldArr.length(); fieldIndex++){
											JSONObject fieldDetails = new JSONObject(fieldArr.getString(fieldIndex));
											// A manager equal to the DEFAULT_VALUE of the field
											// with action ID 1213 is accepted without a directory
											// search. The break leaves only the inner loop, but
											// the flag stays set.
											if("1213".equals(fieldDetails.getString("ATTRIB_ACTION_ID"))){
												if(fieldDetails.has("DEFAULT_VALUE") && fieldDetails.getString("DEFAULT_VALUE") != null && fieldDetails.getString("DEFAULT_VALUE").equals(p.get("ATTRIB_VALUE"))){
													isManagerAllowed = true;
													break;
												}
											}
										}
									}
									if(!isManagerAllowed) {
										JSONObject managerContainers = (JSONObject) session.getAttribute("MANAGER_CONTAINERS");
										String rootDomainNamingcontext = (String) DomainHandler.getDomainData("DOMAIN_NAME", domainName, "ROOT_DOMAIN_NAMING_CONTEXT");
										// Searches every domain of the forest. A domain listed in
										// MANAGER_CONTAINERS without the domain object type key is
										// limited to its OU and group GUID lists. Any other domain
										// is searched with empty GUID lists.
										ArrayList<Properties> domainList = DomainHandler.getForestDomains(rootDomainNamingcontext, 1L);
										for(Properties domainProp : domainList){
											String domName = domainProp.get("DOMAIN_NAME").toString();
											ArrayList<String> ouGuidList = new ArrayList<String>();
											ArrayList<String> grpGuidList = new ArrayList<String>();
											if(managerContainers.has(domName) && !managerContainers.getJSONObject(domName).has(LayoutHandler.DOMAIN_OBJECT_TYPE_ID.toString())){
												ouGuidList = CommonUtil.jsonArrayToArrayList((JSONArray)managerContainers.getJSONObject(domName).get(LayoutHandler.OU_OBJECT_TYPE_ID.toString()));
												grpGuidList = CommonUtil.jsonArrayToArrayList((JSONArray)managerContainers.getJSONObject(domName).get(LayoutHandler.GROUP_OBJECT_TYPE_ID.toString()));
											}
											Hashtable queryData = new Hashtable();
											String[] searchColumns = {"DN_STRING"};
											queryData.put("SEARCH_STRING",p.get("ATTRIB_VALUE"));
											queryData.put("DOMAIN_NAME", domName);
											queryData.put("SEARCH_COLUMNS", searchColumns);
											queryData.put("OU_GUID_LIST", ouGuidList);
											queryData.put("GROUP_GUID_LIST", grpGuidList);
											ArrayList objectList = UserUtil.getUsersList(queryData);
											// One match in any domain is enough to accept the
											// manager.
											if(objectList.size() != 0) {
												isManagerAllowed = true;
												break;
											}
										}
									}
									if(!isManagerAllowed) {
										logger.log(Level.WARNING,"manager["+p.get("ATTRIB_VALUE")+"] is not from the allowed container list");
										// The disallowed manager change is dropped with only a
										// warning, and the remaining attributes still go through.
										// Decrementing i revisits the index that the removal
										// shifted the next element into: removing index 2 moves
										// the old index 3 to 2.
										propList.remove(i);
										i--;
									}
								}
							}
							// Skipped when a non-modifiable attribute was found. In that case prop
							// still holds the error style and message set in the scan.
							if(!"error".equalsIgnoreCase((String)request.getAttribute("messageType"))){
								logger.log(Level.INFO, "LIST propList : "+propList);
								logger.log(Level.INFO, "LIST tsList : "+tsList);
								logger.log(Level.INFO, "LIST groupList : "+groupList);
								logger.log(Level.INFO, "LIST modifyList : "+modifyList);
								logger.log(Level.INFO, "LIST winNTAttributeList : "+winNTAttributeList);
								logger.log(Level.INFO, "Self Service Search String : "+searchString+" : userName : "+userName);
								// Any value whose MODIFY_ID lies in 1350–1400 inclusive counts as
								// a custom change. That keeps the "edit before save" message from
								// replacing the result below.
								Boolean isCusAva = false;
								for(Hashtable h: valuesList){
									if(h.get("MODIFY_ID") != null){
										Long modifyId = (Long)h.get("MODIFY_ID");
										if(modifyId >= 1350 && modifyId <= 1400)
											isCusAva = true;
									}
								}
								NativeError error = new NativeError();
								String statusMessage  = null;
								// On this database, without licence support for it, nothing is
								// written. statusMessage then holds a raw resource key chosen by
								// the licence type, not resolved text.
								if(CommonUtil.isMSSQL() && !LicenseUtil.isMSSQLSupported()) {
									String license_Type = LicenseManager.getInstance().getLicenseType();
									statusMessage = license_Type.equals("F") ? "adssp.layout.component.text.license_expried_contact_admin" :  "adssp.layout.domainuserpage.text.licence_upgrade_prof_mssql_support";
								}
								else if(isWorkflowEnabled) {
									// SUCCESS formats the message with REQUEST_ID and UNIQUE_ID,
									// NO_UPDATE asks the user to edit first, and any other status
									// treats STATUS_MESSAGE as a resource key and flags an error.
									JSONObject requestStatus = WFSelfUpdate.createWorkflowRequest(loginId, policyId, propList, rb);
									if(requestStatus.getString("STATUS").equalsIgnoreCase("SUCCESS")) {
										statusMessage = MessageFormat.format(rb.getString("adssp.domain_user.my_info.update_prop.workflow_request_creation_success_details"), requestStatus.getString("REQUEST_ID"), requestStatus.getString("UNIQUE_ID"));
									}
									else if(requestStatus.getString("STATUS").equalsIgnoreCase("NO_UPDATE")) {
										statusMessage= rb.getString("adssp.domain_user.my_info.update_prop.edit_before_save");
									}
									else {
										statusMessage = rb.getString(requestStatus.getString("STATUS_MESSAGE"));
										request.setAttribute("messageType", "error");
									}

								}
								else {
									// A name attribute that is present but empty is rejected, so
									// the name cannot be cleared through this page.
									if(props.getProperty("userName") !=null && "".equals(props.getProperty("userName"))){
										logger.log(Level.INFO, "Error: Name Attribute can't be set empty");
										statusMessage = rb.getString("adssp.error.native.self_update.constraint_violation");
										request.setAttribute("messageType", "error");
									}else{
										if(userName != null && !userName.equals("")){
											logger.log(Level.INFO, "Modifying Name Attribute :"+userName+" for the User : "+distinguishedName);
											try{
												// The rename runs before the attribute write. A
												// non-zero return or an exception flags an error,
												// and that prevents searchAndModifyUser from
												// running.
												if(ADHandler.modifyUserFullName(domainName, adminLoginId, distinguishedName, userName, null) != 0){
													statusMessage = rb.getString("adssp.error.native.self_update.constraint_violation");
													prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
													request.setAttribute("messageType", "error");
													prop.setProperty("STATUS_MESSAGE", statusMessage);
												}
											}catch(Exception e){
												e.printStackTrace();
												statusMessage = rb.getString("adssp.error.native.self_update.constraint_violation");
												request.setAttribute("messageType", "error");
											}
										}
										if(!"error".equalsIgnoreCase((String)request.getAttribute("messageType"))){
											// statusMessage is set to the success text whatever
											// the call returns. The real outcome travels in error
											// and is read by getSingleUserErrorMessage.
											error = ADHandler.searchAndModifyUser(domainName,adminLoginId,defaultNamingContext,searchString,password,propList, modifyList, tsList, winNTAttributeList, groupList );
											statusMessage = rb.getString("adssp.domain_user.my_info.update_prop.success_update");
										}
									}
								}
								// When nothing at all changed, the edit-before-save message
								// overrides the direct-write, workflow or licence message.
								if(!isCusAva && !isUpdateAva && propList.isEmpty() && tsList.isEmpty() && groupList.isEmpty() 
										&& password == null && modifyList.isEmpty() && winNTAttributeList.isEmpty()){
									statusMessage = rb.getString("adssp.domain_user.my_info.update_prop.edit_before_save");
								}
								// The code treats this exact text, with two spaces, as error's "no
								// error" form. In that case the new sAMAccountName replaces
								// loginName for the message handler and the notification.
								if("Error Object is  null".equals(error.toString()) && !"".equals(samAccountName) && !isWorkflowEnabled){
									loginName = samAccountName;
								}
								// prop is replaced here, so properties put into it earlier in this
								// pass are not kept. A rename failure reaches the handler only
								// through statusMessage and error.
								prop = AddUserErrorHandler.getSingleUserErrorMessage(domainName,searchString,loginName,distinguishedName,groupList,error,statusMessage);
								logger.log(Level.INFO, "after getSingleUserErrorMessage : "+prop);
								String CREATION_STATUS =  (String) prop.getProperty("CREATION_STATUS");
								// Folder creation, group bookkeeping and the container move run
								// only when the status is neither SEVERE nor WARNING.
								if(!CREATION_STATUS.equalsIgnoreCase("SEVERE") && !CREATION_STATUS.equalsIgnoreCase("WARNING") && distinguishedName != null){
									ArrayList bmList =(ArrayList) bmBean.get("MEMBER_OF");
									ArrayList amList =(ArrayList) bean.get("MEMBER_OF");
									ArrayList memberList = new ArrayList();
									ArrayList newMemberList= new ArrayList();
									for(int i=0; i<bmList.size(); i++){
										if(!amList.contains(bmList.get(i)))
											memberList.add(bmList.get(i));
									}
									String primaryGroupId = (String) bean.get("PRIMARY_GROUP_ID");
									Properties PRIMARY_GROUP = (Properties)bean.get("PRIMARY_GROUP");
									// Appends the primary group to the bean's own MEMBER_OF list
									// and copies the proxy addresses into proxyAddress.
									amList.add(PRIMARY_GROUP);
									bean.set("MEMBER_OF",amList);
									bean.set("proxyAddress",bean.get("EMAIL_PROXY_ADDRESSES"));
									logger.log(Level.INFO, "Search String :(sAMAccountName="+ samAccountName + ")" );

									// One access entry for updateDN, built with these constant
									// mask, type and inherit values. It is passed unchanged to
									// both folder creations below.
									ArrayList aceList = new ArrayList();
									Properties ps = new Properties();
									ps.put("ACCESS_MASK",new Long(2032127L));
									ps.put("ACE_TYPE", new Long(0L));
									ps.put("INHERIT_TYPE_FLAG", new Long(3L));
									ps.put("DN",updateDN);
									aceList.add(ps);
									// A folder is created only for paths starting with a
									// backslash. Its result is merged into prop under homeDir, and
									// exceptions are only printed.
									if(!remoteHomeDir.equals("") && remoteHomeDir.startsWith("\\")){
										try{
											NativeError nativeError = ADHandler.createFolder(domainName, adminLoginId, remoteHomeDir, null, distinguishedName, aceList, 536870912L);
											AddUserErrorHandler.setSingleUserHFError(domainName, prop, nativeError, "homeDir");
										}catch(Exception e){
											e.printStackTrace();
										}
									}
									if(!tsRemoteHomeDir.equals("") && tsRemoteHomeDir.startsWith("\\")){
										try{
											NativeError nativeError = ADHandler.createFolder(domainName, adminLoginId, tsRemoteHomeDir, null, distinguishedName, aceList, 536870912L);
											AddUserErrorHandler.setSingleUserHFError(domainName, prop, nativeError, "tsHomeDir");
										}catch(Exception e){
											e.printStackTrace();
										}
									}
									if(container != null && !container.equals("")){
										try{
											// The move is allowed only into a container the policy
											// maps to. A rejection and a failed move share this
											// catch and report the same constraint-violation
											// error.
											if(!isPolicyContainer(policyId, container)){
												throw new IllegalArgumentException("The policy " + policyId + " is not mapped to the container " + container);
											}
											ADHandler.moveObject(domainName, adminLoginId, updateDN, container);
										}catch(Exception e){
											e.printStackTrace();
											ArrayList creationMessages = (ArrayList) prop.get("CREATION_MESSAGE");
											if(creationMessages == null){
												creationMessages = new ArrayList();
												prop.put("CREATION_MESSAGE", creationMessages);
											}
											Hashtable moveError = new Hashtable();
											moveError.put("ERROR_MESSAGE", "adssp.error.native.self_update.constraint_violation");
											// Inserted at position 0 so that getErrorMessage and
											// setStatusMessage, which both read the first entry,
											// report the move failure.
											creationMessages.add(0, moveError);
											prop.setProperty("STATUS_MESSAGE", rb.getString("adssp.error.native.self_update.constraint_violation"));
											request.setAttribute("messageType", "error");
										}
									}
								}
								request.setAttribute("password",password);
								// Builds the notification payload: one entry per applied
								// attribute, with the value URI-encoded. A manager DN is shown as
								// "name ( canonical name )".
								for(int i=0;i<propList.size();i++){
									JSONObject json = new JSONObject();
									Hashtable attributeDetails = propList.get(i);
									json.put("DISP_NAME", (String)attributeDetails.get("ATTRIB_DISP_NAME"));
									String attribLDAPName = (String)attributeDetails.get("ATTRIB_LDAP_NAME");
									String value = attributeDetails.get("ATTRIB_VALUE").toString();
									if("manager".equalsIgnoreCase(attribLDAPName)){
										value = StrUtil.getNameFromDN(value)+" ( "+StrUtil.getCanonicalName(value)+" )";
									}
									json.put("LDAP_NAME", attribLDAPName);
									json.put("VALUE", StrUtil.encodeURIComponent(value));
									json.put("MODIFY_ID", (Long)attributeDetails.get("MODIFY_ID"));
									json.put("LAYOUT_ID", layoutId);
									updatedAttr.put(json);
								}
							}
						}
						// Splits the logon name at the last "@": "user@dom" gives prefix "user"
						// and suffix "dom". With no "@", or "@" at position 0, the whole string is
						// the prefix and the domain's DNS name is the suffix.
						String LOGON_NAME = (String)bean.get("LOGON_NAME");
						String upnPrefix = "";
						String upnSuffix = "";
						int dnsNameIndex = LOGON_NAME.lastIndexOf("@");
						if(dnsNameIndex > 0){
							upnPrefix = LOGON_NAME.substring(0, dnsNameIndex);
							upnSuffix = LOGON_NAME.substring(dnsNameIndex+1);
						}
						else{
							upnPrefix = LOGON_NAME;
							upnSuffix = properties.getProperty("DOMAIN_DNS_NAME");
						}
						bean.set("LOGON_NAME", upnPrefix, false);
						bean.set("UPN_SUFFIX", upnSuffix);
						// Any first message other than the success key counts as failure: status
						// code 0 and an error display.
						String errorMessage = getErrorMessage(prop,rb);
						Integer statusCode = new Integer(1);
						if(!errorMessage.equalsIgnoreCase("adssp.common.text.success")){
							statusCode = new Integer(0);
							request.setAttribute("messageType", "error");
						}
						else {
							// Only on success is FORCE_UPDATE cleared. Outside workflow, the
							// stored login name is also updated to the new sAMAccountName.
							session.setAttribute("FORCE_UPDATE","false");
							if(!"".equals(samAccountName) && !isWorkflowEnabled){
								ADMPUserHandler.updateUserName(loginId,samAccountName);
							}
						}
						// The audit entry is skipped under workflow and when the message contains
						// the edit-before-save text, so "nothing changed" submits leave no audit
						// entry.
						if(errorMessage.indexOf(rb.getString("adssp.domain_user.my_info.update_prop.edit_before_save")) == -1 && !isWorkflowEnabled )
							ValidationUtil.addAudit(request,loginId,"audit.action.self_update",statusCode,errorMessage);
						setStatusMessage(request, prop);
						request.setAttribute("statusProps",prop);
						// The change notification goes out only when both the status text equals
						// the resolved success text and CREATION_STATUS is SUCCESS.
						if(prop.get("STATUS_MESSAGE").equals(rb.getString("adssp.domain_user.my_info.update_prop.success_update")) && prop.get("CREATION_STATUS").equals("SUCCESS")) {
							sendSelfUpdateNotification(request, domainName, loginName, policyId, updatedAttr);
						}
					}
					// From here on, both plain loads and post-update requests rebuild the bean
					// from the directory, so the page shows stored values rather than the
					// submitted ones.
					bean.initialize(mapping);
					bean.initSecurity(request);
					bean.setCheckPrivilege(false);
					ArrayList<Long> actionList = new ArrayList<Long>();
					for(int i=0;i<ids.length;i++){
						actionList.add(ids[i]);
					}
					// The cannot-change-password check runs only when action 1201 is allowed. When
					// the check reports true, USER_FLAGS is set to 64.
					if(actionList.contains(new Long(1201))) {
						boolean userCannotChangePassword = ADHandler.checkCantChangePassword(domainName, adminLoginId, loginName);
						if(userCannotChangePassword) {
							bean.set("USER_CANT_CHANGE_PWD", userCannotChangePassword);
							bean.set("USER_FLAGS", 64);
						}
					}
					// Each action ID listed in any UserMgmtUtil.unMatchColumn group is removed
					// from the query list. Since colArray is a Long, remove takes it as an object
					// and drops one occurrence.
					for(Long[] unMatchColumns : UserMgmtUtil.unMatchColumn) {
						for(Long colArray : unMatchColumns) {
							if(actionList.contains(colArray)) {
								actionList.remove(colArray);
							}
						}
					}
					// Collect the attributes referenced by enabled rules and the LDAP names used in their macros
					ArrayList<String> macroLdapList = new ArrayList<String>();
					for(JSONObject ruleDetails : (ArrayList<JSONObject>)layoutDetails.get("rules")) {
						if(ruleDetails.getBoolean("IS_ENABLED")) {
							JSONArray modifyList = ruleDetails.getJSONArray("MODIFY");
							for(int i=0; i< modifyList.length(); i++) {
								JSONObject modifyDetails = modifyList.getJSONObject(i);
								// Rule targets are added to the list so their current values are
								// fetched even when the layout does not show them.
								if(!actionList.contains(modifyDetails.getLong("ATTRIB_ACTION_ID"))) {
									actionList.add(modifyDetails.getLong("ATTRIB_ACTION_ID"));
								}
								String attribActionValue = modifyDetails.getString("ATTRIB_ACTION_VALUE");
								if(attribActionValue != null && attribActionValue.contains("%")) {
									ArrayList<String> macroList = StrUtil.getMacrosFromString(attribActionValue);
									for(String macro : macroList) {
										// Percent signs are stripped from each macro so the list
										// holds bare LDAP names, for example "%sn%" becomes "sn".
										String ldap = macro.replaceAll("%", "");
										macroLdapList.add(ldap);
									}
								}
							}
						}
					}
					ArrayList<String> attrList = new ArrayList<String>();
					ArrayList<Hashtable> userList = AddUserHandler.getInstance().getAttributeDetailsForActionIds(actionList);
					for(Hashtable hash : userList){
						String ldapName = (String)hash.get("ATTRIB_LDAP_NAME");
						if(macroLdapList.contains(ldapName)) {
							macroIdVsLdap.put(hash.get("MODIFY_ID").toString(), ldapName);
						}
						attrList.add(ldapName);
					}
					for(String ldapNames: uniqueLdap){
						if(!attrList.contains(ldapNames)){
							attrList.add(ldapNames);
						}
					}
					// Removing and re-appending the macro names leaves each of them after the
					// layout and identity attributes. Duplicates within macroLdapList itself are
					// kept.
					attrList.removeAll(macroLdapList);
					attrList.addAll(macroLdapList);
					logger.log(Level.INFO, "To Be Queried Attr List : " + attrList+ " : POLICY ID : " + policyId);
					// NEED_DN is added to the shared domain Properties before the lookup, so it
					// also appears in the domainProps request attribute.
					properties.put("NEED_DN","true");
					Properties userDetails = UserUtil.getObjValList(loginName, properties, attrList);
					for(String ldapName : macroLdapList) {
						String ldapValue = "";
						if(userDetails.get(ldapName) != null){
							ldapValue = (String)((ArrayList)userDetails.get(ldapName)).get(0);
						}
						macroLdapVsValue.put(ldapName, ldapValue);
					}
					bean.set("MACRO_LDAP_VS_VALUE", macroLdapVsValue);
					bean.set("MACRO_ID_VS_LDAP", macroIdVsLdap);
					// When the user cannot be read back, the else branch shows a
					// constraint-violation error and no snapshot is stored.
					if(userDetails !=null && userDetails.get("distinguishedName") != null)
					{
						String distinguishedName = (String)((ArrayList)userDetails.get("distinguishedName")).get(0);
						ArrayList tslist = new ArrayList();
						tslist.add("TerminalService");
						// The raw GUID string goes into the session. Its first and last characters
						// are dropped only for the terminal-service lookup.
						String guid = (String) ((ArrayList)userDetails.get("objectGUID")).get(0);
						String userObjGuid = guid;
						session.setAttribute("objGuid",userObjGuid);
						guid = guid.substring(1,guid.length()-1);
						long actionIds[]={1911,1912,1913,1914};
						boolean checkTerminal = ClientUtil.checkAuthorization(request,actionIds);
						// Terminal-service properties are read only when
						// ClientUtil.checkAuthorization accepts action IDs 1911–1914. They are
						// merged into userDetails so the TS_ columns below can find them.
						if(checkTerminal){
							Properties tsDetails = ADHandler.getUserTerminalObjects(domainName,adminLoginId,guid,tslist);
							if(tsDetails!= null && !tsDetails.isEmpty()){
								userDetails.putAll((Properties)tsDetails.get("TerminalService"));
							}
						}
						// updateDN and objectSID are kept in the session for the next submit,
						// which reads updateDN as the object to modify and move.
						session.setAttribute("updateDN",distinguishedName);
						// The attribute is requested as objectSID, but the result may use the key
						// objectSid, so both spellings are tried.
						ArrayList objectList = (ArrayList)userDetails.get("objectSid");
						if(objectList == null)
							objectList = (ArrayList)userDetails.get("objectSID");
						String objectSID = (String)objectList.get(0);
						session.setAttribute("objectSID",objectSID);
						logger.log(Level.INFO,"Property Values are : " + userDetails);
						String mailEnabled ="no";
						String mailNickName = null;
						String targetAddress = null;
						String homeMDB = null;
						// Columns with a TS_ prefix are skipped here because their
						// terminal-service values are stored as single values, not lists.
						for(Hashtable hash : userList){
							String column = (String)hash.get("ATTRIB_COLUMN_NAME");
							if(!column.startsWith("TS_")){
								ArrayList<String> valueList = (ArrayList<String>)userDetails.get((String)hash.get("ATTRIB_LDAP_NAME"));
								if(valueList != null && !valueList.isEmpty()){
									if(column.equals("MAIL_ALIAS") || column.equals("ME_MAIL_ALIAS")){
										mailNickName = (String)valueList.get(0);
									}else if(column.equals("TARGET_ADDRESS")){
										targetAddress = (String)valueList.get(0);
									}else if(column.equals("MAIL_BOX_STORE")){
										homeMDB = (String)valueList.get(0);
									}
								}
							}
						}
						// An alias plus a target address gives "mail", an alias plus a mailbox
						// store gives "mailBox", and anything else stays "no". When both target
						// and store exist, "mail" wins.
						if(mailNickName != null && targetAddress != null){
							mailEnabled = "mail";
						}else if(mailNickName != null && homeMDB != null){
							mailEnabled = "mailBox";
						}

						bean.set("mailEnabled",mailEnabled);
						logger.log(Level.INFO, "Mail Enabled Action : " + mailEnabled);
						ArrayList customNameList = new ArrayList();
						ArrayList customValueList = new ArrayList();
						Hashtable customIDVsValue = new Hashtable();
						for(Hashtable hash : userList){
							String column = (String)hash.get("ATTRIB_COLUMN_NAME");
							String displayName =  (String) hash.get("ATTRIB_DISP_NAME");
							Integer attribId = (Integer) hash.get("ATTRIB_ID");
							Long attActionId = (Long) hash.get("MODIFY_ID");
							// Identity columns are not shown as editable fields.
							if(column.equalsIgnoreCase("DISTINGUISHED_NAME")||column.equalsIgnoreCase("OBJECT_GUID")||column.equals("SID_STRING"))
								continue;
							Integer relationalType =  (Integer) hash.get("RELATIONAL_TYPE");
							Object value= "-";
							ArrayList<String> valueList = null;
							// ATTRIB_ID above 1500 marks a custom attribute. It is added to the
							// custom arrays and the ID map only when getModifyStatus does not hide
							// it, and it never reaches the attribute handlers.
							if(attribId.intValue() > 1500){
								valueList = (ArrayList)userDetails.get((String)hash.get("ATTRIB_LDAP_NAME"));
								String mgmtType = "userModify";
								boolean hideStatus = ClientUtil.getModifyStatus(true,request,UserMgmtUtil.getActionId(column,mgmtType),mgmtType);
								if(!hideStatus){
									if(valueList == null || valueList.isEmpty()){
										value = "";
									}
									else{
										value = (String)valueList.get(0);
									}
									customNameList.add(displayName);
									customValueList.add(value.toString());
									customIDVsValue.put(attActionId.toString(), value.toString());
								}
								continue;
							}
							// RELATIONAL_TYPE 1 goes to the multi-valued handler. TS_ columns pass
							// the raw merged value, and every other column passes its first value
							// when present.
							if(relationalType.equals(1)){
								valueList = (ArrayList)userDetails.get((String)hash.get("ATTRIB_LDAP_NAME"));
								UserAttributeHandler.modifyMultipleValuedAttributes(bean,domainName,adminLoginId,column,valueList,primaryGroupList,mailEnabled);
							}else if(column.startsWith("TS_")){
								value = userDetails.get((String)hash.get("ATTRIB_LDAP_NAME"));
								if(value != null && (!value.equals(""))){
									UserAttributeHandler.modifySingleValuedAttributes(bean,domainName,column,value,mailEnabled);
								}
							}else{
								valueList = (ArrayList)userDetails.get((String)hash.get("ATTRIB_LDAP_NAME"));
								if(valueList != null)
								{
									value = (String) valueList.get(0);
									UserAttributeHandler.modifySingleValuedAttributes(bean,domainName,column,value,mailEnabled);
								}
							}
						}
						UserAttributeHandler.modifyGeneralValuedAttributes(bean,domainName,adminLoginId,properties,primaryGroupList);

						ArrayList mailServersList = new ArrayList();
						mailServersList = ExchangeUtil.getExchangeServers(domainName);
						ArrayList mailBoxStoresList = new ArrayList();
						ArrayList mailServers = new ArrayList();
						ArrayList mailServerDNs = new ArrayList();
						ArrayList mailBoxStores = new ArrayList();
						ArrayList mailBoxStoreDNs = new ArrayList();
						// The server lookup returns names at index 0 and DNs at index 1. If the
						// bean's MAIL_SERVER is null, "" or "0", stores are listed for the first
						// server DN.
						if(!mailServersList.isEmpty()){
							mailServers = (ArrayList)mailServersList.get(0);
							mailServerDNs = (ArrayList)mailServersList.get(1);
							if(!mailServerDNs.isEmpty()){
								String MAIL_SERVER = (String) bean.get("MAIL_SERVER");
								if(MAIL_SERVER == null||MAIL_SERVER.equals("0")||MAIL_SERVER.equals(""))
								{
									MAIL_SERVER = (String) mailServerDNs.get(0);
								}
								mailBoxStoresList = ExchangeUtil.getMailBoxStores(domainName,MAIL_SERVER);
							}else{
								mailServers = new ArrayList();
								mailServers.add(rb.getString("adssp.domain_user.my_info.update_prop.no_mail_server"));
								mailServerDNs = new ArrayList();
								mailServerDNs.add("0");
							}
						}
						if(mailBoxStoresList == null || mailBoxStoresList.isEmpty()){
							mailBoxStores = new ArrayList();
							mailBoxStores.add(rb.getString("adssp.domain_user.my_info.update_prop.no_mail_box_store"));
							mailBoxStoreDNs = new ArrayList();
							mailBoxStoreDNs.add("0");
						}else{
							mailBoxStores = (ArrayList)mailBoxStoresList.get(0);
							mailBoxStoreDNs = (ArrayList)mailBoxStoresList.get(1);
						}

						String owaccess = (String) bean.get("owaccess");
						String pop = (String) bean.get("pop");
						String imap = (String)bean.get("imap");
						ArrayList<String> PROTOCOL_SETTINGS = bean.getProtocolSettings(owaccess,pop,imap);
						bean.set("PROTOCOL_SETTINGS",PROTOCOL_SETTINGS);
						bean.set("mailServers",mailServers);
						bean.set("mailServerDNs",mailServerDNs);
						bean.set("mailBoxStores",mailBoxStores);
						bean.set("mailBoxStoreDNs",mailBoxStoreDNs);
						// These arrays and the ID map replace the values saved from the submitted
						// request earlier in this call, so the page shows the stored custom
						// values.
						String[] customLdapNameArrays = new String[customNameList.size()];
						String[] customLdapValueArrays = new String[customValueList.size()];
						for(int i=0;i<customNameList.size();i++){
							customLdapNameArrays[i] = customNameList.get(i).toString();
						}
						for(int i=0;i<customValueList.size();i++){
							customLdapValueArrays[i] = customValueList.get(i).toString();
						}
						bean.set("CUSTOM_ATTRIB_NAME",customLdapNameArrays);
						bean.set("CUSTOM_ATTRIB_VALUE",customLdapValueArrays);
						bean.set("CUSTOM_ID_VS_VALUE",customIDVsValue);
						// This clone is the snapshot the next "Update User" submit diffs against.
						// It is taken after all fields are filled and before the photo handling.
						SelfServiceBean clonedBean = bean.getClone(bean);
						session.setAttribute("CLONE_BEAN",clonedBean);
						request.setAttribute("OBJECT_GUID", userObjGuid);
						String nCFs = (String)layoutDetails.get("nonCustomFields");
						JSONObject jSONObj = new JSONObject(nCFs);
						String jpegPhotoAttrib = Integer.toString(1957);
						boolean isJPEGPhoto = jSONObj.has(jpegPhotoAttrib);
						// If nonCustomFields maps key 1957 to "1", the photo goes to jpegPhoto.
						// Otherwise it goes to thumbnailPhoto.
						String photoAttrib = isJPEGPhoto  && jSONObj.getString( jpegPhotoAttrib ).equals("1") ? "jpegPhoto" : "thumbnailPhoto";
						boolean isPhotoEnabled = photoAttrib != "";
						String pUC = (String)layoutDetails.get("photoUploadConfig");
						// Removal reports errors as resource keys from getErrorMessage for the
						// user's GUID, and only the first is shown. On success, an audit entry and
						// a removal notification are sent.
						if(isPhotoEnabled && request.getParameter("removePhoto") != null){
							NativeError photoErr = new NativeError();
							photoErr = ADHandler.removePhoto(distinguishedName,userObjGuid,photoAttrib,domainName,1L);
							ArrayList messageList = photoErr.getErrorMessage(userObjGuid);
							if(!messageList.isEmpty()){
								String statusMessage = rb.getString((String)messageList.get(0));
								ValidationUtil.addAudit(request,loginId,"audit.action.self_update",new Integer(0),statusMessage);
								Properties prop = new Properties();
								prop.setProperty("STATUS_MESSAGE", statusMessage);
								setStatusMessage(request, prop);
								request.setAttribute("statusProps",prop);
								request.setAttribute("messageType", "error");
							}else{
								ValidationUtil.addAudit(request,loginId,"audit.action.self_update",new Integer(1),"adssp.common.text.success");
								message = "adssp.domain_user.my_info.update_photo_attrib.success";
								Properties prop = new Properties();
								prop.setProperty("STATUS_MESSAGE", rb.getString("adssp.domain_user.my_info.remove_photo_attrib.success"));
								setStatusMessage(request, prop);
								request.setAttribute("statusProps",prop);
								JSONObject json = new JSONObject();
								json.put("DISP_NAME","adssp.domain_user.my_info.photo_text");
								json.put("LDAP_NAME", "");
								json.put("VALUE", "adssp.domain_user.my_info.remove_photo_notification.success");
								json.put("MODIFY_ID", 0L);
								json.put("LAYOUT_ID", 0L);
								updatedAttr.put(json);
								sendSelfUpdateNotification(request, domainName, loginName, policyId, updatedAttr);
							}
						}
						// Validation against the layout's photoUploadConfig yields a resource key.
						// The session's cropSize flag records whether it passed.
						if( isPhotoEnabled && request.getParameter("upload") != null ){
							message = PhotoUpload.validatePhoto(request, pUC);
							Properties prop = new Properties();
							prop.setProperty("STATUS_MESSAGE", rb.getString(message));
							setStatusMessage(request, prop);
							request.setAttribute("statusProps",prop);
							if( ! message.equals("adssp.domain_user.my_info.update_photo_attrib.success") ) {
								request.setAttribute("messageType", "error");
								session.setAttribute("cropSize", "error");
							} else {
								session.setAttribute("cropSize", "success");
							}
						}
						// The upload runs only after validation returned the success key. An audit
						// entry with status 0 or 1 follows, depending on the error list.
						if( isPhotoEnabled && request.getParameter("upload") != null && message.equals("adssp.domain_user.my_info.update_photo_attrib.success") ){
							NativeError photoErr = PhotoUpload.uploadPhoto(request, userObjGuid, distinguishedName, domainName, 1L,photoAttrib);
							ArrayList messageList = photoErr.getErrorMessage(userObjGuid);
							if(!messageList.isEmpty()){
								String statusMessage = rb.getString((String)messageList.get(0));
								ValidationUtil.addAudit(request,loginId,"audit.action.self_update",new Integer(0),statusMessage);
								Properties prop = new Properties();
								prop.setProperty("STATUS_MESSAGE", statusMessage);
								setStatusMessage(request, prop);
								request.setAttribute("statusProps",prop);
								request.setAttribute("messageType", "error");
							}else{
								ValidationUtil.addAudit(request,loginId,"audit.action.self_update",new Integer(1),"adssp.common.text.success");
							}
							JSONObject json = new JSONObject();
							json.put("DISP_NAME","adssp.domain_user.my_info.photo_text");
							json.put("LDAP_NAME", "");
							json.put("VALUE", "adssp.domain_user.my_info.photo_uploaded_text");
							json.put("MODIFY_ID", 0L);
							json.put("LAYOUT_ID", 0L);
							updatedAttr.put(json);
							sendSelfUpdateNotification(request, domainName, loginName, policyId, updatedAttr);
						}
						if( isPhotoEnabled || message.equals("adssp.domain_user.my_info.update_photo_attrib.success")  ){
							PhotoUpload.createPhoto(userObjGuid,distinguishedName,domainName,1L,photoAttrib);
						}
					}else{
						Properties prop = new Properties();
						prop.setProperty("STATUS_MESSAGE", rb.getString("adssp.error.native.self_update.constraint_violation"));
						setStatusMessage(request, prop);
						request.setAttribute("statusProps",prop);
						request.setAttribute("messageType", "error");
					}
				}
				// Under workflow, the page also shows how many of the user's requests for this
				// policy are still pending.
				if(isWorkflowEnabled) {
					request.setAttribute("pendingRequestCount", WFSelfUpdate.getPendingRequestCount(loginId, policyId));
				}
				// These page attributes are set on every request that reaches this point without
				// an exception, including when no action IDs were found.
				session.setAttribute("userCreationDomain", domainName);
				request.setAttribute("type", "selfService");
				request.setAttribute("domainProps", properties);
				request.setAttribute("domainList",DomainHandler.getConfiguredList(adminLoginId));
				request.setAttribute("layoutDetails",layoutDetails);
				request.setAttribute("isWorkflowEnabled", isWorkflowEnabled);
				request.setAttribute("ALLOW_TO_UPDATE","update");
			}catch(NativeException ne){
				logger.log(Level.INFO,"Native Exception Thrown by SearchAndModifyUser.................");
				message=ne.getExceptionMsg();
				Properties prop = new Properties();
				if(message == null || "".equals(message)){
					message=rb.getString("adssp.error.native.self_update.constraint_violation");
				}
				prop.setProperty("STATUS_MESSAGE",message);
				setStatusMessage(request, prop);
				request.setAttribute("statusProps",prop);
				request.setAttribute("messageType", "error");
			}catch(Exception e){
				logger.log(Level.INFO,"Exception Thrown by SearchAndModifyUser.................");
				e.printStackTrace();
				message=e.getMessage();
				Properties prop = new Properties();
				if(message==null||"".equals(message)){
					message=rb.getString("adssp.error.native.self_update.constraint_violation");
				}
				prop.setProperty("STATUS_MESSAGE",message);
				setStatusMessage(request, prop);
				request.setAttribute("statusProps",prop);
				request.setAttribute("messageType", "error");
				ValidationUtil.addAudit(request,loginId,"audit.action.self_update",new Integer(0),message);
			}
			// Holds the photo result key, an exception message, or the initial "".
			request.setAttribute("message", message);
		}else{
			if(isDUAsTech){
				forward = "AdminLicenseError";
			}else{
				forward = "DULicenseError";
			}
		}
		return mapping.findForward(forward);
	}

	/**
	 * Walks the CREATION_MESSAGE entries and keeps ERROR_MESSAGE values that pass a reference (!=)
	 * comparison with the success-key literal, without duplicates. It returns the first value
	 * kept, or the success key when there are no entries or none are kept. Exceptions are printed
	 * and the value reached so far is returned.
	 */
	private String getErrorMessage(Properties prop,AdventNetResourceBundle rb){
		String errorMessage="adssp.common.text.success";
		try
		{
			logger.log(Level.INFO, "MESSAGE LIST PROPS ............ " + prop);
			ArrayList messageList = (ArrayList) prop.get("CREATION_MESSAGE");
			if(messageList != null && !messageList.isEmpty())
			{
				ArrayList errList = new ArrayList();
				for(int i=0;i<messageList.size();i++)
				{
					Hashtable errMsgs = (Hashtable)messageList.get(i);
					String msg = (String) errMsgs.get("ERROR_MESSAGE");
					if(msg != "adssp.common.text.success")
					{
						if(!errList.contains(msg))
						{
							errList.add(msg);
						}
					}

					if(errList.size() > 0)
					{
						errorMessage = (String)errList.get(0);
					}
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		logger.log(Level.INFO,	  errorMessage + "ERROR MESSAGE FROM THE NATIVE TO DB ::: " + errorMessage);
		return errorMessage;

	}



	/**
	 * Builds an LDAP name to text map from propList alone. Strings are kept as they are, Longs use
	 * toString, and any other value is treated as an ArrayList whose items are joined with no
	 * separator, so ["a","b"] gives "ab".
	 */
	private Hashtable getAuditProps(String password,ArrayList propList,ArrayList modifyList,ArrayList tsList,ArrayList winNTAttributeList,ArrayList groupList){
		Hashtable hash = new Hashtable();
		for(int i=0;i<propList.size();i++){
			Hashtable prop = (Hashtable)propList.get(i);
			String ldapName = (String)prop.get("ATTRIB_LDAP_NAME");
			String str = "";

			Object ldapValue = prop.get("ATTRIB_VALUE");
			if(ldapValue instanceof String)
				str = (String)ldapValue;
			else if(ldapValue instanceof Long)
				str = ((Long)ldapValue).toString();
			else{
				ArrayList list = (ArrayList)ldapValue;
				for(int j=0;j<list.size();j++){
					str+=(String)list.get(j);
				}
			}
			hash.put(ldapName,str);
		}
		return hash;
	}
	/**
	 * Copies the first CREATION_MESSAGE's ERROR_MESSAGE to the statusMessage request attribute. A
	 * message containing the search-failure text becomes the obj_not_found key. Without
	 * CREATION_MESSAGE it sets nothing, and the text then reaches the page only through
	 * statusProps.
	 */
	private static void setStatusMessage(HttpServletRequest request, Properties prop){

		ArrayList errorList = (ArrayList) prop.get("CREATION_MESSAGE");
		if(errorList != null && !errorList.isEmpty()){
			Hashtable errorHash = (Hashtable)errorList.get(0);
			String error = (String)errorHash.get("ERROR_MESSAGE");
			if(error.contains("Unable to retrieve the user using the search")){
				error = "adssp.domain_user.selfservice.body.obj_not_found";
			}
			request.setAttribute("statusMessage", error);
		}

	}
	/**
	 * Appends rule-derived changes to propList, which holds the user's own change entries.
	 * Conditions are read against the submitted bean, with custom values as the fallback. Each
	 * firing rule's targets get macro-expanded values, and any that equal the current value are
	 * skipped. userModifiedIds and ldapNameVsValue come only from the user's own entries, so one
	 * rule's additions neither block nor feed a later rule. A failing rule is printed and skipped.
	 */
	public static void updateModificationRuleProps(ArrayList<Hashtable> propList, SelfServiceBean bean, SelfServiceBean bmBean, ArrayList<JSONObject> rules){
		try{
			ArrayList userModifiedIds = new ArrayList();
			HashMap ldapNameVsValue = new HashMap();
			for(int i=0;i<propList.size();i++){
				Hashtable prop = propList.get(i);
				userModifiedIds.add(prop.get("MODIFY_ID"));
				ldapNameVsValue.put(prop.get("ATTRIB_LDAP_NAME"), prop.get("ATTRIB_VALUE"));
			}
			Hashtable customValues = (Hashtable)bean.get("CUSTOM_ID_VS_VALUE"); 
			JSONObject macroVsValues = (JSONObject)bean.get("MACRO_LDAP_VS_VALUE");
			DataObject fieldsObj = UserMgmtUtil.getAttributeDetailsDataObject();
			for(JSONObject rule : rules) {
				try{
				JSONArray conditions = rule.getJSONArray("CONDITIONS");
				// Conditions fold left to right from true: "or" gives cond || temp, and any other
				// operator gives cond && temp. For example, an "and" condition that is false makes
				// cond false, and a later "or" condition that is true makes it true again.
				Boolean cond = true;
				for(int c=0; c<conditions.length(); c++) {
					JSONObject condition = conditions.getJSONObject(c);
					String logicalOpr = condition.getString("LOGICAL_OPERATOR");
					// Operator names match the enum regardless of case, so "starts_with" gives
					// STARTS_WITH. An unknown name throws IllegalArgumentException, and the
					// per-rule catch skips the rule.
					RELATIONAL_OPERATORS relationalOpr = RELATIONAL_OPERATORS.valueOf(condition.getString("RELATIONAL_OPERATOR").toUpperCase());
					String fieldValue = condition.getString("ATTRIB_ACTION_VALUE");
					Long actionId = condition.getLong("ATTRIB_ACTION_ID");
					Criteria fieldCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "MODIFY_ID"), actionId, 0);
					// Looks up the condition's attribute row by MODIFY_ID to get the bean property
					// name to test.
					Row fieldRow = fieldsObj.getRow("ADSMAttributeDetails", fieldCrit);
					String fieldName = (String)fieldRow.get("ATTRIB_COLUMN_NAME");
					Boolean tempCond = false;
					// Bean fields are checked first; unknown property names fall back to the custom attribute values
					switch(relationalOpr) {
					case EQUALS:
						try{
							if(bean.get(fieldName) != null)
								tempCond = ((String)bean.get(fieldName)).equals(fieldValue);
						}
						catch(IllegalArgumentException e){
							logger.log(Level.INFO, "Invalid property name: "+fieldName+" Exception");
							tempCond = ((String)customValues.get(actionId.toString())).equals(fieldValue);
						}
						break;
					case NOT_EQUALS:
						try{
							if(bean.get(fieldName) != null)
								tempCond = !((String)bean.get(fieldName)).equals(fieldValue);
						}
						catch(IllegalArgumentException e){
							logger.log(Level.INFO, "Invalid property name: "+fieldName+" Exception");
							tempCond = !((String)customValues.get(actionId.toString())).equals(fieldValue);
						}
						break;
					case CONTAINS:
						try{
							if(bean.get(fieldName) != null)
								tempCond = ((String)bean.get(fieldName)).contains(fieldValue);
						}
						catch(IllegalArgumentException e){
							logger.log(Level.INFO, "Invalid property name: "+fieldName+" Exception");
							tempCond = ((String)customValues.get(actionId.toString())).contains(fieldValue);
						}
						break;
					case NOT_CONTAINS:
						try{
							if(bean.get(fieldName) != null)
								tempCond = !((String)bean.get(fieldName)).contains(fieldValue);
						}
						catch(IllegalArgumentException e){
							logger.log(Level.INFO, "Invalid property name: "+fieldName+" Exception");
							tempCond = !((String)customValues.get(actionId.toString())).contains(fieldValue);
						}
						break;
					case STARTS_WITH:
						try{
							if(bean.get(fieldName) != null)
								tempCond = ((String)bean.get(fieldName)).startsWith(fieldValue);
						}
						catch(IllegalArgumentException e){
							logger.log(Level.INFO, "Invalid property name: "+fieldName+" Exception");
							tempCond = ((String)customValues.get(actionId.toString())).startsWith(fieldValue);
						}
						break;
					case ENDS_WITH:
						try{
							if(bean.get(fieldName) != null)
								tempCond = ((String)bean.get(fieldName)).endsWith(fieldValue);
						}
						catch(IllegalArgumentException e){
							logger.log(Level.INFO, "Invalid property name: "+fieldName+" Exception");
							tempCond = ((String)customValues.get(actionId.toString())).endsWith(fieldValue);
						}
						break;
					}
					if("or".equals(logicalOpr)) {
						cond = cond || tempCond;
					}
					else {
						cond = cond && tempCond;
					}
				}
				if(cond) {
					ArrayList modifyIds = new ArrayList();
					Hashtable modifyIdVsValue = new Hashtable();
					JSONArray modifyList = rule.getJSONArray("MODIFY");
					for(int m=0; m<modifyList.length(); m++) {
						JSONObject modifyDetails = modifyList.getJSONObject(m);
						Long modifyId = modifyDetails.getLong("ATTRIB_ACTION_ID");
						// Targets the user already edited keep the user's value. Only the
						// remaining targets get the rule's value.
						if(!userModifiedIds.contains(modifyId)) {
							String modifyValue = modifyDetails.getString("ATTRIB_ACTION_VALUE");
							if(modifyValue.contains("%")) {
								ArrayList<String> macrosList = StrUtil.getMacrosFromString(modifyValue);
								for(int i=0; i< macrosList.size(); i++) {
									String macro = macrosList.get(i);
									// A macro takes the user's just-submitted value first, then
									// the stored current value. Macros found in neither stay in
									// the text as they are.
									if(ldapNameVsValue.get(macro) != null) {
										modifyValue = modifyValue.replace("%"+macro+"%", (String)ldapNameVsValue.get(macro));
									}
									else if(macroVsValues.has(macro)) {
										modifyValue = modifyValue.replace("%"+macro+"%", (String)(macroVsValues.get(macro)));
									}
								}
							}
							modifyIdVsValue.put(modifyId, modifyValue);
							modifyIds.add(modifyId);
						}
					}
					ArrayList<Hashtable> attribList = AddUserHandler.getInstance().getAttributeDetailsForActionIds(modifyIds);
					for(int i=0; i< attribList.size(); i++) {
						Hashtable prop = attribList.get(i);
						String attrName = (String) prop.get("ATTRIB_COLUMN_NAME");
						Integer attrId = (Integer)prop.get("ATTRIB_ID");
						Long modifyId = (Long) prop.get("MODIFY_ID");
						String modifyVal = (String)modifyIdVsValue.get(modifyId);
						// For values shaped "a,b(c)", attribute 1055 keeps the text between the
						// first comma and the first "(", 1071 keeps the text inside the
						// parentheses, and 1072 keeps the text before the first comma. "X,Y(Z)"
						// gives "Y", "Z" and "X" respectively.
						switch (attrId) {
						case 1055:
							if(modifyVal.contains(",") && modifyVal.contains("(") && modifyVal.contains(")"))
								modifyVal = modifyVal.substring(modifyVal.indexOf(",")+1,(modifyVal.indexOf("(")));
							break;
						case 1071:
							if(modifyVal.contains(",") && modifyVal.contains("(") && modifyVal.contains(")"))
								modifyVal = modifyVal.substring(modifyVal.indexOf("(")+1,(modifyVal.indexOf(")")));
							break;
						case 1072:
							if(modifyVal.contains(",") && modifyVal.contains("(") && modifyVal.contains(")"))
								modifyVal = modifyVal.substring(0,(modifyVal.indexOf(",")));
							break;

						default:
							break;
						}
						prop.put("ATTRIB_VALUE",modifyVal);
						boolean isSame = false;
						try{
							// From 1350 upward, the custom value is compared first. Otherwise the
							// snapshot bean's property is used. An unknown property counts as
							// different, so the entry is appended.
							if(modifyId >= 1350 && customValues.get(modifyId.toString()) != null ) {
								isSame = customValues.get(modifyId.toString()).toString().equals(modifyVal);
							}
							else if(bmBean.get(attrName) != null) {
								isSame = bmBean.get(attrName).toString().equals(modifyVal);
							}
						}
						catch(IllegalArgumentException e){
							logger.log(Level.INFO, "Invalid bean property name: "+attrName+" Exception");
						}
						if(!isSame) {
							propList.add(prop);
						}
					}
				}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/** Whether the container is, or lies in, an OU or container that the policy is mapped to (PolicyObjectMapping). */
	private static boolean isPolicyContainer(Long policyId, String container) throws Exception {
		// Matching ignores case under the English locale. A container matches when it equals a
		// mapped DN or ends with "," plus that DN. "OU=A,OU=B,DC=x" matches a mapping of
		// "OU=B,DC=x", but "OU=XB,DC=x" does not, and neither do DNs that differ only in spacing.
		String target = container.toLowerCase(Locale.ENGLISH);
		Iterator rows = CommonUtil.getPersistence().get("PolicyObjectMapping", new Criteria(Column.getColumn("PolicyObjectMapping", "POLICY_ID"), policyId, 0)).getRows("PolicyObjectMapping");
		while(rows.hasNext()){
			String dn = ((String)((Row)rows.next()).get("OBJECT_DN")).toLowerCase(Locale.ENGLISH);
			if(target.equals(dn) || target.endsWith("," + dn)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the user-facing notifications with IDs 15 and 16, then mails the admin with the same
	 * map extended by the action phrase, the heading and a date recomputed with 1L instead of
	 * null. The map carries the time, the client's host and IP, and the updated attributes.
	 */
	private static void sendSelfUpdateNotification(HttpServletRequest request,String domainName,String loginName,Long policyId,JSONArray updatedAttr) {
		Hashtable keyPairValue = new Hashtable();
		ResourceBundleMgr.getInstance().getBundle(request);
		keyPairValue.put("dateTime",TimeZoneUtil.getPresentDateTime(request,null));
		try {
			String ipAddress = request.getRemoteAddr();
			String forwardedFor = request.getHeader("X-FORWARDED-FOR");
			InetAddress inetAddr = InetAddress.getByName(ipAddress);
			// When the direct peer is a loopback address and X-Forwarded-For is present, the last
			// entry of the header is used: "a, b" gives "b".
			if (forwardedFor != null && inetAddr.isLoopbackAddress()) {
				ipAddress = forwardedFor.substring(forwardedFor.lastIndexOf(',') + 1).trim();
			}
			// Host details are best effort. If the lookup or the puts fail, the stack trace is
			// printed and both notifications are sent without hostName and ipAddress.
			Map result = (HashMap)ReportsUtil.getHostDetails(ipAddress);
			keyPairValue.put("hostName", (String)result.get("host"));
			keyPairValue.put("ipAddress", (String)result.get("ip"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		keyPairValue.put("updatedAttributes",updatedAttr);
		ArrayList nIds = new ArrayList();
		nIds.add(new Long(15));
		nIds.add(new Long(16));
		PolicyNotifications.sendNotification(domainName, loginName, policyId, nIds, keyPairValue);
		AdventNetResourceBundle adminRb = ResourceBundleMgr.getInstance().getBundle();
		keyPairValue.put("actionPhrase", adminRb.getString("adssp.notification.actio.self_update_admin"));
		keyPairValue.put("action", adminRb.getString("adssp.admin.policies.policy_config.self_update_heading"));
		keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request,1L));
		PolicyNotifications.sendMailToAdmin(domainName, loginName, policyId, keyPairValue);
	}
}
