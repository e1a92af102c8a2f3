/*
 * Synchronizes passwords for cloud directory accounts by composing MSOnline PowerShell scripts and
 * running each one in a fresh powershell.exe child process. Callers use the no-argument handler,
 * while each operation builds a second, console-owning instance through the command-list
 * constructor, feeds it the script with execute(), then calls close() to wait for the process and
 * its two stream-reader threads. After close() the operation inspects the captured error (and
 * sometimes output) text and records a result key in the shared status JSON: eSTATUS for failures,
 * sSTATUS for successes. getStatus() then derives a DISPLAY_MESSAGE from whichever key is present.
 */
package com.adventnet.sym.adsm.common.server.selfservice.nonad.office365;

import com.adventnet.sym.adsm.common.server.selfservice.nonad.PasswordSynchronizer;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.dynamicscrm.DynamicsCRMHandler;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.manageengine.ads.fw.iamapps.cloud.office365.Office365Authentication;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Office365Handler implements PasswordSynchronizer
{
	/**
	 * Used only by authenticate(); the PowerShell-based operations never touch it.
	 */
	Office365Authentication ofauth = new Office365Authentication();
	private static Logger logger = Logger.getLogger(Office365Handler.class.getName());
	private JSONObject host;
	private JSONObject status;
	/**
	 * Set only by the command-list constructor; on the plain handler this and the process, writer
	 * and thread fields stay null, so execute() and close() work only on console instances.
	 */
	private ProcessBuilder pb;
	Process p; // The PowerShell.exe process
	boolean closed = false; // Indicates if the PowerShell console has been closed or not
	PrintWriter writer; // Writer to execute commands
	/**
	 * Kept per console. The checks after close() read the handlers of the console that ran the
	 * script.
	 */
	com.manageengine.ads.fw.iamapps.cloud.office365.PowerShellStreamHandler outStream, errStream; // PowerShell output and error stream handlers
	Thread outThread, errThread; // Their reader threads, joined by close()

	/**
	 * Builds the caller-facing handler that owns the status JSON; it starts no process.
	 */
	public Office365Handler()
	{
		host = null;
		status = new JSONObject();
	}
	/**
	 * Starts the process at once; with "-Command -" PowerShell reads commands from stdin and
	 * "-NoExit" keeps it running until "exit" is sent. IOException is wrapped in RuntimeException,
	 * which the operations' catch(Exception) blocks still catch, except in unlockUser where
	 * construction sits outside the try.
	 */
	Office365Handler(String[] commandList)
	{
		pb = new ProcessBuilder(commandList);
		try
		{
			p = pb.start();
		}
		catch (IOException ex)
		{
			throw new RuntimeException("Cannot execute PowerShell.exe", ex);
		}
		// Auto-flush is on, so each println reaches the child's stdin immediately.
		writer = new PrintWriter(new OutputStreamWriter(
				new BufferedOutputStream(p.getOutputStream())), true);
		// The handler constructor does not keep the PrintStream, so the streams' text ends up only
		// in each handler's output field.
		outStream = new com.manageengine.ads.fw.iamapps.cloud.office365.PowerShellStreamHandler(p.getInputStream(), System.out);
		errStream = new com.manageengine.ads.fw.iamapps.cloud.office365.PowerShellStreamHandler(p.getErrorStream(), System.out);
		// Start stdout/stderr threads
		outThread = new Thread(outStream);
		errThread = new Thread(errStream);
		// Both readers must run while the script executes, since an undrained stdout or stderr
		// pipe that fills up can block the child process.
		outThread.start();
		errThread.start();
	}
	/**
	 * A multi-line script joined with \r\n is sent in one println and PowerShell runs it line by
	 * line; calling this after closed is true throws IllegalStateException.
	 */
	public void execute(String command)
	{
		if (!closed)
		{
			// Console is open, execute the given command
			writer.println(command);
			writer.flush();
		}
		else
		{
			throw new IllegalStateException("Power console has ben closed.");
		}
	}
	/**
	 * Closes the PowerShell console
	 *
	 * @throws IOException
	 */
	public void close() throws IOException
	{
		// Order matters: "exit" ends the console, waitFor blocks until the process ends, and the
		// joins guarantee both output fields are complete before callers read them. Any exception,
		// including InterruptedException, is printed and swallowed, so output may then be partial.
		try
		{
			// Execute exit command
			execute("exit");
			// Wait for process to exit and return value
			p.waitFor();
			outThread.join();
			errThread.join();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/*
	 * Function is for setting Proxy Details for Server
	 */
	public void setProxySettings() throws Exception
	{
		// Copies the proxy settings into JVM-wide https.proxy* system properties; when the
		// settings are empty, existing properties are left as they are.
		try
		{
			Properties proxySettings = ServerUtil.getProxySettings();

			// if Proxy settings is not Empty then it will set Proxy Settings
			if (!proxySettings.isEmpty())
			{
				// Proxy Settings Values from ServerUtil
				String serverName = (String)proxySettings.getProperty("SERVER_NAME");
				String port = (String)proxySettings.getProperty("PORT");
				String userName = (String)proxySettings.getProperty("USER_NAME");
				String password = (String)proxySettings.getProperty("PASSWORD");

				// Setting Proxy Settings for Server
				System.getProperties().put("https.proxyHost",serverName);
				System.getProperties().put("https.proxyPort",port);
				System.getProperties().put("https.proxyUser",userName);
				System.getProperties().put("https.proxyPassword",password);
			}
		}
		catch(Exception e)
		{
			// Failures are recorded rather than thrown, so connectAccount carries on after a proxy
			// error.
			status.put("eSTATUS", "adssp.nonad.pwdsync.office365.proxy_exception");
			return;
		}
	}

	/**
	 * A bare name u with domain d becomes u@d; a value that already passes the email check is
	 * returned unchanged.
	 */
	private String getUserName(String userName, String domain)
	{
	if(!StrUtil.isValidEmailID(userName))
		userName = userName+"@"+domain;
		return userName;
	}

	@Override
	public boolean authenticate(JSONObject details) throws Exception
	{
		// Delegates entirely to the framework authenticator; status is not updated here.
		return ofauth.authenticate(details);
	}

	public void changePassword(JSONObject details) throws Exception
	{
		// Remembers the request details; the operation's outcome is written only to status.
		host = details;
		try
		{
			String userName  = (String) details.get("USER_NAME");
			String password   = (String) details.get("PASSWORD");
			String endUserName = (String) details.get("END_USER_NAME");
			String endUserNewPassword = (String) details.get("NEW_PASSWORD");
			String hostName = (String) details.get("HOST_NAME");
			// The admin name and the target user name are both qualified with HOST_NAME before
			// use.
			userName = getUserName(userName, hostName);
			endUserName = getUserName(endUserName, hostName);
			// A new console per call; pc is a separate instance, so its stream handlers are read
			// below while results go into this instance's status.
			Office365Handler pc = new Office365Handler(new String[] { "powershell.exe", "-NoExit", "-Command", "-" });
			StringBuilder sb = new StringBuilder();
			// Every user-supplied value goes through quoteForPowerShell before being spliced into
			// the script, and ForceChangePassword is false, so the new password is not flagged for
			// change at next sign-in.
			sb.append(	"import-module MSOnline\r\n").
				append("$Username = ").
				append(DynamicsCRMHandler.quoteForPowerShell(userName)).
				append("\r\n").
				append("$Password = ConvertTo-SecureString -AsPlainText ").
				append(DynamicsCRMHandler.quoteForPowerShell(password)).
				append(" -Force\r\n").
				append("$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n").
				append("Connect-MsolService -Credential $Livecred\r\n").
				append("Set-MsolUserPassword -userprincipalname ").
				append(DynamicsCRMHandler.quoteForPowerShell(endUserName)).
				append(" -NewPassword ").
				append(DynamicsCRMHandler.quoteForPowerShell(endUserNewPassword)).
				append(" -ForceChangePassword $false");
			String scriptText = sb.toString();
			pc.execute(scriptText);
			pc.close();
			com.manageengine.ads.fw.iamapps.cloud.office365.PowerShellStreamHandler errStream = pc.errStream;
			// Success is decided only by stderr: output stays null unless at least one stderr line
			// was read, so any stderr text at all is classified as a problem.
			if(errStream.output == null )
			{
				status.put("sSTATUS", "adssp.nonad.pwdsync.office365.password_change_success");
			}
			else if (errStream.output !=null)
			{

				// Checks run in this order and the first match wins; for example, text containing
				// both "UserNotFound" and "InvalidPasswordWeakException" yields user_not_found.
				if( ( errStream.output.contains("no valid module file")) || ( errStream.output.contains("Module is not configured properly") ))
				{
					status.put("eSTATUS", "adssp.nonad.pwdsync.office365.power_shell_error");
				}
				else if(( errStream.output.contains("User Not Found")) || ( errStream.output.contains("UserNotFound")))
				{
					status.put("eSTATUS", "adssp.nonad.pwdsync.office365.user_not_found");
				}
				else if((errStream.output.contains("InvalidPasswordWeakException")) || ( errStream.output.contains("must choose a strong password ")))
				{
					status.put("eSTATUS", "adssp.nonad.pwdsync.office365.password_complex_mismatch");
				}
				else if( errStream.output.contains("You cannot reset a password for a federated user"))
				{
					status.put("sSTATUS", "adssp.nonad.pwdsync.office365.cant_change_password_federated user");
				}
				else
				{
					status.put("eSTATUS", "adssp.nonad.pwdsync.office365.password_change_failure");
				}
			}
		}
		catch(Exception e)
		{
			// Also reached when a required key is missing, since JSONObject.get throws for absent
			// keys.
			status.put("eSTATUS", "adssp.nonad.pwdsync.office365.password_change_failure");
			e.printStackTrace();
		}
	}
	/**
	 * Returns true only when the login script writes nothing to stderr; otherwise it records
	 * eSTATUS and throws Office365Exception carrying that key. Unlike the other operations,
	 * exceptions from reading details or starting PowerShell propagate to the caller.
	 */
	public boolean connectAccount(JSONObject details)throws Exception
	{
		setProxySettings();
		String domain = (String) details.get("HOST_NAME");
		String email = (String) details.get("USER_NAME");
		String password = (String) details.get("PASSWORD");
		email = getUserName(email, domain);
		Office365Handler pc = new Office365Handler(new String[] { "powershell.exe", "-NoExit", "-Command", "-" });
		StringBuilder sb = new StringBuilder();
		sb.append(	"import-module MSOnline\r\n").
			append("$Username = ").
			append(DynamicsCRMHandler.quoteForPowerShell(email)).
			append("\r\n").
			append("$Password = ConvertTo-SecureString -AsPlainText ").
			append(DynamicsCRMHandler.quoteForPowerShell(password)).
			append(" -Force\r\n").
			append("$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n").
			append("Connect-MsolService -Credential $Livecred\r\n");
		String scriptText = sb.toString();
		pc.execute(scriptText);
		pc.close();
		com.manageengine.ads.fw.iamapps.cloud.office365.PowerShellStreamHandler errStream = pc.errStream;

		if (errStream.output == null)
		{
			return true;
		}
		else if (errStream.output != null)
		{
			// Apart from a missing or broken module, every stderr text maps to invalid_credential.
			if((errStream.output.contains("no valid module file")) || ( errStream.output.contains("Module is not configured properly")))
			{
				status.put("eSTATUS", "adssp.nonad.pwdsync.office365.power_shell_error");
			}
			else if (errStream.output.contains("Your password must be changed"))
			{
				status.put("eSTATUS", "adssp.nonad.pwdsync.office365.invalid_credential");
			}
			else
			{
				status.put("eSTATUS", "adssp.nonad.pwdsync.office365.invalid_credential");
			}
		}
		else
		{
			status.put("eSTATUS", "adssp.nonad.pwdsync.office365.invalid_credential");
		}
		// Reached on every failure path, after eSTATUS has been set.
		throw new com.manageengine.ads.fw.iamapps.cloud.office365.Office365Exception((String)status.get("eSTATUS"));
	}

	/**
	 * Appends "_message" to the stored key; for example, an eSTATUS of "k.user_not_found" gives
	 * DISPLAY_MESSAGE "k.user_not_found_message". If both keys are present, eSTATUS wins.
	 */
	@Override
	public JSONObject getStatus()
	{
		try
		{
			if ( status.has("eSTATUS") )
			{
				status.put("DISPLAY_MESSAGE",status.get("eSTATUS")+ "_message");
			}
			else if ( status.has("sSTATUS") )
			{
				status.put("DISPLAY_MESSAGE",status.get("sSTATUS")+ "_message");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Runs the same script as changePassword; only the result keys and one weak-password phrase
	 * ("You must choose a strong password ") differ.
	 */
	public void resetPassword(JSONObject details)throws Exception
	{
		host = details;
		try
		{
			String userName  = (String) details.get("USER_NAME");
			String password   = (String) details.get("PASSWORD");
			String endUserName = (String) details.get("END_USER_NAME");
			String endUserNewPassword = (String) details.get("NEW_PASSWORD");
			String hostName = (String) details.get("HOST_NAME");
			userName = getUserName(userName, hostName);
			endUserName = getUserName(endUserName, hostName);
			Office365Handler pc = new Office365Handler(new String[] { "powershell.exe", "-NoExit", "-Command", "-" });
			StringBuilder sb = new StringBuilder();
			sb.append(	"import-module MSOnline\r\n").
				append("$Username = ").
				append(DynamicsCRMHandler.quoteForPowerShell(userName)).
				append("\r\n").
				append("$Password = ConvertTo-SecureString -AsPlainText ").
				append(DynamicsCRMHandler.quoteForPowerShell(password)).
				append(" -Force\r\n").
				append("$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n").
				append("Connect-MsolService -Credential $Livecred\r\n").
				append("Set-MsolUserPassword -userprincipalname ").
				append(DynamicsCRMHandler.quoteForPowerShell(endUserName)).
				append(" -NewPassword ").
				append(DynamicsCRMHandler.quoteForPowerShell(endUserNewPassword)).
				append(" -ForceChangePassword $false");
			String scriptText = sb.toString();
			pc.execute(scriptText);
			pc.close();
			com.manageengine.ads.fw.iamapps.cloud.office365.PowerShellStreamHandler errStream = pc.errStream;

			if(errStream.output == null )
			{
				status.put("sSTATUS", "adssp.nonad.pwdsync.office365.password_reset_success");
			}
			else if (errStream.output !=null)
			{

				if( ( errStream.output.contains("no valid module file")) || ( errStream.output.contains("Module is not configured properly") ))
				{
					status.put("eSTATUS", "adssp.nonad.pwdsync.office365.power_shell_error");
				}
				else if(( errStream.output.contains("User Not Found")) || ( errStream.output.contains("UserNotFound")))
				{
					status.put("eSTATUS", "adssp.nonad.pwdsync.office365.user_not_found");
				}
				else if((errStream.output.contains("InvalidPasswordWeakException")) || ( errStream.output.contains("You must choose a strong password ")))
				{
					status.put("eSTATUS", "adssp.nonad.pwdsync.office365.password_complex_mismatch");
				}
				else if( errStream.output.contains("You cannot reset a password for a federated user"))
				{
					status.put("sSTATUS", "adssp.nonad.pwdsync.office365.cant_reset_federated user");
				}
				else
				{
					status.put("eSTATUS", "adssp.nonad.pwdsync.office365.password_reset_failure");
				}
			}
		}
		catch(Exception e)
		{
			status.put("eSTATUS", "adssp.nonad.pwdsync.office365.password_reset_failure");
			e.printStackTrace();
		}
	}

	/**
	 * Works in two console runs: first it checks whether the target account is disabled, then,
	 * only if it is, it re-enables sign-in. The first console is created before the try, so a
	 * failure to start PowerShell escapes as RuntimeException instead of setting unlock_failure.
	 */
	public void unlockUser(JSONObject details)throws Exception
	{
		Office365Handler pc = new Office365Handler(new String[] { "powershell.exe", "-NoExit", "-Command", "-" });
		host = details;
		try
		{
			String userName  = (String) details.get("USER_NAME");
			String adminPassword   = (String) details.get("PASSWORD");
			String endUserName = (String) details.get("END_USER_NAME");
			String hostName = (String) details.get("HOST_NAME");
			userName = getUserName(userName, hostName);
			endUserName = getUserName(endUserName, hostName);

			StringBuilder sb=new StringBuilder();
			// The query lists only disabled users and keeps the one whose principal name matches,
			// so any stdout text means the target is currently disabled.
			sb.append(	"import-module MSOnline\r\n").
				append("$Username = ").
				append(DynamicsCRMHandler.quoteForPowerShell(userName)).
				append("\r\n").
				append("$Password = ConvertTo-SecureString -AsPlainText ").
				append(DynamicsCRMHandler.quoteForPowerShell(adminPassword)).
				append(" -Force\r\n").
				append("$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n").
				append("Connect-MsolService -Credential $Livecred\r\n").
				append(" Get-MsolUser -EnabledFilter DisabledOnly | where-object      {$_.userprincipalname -eq ").
				append(DynamicsCRMHandler.quoteForPowerShell(endUserName)).
				append("}");

			String scriptText = sb.toString();

			pc.execute(scriptText);
			pc.close();
			com.manageengine.ads.fw.iamapps.cloud.office365.PowerShellStreamHandler outStream = pc.outStream, errStream = pc.errStream;
			// No output on either stream means the user is not disabled, which is reported as an
			// error key.
			if(errStream.output == null && outStream.output == null)
			{
				status.put("eSTATUS", "adssp.nonad.pwdsync.office365.user_ac_not_locked");
			}
			else if (errStream.output !=null)
			{
				// stderr is examined before stdout, so a query error takes precedence even when
				// some output was also produced.
				if(( errStream.output.contains("User Not Found")) || ( errStream.output.contains("UserNotFound")))
				{
					status.put("eSTATUS", "adssp.nonad.pwdsync.office365.user_not_found");
				}
				else
				{
					status.put("eSTATUS", "adssp.nonad.pwdsync.office365.unlock_failure");
				}
			}
			else if(outStream.output !=null )
			{
				outStream.output = null;
				errStream.output = null;
				// The second console clears the block with -BlockCredential $false using the same
				// admin credentials.
				pc = new Office365Handler(new String[] { "powershell.exe", "-NoExit", "-Command", "-" });
				sb=new StringBuilder();
				sb.append(	"import-module MSOnline\r\n").
					append("$Username = ").
					append(DynamicsCRMHandler.quoteForPowerShell(userName)).
					append("\r\n").
					append("$Password = ConvertTo-SecureString -AsPlainText ").
					append(DynamicsCRMHandler.quoteForPowerShell(adminPassword)).
					append(" -Force\r\n").
					append("$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password\r\n").
					append("Connect-MsolService -Credential $Livecred\r\n").
					append(" set-MsolUser -Userprincipalname ").
					append(DynamicsCRMHandler.quoteForPowerShell(endUserName)).
					append(" -BlockCredential $false");
				scriptText = sb.toString();

				pc.execute(scriptText);
				pc.close();
				errStream = pc.errStream;
				// Only the second run's stderr decides the unlock result.
				if(errStream.output == null )
				{
					status.put("sSTATUS", "adssp.nonad.pwdsync.office365.user_unlocked");
				}
				else
				{
					status.put("eSTATUS", "adssp.nonad.pwdsync.office365.unlock_failure");
				}
			}
			else
			{
				status.put("eSTATUS", "adssp.nonad.pwdsync.office365.unlock_failure");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			status.put("eSTATUS", "adssp.nonad.pwdsync.office365.unlock_failure");
		}
	}
}
