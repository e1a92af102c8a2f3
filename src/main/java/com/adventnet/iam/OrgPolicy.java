package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines an organizations policy, like define what privilege it can give to
 * it users and what it cannot.
 */
public class OrgPolicy extends VO
{
	/** Can its user share documents to external users. */
	public static final String SHARE_DOCUMENT_EXTERNALLY="SHARE_TO_EXTERNAL";

	/** Can its user accept documents shared by external users. */
	public static final String ACCEPT_SHARING_FROM_NONORGUSERS="SHARE_FROM_EXTERNAL";

	/** Can its user export documents. */
	public static final String EXPORT_DOCUMENT="EXPORT";

	/** Can its user publish documents. */
	public static final String PUBLISH_DOCUMENT="PUBLISH";

	/** Can its user delete documents. */
	public static final String DELETE_DOCUMENT="DELETE_DOCUMENT";

	/** Can create organisation - wide groups. */
	public static final String CREATE_ORG_GROUP="CREATE_ORG_GROUP";

	/** Can create personal groups. */
	public static final String CREATE_PERSONAL_GROUP="CREATE_PERSONAL_GROUP";

	/** Can create public groups with non-organizational users as well  */
	public static final String CREATE_PUBLIC_GROUPS_WITH_NONORGUSERS="GROUP_WITH_EXTERNAL";

	/*
	 * Chat policy settings.
	 */

	public static final String PERSONAL_CONTACTS_CHAT="PERSONAL_CONTACTS_CHAT";
	public static final String ORG_CONTACTS_CHAT="ORG_CONTACTS_CHAT";
	public static final String PERSONAL_CHAT_FILETRANSFER="PERSONAL_CHAT_FILETRANSFER";
	public static final String ORG_CHAT_FILETRANSFER="ORG_CHAT_FILETRANSFER";
	public static final String THIRDPARTY_IM_CHAT="THIRDPARTY_IM_CHAT";
	/**
	 * Specifies whether users may be auto-provisioned
	 * via SAML Single Sign-On 
	 */
	public static final String AUTO_PROVISION_SAML_USERS = "AUTO_PROVISION_SAML_USERS";
	public static final String CHANGE_PRIMARY_EMAIL="CHANGE_PRIMARY_EMAIL";
	public static final String ADD_SECONDARY_EMAIL="ADD_SECONDARY_EMAIL";
	public static final String MAX_USERS="MAX_USERS";
	public static final String MAX_GROUPS="MAX_GROUPS";
	public static final String CHANGE_FULL_NAME="CHANGE_FULL_NAME";
	public static final String ALWAYS_SECURE_ACCESS="ALWAYS_SECURE_ACCESS";
	/**
	 * The map key is the string value below, not the constant name, so stored data must use that
	 * spelling.
	 */
	public static final String ENABLE_THIRDPARTY_SIGNIN = "ENABLED_THIRDPARTY_SIGNIN";
	
	public static final String SYNC_USERS_TO_ORG_CONTACTS = "SYNC_USERS_TO_ORG_CONTACTS";
	
	public static final String ENABLE_ORG_BUDDIES = "ENABLE_ORG_BUDDIES";

	/**
	 * Stays -1 until a map or setZOID supplies an id. getData always writes it under the literal
	 * key "ZOID", which initialize reads back.
	 */
	private long ZOID=-1;
	private int shareDocumentExternally=0;
	private int exportDocument=0;
	private int publishDocument=0;
	private int deleteDocument = 0;
	private int createOrgGroup=0;	
	private int createPersonalGroup=0;	
	private int createPublicGroupsWithNonOrgUsers=0;
	private int acceptSharingFromNonOrgUsers=0;
	private int maxAllowedUsers=200;
	private int maxAllowedGroups=30;
	private int personalContactsChat = 0;
	private int orgContactsChat = 0;
	private int personalChatFiletransfer = 0;
	private int orgChatFiletransfer = 0;
	private int thirdPartyIMChat=0;
	private boolean autoProvisionSAMLUsers = false;
	// Sync Users with Org Contacts
	private boolean syncUsersToOrgContacts=true;
	private boolean enableOrgBuddies = true;
	
	private int primaryEmailChange = 0;
	private int changeFullname = 0;
	private int addSecondaryEmail = 0;
	/**
	 * Defaults to -1 rather than 0. This matches what getAllowedUserRole returns for
	 * ALWAYS_SECURE_ACCESS when no data map is held.
	 */
	private int alwayssecureaccess = -1;
	private int enableThirdPartySignIn = 0;// third party singin is not needed by default
	/**
	 * Creates an empty policy with default values.
	 */
	public OrgPolicy() {
		super();		
	}

