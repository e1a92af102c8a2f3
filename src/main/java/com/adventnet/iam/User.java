/*
 * Holds one account's profile, copied from a key/value map into typed fields by initialize and
 * read back through getters, setters and helpers that derive names and e-mail values. Two
 * constructors feed initialize: the map constructor hands the map to the parent first, and the
 * field constructor assembles a fresh map itself. Packed strings are split on '|' (password info
 * and locale info) or on ';' and '=' (extra properties). Names and login values fall back on the
 * e-mail list, and toV1Properties flattens the profile into a flat Properties set under several
 * legacy key names.
 */
package com.adventnet.iam;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The class contains the User profile information
 */
public class User extends VO {

    /**
     * Status codes held in userStatus; -1 means unset, and the group checks treat GROUP and
     * GROUP_CLOSED as group accounts.
     */
    public static final int INACTIVE = 0;
    public static final int ACTIVE = 1;
    public static final int CLOSED = 2;
    public static final int GROUP = 3;
    public static final int GROUP_CLOSED = 4;

    /**
     * Role codes for userRole; isOrgAdmin accepts both ORG_ADMIN and ORG_CONTACT_PERSON.
     */
    public static final int NONE = 0;
    public static final int ORG_ADMIN = 1;
    public static final int ORG_CONTACT_PERSON = 2;

    /**
     * Gender codes; toV1Properties maps 1 to "M", 0 to "F" and any other value, including the
     * unset -1, to "N".
     */
    public static final int FEMALE = 0;
    public static final int MALE = 1;
    public static final int NOT_SELECTED = 2;

    /**
     * -1 marks no organisation, which is what isOrgUser tests.
     */
    private long ZOID   = -1;
    private long ZUID = -1;

    private String  fullName    = null;
    private String  displayName = null;

    private String password = null;
    private String salt = null;
    /**
     * Empty rather than null, so getPassInfo still has a value for these positions when the packed
     * string had only two parts.
     */
    private String passPhrase = "";
    private String passAnswer = "";

    private int userStatus = -1;
    private int userRole = -1;

    private int gender = -1;
    private String country = null;
    private String language = null;
    private String timezone = null;
    private String skypeId;
    private String mobile = null;
    private String referer = null;

    private long registeredTime = -1;
    private long IPID = -1;

	private String birthDate = null;

    private long lastModifiedTime = -1;

    private Address address = null;

    private OrgLocation workAddress = null;

    private Properties properties = null;

    private String ipAddress = null;

    private List<UserEmail> emails = null;

    private boolean alwaysSecure = false;

    private int IDP = 0;

    public User(){}

    /**
     * The map is built here and then passed through the same initialize used by the map
     * constructor, so both paths end in one place.
     */
    public User(long zuid, long zoid, String dispName, String fname, String country, String locale, String timeZone, String passwd, String salt, String ip, String ref){
        data = new HashMap<String,Object>();
        data.put("ZUID", zuid);
        data.put("ZOID", zoid);
        data.put("FULL_NAME", fname);
        data.put("DISPLAY_NAME", dispName);
        data.put("COUNTRY", country);
        data.put("LANGUAGE", locale);
        data.put("TIMEZONE", timeZone);
        data.put("PASSWORD", passwd);
        data.put("SALT", salt);
        data.put("IP_ADDRESS", ip);
        data.put("REFERRER", ref);
        initialize(data);
    }

	public User(Map<String,Object> data){
		super(data);
		initialize(data);
	}
	
	public String getBirthDate(){
		return this.birthDate;
	}

