package com.adventnet.iam;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * IAM Proxy
 * Use this class to get the instance of APIs like OrgAPI, UserAPI, GroupAPI, PublicGroupAPI, SearchAPI
 */
public class IAMProxy implements InvocationHandler
{
	/**
	 * This is 0 for the shared instance. PHOTO, CONTACT and EVENT select the special cases in
	 * invoke() and executeRemoteMethod().
	 */
	int apiType=0;//no i18n
	static final int PHOTO = 1;
	static final int CONTACT = 2;
	static final int EVENT = 3;

	String txProtocol = "HTTP";//No i18n
	UserAPI userAPI = null;
	SearchAPI searchAPI = null;
	GroupAPI groupAPI = null;
	PublicGroupAPI publicGroupAPI = null;
	OrgAPI orgAPI=null;
	ServiceAPI serviceAPI = null;
	AuthAPI authAPI = null;
	ContactAPI contactAPI=null;
	CryptoAPI cryptoAPI=null;
	PhotoAPI photoAPI=null;
	AdminAPI adminAPI=null;
	EventAPI eventAPI=null;

	static IAMProxy proxyOverHTTP = null;

	private int connectionTimeout = 5000;
	private int readTimeout = 60000;

	private static VO configurations = null;

	private String iamServiceName = "AaaServer";	//No I18N
	private String iamCookieName = "IAMAGENTTICKET";	//No I18N
	private String serviceCookieName = "_ssticket";	//No I18N
	private String iamCookieDomain = null;
	private String mailDomain = "corp.example";//No I18N
	private String cnameVerificationDomain = "corp.example";//No I18N		
	private String apiTicketDomain = "internalapi.corp.example";		//No I18N
	private String chatInternalServerURL = "http://localhost:8080";		//No I18N
	private static String iamServerURL = "http://localhost:8080/iam";		//No I18N
	/**
	 * This copies iamServerURL once at class load. Later changes to either field do not reach the
	 * other.
	 */
	private static String iamInternalServerURL = iamServerURL;			//No I18N
	private static String photoServerURL = "http://localhost:8080/photo";		//No I18N
	private static String photoInternalServerURL = photoServerURL;		//No I18N
	private static String contactsServerURL = "http://localhost:8080/contacts";		//No I18N
	private static String contactsInternalServerURL = contactsServerURL;		//No I18N

	public static ServiceAPI SERVICEAPI = null;
	public static OrgAPI ORGAPI = null;
	public static GroupAPI GROUPAPI = null;
	public static PublicGroupAPI PUBLICGROUPAPI = null;
	public static UserAPI USERAPI = null;
	public static SearchAPI SEARCHAPI = null;
	public static ContactAPI CONTACTAPI = null;
	public static AuthAPI AUTHAPI = null;
	public static CryptoAPI CRYPTOAPI = null;
	public static EventAPI EVENTAPI = null;

	static final Logger logger = Logger.getLogger(IAMProxy.class.getName());

	static boolean initialized = false;

	private String apiKey = "";				//No I18N
	private String serviceName = null;
	private int serviceId = -1;
	/**
	 * This stays null until the first successful lookup in isEnableSSTicket().
	 */
	private Boolean enableSSTicket = null;

	boolean isOldIAMServer = false;

	private static List<String> lbSSLIPCache = null;
	private static List<String> lbSSLIPRangeCache = null;

	/**
	 * This constructor will initialize IAMProxy.
	 */
	private IAMProxy()
	{
		init();
	}

	private IAMProxy(int apiType)
	{
		this.apiType = apiType;
	}

