/*
 * Reads, writes and removes the connection settings of linked products through JumpToHandler,
 * turning their JSON settings into Properties keyed by HOST, PORT, PROTOCOL and CONTEXT.
 * addProductDetails goes the other way: it builds a JSON settings object from caller Properties,
 * tests the connection, and only then saves it. For one product it also checks an optional
 * technician key with testSDPConnection, which calls that product's API, and stores the key as a
 * product parameter. getAccessURL builds this server's own base URL from its access settings.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.adventnet.sym.adsm.start.util.SDInstallUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.ads.fw.util.jumpto.JumpToHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

@SuppressWarnings("all")
public class AdminHandler
{
	public static final String HOST = "HOST";
	public static final String PORT = "PORT";
	public static final String PROTOCOL = "PROTOCOL";
	public static final String CONTEXT = "CONTEXT";
	private static Logger logger = Logger.getLogger(AdminHandler.class.getName());
	
	/**
	 * Walks every stored settings entry and keeps only those marked IS_INTEGRATED; each match
	 * overwrites p, so with several matches the last one wins. Returns null when none match or
	 * when the lookup fails before a match.
	 */
	public static Properties getAddOnRow(String productName)
	{
		Properties p = null;
		try{			
			JSONObject integratedProducts	= JumpToHandler.getProductSettings(productName);
			Iterator it = integratedProducts.keys();
			while(it.hasNext()) {
				String key = (String)it.next();
                JSONObject settings  = integratedProducts.getJSONObject(key);
               	
               	if(settings.has("IS_INTEGRATED")) {
               		p = new Properties();
					p.put(HOST,settings.getString(HOST));
					// PORT is stored as an Integer, so the cast keeps it typed; any other stored
					// type throws and is only printed.
					p.put(PORT,(Integer)settings.get(PORT));
					p.put(PROTOCOL,settings.getString(PROTOCOL));
					p.put("productName",settings.getString("PRODUCT_NAME"));
					p.put(CONTEXT,settings.getString(CONTEXT));
               	}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		 return p;
	}
	/**
	 * Unlike getAddOnRow, uses the settings lookup without a product argument and filters by
	 * productList with exact, case-sensitive contains, so "x" will not match "X". Each entry
	 * carries HOST, PORT, PROTOCOL and productName only; on an exception the entries gathered so
	 * far are still returned.
	 */
	public static ArrayList getAddOnList(ArrayList productList)
	{
		ArrayList<Properties> list = new ArrayList<>();
		try
		{
        	JSONObject integratedProducts	= JumpToHandler.getProductSettingsWOP();
			Iterator it = integratedProducts.keys();
			while(it.hasNext()) {
				String key = (String)it.next();
                JSONObject settings  = integratedProducts.getJSONObject(key);
               	
               	if(settings.has("IS_INTEGRATED")) {
					String productName = settings.getString("PRODUCT_NAME");
					if(productList.contains(productName)){
						Properties p = new Properties();
						p.put(HOST,settings.getString(HOST));
						p.put(PORT,(Integer)settings.get(PORT));
						p.put(PROTOCOL,settings.getString(PROTOCOL));
						p.put("productName",productName);
						list.add(p);
					}
				}
		  }

			
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
		return list;
	}
	/**
	 * The product named here is never removed, yet the method still reports true for it. It
	 * returns false only when an exception occurs, for example a null pdtName.
	 */
	public static boolean deleteAddOnRow(String pdtName)
	{
		boolean deleted = false;
		try
		{

			if(!pdtName.equalsIgnoreCase("ManageEngine ServiceDesk Plus"))
			{
				JumpToHandler.removeSettings(pdtName);
			}
		deleted = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return deleted;
	}
	/**
	 * Returns false when the name is null or has no product id, or when the connection test fails.
	 * Otherwise it saves the settings and returns true.
	 */
	public static boolean addProductDetails(String productName,Properties prop) throws Exception
	{
		boolean status = false;
		JSONObject productSettings = new JSONObject();
		try
		{
			Long productId = (productName == null) ? null : CommonUtil.getProductId(productName);
			if(productId != null)
			{
				productSettings.put("PRODUCT_ID",productId);
				productSettings.put(PROTOCOL,prop.getProperty(PROTOCOL));
				productSettings.put(HOST,prop.getProperty(HOST));
				productSettings.put(PORT,(Integer)prop.get(PORT));
				// CONTEXT is optional and is only written to the JSON when present.
				if(prop.get(CONTEXT) != null) { productSettings.put(CONTEXT,prop.get(CONTEXT));}
				productSettings.put("INTEGRATED_PRODUCT_NAME",CommonUtil.getProductName());
				
				//The connection test is skipped for ADSelfService Plus
				if(!productName.equalsIgnoreCase("ManageEngine ADSelfService Plus") && !JumpToHandler.testConnection(productSettings,false)) {
					return status;
				}

				// For this product the old settings are removed and then added again, rather than
				// updated in place.
				if(productName.equalsIgnoreCase("ManageEngine ServiceDesk Plus")) {	
					
					// An empty key skips the API check and leaves any stored key untouched; a
					// non-empty key must pass testSDPConnection before anything is saved.
					if(!prop.getProperty("TECHNICIAN_KEY").equalsIgnoreCase("") && !testSDPConnection(productSettings,prop.getProperty("TECHNICIAN_KEY"))) {
						return false;
					}
					JumpToHandler.removeSettings(productName);
					JumpToHandler.addSettings(productSettings);
					if(!prop.getProperty("TECHNICIAN_KEY").equalsIgnoreCase("")) {
						CommonUtil.setProductParamValue(productId.toString(),"TECHNICIAN_KEY",prop.getProperty("TECHNICIAN_KEY"));
					}
				}
				else {
					JumpToHandler.updateSettings(productSettings);
					com.adventnet.sym.adsm.common.server.util.CommonUtil.generateQrForSettingsConfiguration();
				}
				status  = true;
				
			}
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
			// Only the two API key errors are passed on to the caller. For example,
			// testSDPConnection throws "adssp.admin.connection.api_key_not_found", whose
			// lower-cased form contains "key_not_found", so it is rethrown. Any other failure
			// makes the method return false.
			if(e.getMessage().toLowerCase().contains("key_not_found")) {
				throw new Exception(e.getMessage());
			}
			else if(e.getMessage().toLowerCase().contains("access_denied")) {
				throw new Exception(e.getMessage());
			}
		}
		return status;
	}

	/**
	 * Returns true only if the call succeeds at three levels: MESSAGE is neither "failed" nor
	 * empty, STATUS is "success", and the JSON operation.result.status is "success".
	 */
	public static boolean testSDPConnection(JSONObject productSettings,String technicianKey) throws Exception {
		try {
			Properties prop	 = new Properties();
			String url        = CommonUtil.constructURL(productSettings).toString(); 
			prop.setProperty("URLSTRING",url);
			prop.setProperty("TECHNICIAN_KEY",technicianKey);
			prop.setProperty("OPERATION_NAME","GET_REQUESTS");
			// The request body asks for one request (from 0, limit 1) over all requests; this
			// keeps the probe as small as possible.
			prop.setProperty("mailText","{\r\n    \"operation\": {\r\n        \"details\": {\r\n            \"from\": \"0\",\r\n            \"limit\": \"1\",\r\n            \"filterby\": \"All_Requests\"\r\n        }\r\n    }\r\n}");
			Properties resultProp = PolicyNotifications.callSDPAPI(prop);
			//The technician key is kept out of the log
			Properties logProp = (Properties) prop.clone();
			logProp.remove("TECHNICIAN_KEY");
			logger.log(Level.INFO,logProp.toString());
			if(resultProp.getProperty("MESSAGE").equalsIgnoreCase("failed") || resultProp.getProperty("MESSAGE").equals("")){
				return false;
			} else {
				String status = (String)resultProp.getProperty("STATUS");
				if(!status.equalsIgnoreCase("success")) {
					return false;
				}
				String result = resultProp.getProperty("MESSAGE");
                JSONObject jsonResult = new JSONObject(result);
                jsonResult = jsonResult.getJSONObject("operation").getJSONObject("result");
                if(!jsonResult.getString("status").equalsIgnoreCase("success")) {
                    	// The API's own message is thrown here so that the catch below can map it
                    	// to a message key.
                    	throw new Exception(jsonResult.getString("message"));
                }    
				return true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			// "authentication failed" is matched case-insensitively, while the permission text
			// must match exactly. Any other error gives false.
			if(e.getMessage().toLowerCase().contains("authentication failed")) {
				throw new Exception("adssp.admin.connection.api_key_not_found");
			}
			else if(e.getMessage().contains("Technician does not have permissions to view requests")) {
				throw new Exception("adssp.admin.connection.api_key_access_denied");
			}
			return false;
		}
	}
	
	public static String getAccessURL() {
		String url  = "";
		String host = "";
		String protocol = "";
		String context = "";
		Integer port = null;
		Properties accessURLProp = new Properties();
		AgentSchedulerUtil.getAccessURLProperties(accessURLProp);
		host = (String) accessURLProp.get("SERVER_NAME");
		port = (Integer) accessURLProp.get("PORT_NO");
		protocol     = (String) accessURLProp.get(PROTOCOL);
		context = accessURLProp.get(CONTEXT)!=null?(String)accessURLProp.get(CONTEXT):"";
		// When no context is stored, it is read from conf\server.xml under the server.home system
		// property; the backslashes assume a Windows path.
		if(context.equals(""))
		{
			String productInstallPath = System.getProperty("server.home");	
			String webServerPortFile  = productInstallPath + "\\conf\\server.xml";
			context = SDInstallUtil.getContextPathName(webServerPortFile);
		}
		url = protocol+"://"+host+":"+port;
		// A context that is blank after trimming adds nothing, so the URL ends at the port.
		url += (context.trim().length() != 0) ? context : "";
		return url;
	}
			
}
