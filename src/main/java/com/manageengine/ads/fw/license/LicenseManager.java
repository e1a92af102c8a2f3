package com.manageengine.ads.fw.license;

import com.adventnet.tools.prevalent.InputFileParser;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * The licence as the shared framework sees it: the details of the product's licence, the days
 * before expiry on which to notify, licence text written to a file, and the licence of the parent
 * application (the suite the program may be part of).
 */
public class LicenseManager
{
	private static final int[] NOTIFICATION_DAYS = {30, 15, 7, 1, -1};
	private File licenseFile;

	public LicenseManager()
	{
	}

	/** Writes the licence text of the product to a file of its own under server.home/license. */
	public LicenseManager(String productName, String licenseContent) throws Exception
	{
		File dir = new File(System.getProperty("server.home"), "license");
		dir.mkdirs();
		licenseFile = new File(dir, productName + ".xml");
		Files.write(licenseFile.toPath(), licenseContent.getBytes("UTF-8"));
	}

	public String getLicenseFileLocation()
	{
		return licenseFile.getPath();
	}

	/**
	 * PRODUCT_NAME, LICENSE_TYPE, LICENSE_TYPE_CODE (R, T or F), ISSUED_TO, LICENSE_MAIL_ID,
	 * EXPIRY_DATE, DAYS_TO_EXPIRE (also as DCVALIED) and COMPONENT_DETAILS (section name to the
	 * JSON text of its numbers); keys the licence has no value for are left out.
	 */
	public static JSONObject getLicenseDetails() throws Exception
	{
		com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager licenseMgr = com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager.getInstance();
		JSONObject details = new JSONObject();
		details.put("PRODUCT_NAME", licenseMgr.getProductName());
		details.put("LICENSE_TYPE", licenseMgr.getUserType());
		details.put("LICENSE_TYPE_CODE", licenseMgr.getLicenseType());
		details.put("ISSUED_TO", licenseMgr.getLicenseProperty("UserInfo", "companyName"));
		details.put("LICENSE_MAIL_ID", licenseMgr.getLicenseProperty("UserInfo", "email"));
		details.put("EXPIRY_DATE", licenseMgr.getLicenseProperty("UserInfo", "expiryDate"));
		details.put("DAYS_TO_EXPIRE", Long.parseLong(licenseMgr.getLicenseProperty("UserInfo", "daysToExpire")));
		details.put("DCVALIED", details.get("DAYS_TO_EXPIRE"));
		JSONObject components = new JSONObject();
		components.put("Domains", new JSONObject().put("NumberOfDomains", licenseMgr.getLicenseProperty("Domains", "NumberOfDomains")).toString());
		components.put("DomainUsers", new JSONObject().put("NumberOfUsers", licenseMgr.getLicenseProperty("DomainUsers", "NumberOfUsers")).toString());
		details.put("COMPONENT_DETAILS", components);
		return details;
	}

	/** The days before expiry on which the expiry mail goes out, as keys; -1 stands for expired. */
	public static JSONObject getNotificationInterval() throws Exception
	{
		JSONObject interval = new JSONObject();
		for(int days : NOTIFICATION_DAYS)
		{
			interval.put(String.valueOf(days), days);
		}
		return interval;
	}

	/**
	 * Why the file at licensePath cannot be applied, as a status key. A file the licence tool cannot
	 * read is not a licence. A licence is applied only with terms the maker's tool has verified
	 * against its key; no such key is here and the tool's stand-in verifies nothing, so a file it
	 * reads is refused as not verified.
	 */
	public static String checkLicenseFile(String licensePath)
	{
		try
		{
			new InputFileParser(licensePath);
		}
		catch(Exception e)
		{
			return "adssp.tabcomponents.license.invalid_file";
		}
		return "adssp.tabcomponents.license.not_verified";
	}

	/** Keeps the parent application's licence text: refused like a licence file (checkLicenseFile). */
	public static void storeParentAppLicense(String licenseContent) throws Exception
	{
		File file = File.createTempFile("parentapp", ".xml");
		try
		{
			Files.write(file.toPath(), licenseContent.getBytes("UTF-8"));
			storeParentAppLicense(file);
		}
		finally
		{
			file.delete();
		}
	}

	/**
	 * Keeps the parent application's licence file for applyParentAppLicense. Only a licence that
	 * passes checkLicenseFile would be kept; the file is refused with the reason as the message.
	 */
	public static void storeParentAppLicense(File licenseFile) throws Exception
	{
		throw new Exception(checkLicenseFile(licenseFile.getPath()));
	}

	/** Hands a kept parent-application licence to the parent application; none is kept (storeParentAppLicense). */
	public static void applyParentAppLicense()
	{
	}
}
