package com.adventnet.iam;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This class represents an Address Book Contact. UserContact object can hold many details of the user.
 */
public class UserContact extends VO implements Externalizable
{
    private static final Logger LOGGER = Logger.getLogger(UserContact.class.getName());

	/**
	 * @exclude
	 */
	private static final long serialVersionUID = -6409456311493881783L;

	/**
	 * Used in {@link UserContact#getStatus() } method, returns user as offline.
	 */
	public static final int OFFLINE = 0;
	/**
	 * Used in {@link UserContact#getStatus() } method, returns user as online.
	 */
	public static final int ONLINE = 1;
	/**
	 * Used in {@link UserContact#getStatus() } method, returns user as invisible.
	 */
	public static final int INVISIBLE = 2;
	/**
	 * Used in {@link UserContact#getStatus() } method, returns user as busy.
	 */
	public static final int BUSY = 3;
	/**
	 * Used in {@link UserContact#getStatus() } method, returns user as idle.
	 */
	public static final int IDLE = 4;
	/**
	 * Used in {@link UserContact#getStatus() } method, returns user as pending.
	 */
	public static final int PENDING = -1;
	/**
	 * Used in {@link UserContact#getStatus() } method, returns user as rejected.
	 */
	public static final int REJECT = -2;
	/**
	 * Used in {@link UserContact#getStatus() } method, returns user as request accepted.
	 */
	public static final int REQACC = -3;
	/**
	 * Used in {@link UserContact#getStatus() } method, returns user as deleted.
	 */
	public static final int DELETE = -4;
	/**
	 * Used in {@link UserContact#getStatus() } method, returns user as removed.
	 */
	public static final int REMOVE = -5;
	/**
	 * Used in {@link UserContact#getStatus() } method, returns user can't chat.
	 */
	public static final int NO_CHAT = -10;
	/**
	 * Used in {@link UserContact#getStatus() } method, returns user as invited to zoho.
	 */
	public static final int INVITED_TO_ZOHO = -11; 
	/**
	 * Used in {@link UserContact#getStatus() } method, returns user as suggested.
	 */
	public static final int SUGGESTED = -12; 
	/**
	 * Used in {@link UserContact#getStatus() } method, returns user as Contact deleted.
	 */
	public static final int CONTACT_DELETED = -15;

	/**
     * Type of User Phone number - mobile.
     */
	public static final String PHONE_MOBILE = "MOBILE_ph";
	/**
     * Type of User Phone number - home.
     */
	public static final String PHONE_HOME = "HOME_ph";
	/**
     * Type of User Phone number - work.
     */
	public static final String PHONE_WORK = "WORK_ph";
	/**
     * Type of User Phone number - fax.
     */
	public static final String PHONE_FAX = "FAX_ph";
	/**
     * Type of User Phone number - others.
     */
	public static final String PHONE_OTHERS = "OTHERS_ph";

	/**
     * Type of Social Site - google.
     */
	public static final String IM_GOOGLE = "GOOGLE_im";
	/**
     * Type of Social Site - yahoo.
     */
	public static final String IM_YAHOO = "YAHOO_im";
	/**
     * Type of Social Site - skype.
     */
	public static final String IM_SKYPE = "SKYPE_im";
	/**
     * Type of Social Site - aol.
     */
	public static final String IM_AOL = "AOL_im";
	/**
     * Type of Social Site - jabber.
     */
	public static final String IM_JABBER = "JABBER_im";
	/**
     * Type of Social Site - msn.
     */
	public static final String IM_MSN = "MSN_im";
	/**
     * Type of Social Site - icq.
     */
	public static final String IM_ICQ = "ICQ_im";
	/**
     * Type of Social Site - others.
     */
	public static final String IM_OTHERS = "OTHERS_im";

	/**
     * Type of Webbsite - home.
     */
	public static final String WEB_HOME = "HOME_web";
	/**
     * Type of Webbsite - work.
     */
	public static final String WEB_WORK = "WORK_web";
	/**
     * Type of Webbsite - blog.
     */
	public static final String WEB_BLOG = "BLOG_web";
	/**
     * Type of Webbsite - linkedIn.
     */
	public static final String WEB_LINKED_IN = "LINKED_IN_web";
	/**
     * Type of Webbsite - amazon.
     */
	public static final String WEB_AMAZON = "AMAZON_web";
	/**
     * Type of Webbsite -flickr.
     */
	public static final String WEB_FLICKR = "FLICKR_web";
	/**
     * Type of Webbsite -delicious.
     */
	public static final String WEB_DELICIOUS = "DELICIOUS_web";
	/**
     * Type of Webbsite - others.
     */
	public static final String WEB_OTHERS = "OTHERS_web";
	/**
     * Type of Webbsite - facebook.
     */
	public static final String WEB_FACEBOOK = "FACEBOOK_web";
	/**
     * Type of Webbsite - twitter.
     */
	public static final String WEB_TWITTER = "TWITTER_web";

	/**
	 * A value of -1 means the id is not set.
	 */
	private long contactId = -1;

	private long zid = -1;

	private String firstName = null;
	private String middleName = null;
    private String lastName = null;

	private long zohoId = -1;
	private String nickName = null;
	private String birthday = null;
	private String birthmonth = null;
	private String birthyear = null;
	private String birthdate = null;
	private String biography = null;
	private String photoUrl = null;
	private String loginName = null;
	
	private Address homeAddress = null;

	private String homeStreetAddr = null;
    private String homeStreetAddr1 = null;
	private String homeCity = null;
	private String homeCountry = null;
	private String homeState = null;
	private String homePostalCode = null;
	
	private String title = null;
	private String jobTitle = null;
	private String designation = null;

	private String companyName = null;
	private Address workAddress = null;

	private String workStreetAddr = null;
    private String workStreetAddr1 = null;
	private String workCity = null;
	private String workCountry = null;
	private String workState = null;
	private String workPostalCode = null;

	private ArrayList<Phone> phoneList = null;
	private ArrayList<WebURL> webUrls = null;
	
	private String email = null;
	private String skypeId = null;
	/**
	 * This caches getEmailIds; "" means it is not computed yet.
	 */
	private String emailids = "";
	private List<ContactEmail> emails = null;
	/**
	 * The default is NO_CHAT until a status is set or read from a map.
	 */
	private int status = NO_CHAT;

	private Properties categoryList = null;
	private long usageCount = 0;

	private long createdTime = -1;

	private String gender = null;

	private String namePrefix = null;
	private String nameSuffix = null;

	private String language = null;
	private String timezone = null;
	
	private boolean isHomeAddressEmpty = false;
	private boolean isWorkInfoEmpty = false;
    private Properties properties = null;

	
	/**
	 * Default Constructor
	 */
	public UserContact() {		
	}

    /**
     * zohoId must be non-null, because it is unboxed into a long field. Home and work addresses
     * are parsed from their string forms.
     */
    public UserContact(String firstName, Long zohoId, String email, String nickName,
                       String skypeId, String homeAddress, String workAddress,
                       String birthdate,
                       String photoUrl) {
        this.firstName = firstName;
        this.zohoId = zohoId;
        this.email = email;
        this.nickName = nickName;
        this.skypeId = skypeId;
        this.homeAddress = new Address(homeAddress);
        this.workAddress = new Address(workAddress);
        this.birthdate = birthdate;
        this.photoUrl = photoUrl;
    }