    @Override
    public void initialize(Map<String, Object> data) {

        // This writes into the caller's map before the parent reads it, so the map passed in is
        // changed.
        data.put("ALLOWED_IPS", "");

        super.initialize(data);

        this.ZUID = getLong(data.get("ZUID"));
        this.ZOID = getLong(data.get("ZOID"));

        // PASS_INFO is a '|'-packed string; null leaves the password fields at their defaults.
        updatePassInfo((String)data.get("PASS_INFO"));

        this.fullName = (String) data.get("FULL_NAME");

        this.userStatus = getInteger(data.get("USER_STATUS"));
        this.userRole   = getInteger(data.get("USER_ROLE"));

        this.displayName = (String) data.get("DISPLAY_NAME");

        this.gender   = getInteger(data.get("GENDER"));

        this.IDP = getInteger(data.get("IDP"));

        updateLocaleInfo((String)data.get("LOCALE_INFO"));
        
        this.skypeId = (String) data.get("SKYPE_ID");
        this.mobile = (String) data.get("MOBILE");
        this.referer = (String) data.get("REFERRER");
        this.ipAddress = (String) data.get("IP_ADDRESS");
        this.alwaysSecure = getBooleanValue(data, "ALWAYS_SECURE", false);

        this.registeredTime = getLong(data.get("REGISTERED_TIME"));

        // ZOID must already be set above, because the work address is built with it.
        this.address = new Address((String)data.get("ADDRESS"));
 
        this.workAddress = new OrgLocation(ZOID, (String)data.get("WORK_ADDRESS"));

        // The list under the class-name key wins; the "EMAILS" key, which setEmails writes, is
        // only the fallback.
        this.emails = (List<UserEmail>)data.get("com.adventnet.iam.UserEmail");
		
		this.emails = this.emails==null?(List<UserEmail>) data.get("EMAILS"):this.emails;
        this.properties = convertToProperties((String)data.get("PROPERTIES"));

        // The current field value is the default, so a missing key keeps -1 on a fresh object.
        this.lastModifiedTime = getLong(data, "LAST_MODIFIED_TIME", lastModifiedTime);

        this.IPID = getLong(data, "IPID", -1);
    }

    /**
     * Properties rejects null values, so the unguarded entries (login name, primary e-mail, full
     * and display name, IP address) must be non-null or setProperty throws. Only the guarded ones
     * are skipped when null.
     */
    public Properties toV1Properties(){
        Properties props = new Properties();
        props.setProperty("ZOID", ""+getZOID());
        props.setProperty("ZUID", ""+getZUID());
        props.setProperty("USER_STATUS",""+this.userStatus);
        props.setProperty("LOGIN_NAME", getLoginName());
        props.setProperty("EMAILID", getPrimaryEmail());
        props.setProperty("EMAILIDS", getEmailIds());
        props.setProperty("EMAIL_ID", getPrimaryEmail());
        props.setProperty("LOGINNAME", getLoginName());
        props.setProperty("LOGINID", getLoginName());
        props.setProperty("LOGIN_ID", getLoginName());
        props.setProperty("FULL_NAME", this.fullName);
        props.setProperty("FIRST_NAME", this.fullName);
        props.setProperty("DISPLAY_NAME", this.displayName);
        props.setProperty("IP_ADDRESS", this.ipAddress);
        props.setProperty("ALWAYS_SECURE", ""+this.alwaysSecure);
        props.setProperty("IDP", ""+this.IDP);
        props.setProperty("GENDER", this.gender==1?"M":(this.gender==0?"F" : "N"));
        if(this.country!=null) { props.setProperty("COUNTRY", this.country); }
        if(this.language!=null) { props.setProperty("LANGUAGE", this.language); }
        if(this.timezone!=null) { props.setProperty("TIMEZONE", this.timezone); }
        props.setProperty("JOIN_TIME", ""+this.registeredTime);
        if(this.skypeId!=null) { props.setProperty("SKYPE_ID", this.skypeId); }
        if(this.mobile!=null) { props.setProperty("MOBILE", this.mobile); }
        if(this.address!=null) { props.setProperty("ADDRESS", this.address.toString()); }
        if(this.workAddress!=null) { props.setProperty("WORK_ADDRESS", this.workAddress.toString()); }
        if(this.referer!=null) { props.setProperty("REFERER", this.referer); }

        return props;
    }

    public long getLong(String lg){
        // Null or "" gives -1, and any other non-numeric text throws NumberFormatException.
        return (lg!=null && lg.equals("")==false) ? Long.parseLong(lg) : -1;
    }

    public String getFullName(){
        // The fallback is stored in the field, so later calls keep the login name even after
        // e-mails change. It can still be null when there are no e-mails.
        if(this.fullName==null || this.fullName.trim().equals("")){
            this.fullName = getLoginName();
        }
        return this.fullName;
    }
    public void setFullName(String fullName){ this.fullName =  fullName;}

    public String getDisplayName(){
        // Chains through getFullName, so an empty display name ends at the full name or, failing
        // that, the login name.
        if(this.displayName==null || this.displayName.trim().equals("")){
            this.displayName = getFullName();
        }
        return this.displayName;
    }
    public void setDisplayName(String dispName){ this.displayName =  dispName;}

    public String getSkypeId(){ return this.skypeId; }
    public void setSkypeId(String skypeId){ this.skypeId = skypeId;}