	/**
	 * Reads the system properties and the system configuration from the IAM server
	 * and initializes the variables in memory
	 */
	void init()
	{
		// initialized is static, so once a fetch has succeeded, no later call fetches the
		// configuration again.
		if(initialized)
		{
			return;
		}
		
		// Connection Time out
		connectionTimeout = Integer.parseInt(System.getProperty("com.adventnet.iam.connectionTimeout", connectionTimeout + ""));
		// Read Timeout
		readTimeout = Integer.parseInt(System.getProperty("com.adventnet.iam.readTimeout", readTimeout + ""));
		// Service Name
		serviceName = System.getProperty("service.name");
		// IAM server
		iamInternalServerURL = System.getProperty("com.adventnet.iam.internal.server",IAMProxy.iamInternalServerURL);

		try
		{
			configurations = getServiceAPI().getSystemConfiguration();
			initialized = true;
		}
		catch(Exception e)
		{
			// An IOException cause switches to the older invoker URL form, which sends the ticket
			// as a query parameter and has no service, class or method path, and retries the fetch
			// once. Any other failure, or a second failure, ends in a RuntimeException.
			if(e.getCause() instanceof IOException && !isOldIAMServer)
			{
				isOldIAMServer = true;
				try
				{
					configurations = getServiceAPI().getSystemConfiguration();
					initialized = true;
				}
				catch(Exception ex)
				{
					logger.log(Level.WARNING,null,ex);
					// Resetting the flag lets a later init() attempt start again with the newer
					// URL form.
					isOldIAMServer = false;
					throw new RuntimeException("Unable to connect to IAM Server "+IAMProxy.iamInternalServerURL);
				}
			}
			else
			{
				logger.log(Level.WARNING,null,e);
				throw new RuntimeException("Unable to connect to IAM Server "+IAMProxy.iamInternalServerURL);	
			}
		}
		// These reads must follow a successful fetch, because getProperty reads configurations.
		// With no configured value, the public photo URL falls back to the internal IAM URL, not
		// to the photo default.
		photoServerURL=getProperty("photo.server.url", IAMProxy.iamInternalServerURL);			//No I18N
		photoInternalServerURL=getProperty("internal.photo.server.url", IAMProxy.photoInternalServerURL);			//No I18N
		contactsServerURL=getProperty("contacts.server.url", IAMProxy.iamInternalServerURL);
		contactsInternalServerURL=getProperty("internal.contacts.server.url", IAMProxy.contactsInternalServerURL);
		chatInternalServerURL=getProperty("internal.chat.server.url", chatInternalServerURL);
		iamServerURL=getProperty("iam.server.url",IAMProxy.iamServerURL);			//No I18N

		iamServiceName=getProperty("iam.service.name",iamServiceName);					//No I18N
		iamCookieName=getProperty("iam.cookie.name",iamCookieName);						//No I18N
		serviceCookieName=getProperty("service.cookie.name",serviceCookieName);						//No I18N
		iamCookieDomain = getProperty("iam.cookie.domain",IAMUtil.getCookieDomain(iamServerURL));
		apiTicketDomain = getProperty("api.ticket.domain","api.corp.example");		//No I18N
		mailDomain = getProperty("iam.mail.domain",mailDomain);		//No I18N
		cnameVerificationDomain = getProperty("iam.cname.verification.domain",cnameVerificationDomain);		//No I18N

		// The header name is published as a system property so any code reading that property
		// picks it up. refreshConfigurations() sets it again.
		System.setProperty("com.zoho.lb.ssl.remote.ip.header", getProperty("lb.ssl.remote.ip.header","LB_SSL_REMOTE_IP"));
	
	}

	/**
	 * This method is used to get the instance of IAMProxy
	 *
	 * @return IAMProxy - The IAMProxy instance
	 */
	public static IAMProxy getInstance()
	{
		// The first call runs init() from the constructor. That does a remote fetch and throws
		// RuntimeException if the IAM server cannot be reached.
		if(proxyOverHTTP == null)
		{
			proxyOverHTTP = new IAMProxy();
		}
		return proxyOverHTTP;
	}

	/**
	 * This method is used to get the property value from the configuration fetched from the IAM server.
	 * 
	 * @param key - The property key
	 * @param defaultValue - default value if there is no value for the provided key
	 * @return String - The value for the provided key
	 */
	public static String getProperty(String key, String defaultValue)
	{
		getInstance();
		// getInstance() forces init(), so configurations has been fetched before it is read here.
		return configurations.getProperty(key, defaultValue);
	}

	int format=1;

	/**
	 * Get the IAM Proxy instance with the specified return format
	 * @param _format - IAM Proxy provides return parameter in two formats. XML format and JSON foramt.
	 * Provide <code>IAMProxy.XML_FORMAT</code> for getting IAM Proxy instance that return the value in XML format and 
	 * <code>IAMProxy.JSON_FORMAT</code> for getting IAM Proxy instance that return the value in JSON format.
	 * 
	 * @return IAMProxy - The IAMProxy instance for the required format
	 */
	public static IAMProxy getInstance(int _format)
	{
		proxyOverHTTP=getInstance();
		// This changes the format of the single shared instance, so it affects every caller and
		// every proxy bound to it.
		proxyOverHTTP.format=_format;
		return proxyOverHTTP;
	}


	/**
	 * This method is used to get the orgapi. Generally used to work with Organization related tasks
	 *
	 * @return OrgAPI - OrgAPI instance
	 */
	public OrgAPI getOrgAPI()
	{
		// A non-null static ORGAPI takes precedence over the lazily built proxy. The other getters
		// follow the same pattern, except contact and photo, which have no such override.
		if(ORGAPI != null){
			return ORGAPI;
		}
		if(orgAPI == null)
		{
			// The handler is this instance, so calls run through invoke() with apiType 0 and this
			// instance's format and timeouts.
			orgAPI = (OrgAPI)Proxy.newProxyInstance(OrgAPI.class.getClassLoader(),
				new Class[] { OrgAPI.class }, this);
		}
		return orgAPI;
	}

	/**
	 * This method is used to get the groupapi. Generally used to work with Group related tasks
	 *
	 * @return GroupAPI - GroupAPI instance
	 */
	public GroupAPI getGroupAPI()
	{
		if(GROUPAPI != null ){
			return GROUPAPI;
		}
		if(groupAPI == null)
		{
			groupAPI = (GroupAPI)Proxy.newProxyInstance(GroupAPI.class.getClassLoader(),
				new Class[] { GroupAPI.class }, this);
		}
		return groupAPI;
	}