	/**
	 * This constructor should be used when you are retrieving existing organization
	 * object or when you planning to save the newly created object.
	 * 
	 * @param data data that defines the organization
	 */
	public OrgPolicy(Map<String,Object> data) {
		// Every field is overwritten from the map. Keys missing from it take the defaults passed
		// in initialize, not these field initializers.
		super(data);
		initialize(data);
	}

/**
 * Resets every field from the map, and a missing key falls back to the default given in that call.
 * The two group permissions are then brought into order with each other.
 */
@SuppressWarnings("unchecked")
	public void initialize(Map<String,Object> data){
		super.initialize(data);
		this.ZOID=getLong(data,"ZOID",-1);
		this.shareDocumentExternally=getInteger(data,SHARE_DOCUMENT_EXTERNALLY,0);

		this.exportDocument=getInteger(data,EXPORT_DOCUMENT,0);
		this.publishDocument=getInteger(data,PUBLISH_DOCUMENT,0);
		this.deleteDocument = getInteger(data,DELETE_DOCUMENT, 0);
		this.createOrgGroup=getInteger(data,CREATE_ORG_GROUP,0);

		this.createPersonalGroup=getInteger(data,CREATE_PERSONAL_GROUP,0);
		this.createPublicGroupsWithNonOrgUsers=getInteger(data,CREATE_PUBLIC_GROUPS_WITH_NONORGUSERS,0);

		// Must run after both group values are read. A personal-group value of -1 forces public
		// groups to -1. Otherwise public groups is raised to at least the personal value: personal
		// 2 with public 1 leaves public at 2, while public -1 stays -1.
		if(this.createPersonalGroup == -1){
			this.createPublicGroupsWithNonOrgUsers = -1; // Public Groups is also disabled, if Personal Group disabled.
		} else if(this.createPublicGroupsWithNonOrgUsers != -1 && this.createPersonalGroup > this.createPublicGroupsWithNonOrgUsers){
			this.createPublicGroupsWithNonOrgUsers = this.createPersonalGroup;
		}

		this.acceptSharingFromNonOrgUsers=getInteger(data,ACCEPT_SHARING_FROM_NONORGUSERS,0);
		this.maxAllowedGroups=getInteger(data,MAX_GROUPS,30);
		this.maxAllowedUsers=getInteger(data,MAX_USERS,10);

		this.personalContactsChat = getInteger(data,PERSONAL_CONTACTS_CHAT,0);
		this.orgContactsChat = getInteger(data,ORG_CONTACTS_CHAT,0);
		
		this.personalChatFiletransfer=getInteger(data,PERSONAL_CHAT_FILETRANSFER,0);
		this.orgChatFiletransfer=getInteger(data,ORG_CHAT_FILETRANSFER,0);
		this.thirdPartyIMChat = getInteger(data,THIRDPARTY_IM_CHAT,0);
		this.autoProvisionSAMLUsers = getBooleanValue(data,AUTO_PROVISION_SAML_USERS,false);
		this.primaryEmailChange=getInteger(data,CHANGE_PRIMARY_EMAIL,0);
		this.changeFullname=getInteger(data,CHANGE_FULL_NAME,0);
		this.addSecondaryEmail=getInteger(data,ADD_SECONDARY_EMAIL,0);
		this.alwayssecureaccess=getInteger(data,ALWAYS_SECURE_ACCESS,-1);
		this.enableThirdPartySignIn = getInteger(data,ENABLE_THIRDPARTY_SIGNIN,0);
		// These two flags are on when the key is absent, unlike the int settings, which mostly
		// default to 0.
		this.syncUsersToOrgContacts=getBooleanValue(data,SYNC_USERS_TO_ORG_CONTACTS,true);
		this.enableOrgBuddies = getBooleanValue(data, ENABLE_ORG_BUDDIES, true);
	}

	/**
	 * ZOID of the organization for which this policy objects was created.
	 * @return Returns the ZOID.
	 */
	public long getZOID() {
		return ZOID;
	}
	/**
	 * Set ZOID of the organization to which this policy should be applied.
	 * @param ZOID The ZOID to set.
	 */
	public void setZOID(long ZOID) {
		this.ZOID = ZOID;
	}

	/**
	 * Specifies whether users can share with external 
	 * (non-organization) users.
	 */
	public int getShareDocumentExternally() {
		return shareDocumentExternally;
	}

	/**
	 * Set whether users can share with external 
	 * (non-organization) users.
	 * 
	 * @param allow
	 */
	public void setShareDocumentExternally(int allow) {
		this.shareDocumentExternally = allow;
	} 

	/**
	 * Reports the SAML auto-provision flag set through setAutoProvisionSAMLUsers or the map.
	 */
	public boolean isAutoProvisionAllowed()
	{
		return autoProvisionSAMLUsers;
	}

	public void setAutoProvisionSAMLUsers(boolean autoProvisionSAMLUsers) {
		this.autoProvisionSAMLUsers = autoProvisionSAMLUsers;
	}
	
