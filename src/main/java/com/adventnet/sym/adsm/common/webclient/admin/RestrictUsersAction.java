/*
 * Serves the restricted-users admin screens through Struts dispatch. It lists restricted users and
 * removes the chosen ones, and it runs a report of candidate users through a pluggable listener
 * and restricts the picked entries. It also lists deleted users for removal, exports the report,
 * and hides an alert banner. State is carried between requests on the ReportBean form: selected
 * and rejected user lists, paging fields, domain and OU maps, and the listener. Four handlers call
 * initializeBean to refresh that state from request parameters. toRestrict and exportReport use
 * the listener and generation id that generate set up earlier.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainUtil;
import com.adventnet.sym.adsm.common.server.admin.RestrictUsersHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExporter;
import com.adventnet.sym.adsm.common.webclient.util.ADSSPReportUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.RestrictUsersUtil;
import com.adventnet.sym.adsm.common.webclient.util.TechnicianUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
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
import org.json.JSONObject;

/**
 * Each public method with the mapping, form, request and response signature is a dispatch target,
 * picked by the request parameter named in this action's Struts mapping. Most bodies catch
 * exceptions and only print them, so a failed step still forwards, carrying whatever attributes
 * were set before the failure.
 */
public class RestrictUsersAction extends DispatchAction{

    private static Logger logger = Logger.getLogger(RestrictUsersAction.class.getName());

