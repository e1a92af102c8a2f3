package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * What the sign-in pages offer: which configured domains the domain list shows on the web page
 * (DISPLAY_STATUS) and on the mobile page (MOBILE_DISPLAY_STATUS), 1 shown and 0 hidden, kept in
 * ADSMLogonDomains (a domain without a row is shown); and the other directory attributes a user may
 * sign in with (ADSMLoginAttributes).
 */
public class DomainUtil
{
	/** resultColumn of the configured domain named domainName. */
	public static String getDomainData(String domainName, String resultColumn)
	{
		return DomainHandler.getDomainData("DOMAIN_NAME", domainName, resultColumn);
	}

	/**
	 * Every configured domain: DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_DISPLAY_NAME, SELECT_DOMAIN ("true" for the
	 * default domain), DISPLAY_STATUS, MOBILE_DISPLAY_STATUS (Integer).
	 */
	public static ArrayList<Properties> getDomainShowStatus() throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		DataObject shown = pers.get("ADSMLogonDomains", (Criteria) null);
		ArrayList<Properties> list = new ArrayList<Properties>();
		for(Iterator rows = pers.get("ADSMDomainConfiguration", (Criteria) null).getRows("ADSMDomainConfiguration"); rows.hasNext();)
		{
			Row domain = (Row) rows.next();
			String name = (String) domain.get("DOMAIN_NAME");
			Row status = shown.getRow("ADSMLogonDomains", new Criteria(Column.getColumn("ADSMLogonDomains", "DOMAIN_NAME"), name, QueryConstants.EQUAL, false));
			Properties p = new Properties();
			p.put("DOMAIN_NAME", name);
			p.put("DOMAIN_DISPLAY_NAME", domain.get("DOMAIN_DISPLAY_NAME") == null ? name : domain.get("DOMAIN_DISPLAY_NAME"));
			p.put("DOMAIN_DNS_NAME", domain.get("DOMAIN_DNS_NAME") == null ? name : domain.get("DOMAIN_DNS_NAME"));
			p.put("SELECT_DOMAIN", String.valueOf(name.equals(DomainHandler.getDefaultDomain())));
			p.put("DISPLAY_STATUS", status == null ? 1 : status.get("DISPLAY_STATUS"));
			p.put("MOBILE_DISPLAY_STATUS", status == null ? 1 : status.get("MOBILE_DISPLAY_STATUS"));
			list.add(p);
		}
		return list;
	}

	/** The domains the mobile (isMobile) or web sign-in page lists. */
	public static ArrayList<Properties> getDropDownDomains(boolean isMobile)
	{
		ArrayList<Properties> shown = new ArrayList<Properties>();
		ArrayList<Properties> domains;
		try
		{
			domains = getDomainShowStatus();
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Cannot read the sign-in domains", e);
		}
		for(Properties p : domains)
		{
			if(((Number) p.get(isMobile ? "MOBILE_DISPLAY_STATUS" : "DISPLAY_STATUS")).intValue() == 1)
			{
				shown.add(p);
			}
		}
		return shown;
	}

	/** Sets the named status columns of the domain's row to the values. */
	public static void addUpdateLogonDomains(String domainName, String[] columns, int[] values) throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		DataObject dobj = pers.get("ADSMLogonDomains", new Criteria(Column.getColumn("ADSMLogonDomains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
		Row row = dobj.isEmpty() ? new Row("ADSMLogonDomains") : dobj.getFirstRow("ADSMLogonDomains");
		row.set("DOMAIN_NAME", domainName);
		for(int i = 0; i < columns.length; i++)
		{
			row.set(columns[i], values[i]);
		}
		save(dobj, row);
	}

	/** The other sign-in attributes: LDAP_NAME, ENABLE_STATUS and PREDEFINED (Boolean). */
	public static ArrayList<Properties> getLoginAttributeList() throws Exception
	{
		ArrayList<Properties> list = new ArrayList<Properties>();
		for(Iterator rows = CommonUtil.getPersistence().get("ADSMLoginAttributes", (Criteria) null).getRows("ADSMLoginAttributes"); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			Properties p = new Properties();
			for(String column : new String[] {"LDAP_NAME", "ENABLE_STATUS", "PREDEFINED"})	// No I18N
			{
				p.put(column, row.get(column));
			}
			list.add(p);
		}
		return list;
	}

	/** Stores each attribute of the list (LDAP_NAME, ENABLE_STATUS, optionally PREDEFINED), adding the new ones. */
	public static void setLoginAttributeList(ArrayList<Properties> attributes) throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		for(Properties p : attributes)
		{
			DataObject dobj = pers.get("ADSMLoginAttributes", byName(p));
			Row row = dobj.isEmpty() ? new Row("ADSMLoginAttributes") : dobj.getFirstRow("ADSMLoginAttributes");
			row.set("LDAP_NAME", p.get("LDAP_NAME"));
			row.set("ENABLE_STATUS", p.get("ENABLE_STATUS"));
			if(p.get("PREDEFINED") != null || dobj.isEmpty())
			{
				row.set("PREDEFINED", p.get("PREDEFINED") == null ? Boolean.FALSE : p.get("PREDEFINED"));
			}
			save(dobj, row);
		}
	}

	/** Removes the attribute of that LDAP_NAME. */
	public static void deleteFromLoginAttributeList(Properties attribute) throws Exception
	{
		CommonUtil.getPersistence().delete(byName(attribute));
	}

	/** Writes the row: added when the DataObject read had no row, else updated. */
	private static void save(DataObject dobj, Row row) throws Exception
	{
		if(dobj.isEmpty())
		{
			dobj.addRow(row);
		}
		else
		{
			dobj.updateRow(row);
		}
		CommonUtil.getPersistence().update(dobj);
	}

	private static Criteria byName(Properties attribute)
	{
		return new Criteria(Column.getColumn("ADSMLoginAttributes", "LDAP_NAME"), attribute.get("LDAP_NAME"), QueryConstants.EQUAL);
	}
}