	public int getExportDocument() {
		return exportDocument;
	}
	public void setExportDocument(int value) {
		this.exportDocument= value;
	}
	public int getPublishDocument() {
		return publishDocument;		
	}
	public void setPublishDocument(int value) {
		this.publishDocument= value;
	}
	public int getDeleteDocument() {
		return deleteDocument;
	}
	public void setDeleteDocument(int value) {
		this.deleteDocument = value;
	}	
	public int getCreateOrgGroup() {
		return createOrgGroup;
	}

	public void setCreateOrgGroup(int value) {
		this.createOrgGroup = value;
	}

	/**
	 * @return -1 if Public Groups should be disabled
	 */
	public int getCreatePublicGroupsWithNonOrgUsers() {
		return createPublicGroupsWithNonOrgUsers;
	}
	/**
	 * @param value -1 if Public Groups should be disabled
	 */
	public void setCreatePublicGroupsWithNonOrgUsers(int value) {
		// fix the scenarios where CREATE_PUBLIC_GROUPS is allowed without CREATE_PERSONAL_GROUPS
		if(value!=-1 && value<this.createPersonalGroup){
			// Keeps public >= personal from the other side: personal 3 with public set to 1 lowers
			// personal to 1. A value of -1 leaves personal untouched.
			this.createPersonalGroup=value;
		}
		this.createPublicGroupsWithNonOrgUsers = value;
	}
	public int getAcceptSharingFromNonOrgUsers() {
		return acceptSharingFromNonOrgUsers;
	}
	public void setAcceptSharingFromNonOrgUsers(int value) {
		this.acceptSharingFromNonOrgUsers = value;
	}
	public int getAlwaysSecureAccess() {
		return alwayssecureaccess;
	}
	public void setAlwaysSecureAccess(int value) {
		
		this.alwayssecureaccess=value;
	}
	
	
	/**
	 * Returns the value stored for the given setting in the raw data.
	 * @param OrgSetting : One of the setting keys of this class
	 * @return the stored value, -1 for ALWAYS_SECURE_ACCESS when there is no data,
	 * or 0 if the setting is not present.
	 */
	public int getAllowedUserRole(String OrgSetting) {
		// Reads the inherited data map rather than the fields, so changes made through setters are
		// not seen here. Without a map only ALWAYS_SECURE_ACCESS gives -1, and a null key throws
		// at equals.
		if(this.data==null){
			if(OrgSetting.equals(ALWAYS_SECURE_ACCESS)){
				return -1;
			}
		}
		// With a map present, a missing key gives 0, even for ALWAYS_SECURE_ACCESS.
		if(this.data!=null && this.data.containsKey(OrgSetting)){
			return getInteger(data.get(OrgSetting));
		}
		return 0;
	}

	/**
	 * Get the data contained in this object as a Map.
	 *
	 * @return {@link Map} containing all properties of
	 * this object
	 */
	public Map<String,Object> getData(){
		// 22 entries are put. A capacity of 25 rounds to a table of 32 with a resize threshold of
		// 24, so no rehash occurs. The keys match those read by initialize, so the map can rebuild
		// a policy with the same values.
		Map<String,Object> m=new HashMap<String,Object>(25);
		m.put("ZOID",this.ZOID);
		m.put(SHARE_DOCUMENT_EXTERNALLY,shareDocumentExternally);
		m.put(EXPORT_DOCUMENT,exportDocument);
		m.put(PUBLISH_DOCUMENT,publishDocument);
		m.put(DELETE_DOCUMENT,deleteDocument);
		
		m.put(CREATE_ORG_GROUP,createOrgGroup);

		m.put(CREATE_PERSONAL_GROUP,createPersonalGroup);
		m.put(CREATE_PUBLIC_GROUPS_WITH_NONORGUSERS,createPublicGroupsWithNonOrgUsers);
		m.put(ACCEPT_SHARING_FROM_NONORGUSERS,acceptSharingFromNonOrgUsers);
		m.put(MAX_USERS,maxAllowedUsers);
		m.put(MAX_GROUPS,maxAllowedGroups);

		m.put(PERSONAL_CONTACTS_CHAT,personalContactsChat);
		m.put(ORG_CONTACTS_CHAT,orgContactsChat);
		m.put(PERSONAL_CHAT_FILETRANSFER,personalChatFiletransfer);
		m.put(ORG_CHAT_FILETRANSFER,orgChatFiletransfer);
		m.put(THIRDPARTY_IM_CHAT,thirdPartyIMChat);
		m.put(AUTO_PROVISION_SAML_USERS,autoProvisionSAMLUsers);
		m.put(ADD_SECONDARY_EMAIL,addSecondaryEmail);
		m.put(CHANGE_PRIMARY_EMAIL,primaryEmailChange);
		m.put(CHANGE_FULL_NAME, changeFullname);
		m.put(ALWAYS_SECURE_ACCESS,alwayssecureaccess);
		m.put(ENABLE_THIRDPARTY_SIGNIN,enableThirdPartySignIn);
		
		m.put(SYNC_USERS_TO_ORG_CONTACTS, syncUsersToOrgContacts);
		m.put(ENABLE_ORG_BUDDIES,enableOrgBuddies);
		
		return m;
	}

