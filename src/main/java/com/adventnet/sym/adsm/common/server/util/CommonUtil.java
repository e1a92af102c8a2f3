package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

public class CommonUtil
{
	private static Logger logger = Logger.getLogger(CommonUtil.class.getName());

	public static Persistence getPersistence()
	{
		return (Persistence)BeanUtil.lookup("Persistence");
	}

	public static Persistence getCachedPersistence()
	{
		return (Persistence)BeanUtil.lookup("CachedPersistence");
	}

	/**
	 * Base name of the domain's own tables and files: the domain name in lower case with every
	 * character other than a letter or digit made '_'.
	 */
	public static String getDomainTableName(String domainName)
	{
		return domainName.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]", "_");
	}

	public static String getDomainUserTableName(String domainName)
	{
		return "ADUsers_"+getDomainTableName(domainName);
	}

	public static String getDomainGroupTableName(String domainName)
	{
		return "ADGroups_"+getDomainTableName(domainName);
	}

	public static String getDomainComputerTableName(String domainName)
	{
		return "ADComputers_"+getDomainTableName(domainName);
	}

	/**
	 * Runs the command and waits for it to end; its output is logged.
	 */
	public static void executeCommand(String[] command) throws Exception
	{
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		InputStream in = process.getInputStream();
		byte[] buf = new byte[4096];
		StringBuilder output = new StringBuilder();
		for(int n = in.read(buf); n > 0; n = in.read(buf))
		{
			output.append(new String(buf, 0, n));
		}
		in.close();
		logger.log(Level.INFO, "{0} ended with {1} {2}", new Object[]{command[0], process.waitFor(), output});
	}

	/**
	 * Zips the files of the directory into directory.zip, named relative to the directory.
	 */
	public static void zip(String dir) throws IOException
	{
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dir+".zip"));
		try
		{
			addToZip(zos, new File(dir), "");
		}
		finally
		{
			zos.close();
		}
	}

	private static void addToZip(ZipOutputStream zos, File dir, String prefix) throws IOException
	{
		for(File file : dir.listFiles())
		{
			if(file.isDirectory())
			{
				addToZip(zos, file, prefix+file.getName()+"/");
				continue;
			}
			zos.putNextEntry(new ZipEntry(prefix+file.getName()));
			FileInputStream fis = new FileInputStream(file);
			byte[] buf = new byte[4096];
			for(int n = fis.read(buf); n > 0; n = fis.read(buf))
			{
				zos.write(buf, 0, n);
			}
			fis.close();
			zos.closeEntry();
		}
	}

	/**
	 * Deletes the file, or the directory with everything in it.
	 */
	public static void deleteFiles(String path)
	{
		File file = new File(path);
		File[] children = file.listFiles();
		if(children != null)
		{
			for(File child : children)
			{
				deleteFiles(child.getPath());
			}
		}
		file.delete();
	}

	/**
	 * Writes the QR code of the access URL the mobile app is set up with (PROTOCOL://SERVER_NAME:PORT_NO
	 * and CONTEXT) to images/SettingsQR.png under server.home.
	 */
	public static void generateQrForSettingsConfiguration()
	{
		try
		{
			Properties access = new Properties();
			AgentSchedulerUtil.getAccessURLProperties(access);
			String url = access.get("PROTOCOL")+"://"+access.get("SERVER_NAME")+":"+access.get("PORT_NO")+access.getProperty("CONTEXT", "");
			File file = new File(System.getProperty("server.home"), "images"+File.separator+"SettingsQR.png");
			file.getParentFile().mkdirs();
			MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 200, 200), "PNG", file.toPath());
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Settings QR code not written", e);
		}
	}

	/** The DN with the characters a JNDI name takes as syntax ('\\', '/', '"') escaped. */
	public static String escapeSpecialCharacters(String dn)
	{
		return dn == null ? null : dn.replace("\\", "\\\\").replace("/", "\\/").replace("\"", "\\\"");
	}

	/** The server's date and time of the moment, as yyyy-MM-dd HH:mm:ss. */
	public static String getSystemTimeFormat(long millis)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/** Whether the program's database is Microsoft SQL Server (its DB adapter's name says so). */
	public static boolean isMSSQL()
	{
		try
		{
			return String.valueOf(PersistenceInitializer.loadConf("database_params.conf").getProperty("dbadapter")).toLowerCase(Locale.ENGLISH).contains("mssql");
		}
		catch(IOException e)
		{
			throw new IllegalStateException("Cannot read the database settings", e);
		}
	}

	public static ArrayList<String> jsonArrayToArrayList(JSONArray array)
	{
		ArrayList<String> list = new ArrayList<String>();
		for(int i = 0; i < array.length(); i++)
		{
			list.add(array.getString(i));
		}
		return list;
	}

	/** The account the program uses in the domain: [USER_NAME, PASSWORD]. */
	public static ArrayList getDomainUserDetails(String domainName) throws Exception
	{
		Properties domain = DomainHandler.getConfiguredValues(domainName, 1L);
		ArrayList details = new ArrayList();
		details.add(domain.getProperty("USER_NAME"));
		details.add(domain.getProperty("PASSWORD"));
		return details;
	}

	/**
	 * The logon agent's package under the installation folder: AgentPackage, the file
	 * agent/LogonAgent.msi, and AgentVersion, the text of agent/version.txt (absent without it).
	 */
	public static Hashtable getPackageDetails(String installPath) throws IOException
	{
		Hashtable details = new Hashtable();
		File agent = new File(installPath, "agent");
		details.put("AgentPackage", new File(agent, "LogonAgent.msi"));
		File version = new File(agent, "version.txt");
		if(version.exists())
		{
			details.put("AgentVersion", new String(Files.readAllBytes(version.toPath()), "UTF-8").trim());
		}
		return details;
	}
}