    /**
     * Lists the current restricted users, one page at a time, with a total count. When
     * action=allowAccess, it first passes the selected GUIDs to
     * RestrictUsersHandler.deleteSelectedUsers along with the StaleAccountUsers table and
     * OBJECT_GUID column.
     */
    public ActionForward restrictUsersList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        try {
            ReportBean bean = (ReportBean) form;
            initializeBean(request,bean);
            String action = request.getParameter("action");
            if(action == null) {
                action = "";
            }
            logger.log(Level.INFO,"The Action from the request is " + action);
            ArrayList rejectedList = (ArrayList)bean.get("rejectedUsers");
            // The init parameter marks a first load; the select-all GUID sync is skipped only
            // then.
            if(request.getParameter("init") == null)
                ReportClientUtil.checkAndSetSelectAllObjectGUIDs(request,bean);
            ArrayList selectedUsersList =(ArrayList) bean.get("selectedUsers");
            // Boolean.valueOf(String) is true only for "true" in any case, so a missing parameter
            // means false.
            Boolean selectAll = Boolean.valueOf(request.getParameter("SELECT_ALL"));
            if(action.equalsIgnoreCase("allowAccess")) {
                 // Select-all adds every GUID for the view and then subtracts the rejected ones.
                 // For example, an empty selection, users [a,b,c] and rejected [b] give [a,c].
                 // removeAll drops every occurrence, so duplicates created by addAll are removed
                 // too.
                 if(selectAll){
                     ArrayList usersList = RestrictUsersUtil.getUsersGuidList(request, bean);
                      if(selectedUsersList != null){
                            selectedUsersList.addAll(usersList);
                     }
                    else{
                         selectedUsersList = usersList;
                     }
                    selectedUsersList.removeAll(rejectedList);
                 }

                    // This runs even without select-all, using whatever selectedUsers already
                    // holds.
                    RestrictUsersHandler.deleteSelectedUsers(selectedUsersList,"","StaleAccountUsers","OBJECT_GUID","");
                    request.setAttribute("statusMessage","adssp.admin.general.restricted_users.status.message");
                    // Search and selection are reset after the delete, so the refreshed list is
                    // unfiltered and has nothing checked.
                    bean.set("searchString","");
                    bean.set("selectedUsers",new ArrayList());
                    bean.set("rejectedUsers",new ArrayList());
                    bean.set("selectAllUsers","false");
             }
            // Storing the restricted-users report id matters for generate, which turns this id
            // into 0 and then skips listener setup and generation.
            bean.set("reportId",RestrictUsersHandler.RESTRICTED_USER_REP_ID);
            HttpSession session = request.getSession();
            Long loginID=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            TechnicianUtil.setReportOUMapping(bean, loginID, (String)bean.get("domainName"));
            String domainDN = DomainUtil.getDomainData((String)bean.get("domainName"), "DEFAULT_NAMING_CONTEXT");
            Hashtable domainOUList = (Hashtable)bean.get("domainOUList");
            // If the domain's naming context is not a key, the ouList attribute set by
            // initializeBean is left in place.
            if(domainOUList.containsKey(domainDN))
            {
                request.setAttribute("ouList", domainOUList.get(domainDN));
            }
            // The count feeds TOTAL_RECORDS for paging; the list holds the rows shown on this
            // request.
            int count = RestrictUsersUtil.getUsersCount(request, bean);
            ArrayList list = RestrictUsersUtil.getUsers(false, request, bean);
            request.setAttribute("TOTAL_RECORDS", count);
            request.setAttribute("list", list);
            // A missing or true flag becomes true. Once removeAlertInfo stores false, it stays
            // false for the rest of the session.
            if(session.getAttribute("SHOW_ALERT_INFO") == null || (Boolean) session.getAttribute("SHOW_ALERT_INFO")) {
                session.setAttribute("SHOW_ALERT_INFO", true);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("restrictUsersList");
    }


    /**
     * Drives the listener-based candidate report: it starts a run, stops it, or shows result pages
     * for the current run. Bean and listener are reset only when the report changes or paging and
     * init demand it.
     */
    public ActionForward generate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {


        String fwdPage = "RestrictUsersPage";
        ReportBean bean = (ReportBean) form;
        Integer reportId = (Integer)bean.get("reportId");
        String navigate = request.getParameter("navigate");
        String init = request.getParameter("init");
        // These stay 0 unless the listener already has a generation id.
        Long generationId=0L;
        Long time=0L;
        Integer previousReportId = (Integer)bean.get("previousReportId");
        String action = request.getParameter("action");
        if(action == null) {
            action = "";
        }
        if(init == null) {
            init = "";
        }
        if(previousReportId == null)
        {
            previousReportId = -1;
        }
        // The restricted-users report becomes 0, and every later branch that touches the listener
        // requires a non-zero id.
        if(reportId != null && reportId == RestrictUsersHandler.RESTRICTED_USER_REP_ID)
        {
            reportId = 0;
        }
        // The bean is reinitialized when switching reports, when navigating pages, or on
        // init=true. For example, reportId 5 with previousReportId -1 (none yet) takes the first
        // branch.
        if((reportId != null && reportId != 0 && !reportId.equals(previousReportId))) {
            initializeBean(request,bean);


        }
        else if(navigate != null) {
            initializeBean(request,bean);
        }
        else if(init.equalsIgnoreCase("true")) {
            initializeBean(request,bean);
        }

        // With no action and no navigation, the forward name is cleared and no listener work
        // happens below.
        if(action.equalsIgnoreCase("") && navigate == null)
        {
            fwdPage="";
        }
        else if(navigate != null) {
            ReportClientUtil.checkAndSetSelectAllObjectGUIDs(request,bean);
            action="RestrictResult";
        }
        // The listener is rebuilt only on a report switch, after initializeBean.
        // initializeListener also clears selections and resets the page number.
        if((reportId != null && reportId != 0 && !reportId.equals(previousReportId))) {
            initializeListener(request,bean);
        }

        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        // The domain for the OU mapping comes from the request parameter here, while the DN lookup
        // below uses the bean's domainName.
        TechnicianUtil.setReportOUMapping(bean, loginId, (String)request.getParameter("domainName"));
        String domainDN = DomainUtil.getDomainData((String)bean.get("domainName"), "DEFAULT_NAMING_CONTEXT");
        request.setAttribute("ouList", ((Hashtable)bean.get("domainOUList")).get(domainDN));

        // Listener operations need a real report id and a non-empty action.
        if(reportId!=null && reportId != 0 && !action.equalsIgnoreCase("")) {
            AbstractListener listener = bean.getListener();
            // A generationId parameter lets the listener attach to a specific run.
            if(request.getParameter("generationId")!= null){
                listener.setGenerationId(request);
            }
            ArrayList attributelist = null;

            attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);

            try {
                // A new run resets the bean and empties both selection lists, so no earlier picks
                // carry over.
                if(action.equalsIgnoreCase("generate")) {
                    listener.start(reportId, request, bean);
                    request.setAttribute("listener", listener);
                    initializeBean(request,bean);
                    bean.set("selectedUsers",new ArrayList());
                    bean.set("rejectedUsers",new ArrayList());
                    fwdPage = "RestrictResult";
                }
                else if(listener.getGenerationId() != null) {

                    if(action.equalsIgnoreCase("Stop")) {
                        listener.stop(request);
                        // After stopping, the listener is given the response writer for its own
                        // output.
                        listener.setWriter(response.getWriter());
                        fwdPage = "RestrictResult";
                    }
                    else if(action.equalsIgnoreCase("RestrictShowList")) {
                        fwdPage = "RestrictShowList";
                    }
                    else if(action.equalsIgnoreCase("RestrictResult")) {
                        fwdPage = "RestrictResult";
                    }
                    // Details of the run are fetched for the current login. CREATION_TIME is
                    // formatted as year/month/day followed by 12-hour time with an AM/PM marker.
                    generationId=listener.getGenerationId();
                    Map inputParams=(HashMap)bean.get("inputParams");
                    if (inputParams==null) inputParams=new HashMap<String,String>();
                     Row r = ReportHandler.getGeneratedReportDetails(generationId, loginId);
                    time=(Long)r.get("CREATION_TIME");
                    inputParams.put("date", new SimpleDateFormat("yyyy/MM/dd - h:mm a").format(new Date(time.longValue())));
                    request.setAttribute("details", r);
                    bean.set("inputParams",inputParams);
                    listener.setReportRows(request,bean,attributelist,action);
                }
               request.setAttribute("ColumnList", attributelist);
                request.setAttribute("action",action);
                // Recording the id makes the next request for the same report skip
                // reinitialization. This is reached only if no exception occurred above.
                bean.set("previousReportId",reportId);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        return mapping.findForward(fwdPage);
    }


    /**
     * Adds the chosen users of the current run to the restricted set for the bean's domain. It
     * relies on a listener and generation id left on the bean by generate.
     */
    public ActionForward toRestrict(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){

        ReportBean bean = (ReportBean) form;
        String domainName=(String)bean.get("domainName");
        AbstractListener listener = bean.getListener();
        Long generationId = listener.getGenerationId();
        logger.log(Level.INFO,"DOMAIN NAME"+domainName);
        ReportClientUtil.checkAndSetSelectAllObjectGUIDs(request,bean);
        ArrayList selectedUsersList =(ArrayList) bean.get("selectedUsers");
        ArrayList rejectedUsersList =(ArrayList) bean.get("rejectedUsers");
        Integer reportId = (Integer)bean.get("reportId");
        // With select-all, the bean selection is ignored and the handler fetches the run's users,
        // minus the rejected ones.
        if(Boolean.valueOf(request.getParameter("SELECT_ALL"))){
            Hashtable reportParams = new Hashtable();
            reportParams.put("REPORT_GENERATION_ID",generationId);
            reportParams.put("REJECTED_USERS_LIST",rejectedUsersList);
            // The active column search is applied as criteria. A null searchString also passes
            // this test, because "".equals(null) is false.
            if(!"".equals((String)bean.get("searchString"))) {
                ArrayList attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);
                Criteria searchCrit = listener.getColumnSearchCriteria(request,bean,attributelist,new ArrayList());
                reportParams.put("SEARCH_CRITERIA",searchCrit);
            }

            selectedUsersList = RestrictUsersHandler.getGeneratedUsers(reportParams);

        }
          // An empty selection skips the handler call entirely.
          if(selectedUsersList.size()!=0){
              RestrictUsersHandler.addUserToRestrict(selectedUsersList,domainName);
         }
          // Selections are cleared, and close=true and RestrictResult are passed to the result
          // page.
          bean.set("selectedUsers",new ArrayList());
          bean.set("rejectedUsers",new ArrayList());
          request.setAttribute("domainName",domainName);
          request.setAttribute("action","RestrictResult");
          request.setAttribute("close","true");
          return mapping.findForward("RestrictResult");
    }



    /**
     * Lists deleted users of a domain page by page. When doRestrict is present, it first removes
     * users: all of them except the rejected ones under select-all, or otherwise the selected
     * names matched on AaaLogin NAME and DOMAINNAME.
     */
    public ActionForward generateDeletedUsers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        try{
            ReportBean bean = (ReportBean) form;
            Integer reportId= (Integer)bean.get("reportId");
            String domainName = request.getParameter("domainName");
            request.setAttribute("domainName",domainName);
            ReportClientUtil.checkAndSetSelectAllObjectGUIDs(request,bean);
            ArrayList selectedUsersList =(ArrayList) bean.get("selectedUsers");
            ArrayList rejectedUsersList =(ArrayList) bean.get("rejectedUsers");
            if(request.getParameter("doRestrict")!= null){
              if(Boolean.valueOf(request.getParameter("SELECT_ALL")))
                RestrictUsersHandler.deleteAllUnOwnedLicenses(rejectedUsersList,domainName);
              else
                RestrictUsersHandler.deleteSelectedUsers(selectedUsersList,domainName,"AaaLogin","NAME","DOMAINNAME");
              bean.set("selectedUsers",new ArrayList());
              bean.set("rejectedUsers",new ArrayList());
              bean.set("selectAllUsers","false");
              request.setAttribute("isCompleted",Boolean.TRUE);
            }

        // initializeBean runs after the delete, so the RANGE, FROM_INDEX and ascending values read
        // next come from this request.
        initializeBean(request, bean);
        Integer range = (Integer)bean.get("RANGE");
        Long fromIndex = (Long)bean.get("FROM_INDEX");
        String ascending = (String)bean.get("ascending");
        String search = request.getParameter("search");
        String searchString = "";
        bean.set("searchString","");
        // the search value is taken from between the parentheses of the parameter
        if(search != null && !search.equals(""))
            {searchString = search.substring((search.indexOf("(")+1), search.indexOf(")"));
            // For search "name(abc)", indexOf("(")+1 is 5 and indexOf(")") is 8, giving "abc". The
            // raw parameter is kept in the bean for redisplay. A value without ")" makes substring
            // throw, which the outer catch absorbs.
            bean.set("searchString",search);}

        // The user table name is derived per domain. The count and page fetch use the same table,
        // search text and domain, so the total matches the listed rows.
        String usersTable = CommonUtil.getDomainUserTableName(domainName);
        Integer count = RestrictUsersUtil.getDeletedUsersCount(usersTable,searchString,domainName);
        RestrictUsersUtil.getDeletedUsers(usersTable,range,fromIndex,ascending,searchString,domainName,selectedUsersList,count,request);

         }
        catch(Exception e){
            e.printStackTrace();
        }
        return mapping.findForward("deletedUsersList");
        }