	/**
	 * This method is used to get the publicgroupapi. Generally used to work with Public Group related tasks
	 *
	 * @return PublicGroupAPI - PublicGroupAPI instance
	 */
	public PublicGroupAPI getPublicGroupAPI()
	{
		if(PUBLICGROUPAPI != null){
			return PUBLICGROUPAPI;
		}
		if(publicGroupAPI == null)
		{
			publicGroupAPI = (PublicGroupAPI)Proxy.newProxyInstance(PublicGroupAPI.class.getClassLoader(),
				new Class[] { PublicGroupAPI.class }, this);
		}
		return publicGroupAPI;
	}

	/**
	 * This method is used to get the userapi. Generally used to work with User related tasks
	 *
	 * @return UserAPI - UserAPI instance
	 */
	public UserAPI getUserAPI()
	{
		if(USERAPI != null){
			return USERAPI;
		}
		if(userAPI == null)
		{
			userAPI = (UserAPI)Proxy.newProxyInstance(UserAPI.class.getClassLoader(),
				new Class[] { UserAPI.class }, this);
		}
		return userAPI;
	}

	/**
	 * This method is used to get the searchapi. Generally used to search Users,Groups,PublicGroups,Organizations
	 *
	 * @return SearchAPI - SearchAPI instance
	 */
	public SearchAPI getSearchAPI()
	{
		if(SEARCHAPI!= null){
			return SEARCHAPI;
		}
		if(searchAPI == null){
			searchAPI = (SearchAPI)Proxy.newProxyInstance(SearchAPI.class.getClassLoader(),
				new Class[] { SearchAPI.class }, this);
		}
		return searchAPI;
	}
	/**
	 * This method is used to get the serviceapi. Generally used for service based tasks
	 *
	 * @return ServiceAPI - ServiceAPI instance
	 */
	public ServiceAPI getServiceAPI(){
		if(SERVICEAPI!= null){
			return SERVICEAPI;
		}
		if(serviceAPI == null){
			serviceAPI = (ServiceAPI)Proxy.newProxyInstance(ServiceAPI.class.getClassLoader(),new Class[] { ServiceAPI.class }, this);
		}
		return serviceAPI;
	}
	/**
	 * This method is used to get the authapi instance
	 *
	 * @return AuthAPI - AuthAPI instance
	 */
	public AuthAPI getAuthAPI()
	{
		if(AUTHAPI != null)
		{
			return AUTHAPI;
		}
		if(authAPI == null)
		{
			authAPI = (AuthAPI)Proxy.newProxyInstance(AuthAPI.class.getClassLoader(),
			new Class[] { AuthAPI.class }, this);
		}
		return authAPI;
	}

	public EventAPI getEventAPI()
	{
		if(EVENTAPI != null)
		{
			return EVENTAPI;
		}
		if(eventAPI == null)
		{
			// Event, contact and photo proxies use a separate handler built by IAMProxy(int),
			// which skips init(). Its serviceName, apiKey, format and timeouts stay at their
			// declared defaults.
			eventAPI = (EventAPI)Proxy.newProxyInstance(EventAPI.class.getClassLoader(),
				new Class[] { EventAPI.class }, new IAMProxy(EVENT));
		}
		return eventAPI;
	}

	/**
	 * This method is used to get the contactapi instance
	 *
	 * @return ContactAPI - ContactAPI instance
	 */
	public ContactAPI getContactAPI()
	{
		if(contactAPI == null)
		{
			contactAPI = (ContactAPI)Proxy.newProxyInstance(ContactAPI.class.getClassLoader(), 
				new Class[] { ContactAPI.class }, new IAMProxy(CONTACT));
		}
		return contactAPI;
	}

	/**
	 * This method is used to get the cryptoapi to perform crypto based operations
	 *
	 * @return CryptoAPI - CryptoAPI instance
	 */
	public CryptoAPI getCryptoAPI()
	{
		if(CRYPTOAPI != null){
			return CRYPTOAPI;
		}
		if(cryptoAPI==null){
			cryptoAPI = (CryptoAPI)Proxy.newProxyInstance(CryptoAPI.class.getClassLoader(), new Class[] { CryptoAPI.class }, this);
		}
		return cryptoAPI;
	}

	/**
	 * This method is used to get the photoapi to perform photo based operations
	 *
	 * @return PhotoAPI - PhotoAPI instance
	 */
	public PhotoAPI getPhotoAPI()
	{
		if(photoAPI==null){
			photoAPI = (PhotoAPI)Proxy.newProxyInstance(PhotoAPI.class.getClassLoader(), new Class[] { PhotoAPI.class }, new IAMProxy(PHOTO));
		}
		return photoAPI;
	}

