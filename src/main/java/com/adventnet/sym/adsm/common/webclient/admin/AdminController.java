/*
 * Builds the admin tab's navigation menu and forwards to the first tile the user can see. It sorts
 * tiles into localized category headings and filters them by licensed components. It then stores
 * the result as request attributes for the page to render. The Struts execute does all the work.
 * perform is the Tiles controller entry: it calls that execute with a null mapping and form and
 * discards the returned forward, so on that path only the request attributes matter. The other
 * execute overload just delegates to perform.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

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

public class AdminController extends Action implements Controller
{

public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
    try{
        execute(null,null,request,response);
    }catch(Exception e){
        e.printStackTrace();
    }
}

public void execute(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
    perform(tileContext, request, response, servletContext);
}

public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,
                            HttpServletResponse response) throws Exception {
   ActionForward forward = null;
   String path = null;
   try{
	   AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		// headings, titleImages, tiles, tileNames and tileUrls are parallel arrays: index i picks
		// one category across all five, and within a category index j must pick the same tile in
		// tiles, tileNames and tileUrls, so entries must be added or removed together.
		String[] headings={ rb.getString("adssp.layout.admin.customize"),  rb.getString("adssp.layout.admin.systemutils"),rb.getString("adssp.layout.admin.pdtsetting"),rb.getString("adssp.layout.admin.license_manager")};
		String[] titleImages={"menuhighlightIcon","menuAddonIconIcon","menuGinaIcon","menuToolsIcon"};
		String[] customizeTiles={"LogonCustomization","LogoCustomization","PersonaliseSettings"};
		String[] sysutilsTiles={"schedule","DBBackupSchedule","DCConfiguration"};
		String[] settingTiles={"ConnectionSettings","ServerSettings","NTServiceSettings"};
		String[] licenseTiles={"RestrictUsersSettings"};
		
		String[] customizeTileNames={rb.getString("adssp.layout.admin.general.customize_logon_settings"),rb.getString("adssp.layout.admin.customize.rebranding"),rb.getString("adssp.common.text.personalize")};
		String[] sysutilsTileNames={rb.getString("adssp.layout.admin.systemutils.dashboard_updater"),rb.getString("adssp.layout.admin.systemutils.auto_db_back_up"),rb.getString("adssp.admin.systemutils.dc_configuration.text")};
		String[] settingTileNames={rb.getString("adssp.layout.admin.general.connection"),rb.getString("adssp.layout.admin.general.server_settings"),rb.getString("adssp.layout.admin.pdtsettings.ntservice")};
		String[] licenseTilesNames={rb.getString("adssp.layout.admin.license_man.reclaim_license")};
		
		String[] customizeTileUrls={"LogonCustomization.do?selectedTab=admin&selectedTile=LogonCustomization","LogoCustomization.do?selectedTab=admin&selectedTile=LogoCustomization","personalisePage.do?selectedTab=admin&selectedTile=PersonaliseSettings&methodToCall=personaliseSettings"};
		String[] sysutilsTileUrls={"Schedule.do?selectedTab=admin&selectedTile=schedule&methodToCall=listSchedulers","BackupScheduler.do?selectedTab=admin&selectedTile=DBBackupSchedule&methodToCall=view&init=true","DCConfiguration.do?selectedTab=admin&selectedTile=DCConfiguration&methodToCall=getAllDCs"};
		String[] settingTileUrls={"Connection.do?selectedTab=admin&selectedTile=ConnectionSettings&methodToCall=connection","ServerSettings.do?selectedTab=admin&selectedTile=ServerSettings&methodToCall=serverSettings&server=mail","NTService.do?selectedTab=admin&selectedTile=NTServiceSettings"};
		String[] licenseTilesUrls={"RestrictUsers.do?selectedTab=admin&selectedTile=RestrictUsersSettings&methodToCall=restrictUsersList&init=true&ouInitialise=true&searchString="};
		
		String[][] tiles={customizeTiles,sysutilsTiles,settingTiles,licenseTiles};
		String[][] tileNames={customizeTileNames,sysutilsTileNames,settingTileNames,licenseTilesNames};
		String[][] tileUrls={customizeTileUrls,sysutilsTileUrls,settingTileUrls,licenseTilesUrls};
		
		String selectedTile=request.getParameter("selectedTile");
		// Maps a heading to its list of Properties, each holding displayName, id and url for one
		// tile.
		Hashtable<String,ArrayList> tilesTable = new Hashtable<String,ArrayList>();
		// An empty purchased list means no filtering at all: every tile is kept by the check
		// below.
		ArrayList purchasedTileList = LicenseUtil.getPurchasedComponentTileNames();

		// Only headings that end up rendered go in here, in order, with their icon at the same
		// index in categoryImgList.
		ArrayList<String> categoryList=new ArrayList<String>();
		ArrayList<String> categoryImgList=new ArrayList<String>();

		for(int i=0;i<headings.length;i++) {
			ArrayList<Properties> arrayList = new ArrayList<Properties>();
			// A list can already be stored under this heading when a lone system utilities tile
			// was filed under product settings on an earlier pass; reusing it appends this
			// category's tiles to that one.
			if(tilesTable.get(headings[i])!=null){ 
				arrayList = tilesTable.get(headings[i]);
			}
			for(int j=0;j<tiles[i].length;j++) {
				String pTileName = tiles[i][j];
				if(purchasedTileList.isEmpty()||purchasedTileList.contains(pTileName)) {
					// path is set only once, from the first kept tile in heading order, and
					// becomes the forward target; with nothing filtered it is
					// "/LogonCustomization.do?...".
					if(path==null){
						path="/"+tileUrls[i][j];
					}
					Properties p = new Properties();
					p.setProperty("displayName", rb.getString(tileNames[i][j]));
					p.setProperty("id", pTileName);
					p.setProperty("url", tileUrls[i][j]);
					arrayList.add(p);
				}
			}
			// Categories with no kept tiles are left out of both the table and the heading list.
			if(!arrayList.isEmpty()){ 
				// A system utilities category left with one tile is not shown on its own. Its list
				// is stored under the product settings heading, which comes later in headings, so
				// the lookup above merges it there. Example: if only "schedule" is purchased,
				// product settings finds that one-tile list, adds none of its own tiles, and is
				// then recorded with its icon. This depends on system utilities coming before
				// product settings.
				if(headings[i].equals(rb.getString("adssp.layout.admin.systemutils")) && arrayList.size() == 1){
					tilesTable.put(rb.getString("adssp.layout.admin.pdtsetting"), arrayList);
				}else {
					tilesTable.put(headings[i], arrayList);
					categoryList.add(headings[i]);
					categoryImgList.add(titleImages[i]);
				}
			}
		}
		
		request.setAttribute("selectedTile",selectedTile);
		request.setAttribute("tilesTable",tilesTable);
		request.setAttribute("headings",(String[])categoryList.toArray(new String[categoryList.size()]));
		request.setAttribute("titleImages",(String[])categoryImgList.toArray(new String[categoryImgList.size()]));
   }
   catch(Exception e)
	{
	   // Any failure is only printed; the forward below is still built with whatever path was set,
	   // which stays null if no tile was kept or the error came first.
	   e.printStackTrace();
	}
   // The forward is not a redirect and targets the path chosen in the loop.
   forward = new ActionForward("url", path, false, true);
	return forward;
}
}