    /**
     * Refreshes domain, OU, selection-mode and paging fields on the bean from request parameters.
     * The defaults are FROM_INDEX 0, RANGE 25, ascending "true" and PAGE_NUMBER "1".
     */
    public void initializeBean(HttpServletRequest request,ReportBean bean) {
        try
        {
            String ouInitialise = request.getParameter("ouInitialise");
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            // ouInitialise=true drops cached domain and OU data and falls back to the login's
            // default domain.
            if(ouInitialise != null && ouInitialise.equalsIgnoreCase("true"))
            {
                bean.set("domainOUList", new Hashtable());
                bean.set("domainList", new ArrayList());
                bean.set("domainName", DomainHandler.getDefaultDomain(loginId));
            }
           // SELECT_ALL is mirrored into selectAllUsers as a string. CLEAR_ALL only empties
           // selectedUsers when select-all is off.
           if(Boolean.valueOf(request.getParameter("SELECT_ALL")))
              bean.set("selectAllUsers","true");
            else{
              bean.set("selectAllUsers","false");
              if(Boolean.valueOf(request.getParameter("CLEAR_ALL")))
                   bean.set("selectedUsers",new ArrayList());
              }
              String domainName = (String)bean.get("domainName");
              ArrayList domainList = (ArrayList)bean.get("domainList");
               // This checks the domainList already on the bean, before it is replaced from
               // getDomainsAndOUs below.
               if(domainList ==  null || domainList.size() == 0)
                   bean.set("domains", new String[0]);

            Hashtable domains = DomainHandler.getDomainsAndOUs(loginId);
            bean.set("dnDomainNameMap",domains.get("dnDomainNameMap"));
            bean.set("domainList",domains.get("domainList"));
            String[] domainArray = request.getParameterValues("domains");
            Hashtable domainOUList = (Hashtable) bean.get("domainOUList");
            Hashtable dnDomainNameMap = (Hashtable) bean.get("dnDomainNameMap");
            // A non-numeric FROM_INDEX or RANGE throws NumberFormatException here. The catch then
            // leaves every later bean field unchanged.
            Long fromIndex = (request.getParameter("FROM_INDEX") != null) ? new Long(request.getParameter("FROM_INDEX")).longValue() : 0L;
            Integer numOfObjects = (request.getParameter("RANGE") != null) ? (new Integer(request.getParameter("RANGE"))).intValue() : 25;
            String ascending = (request.getParameter("ascending") != null) ? request.getParameter("ascending") : "true";
            String page_number = (request.getParameter("PAGE_NUMBER") != null) ? request.getParameter("PAGE_NUMBER") : "1";

            Hashtable domainDetails = new Hashtable();

            // getDomain fills domainDetails, and DOMAIN_NAME and OU_LIST are read from it below.
            ADSSPReportUtil.getDomain(domainName,domainArray,domainOUList,dnDomainNameMap,domainDetails);
            // ADSSP users get the resolved domain. Everyone else gets the first entry of the
            // domain list, whatever the request asked for.
            if(ADMPRoleHandler.isADSSPUser(loginId)){
                 domainName = (String) domainDetails.get("DOMAIN_NAME");
            }
            else
                domainName = ((Properties)((ArrayList)domains.get("domainList")).get(0)).getProperty("DOMAIN_NAME");
            ArrayList ouList = (ArrayList) domainDetails.get("OU_LIST");

            // With CLEAR_ALL, the previous paging, sort and domain values are kept on the bean.
            if(!Boolean.valueOf(request.getParameter("CLEAR_ALL"))){
                bean.set("RANGE", numOfObjects);
                bean.set("FROM_INDEX", fromIndex);
                bean.set("ascending", ascending);
                bean.set("domainName",domainName);
                bean.set("domainDisplayName",DomainHandler.getDomainData("DOMAIN_NAME",(String)bean.get("domainName"),"DOMAIN_DISPLAY_NAME"));
                bean.set("PAGE_NUMBER",page_number);
            }
            request.setAttribute("ouList",ouList);
            // init resets both selection lists even after CLEAR_ALL handling above.
            if(request.getParameter("init") != null)
            {
                bean.set("selectedUsers",new ArrayList());
                bean.set("rejectedUsers",new ArrayList());
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Builds the report's listener by reflection from the CLASS_NAME column of its ADSMReports
     * row, which needs a public no-argument constructor. It then initializes the listener with the
     * request and row, stores it on the bean, and resets selections and page number. On failure,
     * only a stack trace is printed and the bean keeps its earlier listener.
     */
    public static void initializeListener(HttpServletRequest request,ReportBean bean) {
        Integer reportId= (Integer)bean.get("reportId");

        try {
            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");
            String className = (String)r.get("CLASS_NAME");
            Class classToInvoke = Class.forName(className.trim());
            AbstractListener listener = (AbstractListener)classToInvoke.newInstance();
            listener.init(request,r);
            bean.setListener(listener);
            bean.set("selectedUsers",new ArrayList());
            bean.set("rejectedUsers",new ArrayList());
            bean.set("PAGE_NUMBER","1");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public ActionForward exportReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Logger out =Logger.getLogger("RestrictUsersAction") ;
        out.log(Level.INFO,"Exporting restricted Users Report Starts");
        ReportBean bean = (ReportBean) form;
        // The domain name is read before initializeBean, so the export file name uses the domain
        // from before this request's refresh.
        String domainName = (String) bean.get("domainName");
        initializeBean(request,bean);

        String reportIdStr = request.getParameter("reportId");
        String fileFormat = request.getParameter("fileFormat");
        HttpSession session = request.getSession();
        try {
            // The restricted-users report is written entirely by ReportExporter, and returning
            // null ends the action without a forward.
            if(reportIdStr.equals(RestrictUsersHandler.RESTRICTED_USER_REP_ID.toString())) {
                ReportExporter.getInstance().generateReport(bean,request,response,session,reportIdStr,fileFormat);
                return null;
            }
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Integer reportId=Integer.parseInt(reportIdStr);
            // The bean is also placed in the session under ReportBean.
            session.setAttribute("ReportBean",bean);
            JSONObject exportSettings = new JSONObject();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Map inputParams=(HashMap)bean.get("inputParams");
            AbstractListener listener = bean.getListener();
            Long generationId = listener.getGenerationId();

            if(reportId != null) {
                exportSettings=ReportExportUtil.getExportSettings(fileFormat , reportId);
                inputParams.put("EXS_LOGO_PATH", exportSettings.get("EXS_LOGO_PATH"));
                inputParams.put("EXS_LOGO_IN_ALL_HEADER", exportSettings.get("EXS_LOGO_IN_ALL_HEADER"));
                inputParams.put("reportType",fileFormat);
                String exsDescription = exportSettings.getString("EXS_DESCRIPTION");
                inputParams.put("EXS_DESCRIPTION", exsDescription);
                // The stored description key is replaced by its localized text whenever the bundle
                // returns one.
                if(rb.getString(exsDescription) != null)
                    inputParams.put("EXS_DESCRIPTION", rb.getString(exsDescription));
            }


            ArrayList attributelist = null;
            attributelist = ReportAttributeHandler.getInstance().getViewColumn(reportId);
            if(fileFormat == null) {
                fileFormat = "";
            }
            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row r = obj.getFirstRow("ADSMReports");
            // The file name is the localized report name, an underscore and the domain. For
            // example, a name resolving to Users with domain DOM gives Users_DOM.
            String reportName = rb.getString((String)r.get("REPORT_NAME")) + "_" + domainName;
            request.setAttribute("reportFileName", reportName);
            String reportFileName=(String)r.get("REPORT_FILE_NAME");
            String basepath = request.getSession().getServletContext().getRealPath("/");
            // The template resolves to the webapp root plus resources/jasperreports/jrxml/ and the
            // REPORT_FILE_NAME column.
            reportFileName= basepath+"resources"+File.separator+"jasperreports"+File.separator+"jrxml"+File.separator+reportFileName;
            listener.exportReport(reportFileName,fileFormat,attributelist, inputParams,request,response,"true");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        out.log(Level.INFO,"Exporting Users to be restricted Report Ends");
        return mapping.findForward(null);
    }

    /**
     * Stores false in SHOW_ALERT_INFO, which restrictUsersList never switches back to true for
     * this session.
     */
    public ActionForward removeAlertInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            session.setAttribute("SHOW_ALERT_INFO", false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
}