	/**
	* Calls the dynamic proxy method's invoke.
	* This is determined by the client and this class is for internal use only.
	*
	* @param proxy, the dynamic proxy object.
	* @param m, method to be called
	* @param args, arguments of the method    
	* @return Object, The return value of the method
	* @exception Throwable
	*/
	public Object invoke(Object proxy, Method m, Object[] args)
			throws Throwable
	{
		Object result = null;
		try
		{
			// Photo upload and contact photo download do not use the invoker; each makes its own
			// HTTP request.
			if(apiType == PHOTO && "addPhoto".equals(m.getName())) {									//No I18N
				return uploadPhoto(args);
			} else if(apiType == CONTACT && "getContactPhoto".equals(m.getName())) {					//No I18N
				return downloadPhoto(args, 3); // Contact
			} else if(apiType == EVENT && "registerListener".equals(m.getName())) {						//No I18N
				// EventDispatcher keeps the caller's listener locally. The remote call receives a
				// new Listener built only from its data.
				Listener l = (Listener) args[0];
				EventDispatcher.addListener(l);
				args[0] = new Listener(l.getData());
			}
					
			String reqData = IAMPDU.getRequestData(m,args,format);
			String response = executeRemoteMethod(reqData, m.getDeclaringClass().getSimpleName(), m.getName());

			// The message is info[2], so "IAMError:Z101:bad:value" yields code "Z101" and message
			// "bad". A reply with fewer than three parts raises ArrayIndexOutOfBoundsException
			// instead of IAMException.
			if(response.startsWith("IAMError:"))		//No I18N
			{
				//The format is IAMError:<Error_Code>:<Error_Message>
				String[] info = response.split(":");

				throw new IAMException(info[1], info[2]);
			}
			else
			{
				// The literal reply "null" maps to a null return.
				if(!"null".equals(response)){
					result = IAMPDU.getReturnValue(m.getReturnType().getName(),response,format);
				}
			}
		}
		catch(Exception e)
		{
			// The exception is logged at FINE and rethrown unchanged, so callers see the original
			// exception.
			logger.log(Level.FINE,"",e);
			throw e;
		}

		return result;
	}