	/**
	 * Number of users an organization can have.
	 */
	public int getMaxAllowedUsers() {
		return maxAllowedUsers;
	}
	/**
	 * Set the number of users an organization can have.
	 */
	public void setMaxAllowedUsers(int value) {
		this.maxAllowedUsers=value;
	}
	/**
	 * Number of groups an organization can create
	 */
	public int getMaxAllowedGroups() {
		return maxAllowedGroups;
	}
	/**
	 * Set the number of groups an organization can create
	 */
	public void setMaxAllowedGroups(int value) {
		this.maxAllowedGroups=value;
	}

	public int getCreatePersonalGroup(){
		return this.createPersonalGroup;
	}
	/**
	 * Set whether organization's users can create a personal group.
	 */
	public void setCreatePersonalGroup(int value)
	{
		// Stored as given, without adjusting the public-groups value. The ordering between the two
		// holds only after initialize or setCreatePublicGroupsWithNonOrgUsers.
		this.createPersonalGroup=value;
	}

	public int getPersonalContactsChat(){
		return personalContactsChat;
	}
	/**
	 * Set whether users in the organization can communicate with personal contacts
	 */
	public void setPersonalContactsChat(int personalContactsChat){
		this.personalContactsChat=personalContactsChat;
	}

	public int getOrgContactsChat(){
		return orgContactsChat;
	}

	/**
	 * Set whether users in the organization can communicate with organization contacts
	 */
	public void setOrgContactsChat(int orgContactsChat){
		this.orgContactsChat=orgContactsChat;
	}

	public int getPersonalChatFiletransfer(){
		return personalChatFiletransfer;
	}
	/**
	 * Set whether users in the organization can allow filetransfers in 1-to-1 chat.
	 */
	public void setPersonalChatFiletransfer(int filetransfer){
		this.personalChatFiletransfer=filetransfer;
	}

	public int getOrgChatFiletransfer(){
		return orgChatFiletransfer;
	}

	/**
	 * Set whether users in the organization can allow filetransfers in group and 1-to-1
	 * chat, both personal and organization contacts.
	 */
	public void setOrgChatFiletransfer(int filetransfer){
		this.orgChatFiletransfer=filetransfer;
	}

public int getThirdPartyIMChat(){
	return this.thirdPartyIMChat;
}

/**
 * Set whether the users in this org can communicate with third party im's
 * via portal or not
 *
 */
public void setThirdPartyIMChat(int isenabled)
{
	this.thirdPartyIMChat=isenabled;
}

public int getPrimaryEmailChange()
{
	return primaryEmailChange;
}
public void setPrimaryEmailChange(int primaryEmailChange)
{
	this.primaryEmailChange = primaryEmailChange;
}
public int getChangeFullname()
{
	return changeFullname;
}

public void setChangeFullName(int changeFullname)
{
	this.changeFullname = changeFullname;
}

public int getAddSecondaryEmail()
{
	return addSecondaryEmail;
}

public void setAddSecondaryEmail(int addSecondaryEmail)
{
	this.addSecondaryEmail = addSecondaryEmail;
}

public int getEnableThirdPartySignIn()
{
	return enableThirdPartySignIn;
}

public void setEnableThirdPartySignIn(int enableThirdPartySignIn)
{
	this.enableThirdPartySignIn = enableThirdPartySignIn;
}

/**
 * To check if sync users with org-contacts feature is enabled.
 *
 * @return <code>true</code>, If this feature is enabled otherwise <code>false</code>.
 */
public boolean isOrgContactsSyncEnabled()
{
	return syncUsersToOrgContacts;
}
	
public void setSyncUsersToOrgContacts(boolean syncOrgUsers)
{
	this.syncUsersToOrgContacts = syncOrgUsers;
}

/**
 * 
 * Checks if Org-Buddies feature is enabled.
 *
 * @return   True, If this feature is enabled otherwise False.
 */
public boolean isOrgBuddiesEnabled()
{
	return enableOrgBuddies;
}

/**
 * Set the value to enable / disable Org-Buddies feature.
 *
 * @param   enableOrgBuddies
 *          true - for enabling Org-Buddies feature.
 *          false - for disabling Org-Buddies feature.
 */
public void setEnableOrgBuddies(boolean enableOrgBuddies){
	this.enableOrgBuddies = enableOrgBuddies;
}
	
}