	/**
	 * Constructor that takes in a map and gets the UserContact object initialized.
	 * @param map map to be used to initialize the UserContact object.
	 */
	public UserContact(Map<String, Object> map) {
        super(map);
		initialize(map);
	}

    @Override
	public void initialize(Map<String, Object> map) {
        // ZUID is consulted only when ZID is missing or -1.
        zid = getLongValue(map, "ZID", -1);
        if(zid == -1) {
            zid= getLongValue(map, "ZUID", -1);
        }
		contactId = getLongValue(map, "CONTACT_ID", -1);
        // CONTACT_NAME wins over CONTACT_FIRSTNAME. getData writes both keys with the same value.
        String CONTACT_NAME = (String) map.get("CONTACT_NAME");
        if (CONTACT_NAME == null) {
            firstName = (String) map.get("CONTACT_FIRSTNAME");
        } else {
            firstName = CONTACT_NAME;
        }
		middleName = (String) map.get("CONTACT_MIDDLENAME");
		lastName = (String) map.get("CONTACT_LASTNAME");
		gender = (String) map.get("CONTACT_GENDER");
		zohoId = getLong(map, "CONTACT_ZUID", -1);
		// The current status (NO_CHAT for a new object) is passed as the fallback when
		// CONTACT_STATUS is absent.
		status = getInteger(map, "CONTACT_STATUS", status);
		
		email = (String) map.get("CONTACT_EMAIL_ID");
		// initializeContactEmail replaces the emails list, so it must run before the addEmail
		// below or the added entry would be lost.
		initializeContactEmail(map);
		// A bare CONTACT_EMAIL_ID with no CONTACT_EMAIL_STATUS key becomes a primary entry (status
		// 0), unless the same id is already listed (case-insensitive). Otherwise email is
		// overwritten by the listed primary, which may be null even when CONTACT_EMAIL_ID was
		// given. getData never writes CONTACT_EMAIL_STATUS, so re-reading its map takes the first
		// path.
		if (email != null && !map.containsKey("CONTACT_EMAIL_STATUS")) {
            ContactEmail contactEmail = new ContactEmail(-1, zid, email, 0);			
			addEmail(contactEmail);
		} else {
			email = getPrimaryEmail();
		}
		
		categoryList = map.get("CATEGORY_LIST") == null ? null : convertToProps((String) map.get("CATEGORY_LIST"));
		usageCount = getLong(map, "USAGE_COUNT", 0);
		createdTime = getLong(map, "CREATED_TIME", -1);
		loginName = (String) map.get("LOGIN_NAME");

        // This legacy branch runs only when neither CONTACT_FIRSTNAME nor CONTACT_EMAIL_IDS is a
        // key, even one mapped to null. getData always puts both keys, so a map it produced always
        // takes the else branch.
        if(!map.containsKey("CONTACT_FIRSTNAME") && !map.containsKey("CONTACT_EMAIL_IDS")) {
			String contactInfo = (String) map.get("CONTACT_INFO");
			if (contactInfo != null) {
				// The positional layout is 0 nick name, 1 Skype id, 2 home Address, 3 work
				// Address, 4 birthday, 5 biography, 6 photo URL, 7 title, 8 designation, 9 other
				// phone. String.split drops trailing empty fields, so "a<c><c>" gives ["a"]; that
				// is why every index is length-checked.
				String[] values = contactInfo.split("<c>");
				if (values.length > 0) {
					nickName = values[0];
				}
				if (values.length > 1) {
					skypeId = values[1];
					if (IAMUtil.isValid(values[1])) {
                        // Status 7 marks the entry as a Skype id, not an email, so getEmails
                        // leaves it out.
                        ContactEmail contactEmail = new ContactEmail(-1, zid, values[1], 7);						
						addEmail(contactEmail);
					}
				}
				if (values.length > 2) {
                    homeAddress = new Address(values[2]);
				}
                // When the info string has no third field, an Address already on this instance is
                // copied again rather than cleared.
                if (homeAddress != null) {
                    homeStreetAddr = homeAddress.getStreetAddr();
                    homeCity = homeAddress.getCity();
                    homeCountry = homeAddress.getCountry();
                    homeState = homeAddress.getState();
                    homePostalCode = homeAddress.getPostalCode();
                    addWebURL(WEB_HOME, homeAddress.getWebsiteUrl());
                    addWebURL(WEB_BLOG, homeAddress.getBlogUrl());
                    addPhoneNumber(PHONE_HOME, homeAddress.getPhone());
                    addPhoneNumber(PHONE_MOBILE, homeAddress.getMobile());
                    addPhoneNumber(PHONE_FAX, homeAddress.getFax());
                }
				if (values.length > 3) {
                    workAddress = new Address(values[3]);
				}
                if (workAddress != null) {
                    companyName = workAddress.getCompanyName();
                    workStreetAddr = workAddress.getStreetAddr();
                    workCity = workAddress.getCity();
                    workCountry = workAddress.getCountry();
                    workState = workAddress.getState();
                    workPostalCode = workAddress.getPostalCode();
                    addWebURL(WEB_WORK, workAddress.getWebsiteUrl());
                    addPhoneNumber(PHONE_WORK, workAddress.getPhone());
                }
				if (values.length > 4) {
					birthday = values[4];
				}
				if (values.length > 5) {
					biography = values[5];
				}
				if (values.length > 6) {
					photoUrl = values[6];
				}
				if (values.length > 7) {
					title = values[7];
				}
				if (values.length > 8) {
					designation = values[8];
				}
				if (values.length > 9) {
					addPhoneNumber(PHONE_OTHERS, values[9]);
				}
			}
        } else {
            nickName = (String) map.get("CONTACT_NICKNAME");
            birthday = (String) map.get("CONTACT_BIRTHDAY");
            birthmonth = (String) map.get("CONTACT_BIRTHMONTH");
            birthyear = (String) map.get("CONTACT_BIRTHYEAR");
            // This is derived from the three parts just read. For example, year "1990", month "7"
            // and no day give "1990-7-DD".
            birthdate = getBirthDateString();
            biography = (String) map.get("CONTACT_BIOGRAPHY");
            photoUrl = (String) map.get("CONTACT_PHOTOURL");
            title = (String) map.get("CONTACT_TITLE");
            jobTitle = (String) map.get("CONTACT_JOBTITLE");
            designation = (String) map.get("CONTACT_DESIGNATION");
            namePrefix = (String) map.get("CONTACT_PREFIX");
            nameSuffix = (String) map.get("CONTACT_SUFFIX");
            language = (String) map.get("CONTACT_LANGUAGE");
            timezone = (String) map.get("CONTACT_TIMEZONE");
            homeStreetAddr = (String) map.get("CONTACT_HOME_ADDRESS");   
            homeStreetAddr1 = (String) map.get("CONTACT_HOME_ADDRESS1");
            homeCity = (String) map.get("CONTACT_HOME_CITY");
            homeCountry = (String) map.get("CONTACT_HOME_COUNTRY");
            homeState = (String) map.get("CONTACT_HOME_STATE");
            homePostalCode = (String) map.get("CONTACT_HOME_POSTALCODE");
            // This is true only when all six home parts fail IAMUtil.isValid. It is set only on
            // this branch, so it stays false for every other constructor.
            isHomeAddressEmpty = !IAMUtil.isValid(homeStreetAddr) && !IAMUtil.isValid(homeStreetAddr1) && !IAMUtil.isValid(homeCity) && !IAMUtil.isValid(homeCountry) && !IAMUtil.isValid(homeState) && !IAMUtil.isValid(homePostalCode);

            workStreetAddr = (String) map.get("CONTACT_WORK_ADDRESS");
            workStreetAddr1 = (String) map.get("CONTACT_WORK_ADDRESS1");
            workCity = (String) map.get("CONTACT_WORK_CITY");
            workCountry = (String) map.get("CONTACT_WORK_COUNTRY");
            workState = (String) map.get("CONTACT_WORK_STATE");
            workPostalCode = (String) map.get("CONTACT_WORK_POSTALCODE");
            companyName = (String) map.get("CONTACT_WORK_COMPANY");
            // jobTitle counts toward "work info", so it has to be read (line 387) before this flag
            // is computed.
            isWorkInfoEmpty = !IAMUtil.isValid(workStreetAddr) && !IAMUtil.isValid(workStreetAddr1) && !IAMUtil.isValid(workCity) && !IAMUtil.isValid(workCountry) && !IAMUtil.isValid(workState) && !IAMUtil.isValid(workPostalCode) && !IAMUtil.isValid(companyName) && !IAMUtil.isValid(jobTitle);

            initWebURLs((String) map.get("WEB_URL_INFO"));
            initPhoneNumbers((String) map.get("PHONE_INFO"));
            // This must follow initWebURLs and initPhoneNumbers, because it rebuilds homeAddress,
            // workAddress and skypeId from those lists and the flat fields just read.
            addBackwardCompatibilty();
        }
        properties = convertToProps((String)map.get("PROPERTIES"));
        // The superclass is initialized last, after every field has been derived from the map.
        super.initialize(map);
	}
	