    public int getGender(){return this.gender;}
    public void setGender(int gender){ this.gender =gender;}

    public String getCountry(){ return this.country; }
    public void setCountry(String country){ this.country = country; }

    public String getLanguage(){ return this.language; }
    public void setLanguage(String language){ this.language = language; }

    public String getTimezone(){ return this.timezone; }
    public void setTimezone(String timezone){ this.timezone = timezone; }

    public long getRegisteredTime(){return this.registeredTime;}
    public void setRegisteredTime(long registeredTime){ this.registeredTime = registeredTime; }

    public String getPassword(){ return this.password; }

    /**
     * Unlike setSalt, this also writes the backing map.
     */
    public void setPassword(String password){ this.password = password; data.put("PASSWORD", password); }

    public String getSalt(){ return this.salt; }

    public void setSalt(String salt){ this.salt = salt; }

    public String getPassPhrase(){ return this.passPhrase; }

    public void setPassPhrase(String passPhrase){ this.passPhrase = passPhrase; }

    public String getPassAnswer(){ return this.passAnswer; }

    public void setPassAnswer(String passAnswer){ this.passAnswer = passAnswer; }

    public String getReferer(){ return this.referer;}
    public void setReferer(String referer){ this.referer = referer; }

    public Address getAddress(){ return this.address; }
    public void setAddress(Address address){ this.address=address;}

    public OrgLocation getWorkAddress(){ return this.workAddress; }
    public void setWorkAddress(OrgLocation workAddress){ this.workAddress=workAddress; }

    public void updateLocaleInfo(String localeInfo){
        if(localeInfo==null){
            return;
        }
        // Missing trailing parts leave the earlier country, language or timezone untouched. For
        // example, "IN|en" sets country and language only.
        String []values = localeInfo.split("\\|");
        if(values.length>0){ this.country  = values[0]; }
        if(values.length>1){ this.language = values[1]; }
        if(values.length>2){ this.timezone = values[2]; }
    }

    public String getLocaleInfo(){
        // Same order as updateLocaleInfo reads, so the result can be fed back into it.
        return concat("|", this.country, this.language, this.timezone );
    }

    public String getPassInfo(){
        // The four values sit in the same positions updatePassInfo reads; birthDate is not
        // included.
        return concat("|", this.password, this.salt, this.passPhrase, this.passAnswer);
    }

    public void setPassInfo(String passInfo){
        updatePassInfo(passInfo);
    }

    public void updatePassInfo(String passInfo){
        if(passInfo==null){
            return;
        }
        // At least two parts are required, or values[1] throws ArrayIndexOutOfBoundsException.
        // split drops trailing empty parts, so "h|s||" yields length 2 and leaves passPhrase and
        // passAnswer as they were. A fifth part becomes birthDate.
        String []values = passInfo.split("\\|");
        this.password = values[0];
        this.salt = values[1];
		if(values.length>2){
			this.passPhrase = values[2];
		}
		if(values.length>3){
			this.passAnswer = values[3];
		}
		if(values.length>4){
			this.birthDate = values[4];
		}
    }

    public long getZOID(){ return ZOID; }
    public void setZOID(long ZOID){ this.ZOID = ZOID; }

    public long getZUID(){ return ZUID; }
    public void setZUID(long ZUID){ this.ZUID = ZUID; }

    public int getUserStatus(){ return userStatus; }
    public void setUserStatus(int userStatus){ this.userStatus = userStatus; }

	public int getUserRole(){ return userRole; }
    public void setUserRole(int userRole){ this.userRole = userRole; }

    public long getIPID() { return IPID; }

    public List<UserEmail> getEmails(){ return this.emails; }
    /**
     * Cache for getEmailIds; "" means not yet built.
     */
    private String emailids="";
    public String getEmailIds(){
        // Built once from the list: e-mails a and b give "a,b". Changes made later through
        // addEmail or setEmails are not reflected while the cache is non-empty.
        if(this.emailids.length()==0 && this.emails != null){
            for(UserEmail ue : this.emails){
                this.emailids += ue.getEmailId() +",";
            }
            this.emailids = this.emailids.endsWith(",") ? this.emailids.substring(0,this.emailids.length()-1) : this.emailids;
        }
        return this.emailids;
    }

    public void setEmails(List<UserEmail> emails){
        // Written under "EMAILS" so a later initialize on the same map finds the list through its
        // fallback key.
        data.put("EMAILS", emails);
        this.emails = emails;
    }

