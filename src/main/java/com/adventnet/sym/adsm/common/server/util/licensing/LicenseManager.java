package com.adventnet.sym.adsm.common.server.util.licensing;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The licence of this installation: its type (R registered, T trial, F free), its sections of
 * terms (UserInfo, Domains, DomainUsers, SMSGateway, one section per licensed module) and the
 * product name. Terms come only from a licence the maker's licence tool has verified; no licence
 * ships with the program and none has been applied (LicenseUtil.upgradeLicense), so the
 * installation holds the free edition: no module licensed, one domain, no user seats, no days left.
 */
public class LicenseManager
{
	private static LicenseManager licenseManager = new LicenseManager();
	private final String licenseType = "F";
	private final Hashtable<String, Properties> terms = new Hashtable<String, Properties>();

	private LicenseManager()
	{
		setTerm("UserInfo", "daysToExpire", "0");
		setTerm("UserInfo", "userType", "Free");
		setTerm("Domains", "NumberOfDomains", "1");
		setTerm("DomainUsers", "NumberOfUsers", "0");
	}

	public static LicenseManager getInstance()
	{
		return licenseManager;
	}

	private void setTerm(String section, String key, String value)
	{
		if(!terms.containsKey(section))
		{
			terms.put(section, new Properties());
		}
		terms.get(section).setProperty(key, value);
	}

	/** The value of the key in the section of the licence; null when the licence has none. */
	public String getLicenseProperty(String section, String key)
	{
		Properties props = terms.get(section);
		return props == null ? null : props.getProperty(key);
	}

	public String getLicenseType()
	{
		return licenseType;
	}

	public String getUserType()
	{
		return getLicenseProperty("UserInfo", "userType");
	}

	public boolean isRegistered()
	{
		return "R".equals(licenseType);
	}

	public boolean isTrial()
	{
		return "T".equals(licenseType);
	}

	public boolean isFree()
	{
		return "F".equals(licenseType);
	}

	/** Whether this build is the free tool, which has no licence to expire; the program is not. */
	public boolean isFreeTool()
	{
		return false;
	}

	/** A module (PasswordSelfService, DirectoryUpdate, PasswordSync, WinLogonExtension) is licensed when the licence has its section. */
	public boolean isModuleLicensed(String moduleName)
	{
		return terms.containsKey(moduleName);
	}

	public String getProductName()
	{
		return LicenseUtil.getProductDetails().getProperty("product.name");
	}
}