	/**
	 * Creates a contact from the details of the given user.
	 */
	public UserContact(User user) {
		firstName = user.getFullName();
		Address userHomeAddress = user.getAddress();

		if (userHomeAddress != null) {
			homeStreetAddr = userHomeAddress.getStreetAddr();
			homeCity = userHomeAddress.getCity();
			if (userHomeAddress.getCountry() != null) {
				// Locale with an empty language turns a country code into its display name in the
				// default locale. For example, "IN" becomes "India" under an English locale.
				Locale country = new Locale("", userHomeAddress.getCountry());
				if (country != null) {
					homeCountry = country.getDisplayCountry();
				} else {
					homeCountry = userHomeAddress.getCountry();
				}
			}
			homeState = userHomeAddress.getState();
			homePostalCode = userHomeAddress.getPostalCode();
			addWebURL(WEB_HOME, userHomeAddress.getWebsiteUrl());
			addWebURL(WEB_BLOG, userHomeAddress.getBlogUrl());
			addWebURL(WEB_AMAZON, userHomeAddress.getAmazonUrl());
			addWebURL(WEB_DELICIOUS, userHomeAddress.getDeliciousUrl());
			addWebURL(WEB_FLICKR, userHomeAddress.getFlickrUrl());
			addWebURL(WEB_LINKED_IN, userHomeAddress.getLinkedinUrl());
			addPhoneNumber(PHONE_HOME, userHomeAddress.getPhone());
			addPhoneNumber(PHONE_FAX, userHomeAddress.getFax());
			addPhoneNumber(PHONE_MOBILE, userHomeAddress.getMobile());
		}

		Address userWorkAddress = user.getWorkAddress() != null ? user
				.getWorkAddress().getAddress() : null;

		if (userWorkAddress != null) {
			workStreetAddr = userWorkAddress.getStreetAddr();
			workCity = userWorkAddress.getCity();
			if (userWorkAddress.getCountry() != null) {
				Locale country = new Locale("", userWorkAddress.getCountry());
				if (country != null) {
					workCountry = country.getDisplayCountry();
				} else {
					workCountry = userWorkAddress.getCountry();
				}
			}
			workState = userWorkAddress.getState();
			workPostalCode = userWorkAddress.getPostalCode();
			companyName = userWorkAddress.getCompanyName();
			addWebURL(WEB_WORK, userWorkAddress.getWebsiteUrl());
			addWebURL(WEB_BLOG, userWorkAddress.getBlogUrl());
			addWebURL(WEB_AMAZON, userWorkAddress.getAmazonUrl());
			addWebURL(WEB_DELICIOUS, userWorkAddress.getDeliciousUrl());
			addWebURL(WEB_FLICKR, userWorkAddress.getFlickrUrl());
			addWebURL(WEB_LINKED_IN, userWorkAddress.getLinkedinUrl());
			addPhoneNumber(PHONE_WORK, userWorkAddress.getPhone());
			addPhoneNumber(PHONE_FAX, userWorkAddress.getFax());
			addPhoneNumber(PHONE_MOBILE, userWorkAddress.getMobile());
		}
		nickName = user.getDisplayName();
		// Gender 1 maps to "M", 0 to "F", and any other value to "N".
		gender = user.getGender() == 1 ? "M" : (user.getGender() == 0 ? "F"
				: "N");
		language = user.getLanguage();
		loginName = user.getLoginName();
		timezone = user.getTimezone();
		zohoId = user.getZUID();

		// emails

		this.emails = new ArrayList<ContactEmail>();

		List<UserEmail> ueList = user.getEmails();

		// Login-name emails and deleted ones are skipped. The primary email gets status 0 and the
		// rest get 1.
		if (ueList != null) {
			for (UserEmail ue : ueList) {
				if (ue.isLoginName()) {
					continue;
				}
				// skip deleted emails
				if (ue.getStatus() == 5) {
					continue;
				}
				ContactEmail contactEmail = new ContactEmail(ue.getZUID(),
						ue.getEmailId(), ue.isPrimary() ? 0
								: 1);
				this.emails.add(contactEmail); // no i18n
			}
		}

		// The Skype id is stored as a status-7 entry alongside the emails.
		if (IAMUtil.isValid(user.getSkypeId())) {
			ContactEmail contactEmail = new ContactEmail(user.getZUID(),
					user.getSkypeId(), 7);
			this.emails.add(contactEmail);
		}

		// This runs last so the superclass sees the data map built from the fields set above.
		super.initialize(getData());
	}

