package com.adventnet.sym.adsm.common.server.util.licensing;

import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class LicenseUtil
{
	private static Logger logger = Logger.getLogger(LicenseUtil.class.getName());

	/**
	 * The product details (product.version, product.build_number, ...) from conf/product.conf under
	 * server.home, else from the one shipped with the program.
	 */
	public static Properties getProductDetails()
	{
		Properties details = new Properties();
		File file = new File(System.getProperty("server.home"), "conf/product.conf");
		try
		{
			InputStream in = file.exists() ? new FileInputStream(file) : LicenseUtil.class.getResourceAsStream("/conf/product.conf");
			details.load(in);
			in.close();
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Product details not read", e);
		}
		return details;
	}

	/** A licence expiry date ("MMM dd,yyyy", as the licence gives it) in epoch milliseconds. */
	public static Long getLongForPdtExpiryDate(String expiryDate) throws Exception
	{
		return new SimpleDateFormat("MMM dd,yyyy").parse(expiryDate).getTime();
	}

	/**
	 * The domain user seats: PURCHASED_LIC_COUNT (the licence's NumberOfUsers), USED_LIC_COUNT (the
	 * domain users holding one), UNUSED_LIC_COUNT, and IS_LIMIT_REACHED when a tenth or less of
	 * the seats is left.
	 */
	public static JSONObject isLicenseLimitReached() throws Exception
	{
		int purchased = getPurchasedUserCount();
		int used = ADMPUserHandler.getADMPUsersCount();
		JSONObject seats = new JSONObject();
		seats.put("PURCHASED_LIC_COUNT", purchased);
		seats.put("USED_LIC_COUNT", used);
		seats.put("UNUSED_LIC_COUNT", purchased - used);
		seats.put("IS_LIMIT_REACHED", purchased - used <= purchased / 10);
		return seats;
	}

	/** True when every domain user seat of the licence is taken. */
	public static boolean isUserCountExceeded() throws Exception
	{
		return ADMPUserHandler.getADMPUsersCount() >= getPurchasedUserCount();
	}

	private static int getPurchasedUserCount()
	{
		String users = LicenseManager.getInstance().getLicenseProperty("DomainUsers", "NumberOfUsers");
		return users == null ? 0 : Integer.parseInt(users);
	}

	/** The tiles of the components the licence names (section Components, key TileNames); empty when it names none, so no tile is hidden. */
	public static ArrayList getPurchasedComponentTileNames()
	{
		String tiles = LicenseManager.getInstance().getLicenseProperty("Components", "TileNames");
		return tiles == null ? new ArrayList() : new ArrayList(Arrays.asList(tiles.split(",")));
	}

	public static boolean isPSSModulePurchased()
	{
		return LicenseManager.getInstance().isModuleLicensed("PasswordSelfService");
	}

	/** A Microsoft SQL Server database is supported by a registered Professional licence only. */
	public static boolean isMSSQLSupported()
	{
		LicenseManager licenseMgr = LicenseManager.getInstance();
		return licenseMgr.isRegistered() && "Professional".equalsIgnoreCase(licenseMgr.getUserType());
	}

	/** Shows ("true") or hides ("false") the features the licence does not hold; kept in the parameter SHOW_ALL_FEATURES. */
	public static void changeFeaturesStatus(String show)
	{
		ADSMPersUtil.updateSyMParameter("SHOW_ALL_FEATURES", show);
	}

	/** Copies an uploaded licence file into the license folder of server.home; returns its path. */
	public static String storeFile(String fileName, File file) throws Exception
	{
		File dir = new File(System.getProperty("server.home"), "license");
		dir.mkdirs();
		File stored = new File(dir, new File(fileName).getName());
		Files.copy(file.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return stored.getPath();
	}

	/**
	 * Applies the licence file at licensePath and returns the status key; only
	 * "adssp.tabcomponents.license.upgraded" means it was applied. The file is refused for the
	 * reason com.manageengine.ads.fw.license.LicenseManager.checkLicenseFile gives, and the licence
	 * in force stays as it was.
	 */
	public static String upgradeLicense(HttpServletRequest request, String licensePath)
	{
		String status = com.manageengine.ads.fw.license.LicenseManager.checkLicenseFile(licensePath);
		logger.log(Level.INFO, "Licence file {0} refused: {1}", new Object[]{licensePath, status});
		return status;
	}
}
