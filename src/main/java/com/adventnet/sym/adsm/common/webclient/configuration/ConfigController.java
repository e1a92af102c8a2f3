/*
 * Builds the left-panel menu of the configuration tab and chooses the page to open by default.
 * Three categories (self-service, admin tools, security center) each have parallel arrays of
 * localized names, links and tile names; only tiles allowed by the license are kept, and
 * categories left empty are dropped. The result goes on the request as the "ConfigProperties"
 * table plus parallel arrays of category names and icon classes. The Tiles controller entry points
 * delegate to the Struts execute with no mapping or form, and the first allowed link becomes the
 * forward path.
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class ConfigController extends Action implements Controller{

	/**
	 * Tiles entry point: the call below matches the Struts execute overload, so the menu is built
	 * with a null mapping and form; that method uses neither.
	 */
	public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
            try {
		execute(null, null, request, response);
            } catch (Exception e) {
		e.printStackTrace();
            }
	}

	/**
	 * The other Tiles entry point simply goes through perform, so both controller entry points
	 * build the menu the same way.
	 */
	public void execute(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
		perform(tileContext, request, response, servletContext);
	}

	/**
	 * Puts the menu on the request and returns a forward, without redirect, to the first link the
	 * license allows.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
            ActionForward forward = null;
            String path = null;
            try {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                // Category names are localized for the request, and the same text is used as the
                // key into the returned table and in the "categories" array.
                String[] categoryName = {
                    rb.getString("adssp.layout.configuration.selfservice"),
                    rb.getString("adssp.layout.configuration.admin_tools"),
                    rb.getString("adssp.layout.configuration.securitycenter")
                };
                // Icon classes are matched to categoryName by position, so both arrays must stay
                // in the same order.
                String[] categoryImages = {
                    "menuhighlightIcon",
                    "menuGinaIcon",
                    "menuSecurityIcon"
                };

                // For each category, the name, link and tile arrays are parallel: position j in
                // each describes the same menu entry, and all three must keep the same length and
                // order.
                String[] ssActionName = {
                    rb.getString("adssp.admin.policies.policy_config.policy_config_heading"),
                    rb.getString("adssp.admin.policies.expiry_notifications"),
                    rb.getString("adssp.admin.policies.pwd_policy_enforcer_heading"),
                    rb.getString("ads.iamapps.title.pwdsync"),
                    rb.getString("adssp.layout.configuration.left_panel.directory_self_service")
                };
                String[] ssActionUrl = {
                    "PolicyConfiguration.do?methodToCall=view&selectedTab=configuration&selectedTile=PolicyConfiguration",
                    "SoonToExpire.do?methodToCall=view&selectedTab=configuration&selectedTile=SoonToExpire&operation=init",
                    "PasswordPolicyEnforcer.do?methodToCall=view&selectedTab=configuration&selectedTile=PasswordPolicyEnforcer",
                    "IAMAction.do?methodToCall=view&selectedTab=configuration&selectedTile=IAMApps",
                    "DirectorySelfServiceConfig.do?selectedTab=configuration&selectedTile=DirectorySelfService"
                };
                String[] ssTileName = {"PolicyConfiguration","SoonToExpire","PasswordPolicyEnforcer","IAMApps","DirectorySelfService"};

                String[] adminToolsActionName = {
                    rb.getString("adssp.layout.configuration.left_panel.quickenroll"),
                    rb.getString("adssp.configuration.admin_tools.gina"),
                    rb.getString("adssp.layout.configuration.admin_tools.mobileappdeployment"),
                    rb.getString("adssp.layout.configuration.admin_tools.workflow"),
                    rb.getString("adssp.layout.configuration.admin_tools.technicians")
                };
                String[] adminToolsActionUrl = {
                    "EnrollmentConfig.do?selectedTab=configuration&selectedTile=Enrollment",
                    "GinaContexts.do?selectedTab=configuration&selectedTile=GinaPolicy",
                    "MobileAppDeployment.do?selectedTab=configuration&selectedTile=MobileAppDeployment",
                    "WorkflowConfiguration.do?selectedTab=configuration&selectedTile=WorkflowConfiguration",
                    "TechnicianConfiguration.do?selectedTab=configuration&selectedTile=TechnicianConfiguration"
                };
                String[] adminToolsTileName = {"Enrollment","GinaPolicy","MobileAppDeployment","WorkflowConfiguration","TechnicianConfiguration"};

                String[] scActionName = {
                    rb.getString("adssp.configuration.sc.heading.pwd_strength"),
                    rb.getString("adssp.configuration.sc.heading.security_qa"),
                    rb.getString("adssp.configuration.sc.heading.anti_hack_system")
                };
                String[] scActionUrl = {
                    "SecurityCenter.do?selectedTab=configuration&actionReq=pwdStrength&selectedTile=pwdStrength",
                    "SecurityCenter.do?selectedTab=configuration&actionReq=qaSetting&selectedTile=qaSetting",
                    "SecurityCenter.do?selectedTab=configuration&actionReq=antiHack&selectedTile=antiHack"
                };
                String[] scTileName = {"pwdStrength","qaSetting","antiHack"};

                Hashtable childCategories = new Hashtable();
                // The sub-entries of PolicyConfiguration are kept as one JavaScript-style array
                // literal in a string and passed to the page unchanged; only the first sub-entry
                // has a name and link.
                String pcChild = "[{actionName:\""+rb.getString("adssp.layout.configuration.selfservice.multi_fact")+"\",actionUrl:\"IdentityVerify.do?methodToCall=show&selectedTab=configuration&selectedTile=SecurityQA\",tileName:SecurityQA},{tileName:VerificationCode},{tileName:Authenticator},{tileName:DuoSecurity},{tileName:RSASecurID},{tileName:RadiusAuth}]";
                childCategories.put("PolicyConfiguration",pcChild);

                // Icons are looked up by tile name; tiles with no entry here get no "actionIcon"
                // property.
                Hashtable actionIcons = new Hashtable();
                actionIcons.put("PolicyConfiguration","configurationIcon");
                actionIcons.put("SoonToExpire", "mailSendIcon");
                actionIcons.put("EmployeeSearch", "zoomIcon");
                actionIcons.put("PasswordPolicyEnforcer", "PasswordPolicySmallIcon");
                actionIcons.put("IAMApps", "passwordSyncIconConfig");
                actionIcons.put("GroupSubscription", "mailGroupIconSmall");
                actionIcons.put("DirectorySelfService", "directorySelfServiceIconSmall");
                // The selected tile is passed to the page as given and does not change which
                // entries are built or which path is chosen.
                String selectedTile = request.getParameter("selectedTile");

                String[][] actionName = {ssActionName, adminToolsActionName, scActionName};
                String[][] actionUrl = {ssActionUrl, adminToolsActionUrl, scActionUrl};
                String[][] tileName = {ssTileName, adminToolsTileName, scTileName};

                // The three rows below line up with categoryName, so row i holds the entries of
                // category i.
                ArrayList purchasedTileList = LicenseUtil.getPurchasedComponentTileNames();
                Hashtable<String, ArrayList> map = new Hashtable<String, ArrayList>();
                ArrayList<String> categoryList = new ArrayList<String>();
                ArrayList<String> categoryImgList = new ArrayList<String>();
                for (int i = 0; i < categoryName.length; i++) {
                    ArrayList<Properties> list = new ArrayList<Properties>();
                    for (int j = 0; j < actionName[i].length; j++) {
                        String pTileName = tileName[i][j];
                        // An empty purchased list allows every tile; otherwise only listed tiles
                        // appear. For example, with only "SoonToExpire" and "antiHack" purchased,
                        // self-service keeps one entry, admin tools has none, and security center
                        // keeps one.
                        if (purchasedTileList.isEmpty() || purchasedTileList.contains(pTileName)) {
                            // The first allowed entry in category order sets the forward path, so
                            // in that example it becomes "/SoonToExpire.do?...". If no tile is
                            // allowed, or an exception happens before any tile is reached, the
                            // path stays null.
                            if (path == null || path.equals("")) {
                                path = "/" + actionUrl[i][j];
                            }
                            Properties p = new Properties();
                            p.put("actionName", actionName[i][j]);
                            p.put("actionUrl", actionUrl[i][j]);
                            p.put("tileName", pTileName);
                            String child = (String) childCategories.get(pTileName);
                            if (child != null) {
		p.put("childCategories", child);
                            }
                            String icon = (String) actionIcons.get(pTileName);
                            if (icon != null) {
		p.put("actionIcon", icon);
                            }
                            list.add(p);
                        }
                    }
                    // A category with no allowed tiles is left out of the table and out of both
                    // arrays, so the names and icons stay aligned; in the example only two
                    // categories remain.
                    if (!list.isEmpty()) {
                        map.put(categoryName[i], list);
                        categoryList.add(categoryName[i]);
                        categoryImgList.add(categoryImages[i]);
                    }
                }
                request.setAttribute("ConfigProperties", map);
                request.setAttribute("selectedTile", selectedTile);
                request.setAttribute("categories", categoryList.toArray(new String[categoryList.size()]));
                request.setAttribute("categoryImages", categoryImgList.toArray(new String[categoryImgList.size()]));
            } catch (Exception e) {
                e.printStackTrace();
            }
            forward = new ActionForward("url", path, false, true);
            return forward;
	}
}
