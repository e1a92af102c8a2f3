package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.sym.adsm.common.server.util.RunCmd;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SSLUtil
{
	private static Logger logger = Logger.getLogger(SSLUtil.class.getName());
	// The running JDK's keytool (setting keytool); the keystore among the web server's settings and
	// the request under the program's folder (server.home).
	private static String keytool = System.getProperty("keytool", new File(System.getProperty("java.home"), "bin" + File.separator + "keytool").getPath());
	private static String keystore = new File(System.getProperty("server.home"), "conf" + File.separator + "SelfService").getPath();
	private static String certificates = new File(System.getProperty("server.home"), "webapps" + File.separator + "adssp" + File.separator + "Certificates").getPath();
	/**
	 * 
	 * This method is used to create the Certificate Signing Request (CSR)
	 */
	public static void createCSR(HttpServletRequest request)
	{
		String name = "\""+request.getParameter("NAME")+"\"";
		String pass = request.getParameter("PASSWORD");
		pass = ClientUtil.keyToolEscape(pass);
		String password = "\""+pass+"\"";
		logger.log(Level.INFO, "Keystore will be created for " + name );
		File keyFile = new File(keystore + ".keystore");
		
		// Code write for backup the old keystore....
		File bckFile = null;
		if( keyFile.exists() )
		{
			bckFile = new File(keystore + "_"+System.currentTimeMillis()+".keystore");
			keyFile.renameTo(bckFile);
		}
		
		StringBuilder keyCmd = new StringBuilder(keytool + " -genkey -alias tomcat -sigalg SHA256withRSA -keyalg RSA -keypass ");
		keyCmd.append(password);
		keyCmd.append(" -storePass ").append(password);
		String keyLength = request.getParameter("KEY_LENGTH"); 
		// Only plain numbers are passed on to the command line
		if(  keyLength!= null && keyLength.matches("\\d+") )
		{
			keyCmd.append(" -keysize ").append(keyLength);
		}
		String validity = request.getParameter("VALIDITY");
		if( validity != null && validity.matches("\\d+") )
		{
			keyCmd.append(" -validity ").append(validity);
		}
		keyCmd.append(" -dName \"CN=").append(ClientUtil.keyToolEscape(request.getParameter("NAME"))) ;//No I18N
		keyCmd.append(", OU= ").append(ClientUtil.keyToolEscape(request.getParameter("OU")));//No I18N
		keyCmd.append(", O=").append(ClientUtil.keyToolEscape(request.getParameter("ORGANIZATION")));//No I18N
		keyCmd.append(", L=").append(ClientUtil.keyToolEscape(request.getParameter("LOCALITY")));//No I18N
		keyCmd.append(", S=").append(ClientUtil.keyToolEscape(request.getParameter("STATE")));//No I18N
		keyCmd.append(", C=").append(ClientUtil.keyToolEscape(request.getParameter("COUNTRY_CODE")));//No I18N
		keyCmd.append("\" -keystore " + keystore + ".keystore");//No I18N
		
		String status = runCommand(keyCmd.toString());
		logger.log(Level.INFO, "The status of keystore creation is " + status );
		if( status!= null && status.equals("success") )
		{
			keyFile = new File(certificates);
			if( !keyFile.exists() )
			{
				keyFile.mkdirs();
			}
			
			keyCmd = new StringBuilder(keytool + " -certreq -alias tomcat -sigalg SHA256withRSA -keyalg RSA -storepass ").append(password).append(" -keystore " + keystore + ".keystore -file " + certificates + File.separator + "SelfService.csr");//No I18N
		
			status = runCommand(keyCmd.toString());
			logger.log(Level.INFO, "The status of CSR Generation is " + status);
		}
		else if( bckFile != null && bckFile.exists() )
		{
			keyFile.delete();
			bckFile.renameTo(keyFile);
		}
		request.setAttribute("status",customizeError(status));
	}
	
	public static String runCommand(String cmdToExecute)
	{
		RunCmd runc = new RunCmd(cmdToExecute);
		runc.start();
		while(true)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			if( runc.finished )
			{
				break;
			}
		}
		String outStr = runc.stdout.toString();
		// The JDK's keytool writes its "Generating ... for: <name>" notice to stderr; that is no error.
		String errStr = runc.stderr.toString().replaceAll("(?m)^(Generating |\tfor: ).*(\r?\n)?", "");
		if( outStr.indexOf("Exception") == -1 && outStr.indexOf("Error") == -1 && errStr.equals("") )
		{
			return "success"; // No I18N
		}
		else if( !errStr.equals("") )
		{
			return errStr;
		}
		return outStr;
	}
	
	private static String customizeError(String errMsg)
	{
		if (errMsg.contains("java.lang.Exception: Key pair not generated, alias <tomcat> already exists"))//No I18N
		{
			return "adssp.admin.settings.connection.ssl_tool_guide_keypair_exists";//No I18N
		}
		else if (errMsg.contains("The system cannot find the path specified"))//No I18N
		{
			return "adssp.admin.settings.connection.ssl_tool_guide_path_not_exist";//No I18N
		}
		else if (errMsg.contains("Keystore was tampered with, or password was incorrect"))//No I18N
		{
			return "adssp.admin.settings.connection.ssl_tool_guide_keystore_not_exist";//No I18N
		}
		else if (errMsg.contains("Key size must be at least 512 bits"))//No I18N
		{
			return "adssp.admin.settings.connection.ssl_tool_guide_keysize_min";//No I18N
		}
		else if (errMsg.contains("empty AVA in RDN") || errMsg.contains("Incorrect AVA format") || errMsg.contains("escaped hex value must include two valid digits")  || errMsg.contains("Invalid keyword"))//No I18N
		{
			return "adssp.admin.settings.connection.ssl_tool_guide_csr_details_invalid_chars";//No I18N
		}
		return errMsg;
	}
}
