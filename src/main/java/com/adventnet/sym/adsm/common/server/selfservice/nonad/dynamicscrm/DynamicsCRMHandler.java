/*
 * Changes, resets and unlocks passwords and checks sign-in for accounts reached through the
 * MSOnline PowerShell module, by writing scripts to a powershell.exe process. The public
 * constructor makes a handler that records results in status. The package-private constructor
 * starts a console whose output and error streams are read on two threads. Each operation makes a
 * fresh console, sends one script with execute, calls close to exit and wait, then reads what the
 * stream handlers captured: a null error output counts as success, and substrings in it choose the
 * eSTATUS key. authenticate is delegated to DynamicCRMAuthentication.
 */
package com.adventnet.sym.adsm.common.server.selfservice.nonad.dynamicscrm;

import com.adventnet.sym.adsm.common.server.selfservice.nonad.PasswordSynchronizer;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.manageengine.ads.fw.iamapps.cloud.dynamicscrm.DynamicCRMAuthentication;
import com.manageengine.ads.fw.iamapps.cloud.office365.Office365Exception;
import com.manageengine.ads.fw.iamapps.cloud.office365.PowerShellStreamHandler;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DynamicsCRMHandler implements PasswordSynchronizer
{
    /**
     * Used only by authenticate.
     */
    DynamicCRMAuthentication dynCRMAuth = new DynamicCRMAuthentication();
    private static Logger logger = Logger.getLogger(DynamicsCRMHandler.class.getName());
    /**
     * Set to the request details by changePassword, resetPassword and unlockUser.
     */
    private JSONObject host;
    /**
     * Only the public constructor creates this; console instances made by the other constructor
     * just run scripts.
     */
    private JSONObject status;
    private ProcessBuilder processBuilder;
    Process process;
    /**
     * execute checks this before writing to the console.
     */
    boolean closed = false;
    /**
     * Auto-flushing writer on the process's standard input; each execute sends one script through
     * it.
     */
    PrintWriter writer;
    /**
     * Each console has its own handlers, so operations running at the same time do not share
     * them.
     */
    PowerShellStreamHandler outStream;
    /**
     * Every operation reads this handler's output after close to decide success.
     */
    PowerShellStreamHandler errStream;
    /**
     * These threads drain the pipes while the script runs, and close joins them before any output
     * is read.
     */
    Thread outThread;
    Thread errThread;

    public DynamicsCRMHandler()  {
        this.host = null;
        this.status = new JSONObject();
    }    
    /**
     * "-Command -" makes PowerShell read commands from standard input. The reader threads start
     * right away so the pipes are drained before any command is sent. A start failure is rethrown
     * unchecked, so callers that build a console outside a try block do not record a status.
     */
    DynamicsCRMHandler(String[] commandList) {
        this.processBuilder = new ProcessBuilder(commandList);
        try {
            this.process = this.processBuilder.start();
        } catch (IOException ex) {
            throw new RuntimeException("Cannot execute PowerShell.exe", ex);
        }
        this.writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(this.process.getOutputStream())), true);
        this.outStream = new PowerShellStreamHandler(this.process.getInputStream(), System.out);
        this.errStream = new PowerShellStreamHandler(this.process.getErrorStream(), System.out);
        this.outThread = new Thread(this.outStream);
        this.errThread = new Thread(this.errStream);
        outThread.start();
        errThread.start();
    }

    // Renders a value as a PowerShell expression that evaluates to the original string
    public static String quoteForPowerShell(String value) {
        // Base64 has no quote character, so no input can end the literal early. For example, "ab"
        // becomes 'YWI=' inside the decode expression, and a null value turns into the text
        // "null".
        final String encoded = Base64.getEncoder().encodeToString(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        return "([System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String('" + encoded + "')))";
    }

    /**
     * Scripts contain embedded \r\n, so one call sends several commands.
     */
    public void execute(final String command) {
        if (!this.closed) {
            this.writer.println(command);
            this.writer.flush();
        }
        else {
            throw new IllegalStateException("Power console has ben closed.");
        }
    }

    /**
     * Sending exit first matters: with -NoExit the console never ends, so waitFor and the joins
     * would block. Errors are printed and swallowed, so callers go on to read whatever output was
     * captured.
     */
    public void close() throws IOException {
        try {
            this.execute("exit");
            this.process.waitFor();
            this.outThread.join();
            this.errThread.join();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Sets JVM-wide https proxy properties, so they affect all HTTPS traffic in the process, and
     * an empty setting leaves earlier values in place. A null value makes the properties table
     * throw; that is caught and recorded as a proxy error rather than thrown.
     */
    public void setProxySettings() throws Exception {
        try {
            final Properties proxySettings = ServerUtil.getProxySettings();
            if (!proxySettings.isEmpty()) {
                final String serverName = proxySettings.getProperty("SERVER_NAME");
                final String port = proxySettings.getProperty("PORT");
                final String userName = proxySettings.getProperty("USER_NAME");
                final String password = proxySettings.getProperty("PASSWORD");
                System.getProperties().put("https.proxyHost", serverName);
                System.getProperties().put("https.proxyPort", port);
                System.getProperties().put("https.proxyUser", userName);
                System.getProperties().put("https.proxyPassword", password);                
            }
        }
        catch (Exception exp) {
            this.status.put("eSTATUS", "adssp.nonad.pwdsync.dynamicsCRM.proxy_exception");
        }
    }
    
    public String getUserName(String mail,String domain){
        if ( !StrUtil.isValidEmailID( mail ) ) {
            mail = mail+"@"+domain;
        }
        return mail;
    }
    
    public boolean authenticate(final JSONObject details) throws Exception {
        return this.dynCRMAuth.authenticate(details);
    }
    
    /**
     * A missing key makes JSONObject.get throw, which the catch turns into the generic change
     * failure. Both the admin and the end user names are qualified with HOST_NAME.
     */
    public void changePassword(final JSONObject details) throws Exception {
        this.host = details;
        try{
            String userName = (String) details.get("USER_NAME");
            final String password = (String) details.get("PASSWORD");
            String endUserName = (String) details.get("END_USER_NAME");
            String endUserNewPassword = (String) details.get("NEW_PASSWORD");
            final String hostName = (String) details.get("HOST_NAME");
            userName = this.getUserName(userName, hostName);
            endUserName = this.getUserName(endUserName, hostName);
            final DynamicsCRMHandler pc = new DynamicsCRMHandler(new String[] { "powershell.exe", "-NoExit", "-Command", "-" });
            // Imports the module, builds a credential from the admin name and password, connects,
            // then sets the new password without forcing another change at next sign-in.
            final String scriptText = "import-module MSOnline" + "\r\n" + "$Username = " + quoteForPowerShell(userName) + "\r\n" + "$Password = ConvertTo-SecureString -AsPlainText " + quoteForPowerShell(password) + " -Force" + "\r\n" + "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password" + "\r\n" + "Connect-MsolService -Credential $Livecred" + "\r\n" + "Set-MsolUserPassword -userprincipalname " + quoteForPowerShell(endUserName) + " -NewPassword " + quoteForPowerShell(endUserNewPassword) + " -ForceChangePassword $false";
            pc.execute(scriptText);
            // Closing before the check ensures the reader threads have finished collecting error
            // text.
            pc.close();
            if(pc.errStream.output== null){
                this.status.put("sSTATUS", "adssp.nonad.pwdsync.dynamicsCRM.password_change_success");
            }
            else if(pc.errStream.output != null){
                // The checks run in order and the first match wins: module problem, unknown user,
                // weak password, then generic failure.
                if(pc.errStream.output.contains("no valid module file") || pc.errStream.output.contains("Module is not configured properly")) {
                this.status.put("eSTATUS","adssp.nonad.pwdsync.dynamicsCRM.power_shell_error");
                }
                else if (pc.errStream.output.contains("User Not Found") || pc.errStream.output.contains("UserNotFound")) {
                this.status.put("eSTATUS", "adssp.nonad.pwdsync.dynamicsCRM.user_not_found");                
                }
                else if(pc.errStream.output.contains("InvalidPasswordWeakException") || pc.errStream.output.contains("must choose a strong password ")){
                this.status.put("eSTATUS","adssp.nonad.pwdsync.dynamicsCRM.password_complex_mismatch");
                }else{
                this.status.put("eSTATUS", "adssp.nonad.pwdsync.dynamicsCRM.password_change_failure");
                }
            }
        }catch(Exception ex){
            // Failures are recorded, not rethrown, so the method returns normally.
            this.status.put("eSTATUS", "adssp.nonad.pwdsync.dynamicsCRM.password_change_failure");
            ex.printStackTrace();
        }
    }
    
    /**
     * Runs only the connect script. A null error output returns true; any error text is mapped to
     * a key and thrown as Office365Exception.
     */
    public boolean connectAccount(final JSONObject details) throws Exception {
        // A proxy error is recorded in status here rather than thrown, so the connection attempt
        // still runs.
        setProxySettings();
        String domain = (String) details.get("HOST_NAME");
        String email = (String) details.get("USER_NAME");
        final String password = (String) details.get("PASSWORD");
        email = this.getUserName(email, domain);
        
            final DynamicsCRMHandler pc = new DynamicsCRMHandler(new String[] { "powershell.exe", "-NoExit", "-Command", "-" });
            
            final String scriptText = "import-module MSOnline" + "\r\n" + "$Username = " + quoteForPowerShell(email) + "\r\n" + "$Password = ConvertTo-SecureString -AsPlainText " + quoteForPowerShell(password) + " -Force" + "\r\n" + "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password" + "\r\n" + "Connect-MsolService -Credential $Livecred" + "\r\n";
            pc.execute(scriptText);
            pc.close();
            if(pc.errStream.output== null){
                return true;
            }
            else {
                if(pc.errStream.output != null){
                    // Apart from the module check, each error text leads to invalid_credential.
                    if(pc.errStream.output.contains("no valid module file") || pc.errStream.output.contains("Module is not configured properly")){
                        this.status.put("eSTATUS","adssp.nonad.pwdsync.dynamicsCRM.power_shell_error");
                    }
                    else{
                        if (pc.errStream.output.contains("Your password must be changed")) {
                        this.status.put("eSTATUS","adssp.nonad.pwdsync.dynamicsCRM.invalid_credential");
                        }
                    else{
                        this.status.put("eSTATUS","adssp.nonad.pwdsync.dynamicsCRM.invalid_credential");
                    }
                }       
            }
                else{
                    this.status.put("eSTATUS","adssp.nonad.pwdsync.dynamicsCRM.invalid_credential");
                }            
                // The thrown message is the eSTATUS key just stored.
                final Office365Exception exception = new Office365Exception((String) this.status.get("eSTATUS"));
                throw exception;
            }
        
    }
    
    /**
     * Same rule as in the AD LDS handler: eSTATUS outranks sSTATUS, and "_message" is appended.
     */
    public JSONObject getStatus() {
        try {
            if (this.status.has("eSTATUS")) {
                this.status.put("DISPLAY_MESSAGE", this.status.get("eSTATUS") + "_message");
            }
            else if (this.status.has("sSTATUS")) {
                this.status.put("DISPLAY_MESSAGE", this.status.get("sSTATUS") + "_message");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return this.status;
    }
    
    /**
     * Runs the same script as changePassword and differs only in its status keys. Its
     * weak-password phrase begins with "You must".
     */
    public void resetPassword(final JSONObject details) throws Exception {
        this.host = details;
        try{
            String userName = (String) details.get("USER_NAME");
            final String password = (String) details.get("PASSWORD");
            String endUserName = (String) details.get("END_USER_NAME");
            String endUserNewPassword = (String) details.get("NEW_PASSWORD");
            final String hostName = (String) details.get("HOST_NAME");
            userName = this.getUserName(userName, hostName);
            endUserName = this.getUserName(endUserName, hostName);
            final DynamicsCRMHandler pc = new DynamicsCRMHandler(new String[] { "powershell.exe", "-NoExit", "-Command", "-" });
            final String scriptText = "import-module MSOnline" + "\r\n" + "$Username = " + quoteForPowerShell(userName) + "\r\n" + "$Password = ConvertTo-SecureString -AsPlainText " + quoteForPowerShell(password) + " -Force" + "\r\n" + "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password" + "\r\n" + "Connect-MsolService -Credential $Livecred" + "\r\n" + "Set-MsolUserPassword -userprincipalname " + quoteForPowerShell(endUserName) + " -NewPassword " + quoteForPowerShell(endUserNewPassword) + " -ForceChangePassword $false";
            pc.execute(scriptText);
            pc.close();            
            if(pc.errStream.output== null){
                this.status.put("sSTATUS", "adssp.nonad.pwdsync.dynamicsCRM.password_reset_success");
            }
            else if(pc.errStream.output != null){
                if(pc.errStream.output.contains("no valid module file") || pc.errStream.output.contains("Module is not configured properly")) {
                this.status.put("eSTATUS","adssp.nonad.pwdsync.dynamicsCRM.power_shell_error");
                }
                else if (pc.errStream.output.contains("User Not Found") || pc.errStream.output.contains("UserNotFound")) {
                this.status.put("eSTATUS", "adssp.nonad.pwdsync.dynamicsCRM.user_not_found");
                }
                else if(pc.errStream.output.contains("InvalidPasswordWeakException") || pc.errStream.output.contains("You must choose a strong password ")){
                this.status.put("eSTATUS","adssp.nonad.pwdsync.dynamicsCRM.password_complex_mismatch");
                }else{
                this.status.put("eSTATUS", "adssp.nonad.pwdsync.dynamicsCRM.password_reset_failure");
                }
            }
        }catch(Exception ex){
            this.status.put("eSTATUS", "adssp.nonad.pwdsync.dynamicsCRM.password_reset_failure");
            ex.printStackTrace();
        }
    }

    /**
     * Works in two phases. First it lists disabled accounts matching the end user; only if that
     * prints something does a second console clear the block. The first console is created outside
     * the try block, so a start failure escapes instead of setting a status.
     */
    public void unlockUser(final JSONObject details) throws Exception {
        DynamicsCRMHandler pc = new DynamicsCRMHandler(new String[] { "powershell.exe", "-NoExit", "-Command", "-" });
        this.host = details;        
        try{
            String userName = (String) details.get("USER_NAME");
            final String adminPassword = (String) details.get("PASSWORD");
            String endUserName = (String) details.get("END_USER_NAME");
            final String hostName = (String) details.get("HOST_NAME");
            userName = this.getUserName(userName, hostName);
            endUserName = this.getUserName(endUserName, hostName);
            //connect azure cloud
            String scriptText = "import-module MSOnline" + "\r\n" + "$Username = " + quoteForPowerShell(userName) + "\r\n" + "$Password = ConvertTo-SecureString -AsPlainText " + quoteForPowerShell(adminPassword) + " -Force" + "\r\n" + "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password" + "\r\n" + "Connect-MsolService -Credential $Livecred" + "\r\n" + " Get-MsolUser -EnabledFilter DisabledOnly | where-object      {$_.userprincipalname -eq "+quoteForPowerShell(endUserName)+"}";
            pc.execute(scriptText);
            pc.close();            
            // An error is checked before output, so a failed lookup is never taken as a blocked
            // account.
            if(pc.errStream.output== null && pc.outStream.output== null){ //no error and no disabled user listed: not locked
                this.status.put("eSTATUS", "adssp.nonad.pwdsync.dynamicsCRM.user_ac_not_locked");                
            }
            else if(pc.errStream.output!= null){
                if(pc.errStream.output.contains("User Not Found") || pc.errStream.output.contains("UserNotFound")){
                    this.status.put("eSTATUS", "adssp.nonad.pwdsync.dynamicsCRM.user_not_found");                        
                }
                else{
                    this.status.put("eSTATUS", "adssp.nonad.pwdsync.dynamicsCRM.unlock_failure");
                }
            }
            else if(pc.outStream.output!= null){
                //to unlock this user
                pc.outStream.output = null;
                pc.errStream.output = null;
                // The new console has its own handlers, so the check below sees only the unlock
                // script's errors.
                pc = new DynamicsCRMHandler(new String[] { "powershell.exe", "-NoExit", "-Command", "-" });
                // Clearing BlockCredential lets the account sign in again.
                scriptText = "import-module MSOnline" + "\r\n" + "$Username = " + quoteForPowerShell(userName) + "\r\n" + "$Password = ConvertTo-SecureString -AsPlainText " + quoteForPowerShell(adminPassword) + " -Force" + "\r\n" + "$Livecred = New-Object System.Management.Automation.PSCredential $Username, $Password" + "\r\n" + "Connect-MsolService -Credential $Livecred" + "\r\n" + " set-MsolUser -Userprincipalname " + quoteForPowerShell(endUserName) + " -BlockCredential $false";
                pc.execute(scriptText);
                pc.close();
                // Only the error stream decides the unlock result; output from this script is
                // ignored.
                if(pc.errStream.output== null){
                    this.status.put("sSTATUS","adssp.nonad.pwdsync.dynamicsCRM.user_unlocked");                    
                }
                else{
                    this.status.put("eSTATUS", "adssp.nonad.pwdsync.dynamicsCRM.unlock_failure");
                }                
            }else{
                this.status.put("eSTATUS", "adssp.nonad.pwdsync.dynamicsCRM.unlock_failure");
            }
        }catch(Exception ex){
            ex.printStackTrace();
            // Exceptions from building or running the scripts all end as a recorded unlock
            // failure.
            this.status.put("eSTATUS", "adssp.nonad.pwdsync.dynamicsCRM.unlock_failure");
        }
    }
}
