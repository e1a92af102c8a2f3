/*
 * Holds one service's settings, loaded from a column-keyed map by initialize. Its web URL yields a
 * host name with and without the port. toProperties exports a subset as string properties, and
 * getControlURL joins the web URL and home page into a control address. The integer constants are
 * the codes for serviceType.
 */
package com.adventnet.iam;

import java.util.Map;
import java.util.Properties;

public class Service extends VO
{
	public Service(){}

	public static final int PRODUCTIVITY = 1;
	public static final int COLLABORATION = 2;
	public static final int BUSINESS = 3;


	private int serviceId = -1;
	private String serviceName = null;
	private String displayName = null;
	private String description = null;
	private String webUrl = null;
	private String signUpUrl = null;
	private String homePage = null;
	private boolean allowRegistration = true;
	private boolean autoRegistration = true;
	private boolean isPublic = true;
	private String hostName = null;
	private String hostNameWithPort = null;
	private boolean isLoginNameNeeded = true;
	private boolean isEnableSSTicket = false;
	private String apiKey = null;
	/**
	 * Defaults to PRODUCTIVITY, and initialize uses the same default when SERVICE_TYPE is missing.
	 */
	private int serviceType = PRODUCTIVITY;
	private int serviceOrder = 1;

	public Service(Map<String, Object> data){
		super(data);
		initialize(data);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void initialize(Map<String, Object> data){
		super.initialize(data);

		serviceName = (String)data.get("SERVICE_NAME");
		serviceId = getInteger(data.get("SERVICE_ID"));
		displayName = (String)data.get("DISPLAY_NAME");
		description = (String)data.get("DESCRIPTION");
		webUrl = (String)data.get("WEB_URL");
		signUpUrl = (String)data.get("SIGNUP_URL");
		homePage = (String)data.get("HOME_PAGE");
		allowRegistration = getBoolean(data.get("ALLOW_REGISTRATION"));
		autoRegistration = getBoolean(data.get("AUTO_REGISTRATION"));
		isPublic = getBoolean(data.get("IS_PUBLIC"));
		isLoginNameNeeded = getBoolean( data, "LOGINNAME", this.isLoginNameNeeded );
		isEnableSSTicket = getBoolean( data, "ENABLE_SSTICKET", this.isEnableSSTicket );

		// Must follow the WEB_URL read above, since both host names come from the freshly loaded
		// webUrl; a null URL gives null hosts.
		hostName = getHost( this.webUrl );
		hostNameWithPort = getHostWithPort( this.webUrl );
		this.apiKey = (String)data.get( "API_KEY");

		this.serviceType = getInteger( data, "SERVICE_TYPE", PRODUCTIVITY );
		this.serviceOrder = getInteger(data, "SERVICE_ORDER",1);
	}

	/**
	 * Properties rejects null values, so service name, web URL and home page must be set. The
	 * sign-up URL is concatenated with an empty string, so a null value becomes the text "null".
	 * The numeric and boolean fields become their decimal or true/false text.
	 */
	public Properties toProperties(){
		Properties sProps = new Properties();
		sProps.setProperty("SERVICE_NAME", serviceName );
		sProps.setProperty("DOMAIN_NAME", webUrl );
		sProps.setProperty("HOME_PAGE", homePage );
		sProps.setProperty("SIGNUP_URL", this.signUpUrl + "" );
		sProps.setProperty("LOGINNAME",this.isLoginNameNeeded + "");
		sProps.setProperty("ENABLE_SSTICKET",isEnableSSTicket + "");
		sProps.setProperty("SERVICE_TYPE",serviceType + "");
		sProps.setProperty("SERVICE_ORDER",serviceOrder + "");
		return sProps;
	}

	public static void main( String[] args ){
	}

	public String getServiceName(){return serviceName;}
	public void setServiceName(String serviceName){this.serviceName = serviceName;}
	public String getDisplayName(){return displayName;}
	public void setDisplayName(String displayName){this.displayName = displayName;}
	public String getDescription(){return description;}
	public void setDescription(String description){this.description = description;}
	public String getWebUrl(){return webUrl;}
	public String getSignUpUrl(){return this.signUpUrl;}
	public void setWebUrl(String webUrl){this.webUrl = webUrl;}

	public String getHomePage(){return homePage;}
	public void setHomePage(String homePage){this.homePage = homePage;}
	public boolean isAllowRegistration(){return allowRegistration;}
	public void setAllowRegistration(boolean allowRegistration){this.allowRegistration = allowRegistration;}

	public boolean isPublic(){return isPublic;}
	public void setPublic(boolean isPublic){this.isPublic = isPublic;}
	public int getServiceId(){return serviceId;}
	public void setServiceId(int sId){ this.serviceId = sId; }
	public boolean isAutoRegistration(){return autoRegistration;}
	public void setAutoRegistration(boolean auto){this.autoRegistration = auto;}
	public String getControlURL(){ return getWebUrl() + getHomePage() + "?iamcontrol=true"; }
	public String getHostName(){ return this.hostName; }
	public String getHostNameWithPort(){ return this.hostNameWithPort; }

	static String getHost( String completeURL ){
		if( completeURL == null ){
			return null;
		}
		String domain = completeURL.startsWith( "http://" ) ? completeURL.substring( 7 ) : completeURL;
		domain =  completeURL.startsWith( "https://" ) ? completeURL.substring( 8 ) : domain;
		int index = domain.indexOf(':');
		domain = (index!=-1)?domain.substring(0,index):domain;
		index = domain.indexOf('/');
		domain = (index!=-1)?domain.substring(0,index):domain;
		return domain;
	}

	public static String getHostWithPort( String completeURL ){
		if( completeURL == null ){
			return null;
		}
		String domain = completeURL.startsWith( "http://" ) ? completeURL.substring( 7 ) : completeURL;
		domain =  completeURL.startsWith( "https://" ) ? completeURL.substring( 8 ) : domain;
		int index = domain.indexOf('/');
		domain = (index!=-1)?domain.substring(0,index):domain;
		return domain;
	}

	public String getApiKey(){
		return this.apiKey;
	}

	/**
	 * Also writes the key into the inherited data map, so the map and the field keep the same
	 * value.
	 */
	public void setApiKey( String apiKey ){
		data.put("API_KEY", apiKey );
		this.apiKey = apiKey;
	}

	public boolean isLoginNameNeeded(){
		return this.isLoginNameNeeded;
	}

	public boolean isEnableSSTicket(){
		return this.isEnableSSTicket;
	}

	public int getServiceType(){
		return this.serviceType;
	}

	public void setServiceType(int instype){
		this.serviceType = instype;
	}

	public int getServiceOrder(){
		return this.serviceOrder;
	}

	public void setServiceOrder(int insorder){
		this.serviceOrder = insorder;
	}
}
