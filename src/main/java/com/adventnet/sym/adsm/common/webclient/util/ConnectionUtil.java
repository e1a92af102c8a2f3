/*
 * Handles the admin web client's connection and server settings. It saves another product's
 * connection details, after a handshake with that product where one applies. It also maps
 * port-change result codes to message keys, applies session timeout and SSL changes, fills a form
 * bean with the current port and SSL values, and reads a user account settings row. Inside their
 * try blocks, the public methods catch failures and turn them into request attributes, returned
 * keys or log output. saveAddOnSettings opens its GET through openConnection, and its finally
 * block hands the connection to closeConnection.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.AdminHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.admin.RetreiveFeedHandler;
import com.adventnet.sym.adsm.common.webclient.admin.RssConnector;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.ServerConfig;
import com.adventnet.sym.adsm.start.util.SDInstallUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.DynaActionForm;

public class ConnectionUtil
{
	private static Logger logger = Logger.getLogger(ConnectionUtil.class.getName());
    /**
     * To save the add-on product connection settings.
     * @param addOns,request
     */
	public static String saveAddOnSettings(DynaActionForm addOns,HttpServletRequest request)
	{
		// The timed-out key is the default result. Any path that ends without a confirmed save
		// keeps it, such as an empty reply or one without the success text.
		String message = "adssp.admin.settings.connection.config_other_prod_timed_out";
		
		String pdtName = (String)addOns.get("productName");
		String protocol = (String)addOns.get("PRO_PROTOCOL");
		String hostName = (String)addOns.get("PRO_HOST");
		Integer portNo = (Integer)addOns.get("PRO_PORT");
		
		Properties p = new Properties();
		
		// When ACCESS_URL is present, request parameters override the form values. PORT_NUMBER is
		// parsed here, before the try block, so a non-numeric value throws NumberFormatException
		// out of the method.
		if(request.getParameter("ACCESS_URL") != null)
		{
			pdtName = request.getParameter("pdtName");
			protocol = request.getParameter("PROTOCOLS");
			hostName = request.getParameter("HOST_NAME");
			portNo = Integer.parseInt(request.getParameter("PORT_NUMBER"));
			
			String context = request.getParameter("CONTEXT") != null ? request.getParameter("CONTEXT") : "";
			
			// The context is split off the host only when no CONTEXT parameter is given. For
			// example, host "srv/app" becomes host "srv" with context "/app", while a host with no
			// slash leaves the context empty.
			if(context.equals(""))
			{
				int index = hostName.indexOf("/");
				if (index >= 0) {
					context = hostName.substring(index);
					hostName = hostName.substring(0, index);
	      }
			}
			
			p.put("CONTEXT",context);
		}
		
		// Properties rejects null values, so each value put here must be non-null. Otherwise the
		// put throws before the try block is reached.
		p.put("productName", pdtName);
		p.put("HOST",hostName);
		p.put("PORT",portNo);
		p.put("USERNAME",addOns.get("USERNAME"));
		p.put("PASSWORD",addOns.get("PASSWORD"));
		p.put("TECHNICIAN_KEY",addOns.get("TECHNICIAN_KEY"));
		p.put("PROTOCOL",protocol);
		
		BufferedInputStream is = null;
        HttpURLConnection connection = null;
        ByteArrayOutputStream  bos = null;
        ResourceBundleMgr.getInstance().getBundle(request);

		try
		{
			// "localhost" is replaced with this machine's host name, because the remote product
			// cannot use localhost to reach this server.
			String serverhost = request.getServerName();
			if (serverhost.equals("localhost")) {
                serverhost = InetAddress.getLocalHost().getHostName();
            }
			int serverport = request.getServerPort();
			String serverProtocol = request.getRequestURL().toString();
			
			if (serverProtocol.contains(":")) {
                serverProtocol = (serverProtocol.substring(0, serverProtocol.indexOf(":")))
                                         .toLowerCase();
			}
			
			// The three named products get a direct servlet call whose reply confirms the
			// registration. Any other product is registered through the feed fetch below, without
			// any confirmation.
			if(pdtName.equalsIgnoreCase("ADManager Plus") || pdtName.equalsIgnoreCase("ExchangeReporter Plus") || pdtName.equalsIgnoreCase("ADAudit Plus"))
			{
				// The query tells the remote product how to reach this server: its host, port and
				// scheme.
				String invokeServlet = protocol +"://"+hostName+":"+portNo+"/servlet/ProductConfig?host="+serverhost+"&port="+serverport+"&protocol="+serverProtocol+"&product=ADSelfServicePlus";
				logger.log(Level.INFO, "invoking servlet : "+invokeServlet);
				
				connection = openConnection(invokeServlet);
				connection.setRequestMethod("GET");
				
                // Reading the input stream sends the request. A refused connection or the
                // 10-second read timeout lands in the matching catch block below.
                is= new BufferedInputStream(connection.getInputStream());
                bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length = -1;
                if (is != null) {
                    while ((length = is.read(buffer, 0, buffer.length)) != -1) {
                        bos.write(buffer, 0, length);
                    }
                    
                    // The whole reply is buffered before it is checked. It is decoded with the
                    // platform default charset.
                    byte[] result = bos.toByteArray();
                    if(result.length > 0)
                    {
                    	String resultString = new String(result);
    					
                    	if(resultString.contains("Successfully Configured."))
    					{
                    		// The existing row for the product is deleted before the new details
                    		// are added. If the delete returns false, the add is skipped and the
                    		// timed-out key is returned.
                    		if(AdminHandler.deleteAddOnRow(pdtName))
            				{
            					
            					if(AdminHandler.addProductDetails(pdtName,p))
            					{
            						message = "adssp.admin.general.server_settgs.success_con_updated";
            					}
                    		}	
    					}
		     		}
                }
			}
			else
			{
				RetreiveFeedHandler RFH = new RetreiveFeedHandler();
				RssConnector rssConnector = RssConnector.getInstance();
				// The result of the feed fetch is not checked, so the details are saved whatever
				// the fetch does, unless it throws.
				rssConnector.fetchRss(RFH,"?host="+serverhost+"&port="+serverport+"&protocol="+serverProtocol+"&product=ADSelfServicePlus");
				
				if(AdminHandler.addProductDetails(pdtName,p))
				{
					message = "adssp.admin.general.server_settgs.success_con_updated";
				}
				
				logger.log(Level.INFO, "Local Host : "+serverhost+" : Local Port : "+serverport+" : Local protocol : "+serverProtocol);
			}
		}
		catch (UnknownHostException hostEx)
		{
			hostEx.printStackTrace();
			// InetAddress.getLocalHost can also throw UnknownHostException, so a local lookup
			// failure reports this same not-found key.
			message = "adssp.admin.general.server_settgs.not_find_host";
		}
		catch (ConnectException | SocketTimeoutException conEx)
		{
			conEx.printStackTrace();
			message = "adssp.admin.settings.connection.config_other_prod_timed_out";
	   }
		catch(Exception e)
		{
			e.printStackTrace();
			// Any other exception returns its raw message as the result. That message may be null
			// and is not a bundle key.
			message = e.getMessage();
		}
		finally
		{
			try {
                // Errors while closing are only printed, so they never replace the message chosen
                // above.
                closeConnection(connection);
                if(is != null)
                {
                	is.close();
                }
                if(bos != null)
                {
                	bos.close();
                }
            } 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		return message;
	}
	
	/**
	 * To open the HttpURL Connection.
	 * @param urlStr
	 * @return
	 * @throws Exception
	 */
	private static HttpURLConnection openConnection(String urlStr) throws Exception {

        URL urlObj = new URL(urlStr);
        // Only a read timeout is set. The connect phase waits for the platform default.
        HttpURLConnection connection = (HttpURLConnection)urlObj.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setReadTimeout(10000);
        
        return  connection;
    }
	
	/**
	 * To Close the HttpURL Connection.
	 * @param connection
	 */
	private static void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        return;
    }
	
	/**
	 * Maps SSL port-change result codes. 0 gives "0", which means success. 1 gives the port-in-use
	 * key and 3 gives the out-of-range key. Any other code, including 2, gives an empty string.
	 */
	public static String getExtendedError(int result){
	    if (result == 0)
	    {
	      return "0";
	    }
	    if (result == 1)
	    {
	      return ("adssp.admin.general.connection.port_already_use");
	    }
	    
	    if (result == 3)
	    {
	      return ("adssp.admin.general.connection.port_out_of_range");
	    }
	    return ("");
	}
	
	/**
	 * To update the Session Expiry.
	 * @param timeOut, request
	 */
	public static void updateSessionExpiry(int timeOut,HttpServletRequest request)
	{
	        // Minutes are converted to seconds, so 30 gives 1800. By the servlet API, a value of
	        // zero or less means the session never expires.
	        int timeInSec = timeOut * 60;
	        try {
	            request.getSession().setMaxInactiveInterval(timeInSec);
	            request.setAttribute("SessionExpiryStatus", "0");
	            // The session is changed before the config is saved. If setSessionTime throws, the
	            // current session keeps the new timeout but the status holds the error message.
	            ServerConfig.setSessionTime(timeOut);
	        } catch (Exception ex) {
	            String message = ex.getMessage(); // NO I18N
	            request.setAttribute("SessionExpiryStatus", message);
	            logger.log(Level.WARNING, "adssp.admin.general.connection.exception_session_expiry", ex);                                                                                                                                                 
	        }
	}
	
	/**
	 * To update the SSL settings.
	 * @param personaliseForm, request
	 */
	public static void updateSSL(DynaActionForm personaliseForm,HttpServletRequest request)
	{
        try
        {
            boolean enableSSLCurrent = ADSMPersUtil.checkSSL();
            // The form value is compared with the stored SSL state to decide between toggling and
            // changing only the port.
            boolean enableSSLNew = (Boolean)personaliseForm.get("enableSSL");
            
            int currentSSLPort =  SDInstallUtil.getSSLPort();
            
            if(enableSSLCurrent != enableSSLNew) // When SSL has been TOGGLED
            {
                if(enableSSLNew) // When SSL has been ENABLED
                {
                    int newSSLPort = (Integer)personaliseForm.get("SSLPortNo");        
                    // When enabling, the flag is saved before the port is enabled. If
                    // enableSSLPort throws, the flag is already true and SSLStatus gets the
                    // exception message.
                    ADSMPersUtil.updateSyMParameter("SSL",Boolean.valueOf(enableSSLNew).toString());
                    ADSMPersUtil.enableSSLPort(newSSLPort);
                    logger.log(Level.INFO, "SSL Enabled with PORT "+newSSLPort); // NO I18N
                }
                else // When SSL has been DISABLED
                {
                    ADSMPersUtil.updateSyMParameter("SSL","false"); // No I18N
                    ADSMPersUtil.disableSSLPort();
                    logger.log(Level.INFO, "SSL Disabled ");         // NO I18N                  
                }
                request.setAttribute("SSLStatus", "0");
            }
            else // SSL is not TOGGLED But the PORT may have been changed if enableSSLNew is true 
            {
                // When SSL stays off, or the port is unchanged, nothing is done and SSLStatus is
                // not set.
                if(enableSSLCurrent && enableSSLNew)
                {
                    int newSSLPort = (Integer)personaliseForm.get("SSLPortNo");
                    if(currentSSLPort!=newSSLPort)
                    {
                        logger.log(Level.INFO, "Changing SSL port to: "+newSSLPort+"from:"+currentSSLPort); // NO I18N
                        int result = SDInstallUtil.changeSSLPort(newSSLPort);
                        // The numeric result from changeSSLPort is turned into a status through
                        // getExtendedError.
                        request.setAttribute("SSLStatus", getExtendedError(result));                      
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            // String.valueOf stores the text "null" when the exception has no message, so the
            // attribute is always set on failure.
            request.setAttribute("SSLStatus", String.valueOf(e.getMessage()));
        }                                                     
    }
	
	/**
	 * To fill the form bean with the web server port and SSL settings.
	 * @param bean
	 */
	public static void setBeanProps(DynaActionForm bean)
	{		
        try
        {
            bean.set("PORT_NUMBER", new Integer(SDInstallUtil.getWebServerPort()));
            bean.set("enableLDAPSSL", ADSMPersUtil.getSyMParameter("LdapSSL")); 
            boolean enableSSL = ADSMPersUtil.checkSSL();
            logger.log(Level.INFO, "EnableSSL:"+enableSSL); // NO I18N
            bean.set("enableSSL",enableSSL);
            Integer sslPort = new Integer(SDInstallUtil.getSSLPort());
            // -1 from getSSLPort is treated as no SSL port configured. In that case the bean gets
            // the SSL port derived from the web server port instead.
            if(sslPort.intValue() != -1){
                bean.set("SSLPortNo", sslPort);
            }else if(sslPort.intValue() == -1){
                sslPort = new Integer(SDInstallUtil.getSSLPortForWebServerPort(SDInstallUtil.getWebServerPort()));
                bean.set("SSLPortNo", sslPort);
            }
            logger.log(Level.INFO, "SSLPortNo:"+sslPort); // NO I18N
        }catch(Exception e){
            e.printStackTrace();
        }
	}
	
	/**
	 * To get the UserAccount Row.
	 * @param request
	 * @return Row
	 */
    public static Row getUserAccountRow(HttpServletRequest request)
    {
    	Row userSettingsRow = null;
	    try
	    {
		    // An unauthenticated request has no principal. The resulting NullPointerException is
		    // caught and the method returns null.
		    String loginName  = request.getUserPrincipal().getName();
		    String serviceName = ADSMPersUtil.getServiceName(loginName);
		    // The account id is fixed at 1 whatever the login. loginName and serviceName are used
		    // only for logging.
		    Long accountId = 1L;
		    request.setAttribute("ACC_ID", accountId); // NO I18N
		    logger.log(Level.INFO, "getUserAccountRow ::: loginName :: "+loginName+" serviceName :: "+serviceName+" accountId :: "+accountId); // NO I18N
		    userSettingsRow = ADSMPersUtil.getUserAccountSettings(accountId);
	    }catch(Exception e){e.printStackTrace();}

	   return userSettingsRow;
    }
}