    /**
     * Constructor that takes in the values required for an user contact.
     *
     * @param contactId  Id of the contact in the pool.
     * @param firstName  Name of the contact.
     * @param emailId    E-mail Id of the contact.
     * @param zohoId     Id of the contact.
     * @param usageCount Number of times, the contact has been looked up in the pool.
     * @param contactInfo contact information
     */
    public UserContact(long contactId, String firstName, String emailId, long zohoId, long usageCount, String contactInfo) {

        this.contactId = contactId;
        this.firstName = firstName;
        this.email = emailId;
        this.zohoId = zohoId;
        this.usageCount = usageCount;
        // An empty or null info string leaves every optional field unset. Unlike initialize, index
        // 4 goes to birthdate, and index 5 is not read.
        if (contactInfo != null && !contactInfo.equals("")) { //No I18N
            String[] values = contactInfo.split("<c>"); //No I18N
            if (values.length > 0) {
                nickName = values[0];
            }
            if (values.length > 1) {
                skypeId = values[1];
            }
            if (values.length > 2) {
                homeAddress = new Address(values[2]);
            }
            if (values.length > 3) {
                workAddress = new Address(values[3]);
            }
            if (values.length > 4) {
                birthdate = values[4];
            }
            if (values.length > 6) {
                photoUrl = values[6];
            }
            if (values.length > 7) {
                title = values[7];
            }
            if (values.length > 8) {
                designation = values[8];
            }
            if (values.length > 9) {
                addPhoneNumber(PHONE_OTHERS, values[9]);
            }
        }
    }

    /**
     * Internal method
     *
     * @return String
     */
    public String toInfoString() {
        // The fields are joined with the same "<c>" separator the info-string parsers split on.
        return concat("<c>", nickName, skypeId, homeAddress, workAddress, birthday, biography, photoUrl, title, designation); //No I18N
    }

    /**
     * Utility method to concat the String array using a specific delimeter
     *
     * @param delim  String
     * @param params Object []
     * @return String
     */
    public static String concat(String delim, Object... params) {
        if (params == null || delim == null) {
            return null;
        }
        // The result is null when the joined text is exactly as long as the delimiters alone. For
        // example, three params with "<c>" give 6, so "<c><c>" yields null. With no params
        // minStrLength is negative, so the joined text is always returned.
        int minStrLength = delim.length() * (params.length - 1);
        String resStr = com.adventnet.iam.VO.concat(delim, params);
        return minStrLength == resStr.length() ? null : resStr; //No I18N
    }

	/**
     * Returns the contactId.
     *
     * @return long
     */
	public long getContactId() {
		return contactId;
	}

	/**
     * Sets the contactId.
     *
     * @param long
     */
	public void setcontactId(long contactId) {
		this.contactId = contactId;
	}

	/**
	 * Returns the Full Name of the contact.
	 * 
	 * @return String
	 */
	public String getFullName() {
		// Null parts are skipped and the result is trimmed, so a contact with no names returns "".
		return (((this.firstName != null ? this.firstName + " " : "")
				+ (this.middleName != null ? this.middleName + " " : "") + (this.lastName != null ? this.lastName
				: "")).trim());
	}
	
	/**
	 * Sets the Full Name of the contact.
	 * @param firstName String
	 * @param lastName String
	 */
	public void setFullName(String firstName, String lastName){
		// The middle name is left as it was.
		this.firstName = firstName;
		this.lastName = lastName;
	}

	/**
	 * Returns the name.
	 * 
	 * @return String
	 */
	public String getName() {
		return firstName;
	}

	/**
	 * Sets the name.
	 * 
	 * @param firstName
	 *            String
	 */
	public void setName(String firstName) {
		this.firstName = firstName;
	}


    /**
     * Returns the last name.
     *
     * @return String
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Sets the last name.
     *
     * @param lastName
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }


    /**
     * Returns the middle name.
     *
     * @return String
     */
    public String getMiddleName() {
        return middleName;
    }
    /**
     * Sets the middle name.
     *
     * @param middleName
     */
    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

	/**
	 * Returns the ZohoID of the User.
	 * 
	 * @return long
	 */
	public long getZohoID() {
		return zohoId;
	}

	/**
	 * Sets the ZohoID.
	 * 
	 * @param zohoId long
	 */
	public void setZohoID(long zohoId) {
		this.zohoId = zohoId;
	}

	/**
	 * Returns the nick name of the contact.
	 * 
	 * @return String
	 */
	public String getNickName() {
		return nickName;
	}

	/**
	 * Sets the nick name of the contact.
	 * 
	 * @param nickName
	 *            String
	 */
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * Returns the Skype Id of the contact.
	 * 
	 * @return String
	 */
	public String getSkypeId() {
		return skypeId;
	}

	/**
	 * Sets the Skype Id of the contact.
	 * 
	 * @param skypeId
	 *            String
	 */
	public void setSkypeId(String skypeId) {
		this.skypeId = skypeId;
	}

	/**
	 * Returns the Home address of the contact.
	 * 
	 * @return Address
	 */
	public Address getHomeAddress() {
		return homeAddress;
	}

	/**
	 * Sets the home address of the contact.
	 * 
	 * @param homeAddress
	 *            Address
	 */
	public void setHomeAddress(Address homeAddress) {
		this.homeAddress = homeAddress;
	}

	/**
	 * Returns the Work address of the contact.
	 * 
	 * @return Address
	 */
	public Address getWorkAddress() {
		return workAddress;
	}

	/**
	 * Sets the Work address of the contact.
	 * 
	 * @param workAddress
	 *            Address
	 */
	public void setWorkAddress(Address workAddress) {
		this.workAddress = workAddress;
	}

	/**
	 * Returns the Day part of the Birth date.
	 * 
	 * @return String
	 */
	public String getBirthday() {
		return birthday;
	}

	/**
	 * Sets the Day part of the Birth date of the contact.
	 * 
	 * @param birthday
	 *            String
	 */
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	/**
	 * Returns the Month part of the Birth date.
	 * 
	 * @return String
	 */
	public String getBirthMonth() {
		return birthmonth;
	}

	/**
	 * Sets the Birth Month of the contact.
	 * 
	 * @param birthmonth
	 *            String
	 */
	public void setBirthMonth(String birthmonth) {
		this.birthmonth = birthmonth;
	}

	/**
	 * Returns the Year part of the Birth date.
	 * 
	 * @return String
	 */
	public String getBirthYear() {
		return birthyear;
	}

	/**
	 * Sets the Birth Year of the contact.
	 * 
	 * @param birthyear
	 *            String
	 */
	public void setBirthYear(String birthyear) {
		this.birthyear = birthyear;
	}
    /**
     * Returns the Birth date string in the yyyy-mm-dd format. A field without a value is replaced by YY, MM or DD.
     *
     * @return String
     */
    public String getBirthDate() {
        return getBirthDateString();
    }


    /**
     * Sets the day, month and year parts of the Birth date.
     *
     * @param birthday   String
     * @param birthmonth String
     * @param birthyear  String
     */
    public void setBirthYear(String birthday, String birthmonth, String birthyear) {
        this.birthday = birthday;
        this.birthmonth = birthmonth;
        this.birthyear = birthyear;
    }

    private String getBirthDateString() {
        // Each blank or null part becomes a placeholder, and given parts are trimmed. For example,
        // year " 1990 " with no month or day gives "1990-MM-DD".
        return (((birthyear != null && !birthyear.trim().equals("")) ? birthyear.trim() : "YY") + "-"
                + ((birthmonth != null && !birthmonth.trim().equals("")) ? birthmonth.trim() : "MM") + "-"
                + ((birthday != null && !birthday.trim().equals("")) ? birthday.trim() : "DD"));
    }