    public boolean containsEmail(String emailId){
        if(emails==null){ return false; }
        for(UserEmail ue : emails){
            if(ue.getEmailId().equals(emailId)){
                return true;
            }
        }
        return false;
    }

    /**
     * A primary e-mail wins. Otherwise the first e-mail with status 0 is returned with "@" and the
     * proxy's mail domain appended. Null if neither exists or the list is null.
     */
    public String getPrimaryEmail(){
        if(this.emails==null){ return null; }
        for(UserEmail ue : emails){
            if(ue.isPrimary()){
                return ue.getEmailId();
            }
        }
        for(UserEmail ue : emails){
            if(ue.getStatus()==0){
                return ue.getEmailId()+"@"+IAMProxy.getMailDomain();
            }
        }
        return null;
    }

    /**
     * Unlike getPrimaryEmail, this returns the first status-0 entry as stored, without a domain,
     * and only then falls back to the primary e-mail.
     */
    public String getLoginName(){
        if(this.emails==null){ return null; }
        for(UserEmail ue : emails){
            if(ue.getStatus()==0){
                return ue.getEmailId();
            }
        }
        return getPrimaryEmail();
    }
	public boolean isAlwaysSecure(){
		return this.alwaysSecure;
	}
    public void setAlwaysSecure(boolean sc){
		this.alwaysSecure = sc;
    }
	public int getIDP(){
		return this.IDP;
	}

    public boolean isOrgUser(){ return this.ZOID != -1; }
    public boolean isOrgAdmin(){ return this.userRole == ORG_ADMIN || this. userRole == ORG_CONTACT_PERSON; }
    public void addEmail(UserEmail ue){
        // Creates the list on first use; the getEmailIds cache is not reset.
        if(this.emails==null){ this.emails= new ArrayList(); }
        this.emails.add(ue);
    }
    /**
     * Requires a non-null list, since it is iterated without a check. With no primary entry, the
     * user counts as confirmed only when there is exactly one e-mail and its status is 0.
     */
    public boolean isConfirmed(){

        for(UserEmail ue : emails){
            if(ue.isPrimary()){
                return ue.isConfirmed();
            }
        }
        return emails.size()==1 && emails.get(0).getStatus()==0;
    }

    public boolean isActive(){ return this.userStatus==ACTIVE; }
    public boolean isClosed(){ return this.userStatus==CLOSED; }

    public UserEmail getEmail(String emailid){
        if(emailid==null){
            return null;
        }
        // Only the argument is lowercased; stored IDs are compared exactly as held. The list must
        // be non-null.
        emailid = emailid.toLowerCase();
        for(UserEmail ue : emails){
            if(ue.getEmailId().equals(emailid)){
                return ue;
            }
        }
        return null;
    }
    public Properties getProperties(){ return this.properties; }
    /**
     * ';' is stripped from names and values because it separates entries. '=' is kept, so it
     * survives only as far as convertToProperties' split allows.
     */
    public static String convertToText(Properties props){
        String toreturn = "";
        Enumeration keys = props.propertyNames();
        while(keys.hasMoreElements()){
            String name = (String)keys.nextElement();
            String value= props.getProperty(name);
            toreturn += name.replace(";","")+"="+value.replace(";","")+";";
        }
        // Drops the final separator: {a=1, b=2} gives "a=1;b=2" in the table's iteration order.
        return toreturn.endsWith(";") ? toreturn.substring(0, toreturn.length() - 1) : toreturn;
    }

    /**
     * Null or "" gives null, not an empty set.
     */
    public static Properties convertToProperties(String text){
        if(text==null || text.equals("")){
            return null;
        }
        String []props = text.split(";");
        Properties p = new Properties();
        for(String prop: props){
            // A part without '=' maps to "". Text after a second '=' is lost, so "k=a=b" stores k
            // as "a".
            String [] pk = prop.split("=");
            p.setProperty(pk[0], pk.length>1?pk[1]:"");
        }
        return p;
    }

    public long getLastModifiedTime(){ return lastModifiedTime; }

    public void setLastModifiedTime(long lastModifiedTime){ this.lastModifiedTime = lastModifiedTime;}

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public boolean isGroup(){
        // True for both open and closed groups; isActiveGroup accepts GROUP only.
        return userStatus==GROUP||userStatus==GROUP_CLOSED;
    }
    public boolean isActiveGroup(){
        return userStatus==GROUP;
    }

    /**
     * Map key matching the one initialize reads for ipAddress.
     */
    public static final String IP_ADDRESS = "IP_ADDRESS";
}