	/**
	 * Encode the input string to URL safe character
	 * 
	 * @param input normal string that has to be encoded
	 * @return String encoded string
	 */
	private static String ENCODE(String input)
	{
		try
		{
			// A null input becomes the literal text "null". If encoding fails, the raw input is
			// returned.
			return (input == null ? "null" : URLEncoder.encode(input,"UTF-8"));
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, null, e);
		}
		return input;
	}

	/**
	 * Removes the query part of the URL, which may carry tickets or keys, before logging
	 */
	private static String stripQuery(String url)
	{
		int idx = url.indexOf('?');
		return idx == -1 ? url : url.substring(0, idx);
	}

	/**
	* Executes the remote method by making a HTTP request and gets the response
	*
	* @param methodData, the methodData which is already filled with the parameter names and values.
	* @return String, The respose from the remote server
	*/
	public String executeRemoteMethod(String methodData, String className, String methodName)
	{
		// Contact calls go to the contacts server. Every other type, including photo and event,
		// goes to the internal IAM server.
		String url = ((apiType == CONTACT) ? IAMProxy.contactsInternalServerURL : iamInternalServerURL)+"/invoker";			//No I18N

		String ticket = IAMUtil.getCurrentTicket();
		String iscTicketHash = IAMUtil.getCurrentISCTicketHash();
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		if(isOldIAMServer)
		{
			if(ticket != null){
				url += "?ticket="+ticket;
			}
		}
		else
		{
			// The newer server form puts the target in the path. For example, service "crm"
			// calling UserAPI.getUser gives ".../invoker/crm/UserAPI/getUser". At most one
			// credential form is appended: apikey plus ticket, else isctickethash, else ticket.
			url += "/"+serviceName+"/"+className+"/"+methodName;
			// The API key is never sent on contact calls, and an empty or "null" key counts as
			// unset.
			if(apiType != CONTACT && apiKey != null && !"".equals(apiKey) && !"null".equals(apiKey))	//No I18N
			{
				url += "?apikey="+apiKey;
				if(ticket != null)
				{
					url+="&ticket="+ticket;		//No I18N
				}
			}
			else if(iscTicketHash != null)
			{
				url += "?isctickethash="+iscTicketHash;
			}
			else if(ticket != null)
			{
				url += "?ticket="+ticket;		//No I18N
			}
		}
		OutputStream os = null;
		InputStream is = null;
		BufferedReader br = null;
		HttpURLConnection urlConnection = null;
		try
		{
			urlConnection = (HttpURLConnection)(new URL(url)).openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(connectionTimeout);
			urlConnection.setReadTimeout(readTimeout);
			urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");		//No I18N

			// Forwarding headers are only added after init() has completed, so the configuration
			// fetch never carries them. They are also only added when a current request exists.
			if(IAMProxy.initialized)
			{
				if(request!=null){
					urlConnection.addRequestProperty("X-Forwarded-For",request.getRemoteAddr());
					urlConnection.addRequestProperty("REMOTE_USER_IP",request.getRemoteAddr());
				}
			}

			os = urlConnection.getOutputStream();
			// JSON format sends the format code in the body. XML format sends domain and
			// servicename only when both the ticket domain and the ticket are valid.
			if(format == 2)
			{
				os.write(("invoker_method="+ENCODE(methodData)+"&format="+ENCODE(format+"")).getBytes());
			}
			else
			{
				String domain = IAMUtil.getCurrentTicketDomain();
				if(IAMUtil.isValid(domain) && IAMUtil.isValid(ticket)){
					os.write(("domain="+domain+"&servicename="+this.getCurrentServiceName()+"&invoker_method="+ENCODE(methodData)).getBytes());
				}
				else{
					os.write(("invoker_method="+ENCODE(methodData)).getBytes());
				}
			}
			os.flush();
			os.close();

			urlConnection.connect();
			is = urlConnection.getInputStream();
			StringBuilder sb = new StringBuilder();
			String eachLine = null;
			br = new BufferedReader(new InputStreamReader(is));
			// Lines are joined without separators, so a multi-line response arrives as one string.
			for(eachLine = br.readLine(); eachLine != null; eachLine = br.readLine())
			{
				sb.append(eachLine);
			}
			
			 br.close();
			 is.close();
			 return sb.toString();
		}
		catch(SocketTimeoutException se)
		{
			logger.log(Level.FINE,stripQuery(url),se);
			throw new RuntimeException(se);
		}
		catch(Exception ioException) 
		{
			logger.log(Level.FINE,stripQuery(url),ioException);
			throw new RuntimeException(ioException);
		}
		finally
		{
			try
			{
				if(br != null)
				{
					br.close();
				}				
			}
			catch(IOException ioe)
			{
			} 
			try
			{
				if(is != null)
				{
					is.close();
				}				
			}
			catch(IOException ioe)
			{
			} 
			try
			{
				if(os != null)
				{
					os.close();
				}
			}
			catch(IOException ioe)
			{
			}
		}

	}

	/**
	 * @return int The connection timeout
	 */
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	/**
	 * Set the connection timeout as needed.
	 * @param connectionTimeout
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * @return int The read timeout
	 */
	public int getReadTimeout()
	{
		return readTimeout;
	}

	/**
	 * Set the read timeout as needed.
	 * @param readTimeout
	 */
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	/**
	 * @return String cookie name set for IAM
	 */
	public static String getIAMCookieName()
	{
		return getInstance().iamCookieName;
	}

	/**
	 * @return String cookie domain set for IAM
	 */
	public static String getIAMCookieDomain()
	{
		return getInstance().iamCookieDomain;
	}

	/**
	 * @return String cookie name set for Service
	 */
	public static String getServiceCookieName()
	{
		return getInstance().serviceCookieName;
	}

	/**
	 * @return String domain used for configuring mail
	 */
	public static String getMailDomain()
	{
		return getInstance().mailDomain;
	}

	/**
	 * @return String domain where the API ticket will be generated
	 */
	public static String getAPITicketDomain()
	{
		return getInstance().apiTicketDomain;
	}

	/**
	 * @return String domain where the CNAME has to be verified
	 */
	public static String getCNAMEVerificationDomain()
	{
		return getInstance().cnameVerificationDomain;
	}

	public static String getIAMServerURL()
	{
		return iamServerURL;
	}

	public static void setIAMInternalServerURL(String _iamInternalServerURL)
	{
		iamInternalServerURL = _iamInternalServerURL;
	}
	
	public static String getPhotoServerURL(boolean secure)
	{	
		String url = photoServerURL;
		return secure && !url.startsWith("https") ? url.replace("http","https") : url;	//No I18N
	}

	protected static String getContactsInternalServerURL()
	{	
		return contactsInternalServerURL;
	}

	protected static String getIAMInternalServerURL()
	{	
		return iamInternalServerURL;
	}

	public static String getContactsServerURL(boolean secure)
	{	
		return secure && !contactsServerURL.startsWith("https") ? contactsServerURL.replace("http","https") : contactsServerURL;	//No I18N
	}

	public static String getChatInternalServerURL()
	{
		return getInstance().chatInternalServerURL;
	}

	/**
	 * This method is used to upload the public group logo to IAM server
	 *
	 * @param ZGID - The ZGID for the publicgroup 
	 * @param array - The byte array for the photo
	 */
	public boolean uploadPublicGroupLogo(long ZGID,byte[] array) throws Exception
	{
		return uploadFile("publicgroup",ZGID+"",array);
	}

	/**
	 * This method is used to upload the group logo to IAM server
	 *
	 * @param ZGID - The ZGID for the group 
	 * @param array - The byte array for the photo
	 */
	public boolean uploadGroupLogo(long ZGID,byte[] array) throws Exception
	{
		return uploadFile("group",ZGID+"",array);
	}

	/**
	 * This method is used to upload the user photo to IAM server
	 *
	 * @param ZUID - The ZUID for the user 
	 * @param array - The byte array for the photo
	 */
	public boolean uploadUserPhoto(long ZUID,byte[] array) throws Exception
	{
		return uploadFile("user",ZUID+"",array);
	}

	/**
	 * This method is used to upload the Organization logo to IAM server
	 *
	 * @param ZOID - The ZOID for the Organization 
	 * @param array - The byte array for the photo
	 */
	public boolean uploadOrgLogo(long ZOID,byte[] array) throws Exception
	{
		return uploadFile("org",ZOID+"",array);
	}

	private boolean uploadFile(String type , String ID ,byte[] array) throws Exception
	{
		DataOutputStream dstream = null;
		BufferedReader br = null;
		try
		{
			// A slash is added only when the base URL lacks one.
			String url = iamInternalServerURL+(iamInternalServerURL.endsWith("/") ? "" : "/")+"internal/upload?API=true&ID="+ID+"&EID="+CryptoUtil.encryptWithSalt("photo",ID,":",true)+"&t="+type;	//No I18N
			if(IAMUtil.isValid(IAMUtil.getCurrentTicket())){
				String domain = IAMUtil.getCurrentTicketDomain();
				if(IAMUtil.isValid(domain)){
					url += "&domain="+domain+"&servicename="+this.getCurrentServiceName();		//No I18N
				}
				url += "&ticket="+IAMUtil.getCurrentTicket();		//No I18N
			}
			URL u = new URL(url);
			URLConnection c = u.openConnection();
			c.setDoOutput(true);
			c.setDoInput(true);
			c.setUseCaches(false);
			c.setConnectTimeout(connectionTimeout);
			c.setRequestProperty("Connection","Keep-Alive");	//No I18N
			// The boundary in this header must match the delimiters written to the body, including
			// the closing "--__BOUNDARY__--".
			c.setRequestProperty("Content-Type","multipart/form-data; boundary=__BOUNDARY__");	//No I18N

			dstream = new DataOutputStream(c.getOutputStream());
			dstream.writeBytes("--__BOUNDARY__\r\n");	//No I18N
			dstream.writeBytes("Content-Disposition: form-data; name=\"myfile\"; filename=\"file\"\r\nContent-Type:application/octet-stream\r\n\r\n");	//No I18N

			dstream.write(array,0,array.length);

			String input = "\r\n--__BOUNDARY__--\r\n\r\n";	//No I18N
			dstream.writeBytes(input);

			dstream.flush();
			dstream.close();
			c.connect();

			StringBuilder sb = new StringBuilder();
			String eachLine = null;
			br = new BufferedReader(new InputStreamReader(c.getInputStream()));

			// Reading stops at the first empty line as well as at end of stream.
			for(eachLine = br.readLine(); (eachLine != null && !"".equals(eachLine)); eachLine = br.readLine())
			{
				sb.append(eachLine);
			}
			String response = sb.toString();
			// On failure the message is the text between the first and second colon, so
			// "ERROR:bad" gives "bad". A reply without a colon raises an index exception, which
			// the catch below also turns into Z101.
			if(!response.startsWith("SUCCESS:"))
			{
				throw new IAMException("Z101",response.split(":")[1]);
			}
		}
		catch(Exception ex)
		{
			// Every failure, including the IAMException thrown above, is rethrown as Z101.
			String cause = ex.getMessage();						
			int idx1 = -1;		
			//Hide ticket in log file
			if(cause !=null && (idx1 = cause.indexOf("ticket="))!=-1)
			{
				 cause = cause.substring(0, idx1) + "ticket=*****";
			}
			throw new IAMException("Z101",cause);		//No I18N
		}
		finally
		{
			if(dstream != null)
			{
				dstream.close();
			}
			if(br != null)
			{
				br.close();
			}
		}
		return true;
	}

	/**
	 * This method is used to upload a photo to the photo server
	 *
	 * @param args - The arguments with the id at index 0, the photo type at index 1
	 * and the photo input stream at index 3
	 * @return boolean - returns true as the adding photo is completed
	 */
	public boolean uploadPhoto(Object[] args) throws IAMException
	{
		DataOutputStream dstream = null;
		BufferedReader br = null;
		try
		{
			// Argument 2 is not read here; the stream is taken from index 3.
			long id = (Long)args[0];
			int photoType = (Integer)args[1];
			InputStream iis = (InputStream)args[3];
			ByteArrayOutputStream photoBuffer = new ByteArrayOutputStream();
			int ret = -1;
			while((ret = iis.read()) != -1)
			{
				photoBuffer.write(ret);
			}
			byte[] photo = photoBuffer.toByteArray();

			String u1 = photoInternalServerURL+"/w?PHOTO_API=true&PHOTO_TYPE="+photoType+"&PHOTO_SIZE="+2+"&PHOTO_ID="+id;
			if(IAMUtil.getCurrentTicket() != null) //No I18N
			{
				u1 += "&ticket="+IAMUtil.getCurrentTicket(); //No I18N
				String domain = IAMUtil.getCurrentTicketDomain(); //No I18N
				if(IAMUtil.isValid(domain) && IAMUtil.isValid(IAMUtil.getCurrentTicket())){
					u1 +="&domain="+domain+"&servicename="+this.getCurrentServiceName(); //No I18N
				}
			}
			URL u = new URL(u1);
			HttpURLConnection c = (HttpURLConnection)u.openConnection();
			c.setDoOutput(true);
			c.setDoInput(true);
			c.setUseCaches(false);
			c.setConnectTimeout(connectionTimeout);
			c.setRequestProperty("Connection","Keep-Alive");	//No I18N
			c.setRequestProperty("Content-Type","multipart/form-data; boundary=__BOUNDARY__");	//No I18N

			dstream = new DataOutputStream(c.getOutputStream());
			dstream.writeBytes("--__BOUNDARY__\r\n");	//No I18N
			dstream.writeBytes("Content-Disposition: form-data; name=\"myfile\"; filename=\"file\"\r\nContent-Type:application/octet-stream\r\n\r\n");	//No I18N

			dstream.write(photo,0,photo.length);

			String input = "\r\n--__BOUNDARY__--\r\n\r\n"; //No I18N
			dstream.writeBytes(input);

			dstream.flush();
			dstream.close();
			c.connect();

			StringBuilder sb = new StringBuilder();
			String eachLine = null;
			br = new BufferedReader(new InputStreamReader(c.getInputStream()));
			for(eachLine = br.readLine(); eachLine != null; eachLine = br.readLine())
			{
				sb.append(eachLine);
			}
			String response = sb.toString();

			logger.log(Level.INFO," The addPhoto Response string is {0}",response); //No I18N
			if(!response.startsWith("SUCCESS:")) //No I18N
			{
				throw new IAMException("Z101",response);
			}
		}
		catch(Exception e){
			// All failures, including the Z101 thrown for a non-SUCCESS reply, reach the caller as
			// P100 wrapping the cause.
			throw new IAMException("P100",e);
		}
		finally
		{
			if(dstream != null)
			{
				try{
					dstream.close();
				}
				catch(IOException ioe){}
			}
			if(br != null)
			{
				try{
					br.close();
				}
				catch(IOException _e){}
			}
			
		}
		return true;
	}

	/**
	 * This method is used to get the photo in byte[] format
	 *
	 * @param ins - The arguments with id and photo size stored at 0,1 index
	 * @param photoType - This will give whether it is a user , publicgroup or group
	 * @return byte[] - The photo in byte array format
	 */
	public byte[] downloadPhoto(Object[] ins, int photoType) throws IAMException
	{
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		try
		{
			long id = (Long)ins[0];
			int photoSize = (Integer)ins[1];

			String url = iamInternalServerURL + "/static/file";
			// Type 3 is contact and uses IAMUtil.getPhotoURL with "?API=true" appended, so the
			// ticket below can start with "&". Other types use the static file endpoint. For
			// example, id 42, type 4, size 2 gives "/static/file?ID=42&t=group&fs=thumb&API=true".
			if(photoType == 3){
				url = IAMUtil.getPhotoURL(id, photoType, photoSize, false) +"?API=true";
			}
			else {
				// Any type other than 4, 5 or 6 is treated as a user photo. A size other than 1 or
				// 2 adds no fs parameter.
				String t = "user";
				if(photoType == 4){
					t = "group";
				}
				else if(photoType == 6){
					t = "org";
				}
				else if(photoType == 5){
					t = "publicgroup";
				}
				String strSize = "";
				if(photoSize == 1){
					strSize = "&fs=stamp";
				}
				else if(photoSize == 2){
					strSize = "&fs=thumb";
				}
				url += "?ID=" + id + "&t=" + t + strSize +"&API=true";
			}
			if(IAMUtil.getCurrentTicket() != null) //No I18N
			{
				url += "&ticket="+IAMUtil.getCurrentTicket(); //No I18N
				String domain = IAMUtil.getCurrentTicketDomain();
				if(IAMUtil.isValid(domain) && IAMUtil.isValid(IAMUtil.getCurrentTicket())){
					url +="&domain="+domain+"&servicename="+this.getCurrentServiceName(); //No I18N
				}
			}
			logger.log(Level.FINE,"Download photo URL ::: {0}",stripQuery(url));
			URL u = new URL(url);
			HttpURLConnection c = (HttpURLConnection)u.openConnection();
			c.setDoOutput(true);
			c.setDoInput(true);
			c.setUseCaches(false);
			c.setConnectTimeout(connectionTimeout);
			c.setRequestProperty("Connection","Keep-Alive");
			// 204 No Content means no photo and yields null rather than an empty array.
			if(c.getResponseCode() == 204)
			{
				return null;
			}
			is = c.getInputStream();
			baos = new ByteArrayOutputStream();
			int r = -1;
			while((r = is.read()) != -1)
			{
				baos.write(r);
			}
			return baos.toByteArray();
		}
		catch(Exception ex)
		{
			// Any failure becomes Z101, including the IOException that getInputStream raises on a
			// 4xx or 5xx status.
			throw new IAMException("Z101",ex);
		}
		finally
		{
			try
			{
				if(is != null)
				{
					is.close();
				}
			}
			catch(IOException ioexp)
			{
			}
			try
			{
				if(baos != null)
				{
					baos.close();
				}
			}
			catch(IOException ioexp)
			{
			}
		}
	}

	/**
	 * This method is used to register the listener which will received event from IAM server
	 *
	 * @param listener - The listener which will get added to the IAM server
	 */
	public static void registerListener(Listener listener) throws IAMException
	{
		// This registers only with the local EventDispatcher. Unlike EventAPI.registerListener,
		// nothing is sent to the server.
		EventDispatcher.addListener(listener);
		return;
	}


	public String getCurrentServiceName()
	{
		return serviceName;
	}

	public int getCurrentServiceId() throws Exception
	{
		// -1 marks the id as not yet fetched. A failed lookup throws and leaves it at -1, so the
		// next call retries.
		if(serviceId == -1)
		{
			serviceId = getServiceAPI().getService(serviceName).getServiceId();
		}
		return serviceId;
	}

	public boolean isEnableSSTicket()
	{
		try
		{
			// null means not yet fetched. Any failure returns false without caching, so the next
			// call asks again.
			if(enableSSTicket == null)
			{
				enableSSTicket = getServiceAPI().getService(getCurrentServiceId()).isEnableSSTicket();
			}
			return enableSSTicket;
		}
		catch(Exception ex)
		{
			logger.log(Level.WARNING,null,ex);
		}
		return false;
	}

	/**
	 * Format 1 is the default; executeRemoteMethod only checks for 2.
	 */
	public static final int XML_FORMAT = 1;
	public static final int JSON_FORMAT = 2;

	public void setIAMAPIKey(String _apiKey)
	{
		// A null key is ignored and the previous key is kept.
		if(_apiKey != null)
		{
			apiKey = _apiKey;
		}
	}

	public void refreshConfigurations() throws IAMException
	{
		VO config = getServiceAPI().getSystemConfiguration();
		getInstance();
		Map map = configurations.getData();

		// Only these two keys are refreshed, and only when the cached configuration already has
		// them. All other cached properties stay as fetched during init().
		if(map.containsKey("lb.ssl.remote.ips"))
		{
			map.put("lb.ssl.remote.ips",config.getProperty("lb.ssl.remote.ips"));
		}

		if(map.containsKey("lb.ssl.remote.ip.header"))
		{
			map.put("lb.ssl.remote.ip.header",config.getProperty("lb.ssl.remote.ip.header"));
		}

		// Clearing both caches after the map update makes the next isLBSSLIP() rebuild them from
		// the new value.
		synchronized(IAMProxy.class)
		{
			lbSSLIPCache = null;
			lbSSLIPRangeCache = null;
		}
		System.setProperty("com.zoho.lb.ssl.remote.ip.header", config.getProperty("lb.ssl.remote.ip.header","LB_SSL_REMOTE_IP"));
	}

	public static boolean isLBSSLIP(String ipAddress)
	{
		List<String> ipCache;
		List<String> rangeCache;
		synchronized(IAMProxy.class)
		{
			if(lbSSLIPCache == null && lbSSLIPRangeCache == null)
			{
				getInstance();
				String lbsslips = configurations.getProperty("lb.ssl.remote.ips");
				if(IAMUtil.isValid(lbsslips))
				{
					String[] lbsslipsArr = lbsslips.split(",");
					lbSSLIPCache = new ArrayList<String>();
					lbSSLIPRangeCache = new ArrayList<String>();
					for(String lbsslip : lbsslipsArr)
					{
						if(lbsslip.indexOf("-") != -1)
						{
							lbSSLIPRangeCache.add(lbsslip);
						}
						else
						{
							lbSSLIPCache.add(lbsslip);
						}
					}
				}
			}
			ipCache = lbSSLIPCache;
			rangeCache = lbSSLIPRangeCache;
		}

		// Exact matches compare whole strings, so an entry with surrounding spaces never matches.
		if(ipCache != null && !ipCache.isEmpty() && 
			ipCache.contains(ipAddress))
		{
			return true;
		}

		if(rangeCache != null && !rangeCache.isEmpty())
		{
			for(String ipRange : rangeCache)
			{
				String[] ipRangeArr = ipRange.split("-");
				if(IPUtil.IS_IP_IN_RANGE(ipAddress,ipRangeArr[0],ipRangeArr[1]))
				{
					return true;
				}
			}
		}

		return false;
	}
}