    /**
     * Checks whether the contact has birth date or not.
     *
     * @return boolean
     */
    public boolean hasBirthDate() {
        // This tests only for null, so a blank part counts as present. isBirthDateEmpty uses
        // IAMUtil.isValid instead.
        return birthday != null || birthmonth != null || birthyear != null;
    }

    public String getBirthDate(String pattern) {
        try {
            // Any placeholder part makes the parse fail, and null is returned. For example,
            // "1990-07-DD" gives null. SimpleDateFormat is lenient by default, so "1990-13-01"
            // rolls over to January 1991. An invalid pattern throws from applyPattern, because
            // that is not caught.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date bDate = format.parse(getBirthDateString());
            format.applyPattern(pattern);
            return format.format(bDate);
        } catch (ParseException ex) {
            return null;
        }
    }
	/**
	 * Returns the biography of the contact.
	 * 
	 * @return String
	 */
	public String getBiography() {
		return biography;
	}

	/**
	 * Sets the biography of the contact.
	 * 
	 * @param biography
	 *            String
	 */
	public void setBiography(String biography) {
		this.biography = biography;
	}

	/**
	 * Returns the photo url details of the contact.
	 * 
	 * @return String
	 */
	public String getPhotoUrl() {
		return photoUrl;
	}

	/**
	 * Sets the photo url of the contact.
	 * 
	 * @param photoUrl
	 *            String
	 */
	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}
	
	@Override
	public Map<String, Object> getData() {		
        // The map is always filled with the same key set, null values included. Absent category
        // and property lists are written as "", not null.
        Map<String, Object> map = new HashMap<String, Object>(46);
		
		map.put("ZID", zid);
		map.put("CONTACT_ID",contactId);

		map.put("LOGIN_NAME", loginName);
		map.put("CONTACT_PRIMARY_EMAIL", getPrimaryEmail());
		// Emails are joined with "<cemls>", the separator initializeContactEmail splits on.
		map.put("CONTACT_EMAIL_IDS", VO.concatList("<cemls>", emails)); //No I18N
		map.put("CONTACT_EMAIL_ID", email);
		map.put("CONTACT_PREFIX", namePrefix);
		map.put("CONTACT_NAME", firstName);
		map.put("CONTACT_FIRSTNAME", firstName);
		map.put("CONTACT_MIDDLENAME", middleName);
		map.put("CONTACT_LASTNAME", lastName);
		map.put("CONTACT_SUFFIX", nameSuffix);
		map.put("CONTACT_ZUID", zohoId);
		map.put("CONTACT_STATUS", status);
		map.put("USAGE_COUNT", usageCount);
		map.put("CONTACT_NICKNAME", nickName);
		map.put("CONTACT_BIRTHDAY", birthday);
		map.put("CONTACT_BIRTHMONTH", birthmonth);
		map.put("CONTACT_BIRTHYEAR", birthyear);
		map.put("CONTACT_BIRTHDATE", birthdate);
		map.put("CONTACT_GENDER", gender);
		map.put("CONTACT_BIOGRAPHY", biography);
		map.put("CONTACT_PHOTOURL", photoUrl);
		map.put("CONTACT_LANGUAGE", language);
		map.put("CONTACT_TIMEZONE", timezone);
		map.put("CONTACT_TITLE", title);
		map.put("CONTACT_JOBTITLE", jobTitle);
		map.put("CONTACT_DESIGNATION", designation);
		map.put("CATEGORY_LIST", convertToString(categoryList));
		map.put("CONTACT_HOME_ADDRESS", homeStreetAddr);
		map.put("CONTACT_HOME_ADDRESS1", homeStreetAddr1);
		map.put("CONTACT_HOME_CITY", homeCity);
		map.put("CONTACT_HOME_COUNTRY", homeCountry);
		map.put("CONTACT_HOME_STATE", homeState);
		map.put("CONTACT_HOME_POSTALCODE", homePostalCode);
		map.put("CONTACT_WORK_ADDRESS", workStreetAddr);
		map.put("CONTACT_WORK_ADDRESS1", workStreetAddr1);
		map.put("CONTACT_WORK_CITY", workCity);
		map.put("CONTACT_WORK_COUNTRY", workCountry);
		map.put("CONTACT_WORK_STATE", workState);
		map.put("CONTACT_WORK_POSTALCODE", workPostalCode);
		map.put("CONTACT_WORK_COMPANY", companyName);
		map.put("WEB_URL_INFO", getWebURLsVO()); //No I18N
		map.put("PHONE_INFO", getPhoneNumbersVO()); //No I18N
		

		//For backward compatibility
		map.put("CONTACT_INFO", toInfoString()); //No I18N
		map.put("CREATED_TIME", getCreatedTime());
        map.put("PROPERTIES", convertToString(getProperties()));
		
		return map;
	}

	/**
	 * Sets the title of the User.
	 * 
	 * @param String title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Sets the Job title of the User.
	 * 
	 * @param String jobTitle
	 * 
	 */
	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	/**
	 * Sets the Designation of the User.
	 * 
	 * @param String designation
	 */
	public void setDesignation(String designation) {
		this.designation = designation;
	}

	/**
	 * Sets the Contact ID.
	 * 
	 * @param long id
	 */
	public void setContactId(long id) {
		contactId = id;
	}
	
	/**
	 * Returns the Title of the Contact.
	 * 
	 * @return String
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the Job title of the Contact.
	 * 
	 * @return String
	 */
	public String getJobTitle() {
		return jobTitle;
	}
	/**
     * Returns the Designation of the Contact.
     *
     * @return String
     */
	public String getDesignation() {
		return designation;
	}
	   /**
     * Sets the language.
     *
     * @param language String
     */
	public void setLanguage(String language) {
		this.language = language;
	}

    /**
     * Returns the language.
     *
     * @return s String
     */
	public String getLanguage() {
		return language;
	}
	
	/**
     * Sets the timezone.
     *
     * @param timezone String
     */
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

    /**
     * Returns the Timezone .
     *
     * @return s String
     */
	public String getTimezone() {
		return timezone;
	}

	/**
	 * Returns the first phone number of type PREFERRED.
	 * 
	 * @return String
	 */
	public String getPreferredNumber() {
		// "PREFERRED" is not one of the PHONE_ constants, so only entries added with that exact
		// type are found.
		ArrayList<String> list = getPhoneNumbers("PREFERRED");
		if (list == null || list.isEmpty()) {
			return null;
		}
		return list.get(0);
	}
	/**
	 * Returns Number of times this contact has been chosen for sharing. Can be A
	 * value between 0 to infinity.
	 * 
	 * @return long
	 */

	public long getUsageCount() {
		return usageCount;
	}

	/**
	 * Sets that how many times this contact has been chosen for sharing content
	 * 
	 * @param long
	 */

	public void setUsageCount(long usageCount) {
		this.usageCount = usageCount;
	}

	/**
	 * Sets the categories of the contacts.
	 * 
	 * @param categoryList
	 *            the categories
	 */
	public void setCategoryList(Properties categoryList) {
		this.categoryList = categoryList;
		// The field and the superclass data map are updated together so getData-independent
		// readers see the same categories.
		if (data == null) {
			data = new HashMap<String, Object>();
		}
		data.put("CATEGORY_LIST", convertToString(categoryList)); //No I18N
	}

	/**
	 * Method to add a new category to the list of categories associated with the
	 * contact.
	 * 
	 * @param id
	 *            the id
	 * @param name
	 *            the name
	 */
	public void addCategory(long id, String name) {
		if (categoryList == null) {
			categoryList = new Properties();
		}
		if (categoryList.containsKey("" + id)) { //No I18N
			return;
		}
		// Category keys are stored as decimal strings.
		categoryList.put("" + id, name); //No I18N
		if (data == null) {
			data = new HashMap<String, Object>();
		}
		data.put("CATEGORY_LIST", convertToString(categoryList)); //No I18N
	}

	/**
	 * Returns the category list that is associated with the contact.
	 * 
	 * @return Properties
	 */
	public Properties getCategoryList() {
		return categoryList;
	}

	/**
	 * Sets the status, NO_CHAT is represented by -10, INVITED_TO_ZOHO by -11,
	 * DELETE by -4, REMOVE by -5, PENDING by -1, REJECT by -2, REQACC by -3
	 * 
	 * @param status int
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Returns the status, NO_CHAT is represented by -10, INVITED_TO_ZOHO by
	 * -11, DELETE by -4, REMOVE by -5, PENDING by -1, REJECT by -2, REQACC by
	 * -3 online by 1 and offline by 0.
	 * 
	 * @return int
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Method to convert a String of name=value pairs to properties.
	 * 
	 * KEY1=VALUE ONE;KEY2=VALUE TWO;KEY3=VALUE THREE
	 * 
	 * KEY1, KEY2, KEY3 - Property Names
	 * 
	 * @param text
	 *            String
	 * @return Properties
	 */
	private Properties convertToProps(String text) {
		if (text == null || text.trim().equals("")) {
			return null;
		}
		// Only entries with exactly one '=' are kept. For example, "1=Work;2=Home" gives {1=Work,
		// 2=Home}, while "a=b=c" and "a=" (split drops the empty value) are dropped.
		String[] props = text.split(";");
		Properties p = new Properties();
		for (String prop : props) {
			if (prop == null || prop.trim().equals("")) {
				continue;
			}
			String[] pk = prop.split("=");
			if (pk.length == 2) {
				p.setProperty(pk[0], pk[1]);
			}
		}
		return p;
	}

	/**
	 * '=', ';' and "&amp;" are stripped from keys and values so the output re-parses with
	 * convertToProps. A null list gives "". Entry order follows Hashtable iteration, not
	 * insertion.
	 */
	private String convertToString(Properties categoryList) {
		if (categoryList == null) {
			return "";
		}
		Enumeration keys = categoryList.keys();
		StringBuilder b = new StringBuilder();

		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = categoryList.getProperty(key);
			b.append(removeEQandSEMI(key)).append('=')  //No I18N
					.append(removeEQandSEMI(value)).append(';'); //No I18N
		}
		return b.toString();
	}

	/**
	 * Gets the login name of the contact
	 * 
	 * @return String login name
	 */
	public String getLoginName() {
		return loginName;
	}

	/**
	 * Sets the login name of the contact.
	 * 
	 * @param loginName
	 *            String
	 */

	public void setLoginName(String loginName) {
		this.loginName = loginName;
		if (data == null) {
			data = new HashMap<String, Object>();
		}
		data.put("LOGIN_NAME", loginName); //No I18N
	}

	/**
	 * Gets the time, in which the contact has been created in the pool.
	 * 
	 * @return long
	 */
	public long getCreatedTime() {
		return createdTime;
	}

	/**
	 * Sets the time, in which the contact has been created in the pool.
	 * 
	 * @param long
	 */
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	/**
	 * Sets the gender M for male F for Female
	 * 
	 * @param gender
	 */
	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * Gets the gender M for male F for Female
	 * 
	 * @return gender
	 */
	public String getGender() {
		return gender;
	}
	/**
	 * Sets the namePrefix , prefix of the contact name, e.g :
	 * Mr,Mrs,Miss,Ms,Dr.
	 * 
	 * @param namePrefix
	 */
	public void setPrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	/**
	 * gets the namePrefix ,prefix of the contact name.This could be either
	 * Mr,Mrs,Miss,Ms,Dr.
	 * 
	 * @return namePrefix
	 */
	public String getPrefix() {
		return namePrefix;
	}
	/**
	 * sets the nameSuffix, eg : PhD, MCA..
	 * 
	 * @param nameSuffix
	 */
	public void setSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}

	/**
	 * gets the nameSuffix,eg: PhD, MCA
	 * 
	 * @return String
	 */
	public String getSuffix() {
		return nameSuffix;
	}

	/**
	 * This never returns null. A contact without phones gives an empty list.
	 */
	public ArrayList<String> getPhoneNumbers(String type) {
		ArrayList<String> phone = new ArrayList<String>();
		if (phoneList != null) {
			for (Phone p : phoneList) {
				if (p.getType().equals(type)) {
					phone.add(p.getNumber());
				}
			}
		}
		return phone;
	}

	/**
	 * This is the live list, and it may be null.
	 */
	public ArrayList<Phone> getPhoneNumbers() {
		return phoneList;
	}

	public ArrayList<WebURL> getWebURLs() {
		return webUrls;
	}

	public void setHomeStreetAddr(String homeStreetAddr) {
		this.homeStreetAddr = homeStreetAddr;
	}

	public String getHomeStreetAddr() {
		return homeStreetAddr;
	}
    public void setHomeStreetAddr1(String homeStreetAddr1) {
        this.homeStreetAddr1 = homeStreetAddr1;
    }

    public String getHomeStreetAddr1() {
        return homeStreetAddr1;
    }

	public void setHomeCity(String homeCity) {
		this.homeCity = homeCity;
	}

	public String getHomeCity() {
		return homeCity;
	}

	public void setHomeCountry(String homeCountry) {
		this.homeCountry = homeCountry;
	}

	public String getHomeCountry() {
		return homeCountry;
	}

	public void setHomeState(String homeState) {
		this.homeState = homeState;
	}

	public String getHomeState() {
		return homeState;
	}

	public void setHomePostalCode(String homePostalCode) {
		this.homePostalCode = homePostalCode;
	}

	public String getHomePostalCode() {
		return homePostalCode;
	}

	public void setWorkStreetAddr(String workStreetAddr) {
		this.workStreetAddr = workStreetAddr;
	}

	public String getWorkStreetAddr() {
		return workStreetAddr;
	}
    public void setWorkStreetAddr1(String workStreetAddr1) {
        this.workStreetAddr1 = workStreetAddr1;
    }

    public String getWorkStreetAddr1() {
        return workStreetAddr1;
    }

	public void setWorkCity(String workCity) {
		this.workCity = workCity;
	}

	public String getWorkCity() {
		return workCity;
	}

	public void setWorkCountry(String workCountry) {
		this.workCountry = workCountry;
	}

	public String getWorkCountry() {
		return workCountry;
	}

	public void setWorkState(String workState) {
		this.workState = workState;
	}

	public String getWorkState() {
		return workState;
	}

	public void setWorkPostalCode(String workPostalCode) {
		this.workPostalCode = workPostalCode;
	}

	public String getWorkPostalCode() {
		return workPostalCode;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyName() {
		return companyName;
	}

	/**
	 * Only entries whose isEmail holds are returned. A list with none of them gives null, not an
	 * empty list.
	 */
	public List<ContactEmail> getEmails() {
		if (emails == null) {
			return null;
		}
		ArrayList<ContactEmail> list = new ArrayList<ContactEmail>(emails
				.size());
		for (ContactEmail ce : emails) {
			if (ce.isEmail()) {
				list.add(ce);
			}
		}
		return list.isEmpty() ? null : list;
	}

	/**
	 * Returns the instant messaging Ids linked with this user contact
	 */
	public List<ContactEmail> getInstantMessageIDs() {
		if (emails == null) {
			return null;
		}
		ArrayList<ContactEmail> list = new ArrayList<ContactEmail>(emails
				.size());
		for (ContactEmail im : emails) {
			if (!im.isEmail()) {
				list.add(im);
			}
		}
		return list.isEmpty() ? null : list;
	}

	/**
	 * The comma-joined ids are cached in emailids, and only deleteEmail resets the cache. For
	 * example, a@x and b@y give "a@x,b@y". With no matching email the empty string is recomputed
	 * on every call.
	 */
	public String getEmailIds() {
		if (emailids.length() == 0 && emails != null) {
			for (ContactEmail ce : emails) {
				if (ce.isEmail()) {
					emailids += ce.getEmailId() + ","; //No I18N
				}
			}
			emailids = emailids.endsWith(",") ? emailids.substring(0, emailids //No I18N
					.length() - 1) : emailids;
		}
		return emailids;
	}

	/**
	 * This returns the first primary entry and skips null entries. It is null when emails is null
	 * or none is primary.
	 */
	public String getPrimaryEmail() {
        if (emails == null) {
            return null;
        }
        for (ContactEmail ce : emails) {
            if (ce == null) {
                continue;
            }
            if (ce.isPrimary()) {
                return ce.getEmailId();
            }
        }
        return null;
	}

	/**
	 * Adds new email to the user contact.
	 */
	public void addEmail(String emailId, int emailStatus, long contactZuid) {
		// The contactId and zid in effect at call time are used.
		ContactEmail ce = new ContactEmail(contactId, zid, emailId, emailStatus);
		ce.setContactZUID(contactZuid);
		addEmail(ce);
	}

	/**
	 * Adds new email to the user contact.
	 */
	public void addEmail(ContactEmail ce) {
		if (ce == null) {
			return;
		}
		// Duplicates are matched case-insensitively through getEmail. An id that fails
		// IAMUtil.isValid never counts as a duplicate.
		if (isEmailExists(ce.getEmailId())) {
			return;
		}
		if (emails == null) {
			emails = new ArrayList<ContactEmail>();
		}
		emails.add(ce);
	}

	/**
	 * Gets the userEmail object.
	 */
	public ContactEmail getEmail(String emailId) {
		if (emails != null && IAMUtil.isValid(emailId)) {
			for (ContactEmail ce : emails) {
                if (ce == null) {
                    continue;
                }
                if (emailId.equalsIgnoreCase(ce.getEmailId())) {
					return ce;
				}
			}
		}
		return null;
	}

	public boolean isEmailExists(String emailId) {
		return getEmail(emailId) != null;
	}
	public void addEmails(List<ContactEmail> ceList) {
		if (ceList == null || ceList.isEmpty()) {
			return;
		}
		if (emails == null) {
			emails = new ArrayList<ContactEmail>();
		}
		for (ContactEmail ce : ceList) {
			// Entries are checked against the list as it grows, so repeats within ceList are also
			// dropped.
			if (isEmailExists(ce.getEmailId())) {
				continue;
			}
			emails.add(ce);
		}
	}

	/**
	 * Removes an email from the UserContact object.
	 */
	public boolean deleteEmail(String email) {
		ContactEmail ce = getEmail(email);
		if (ce != null) {
			emailids = ""; // clearing the cache //No I18N
			// emails is non-null here, since getEmail found the entry in it.
			return emails.remove(ce);
		}
		return false;
	}

	public List<ContactEmail> getContactEmails() {
		return emails;
	}

	/**
	 * Returns the E-mail of the contact.
	 * 
	 * @return String
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Sets the E-mail of the contact.
	 * 
	 * @param email
	 *            String
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	public void addPhoneNumber(String type, String number) {
		// A type or number that fails IAMUtil.isValid is silently ignored.
		if (!IAMUtil.isValid(type) || !IAMUtil.isValid(number)) {
			return;
		}
		Phone p = new Phone(type, number);
		if (phoneList == null) {
			phoneList = new ArrayList<Phone>();
		}
		phoneList.add(p);
	}
	
	public void clearPhoneNumbers(){
		phoneList = null;
	}
	public void addWebURL(String type, String webUrl) {
		if (!IAMUtil.isValid(type) || !IAMUtil.isValid(webUrl)) {
			return;
		}
		WebURL web = new WebURL(type, webUrl);
		if (webUrls == null) {
			webUrls = new ArrayList<WebURL>();
		}
		webUrls.add(web);
	}
	public void clearWebURL(){
		webUrls = null;
	}
	public void initPhoneNumbers(String value) {
		// The list is replaced by an empty one even when value is null, dropping any numbers added
		// earlier.
		phoneList = new ArrayList<Phone>();
		if (value == null) {
			return;
		}
		// The format is "type<mob>number" entries joined by "<ph>". For example,
		// "HOME_ph<mob>123<ph>FAX_ph<mob>456" gives two phones.
		String[] args = value.split("<ph>"); //No I18N
		for (String arg : args) {
			phoneList.add(new Phone(arg));
		}
	}

	public String getPhoneNumbersVO() {
        // An empty list is returned as null, so PHONE_INFO is null rather than "".
        if (phoneList == null || phoneList.isEmpty()) {
            return null;
        }
        return VO.concatList("<ph>", phoneList);
	}

	/**
	 * For each phone or URL type, a later entry overwrites an earlier one, and the last status-7
	 * IM becomes skypeId. Types not listed below are not copied into the addresses.
	 */
	private void addBackwardCompatibilty() {
		homeAddress = new Address();

		homeAddress.setStreetAddr(this.homeStreetAddr);
		homeAddress.setCity(this.homeCity);
		homeAddress.setCountry(this.homeCountry);
		homeAddress.setState(this.homeState);
		homeAddress.setPostalCode(this.homePostalCode);

		workAddress = new Address();

		workAddress.setCompanyName(this.companyName);
		workAddress.setStreetAddr(this.workStreetAddr);
		workAddress.setCity(this.workCity);
		workAddress.setCountry(this.workCountry);
		workAddress.setState(this.workState);
		workAddress.setPostalCode(this.workPostalCode);

		List<ContactEmail> imList = getInstantMessageIDs();
		if (imList != null) {
			for (ContactEmail im : imList) {
				// status 7 marks a Skype id
				if (im.getStatus() == 7) {
					this.skypeId = im.getEmailId();
				}
			}
		}

		ArrayList<Phone> phoneNumbers = getPhoneNumbers();
		if (phoneNumbers != null) {
			for (Phone ph : phoneNumbers) {
				if (ph.getType().equals(PHONE_HOME)) {
					homeAddress.setPhone(ph.getNumber());
				} else if (ph.getType().equals(PHONE_MOBILE)) {
					homeAddress.setMobile(ph.getNumber());
				} else if (ph.getType().equals(PHONE_FAX)) {
					homeAddress.setFax(ph.getNumber());
				} else if (ph.getType().equals(PHONE_WORK)) {
					workAddress.setPhone(ph.getNumber());
				}
			}
		}

		ArrayList<WebURL> webUrlList = getWebURLs();
		if (webUrlList != null) {
			for (WebURL web : webUrlList) {
				if (web.getType().equals(WEB_HOME)) {
					homeAddress.setWebsiteUrl(web.getURL());
				} else if (web.getType().equals(WEB_BLOG)) {
					homeAddress.setBlogUrl(web.getURL());
				} else if (web.getType().equals(WEB_WORK)) {
					workAddress.setWebsiteUrl(web.getURL());
				}
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public void initializeContactEmail(Map map) {
		// The list is always replaced. Status 0 and 1 entries without a valid email id are
		// dropped, while other statuses are kept as parsed.
		emails = new ArrayList<ContactEmail>();
		String value = (String) map.get("CONTACT_EMAIL_IDS"); //No I18N
		if (value != null) {
			String[] args = value.split("<cemls>"); //No I18N
			for (String arg : args) {
				ContactEmail ce = new ContactEmail();
				ce.initialize(arg);
				// primary (0) and secondary (1) entries must hold a valid email id
				if ((ce.getStatus() == 0 || ce
						.getStatus() == 1)
						&& !IAMUtil.isValidEmailId(ce.getEmailId())) {
					continue;
				}
				emails.add(ce);
			}
		} else {
			// Without CONTACT_EMAIL_IDS, the EMAILS list object is kept as given, and it may be
			// null.
			emails = ((List) map.get("EMAILS"));
		}
	}

	public static class Phone {
        String number = null;
        String type = null;

        public Phone() {
        }
        /**
         * The value "MOBILE_ph<mob>98765" gives type MOBILE_ph and number 98765. Without "<mob>"
         * only the type is set.
         */
        public Phone(String value) {
            if (value != null) {
                String[] args = value.split("<mob>"); //No I18N
                if (args.length > 0) {
                    type = args[0];
                }
                if (args.length > 1) {
                    number = args[1];
                }
            }
        }
        public Phone(String type, String number) {
            this.number = number;
            this.type = type;
        }
        public String getNumber() {
            return number;
        }
        public String getType() {
            return type;
        }
        public void setNumber(String number) {
            this.number = number;
        }
        public void getType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return VO.concat("<mob>", type, number); //No I18N
        }
	}

	public void initWebURLs(String value) {
        webUrls = new ArrayList<WebURL>();
        if (value != null) {
            // The format is "type<url>address" entries joined by "<urls>". The list is replaced
            // even when value is null.
            String[] args = value.split("<urls>"); //No I18N
            for (String arg : args) {
                webUrls.add(new WebURL(arg));
            }
        }
	}

	public String getWebURLsVO() {
        // An empty list is returned as null, so WEB_URL_INFO is null rather than "".
        if (webUrls == null || webUrls.isEmpty()) {
            return null;
        }
        return VO.concatList("<urls>", webUrls); //No I18N
	}

	public static class WebURL {
        String url = null;
        String type = null;

        public WebURL() {
        }
        /**
         * The value "BLOG_web<url>b.example" gives type BLOG_web and URL b.example.
         */
        public WebURL(String value) {
            if (value != null) {
                String[] args = value.split("<url>"); //No I18N
                if (args.length > 0) {
                    type = args[0];
                }
                if (args.length > 1) {
                    url = args[1];
                }
            }
        }
        public WebURL(String type, String url) {
            this.type = type;
            this.url = url;
        }
        public String getURL() {
            return url;
        }
        public String getType() {
            return type;
        }
        public void setURL(String url) {
            this.url = url;
        }
        public void getType(String type) {
            this.type = type;
        }
        @Override
        public String toString() {
            return VO.concat("<url>", type, url); //No I18N
        }
	}

	public boolean isHomeAddressEmpty() {
		return isHomeAddressEmpty;
	}

	public boolean isWorkInfoEmpty() {
		return isWorkInfoEmpty;
	}
	public void clearEmails() {
		emails = null;
	}

	public long getZID() {
		return zid;
	}

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public void addProperty(String name, String value){
        if(properties == null) {
            properties = new Properties();
        }
        properties.put(name, value);
    }

    /**
     * Only CONTACT_DELETED (-15) counts here, not DELETE (-4).
     */
    public boolean isDeleted() {
        return this.status == CONTACT_DELETED;
    }

    public static String convertToText(Properties props){
        String toreturn = "";
        Enumeration keys = props.propertyNames();
        while(keys.hasMoreElements()){
            String name = (String)keys.nextElement();
            String value = props.getProperty(name);
            // A ';' inside a value is escaped as "\;", and the trailing ';' is dropped. For
            // example, {a=x;y} gives "a=x\;y".
            toreturn = toreturn+name+"="+(value.replace(";", "\\;"))+";";
        }
        return toreturn.endsWith(";") ? toreturn.substring(0, (toreturn.length()-1)) : toreturn;
    }

    private static String removeEQandSEMI(String str) {
        if (str == null) {
            return null;
        }
        // Besides ';' and '=', the literal sequence "&amp;" is removed.
        return str.replaceAll("&amp;", "").replaceAll(";", "").replaceAll("=", "");
    }

	@Override
    public void writeExternal(ObjectOutput out) throws IOException { //No I18N
        try {
            // The whole state goes out as one UTF string, so writeUTF throws
            // UTFDataFormatException when its encoding exceeds 65535 bytes. The stream is flushed
            // afterwards.
            out.writeUTF(toJSONString());
        } finally {
            try {
                out.flush();
            } catch (Exception e) {
            }
        }
	}

	@Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException { //No I18N
        // This reads back the single UTF string written by writeExternal. Any exception is logged
        // at WARNING and rethrown as an IOException.
        try {
            String jsonStr = in.readUTF();
            if (jsonStr !=null) {
                initializeJSON(jsonStr);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,null,e);
            throw new IOException(e);
        }
	}
    public boolean isBirthDateEmpty() {
        // Unlike hasBirthDate, blank parts count as empty here.
        return !IAMUtil.isValid(birthday) && !IAMUtil.isValid(birthmonth) && !IAMUtil.isValid(birthyear);
    }
    public boolean hasPhoneNumbers() {
        return phoneList != null && !phoneList.isEmpty();
    }

    public boolean hasWebURLs() {
        return webUrls != null && !webUrls.isEmpty();
    }

    public boolean isMutualContact() {
        // The statuses that are zero or higher are OFFLINE, ONLINE, INVISIBLE, BUSY and IDLE.
        // Every request or removal state is negative.
        return this.status>=0;
    }

    public boolean isSuggested() {
        return this.status == SUGGESTED;
    }

    public boolean isPending() {
        return this.status == PENDING;
    }
}
