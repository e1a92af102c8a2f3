/*
 * Reads and writes VPN configuration held in three persistence tables: ADSVPNProvider (provider
 * rows), ADSVPNProviderParams (name/value params per provider) and ADSVPNProviderSettings (server,
 * port, enabled flag and chosen provider). The readers return Properties or ArrayList snapshots,
 * and getVPNProviderSettings joins a settings row with that provider's type and params.
 * setVpnSettings replaces the settings row and then calls setVpnSettingsParams to store the params
 * for the given type. Each query or write is wrapped in a catch that prints the exception and
 * returns what was built so far or a default.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class VpnUtil{
	
	
	/**
	 * Placeholders in a stored command; each entry is replaced by the settings value named at the
	 * same index in vpnParamConstants, so both arrays must keep the same length and order.
	 */
	public static String vpnConstants[] ={"%SERVERNAME%","%PORTNO%"};
	public static String vpnParamConstants[] = {"VPN_SERVER_NAME","VPN_PORT_NO"};
	/**
	 * Loads every name/value param of one provider into a Properties, then resolves the realm
	 * placeholder in CONNECT_CMD. On no rows or an exception it returns what was built so far,
	 * possibly empty.
	 */
	public static Properties getVPNProviderSettingsParams(long providerId){
		
		Properties settingsParams = new Properties();
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSVPNProviderParams", "ADSVPNProvider_ID"),providerId,0);
			
			DataObject obj = CommonUtil.getPersistence().get("ADSVPNProviderParams", c);
			if(!obj.isEmpty())
			{
			  Iterator it = obj.getRows("ADSVPNProviderParams");
			  while(it.hasNext())
			  {
				  Row r = (Row)it.next();
				// A null PARAM_VALUE becomes "" because Properties, being a Hashtable, rejects
				// null values.
				String paramValue = ((String) r.get("PARAM_VALUE") !=null )? (String) r.get("PARAM_VALUE"):"";
				settingsParams.put(r.get("PARAM_NAME"),paramValue);
			  }
			}
			settingsParams = replaceProviderSpecificValues(settingsParams);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	return settingsParams;
	}
	/**
	 * Mutates and returns the same Properties. Example: CONNECT_CMD "connect -r %realmname%" with
	 * VPN_REALM_NAME "corp" becomes "connect -r corp"; without VPN_REALM_NAME nothing changes.
	 */
	public static Properties replaceProviderSpecificValues(Properties settingsParams) {
		if(settingsParams.containsKey("VPN_REALM_NAME")) {
			String vpnRealmName=(String) settingsParams.get("VPN_REALM_NAME");
			String vpnConnectCmd=(String) settingsParams.get("CONNECT_CMD");
			String realmName="%realmname%";
			// replace matches the placeholder literally and inserts the realm name as it is,
			// so $ and \ have no special meaning.
			vpnConnectCmd=vpnConnectCmd.replace(realmName, vpnRealmName);
			settingsParams.put("CONNECT_CMD",vpnConnectCmd);
		}
		return settingsParams;
		
		
	}
	/**
	 * Returns the named column of the first matching provider row, or "" when no row matches or
	 * the query fails, so a caller that casts the result must expect a String in those cases.
	 */
	public static Object getVpnProviderColumnValue(long providerId,String columnName){
		ArrayList vpnParams = new ArrayList();
		try{
			Criteria crit = new Criteria(Column.getColumn("ADSVPNProvider", "VPN_PROVIDER_ID"),providerId,0);
		
			DataObject obj = CommonUtil.getPersistence().get("ADSVPNProvider", crit);
			if(!obj.isEmpty())
			{
			  Iterator it = obj.getRows("ADSVPNProvider");
			  while(it.hasNext())
			  {
				  Row r = (Row)it.next();
				  return r.get(columnName);
			  }
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * If several settings rows exist, each one overwrites the same keys, so the last row read
	 * wins.
	 */
	public static Properties getVPNProviderSettings(){
	Properties providerSettings = new Properties();
	try{
		DataObject obj  = CommonUtil.getPersistence().get("ADSVPNProviderSettings",(Criteria)null);
		if(!obj.isEmpty())
		{
		  Iterator it = obj.getRows("ADSVPNProviderSettings");
		  while(it.hasNext())
		  {
			  Row r = (Row)it.next();
			  long providerId = (Long)r.get("ADSVPNProvider_ID");
			providerSettings.put("VPN_PROVIDER_ID",providerId);
			providerSettings.put("IS_VPN_ENABLED",r.get("IS_VPN_ENABLED"));
			providerSettings.put("VPN_SERVER_NAME",r.get("VPN_SERVER_NAME"));
			providerSettings.put("VPN_PORT_NO",r.get("VPN_PORT_NO"));
			// VPN_TYPE is stored as a decimal string here. If the provider row is missing, the
			// Long cast fails and the catch returns only the keys already set.
			providerSettings.put("VPN_TYPE", Long.toString((Long)getVpnProviderColumnValue(providerId,"VPN_TYPE")));
			// Nested Properties whose CONNECT_CMD already has %realmname% resolved.
			providerSettings.put("VPN_SETTINGS_PARAMS",(Properties)getVPNProviderSettingsParams(providerId));
		  }
		  
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return providerSettings;
	}
 
	
	/**
	 * Only param names are collected, in row order; the values are read by getCmd or
	 * getVPNProviderSettingsParams.
	 */
	public static ArrayList getVpnProviderParams(long providerId){
		ArrayList params = new ArrayList();
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSVPNProviderParams", "ADSVPNProvider_ID"),providerId,0);
			DataObject obj  = CommonUtil.getPersistence().get("ADSVPNProviderParams", c);
			if(!obj.isEmpty())
			{
				Iterator it = obj.getRows("ADSVPNProviderParams");
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					params.add(r.get("PARAM_NAME"));
				}
			}
		}	
		catch(Exception e)
		{
			e.printStackTrace();
		}
	
	return params;
	
	}
		
	/**
	 * A null criteria selects all providers, and rows come sorted on PRIORITY. Each provider costs
	 * one more query for its param names. The id is stored under PROVIDER_ID, the key that
	 * setVpnSettings and setVpnSettingsParams read back.
	 */
	public static ArrayList getVPNProviders(Criteria crit){
		
		ArrayList providerList = new ArrayList();
		DataObject obj = null;
		
		try
		{
				SelectQuery query = new SelectQueryImpl(new Table("ADSVPNProvider")); 
				query.setCriteria(crit);
				query.addSelectColumn(Column.getColumn("ADSVPNProvider","*"));
				query.addSortColumn(new SortColumn(Column.getColumn("ADSVPNProvider", "PRIORITY"), true));
				obj = CommonUtil.getPersistence().get(query);
				
			
			if(!obj.isEmpty())
			{
				Iterator it = obj.getRows("ADSVPNProvider");
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					long pId =(Long)r.get("VPN_PROVIDER_ID");
					Properties provider = new Properties();
					provider.put("PROVIDER_ID",pId);
					provider.put("VPN_NAME", r.get("VPN_NAME"));
					provider.put("VPN_DISPLAY_NAME", r.get("VPN_DISPLAY_NAME"));
					provider.put("VPN_TYPE",r.get("VPN_TYPE"));
					provider.put("VPN_PARAMS", (ArrayList)getVpnProviderParams(pId));
					providerList.add(provider);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return providerList;
	}
	public static ArrayList getVPNProviders(Long providerId){
	
		ArrayList providerList = new ArrayList();
	
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADSVPNProvider", "VPN_PROVIDER_ID"),providerId,0);
			providerList = getVPNProviders(crit);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return providerList;
	}

public static ArrayList getVPNProviders(){
	
	// The cast selects the Criteria overload; a bare null would be ambiguous with the Long
	// overload.
	return getVPNProviders((Criteria)null);
}

/**
 * True when any settings row has IS_VPN_ENABLED set; a null flag counts as disabled.
 */
public static boolean isVpnEnabled(){
	boolean isVpnEnabled = false;
	try{
		DataObject obj  = CommonUtil.getPersistence().get("ADSVPNProviderSettings",(Criteria)null);
		if(!obj.isEmpty())
		{
		  Iterator it = obj.getRows("ADSVPNProviderSettings");
		  while(it.hasNext())
		  {
			  Row r = (Row)it.next();
			if(r.get("IS_VPN_ENABLED") != null && (Boolean)r.get("IS_VPN_ENABLED")){
			isVpnEnabled = true;
			}
		  }
		  
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return isVpnEnabled;
}
/**
 * When several rows match, the last one read wins. Returns "" when none match, and null when the
 * matching value is null.
 */
public static String getCmd(long providerId,String cmdName){
	
	String cmd = "";
	try
	{
		Criteria c = new Criteria(Column.getColumn("ADSVPNProviderParams", "ADSVPNProvider_ID"),providerId,0);
		c = c.and(new Criteria(Column.getColumn("ADSVPNProviderParams", "PARAM_NAME"),cmdName,0));
	
		DataObject obj  = CommonUtil.getPersistence().get("ADSVPNProviderParams", c);
	
		if(!obj.isEmpty())
		{
			Iterator it = obj.getRows("ADSVPNProviderParams");
			
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				cmd = (String)r.get("PARAM_VALUE");
			}
		}
		
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return cmd;
}
/**
 * vpnType selects which keys are copied from prop: 1 stores both client locations, 3 adds
 * VPN_GROUP_NAME, 4 adds VPN_REALM_NAME, and any other value stores only PRE_SHARED_KEY. prop must
 * hold PROVIDER_ID as a Long.
 */
public static void setVpnSettingsParams(Properties prop,long vpnType){
	
	try
	{
		long providerId = (Long)prop.get("PROVIDER_ID");
		// Both criteria test PARAM_NAME only, with no provider id, and the delete runs before the
		// new rows are built.
		Criteria crit = new Criteria(Column.getColumn("ADSVPNProviderParams", "PARAM_NAME"),"CONNECT_CMD",3,false);
		crit = crit.and(new Criteria(Column.getColumn("ADSVPNProviderParams", "PARAM_NAME"),"DISCONNECT_CMD",3,false));
		CommonUtil.getPersistence().delete(crit);
		
		DataObject obj = CommonUtil.getPersistence().constructDataObject();
	if(vpnType == 1L){
		String[] param = {"VPN_CLIENT_LOCATION","VPN_CLIENT_LOCATION_64"};
		for(int i = 0;i<param.length;i++)
		{
			Row row = new Row("ADSVPNProviderParams");
			row.set("ADSVPNProvider_ID",providerId);
			row.set("PARAM_NAME",param[i]);
			row.set("PARAM_VALUE",prop.get(param[i]));
			obj.addRow(row);
		}
	}else if(vpnType == 3L){
		String[] param = {"VPN_CLIENT_LOCATION","VPN_CLIENT_LOCATION_64","VPN_GROUP_NAME"};
		for(int i = 0;i<param.length;i++)
		{
			Row r = new Row("ADSVPNProviderParams");
			r.set("ADSVPNProvider_ID",providerId);
			r.set("PARAM_NAME",param[i]);
			r.set("PARAM_VALUE",prop.get(param[i]));
			obj.addRow(r);
			
		}
	}else if(vpnType == 4L){
		String[] param = {"VPN_CLIENT_LOCATION","VPN_CLIENT_LOCATION_64","VPN_REALM_NAME"};
		for(int i = 0;i<param.length;i++)
		{
			Row row = new Row("ADSVPNProviderParams");
			row.set("ADSVPNProvider_ID",providerId);
			row.set("PARAM_NAME",param[i]);
			row.set("PARAM_VALUE",prop.get(param[i]));
			obj.addRow(row);
		}
	
	}else{
		Row r = new Row("ADSVPNProviderParams");
		r.set("PARAM_NAME","PRE_SHARED_KEY");
		r.set("ADSVPNProvider_ID",providerId);
		r.set("PARAM_VALUE",prop.get("PRE_SHARED_KEY"));
		obj.addRow(r);
	}
		// All rows built in the branch are written by this single update.
		CommonUtil.getPersistence().update(obj);
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
}
/**
 * Sets IS_VPN_ENABLED false on every settings row and writes them back in one update; with no rows
 * the update receives an empty object.
 */
public static void setVpnDisabled(){
	
	try{
		DataObject obj = CommonUtil.getPersistence().get("ADSVPNProviderSettings", (Criteria)null);
		if(!obj.isEmpty()){
			Iterator it = obj.getRows("ADSVPNProviderSettings");
			while(it.hasNext()){
				Row r = (Row)it.next();
			r.set("IS_VPN_ENABLED",false);
			obj.updateRow(r);
			}
		}
		CommonUtil.getPersistence().update(obj);
	}catch(Exception e){
		e.printStackTrace();
	}
}

/**
 * Order matters: existing settings rows are deleted first, one new row is added only when prop is
 * non-empty, and setVpnSettingsParams then runs in every case with the same prop.
 */
public static void setVpnSettings(Properties prop,long type){
	try{
	Criteria c = new Criteria(Column.getColumn("ADSVPNProviderSettings","PROVIDER_CONFIG_ID"),null,1);
	CommonUtil.getPersistence().delete(c);
	if(!prop.isEmpty()){
		DataObject obj = CommonUtil.getPersistence().constructDataObject();
		Row r = new Row("ADSVPNProviderSettings");
		r.set("VPN_SERVER_NAME",prop.get("VPN_SERVER_NAME"));
		r.set("VPN_PORT_NO",prop.get("VPN_PORT_NO"));
		r.set("IS_VPN_ENABLED",prop.get("IS_VPN_ENABLED"));
		r.set("ADSVPNProvider_ID",prop.get("PROVIDER_ID"));
		obj.addRow(r);
		CommonUtil.getPersistence().add(obj);
	}
	setVpnSettingsParams(prop,type);
	}
	catch(Exception e)
	{
	e.printStackTrace();
	}
	
}

/**
 * Example: with VPN_SERVER_NAME "vpn1" and VPN_PORT_NO 443 in prop, "%SERVERNAME%:%PORTNO%"
 * becomes "vpn1:443". prop must contain both keys, since toString is called on each value.
 */
public static String replaceValues(Properties prop,long providerId,String cmdName){
	
	String cmd = getCmd(providerId,cmdName);
	for(int i=0;i<vpnConstants.length;i++){
	cmd = cmd.replaceAll(vpnConstants[i].toString(), prop.get(vpnParamConstants[i]).toString());
		}
	return cmd;
	}
}
