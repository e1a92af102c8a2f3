/*
 * Holds one public group as a value object that moves between a column-keyed map and typed fields.
 * initialize reads the map into the fields and getData writes the fields back under the same keys,
 * so the two round-trip, including the owner object. Integer constants give the codes kept in the
 * membership, view and invitation fields, and PublicGroupMember reads the role and invitation
 * codes from here. Two groups are equal when their group names match, and hashCode uses the same
 * name.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublicGroup extends VO
{
	public PublicGroup(){
		
	}
	
	/**
	 * Codes for the active flag as stored under IS_ACTIVE; initialize treats only 1 as active.
	 */
	public static final int ACTIVE=1;
	public static final int INACTIVE=0;
	
	/**
	 * Codes for the membership field; its default of 0 equals CLOSED.
	 */
	public static final int CLOSED=0;
	public static final int OPEN=1;
	public static final int MODERATED=2;
	
	/**
	 * Codes for viewMembers, the level that decides who may see or list the group's members.
	 */
	public static final int OWNERS_ONLY = 0;
	public static final int MEMBERS_ONLY = 1;
	public static final int ORG_ONLY = 2;
	public static final int ALL = 3;
	
	/**
	 * Member role codes; PublicGroupMember.isModerator accepts both GROUP_MODERATOR and
	 * GROUP_OWNER, so an owner also counts as a moderator.
	 */
	public static final int GROUP_OWNER = 1;
	public static final int GROUP_MODERATOR = 2;
	public static final int NONE = 0;

	/**
	 * Invitation states; PublicGroupMember.isRejected tests its confirmation code against
	 * INVITATION_REJECTED, and its setter only writes 1 or 0.
	 */
	public static final int INVITATION_PENDING = 0;
	public static final int INVITATION_ACCEPTED = 1;
	public static final int INVITATION_REJECTED = 2;

	/**
	 * -1 marks an id, time or count that was never loaded; getData writes these back as -1, except
	 * createdTime, which it leaves out.
	 */
	private long ZGID = -1;
	private String groupName = null;
	private String displayName = null;
	private String description = null;
	private String topic = null;
	private int membership = 0; //Refers OPEN/CLOSED/MODERATED... joining a group
	private int viewMembers = 0;//Refers various levels of viewing/listing of group members
	private int sharePermission = 0;//Refers various aspects of sharing permission
	private int viewPermission = 1;//Refers if the resources are public or private
	private boolean isActive = true;
	private long createdTime = -1;
	private long memberCount = -1;
	/**
	 * Filled only from the GROUPOWNER entry or from an owner list in the map; there is no setter.
	 */
	private PublicGroupMember groupOwner = null;
	
	
	public PublicGroup( long ZGID, String groupName, String description){
		super();
		this.ZGID=ZGID;
		this.groupName=groupName;
		this.description=description;
	}

	public PublicGroup( Map<String, Object> data){
		super(data);
		initialize(data);
	}
	
	@Override
	public void initialize(Map<String, Object> condition){
		super.initialize(condition);
		
		if( condition.get("ZGID") != null )
			this.ZGID = getLong(condition.get("ZGID"));
		if( condition.get("GROUP_NAME") != null ){
			this.groupName = (String)condition.get("GROUP_NAME");
		}
		if( condition.get("DISPLAY_NAME") != null ){
			this.displayName = (String)condition.get("DISPLAY_NAME");
		}
		if( condition.get("TOPIC") != null ){
			this.topic = (String)condition.get("TOPIC");
		}
		if( condition.get("GROUP_DESCRIPTION") != null ){
			this.description = (String)condition.get("GROUP_DESCRIPTION");
		}
		if( condition.get("IS_ACTIVE") != null ){
			this.isActive = (getInteger(condition.get("IS_ACTIVE")) == 1)?true:false;
		}
		if( condition.get("MEMBERSHIP") != null ){
			this.membership = getInteger(condition.get("MEMBERSHIP"));
		}
		if( condition.get("VIEW_MEMBERS") != null ){
			this.viewMembers = getInteger(condition.get("VIEW_MEMBERS"));
		}
		if( condition.get("SHARE_PERMISSION") != null ){
			this.sharePermission = getInteger(condition.get("SHARE_PERMISSION"));
		}
		if( condition.get("VIEW_PERMISSION") != null ){
			this.viewPermission = getInteger(condition.get("VIEW_PERMISSION"));
		}
		// If getLong throws NumberFormatException, the time is reset to -1 and loading goes on.
		try {
			if( condition.get("CREATED_TIME") != null ){
				this.createdTime = getLong(condition.get("CREATED_TIME"));
			}
		}catch(NumberFormatException nfe){
			this.createdTime = -1;
		}
		if( condition.get("GROUPMEMBERSCOUNT") != null ){
			this.memberCount = getLong(condition.get("GROUPMEMBERSCOUNT"));
		}
		// A GROUPOWNER key wins even when its value is null. Otherwise a list stored under
		// PublicGroupMember's class name supplies the owner as its first entry, so that list must
		// not be empty. With neither key present the owner is cleared, unlike the other fields,
		// which are left as they were.
		if(condition.containsKey("GROUPOWNER")){
			this.groupOwner = (PublicGroupMember)condition.get("GROUPOWNER");
		}else if(condition.containsKey(PublicGroupMember.class.getName())){
			List<PublicGroupMember> ownerList = (List<PublicGroupMember>)condition.get(PublicGroupMember.class.getName());
			this.groupOwner = ownerList.get(0);
		}else{
			this.groupOwner = null;
		}
	}

	@Override
	public Map<String, Object> getData(){
		Map<String, Object> member = new HashMap<String, Object>();
		
		member.put("ZGID", ZGID);
		member.put("GROUP_NAME", groupName);
		member.put("DISPLAY_NAME", displayName);
		member.put("TOPIC", topic);
		member.put("GROUP_DESCRIPTION", description);
		// Stored as 1 or 0 so that initialize, which checks for 1, reads the same flag back.
		member.put("IS_ACTIVE", (isActive)?1:0);
		member.put("MEMBERSHIP",membership);
		member.put("VIEW_MEMBERS", viewMembers);
		member.put("SHARE_PERMISSION", sharePermission);
		member.put("VIEW_PERMISSION", viewPermission);
		
		// Omitted when unset, so feeding this map to initialize keeps the target's own
		// createdTime.
		if( createdTime != -1 ){
			member.put("CREATED_TIME", createdTime);
		}
		member.put("GROUPMEMBERSCOUNT", memberCount);
		member.put("GROUPOWNER", groupOwner);
		return member;
	}
	
	/**
	 * Compares group names only; the id and the other fields play no part. The other group's name
	 * is dereferenced, so it should be non-null.
	 */
	public boolean equals(Object domainObj){
		return ((domainObj instanceof PublicGroup)
			&&(domainObj!=null)
			&&(domainObj instanceof PublicGroup)
			&&(((PublicGroup)domainObj).getGroupName().equals(getGroupName())));
	}

	@Override
	public int hashCode(){
		// Uses the same name as equals, with 0 for a null name, so equal groups share a hash code.
		return (groupName == null) ? 0 : groupName.hashCode();
	}
	
	public static void main(String[] args){
	}
	
	public String getGroupName() {return groupName;}
	public void setGroupName(String groupName) {this.groupName = groupName;}
	
	public String getDescription() {return description;}
	public void setDescription(String description) {this.description = description;}

	public String getTopic() {return topic;}
	public void setTopic(String topic) {this.topic=topic;}
	
	public int getMembership() {return membership;}
	public void setMembership(int membership) {this.membership=membership;}

	public int getViewMembers(){return this.viewMembers;}
	public void setViewMembers(int viewMembers){this.viewMembers = viewMembers;}
	
	public int getSharePermission() {return sharePermission;}
	public void setSharePermission(int shareResources) {this.sharePermission=shareResources;}

	public int getViewPermission() {return viewPermission;}
	public void setViewPermission(int viewResources) {this.viewPermission=viewResources;}
	
	public boolean isActive() {return isActive;}
	public void setActive(boolean isActive) {this.isActive=isActive;}

	public long getZGID(){	return ZGID;	}
	public void setZGID( long ZGID ){	this.ZGID = ZGID;	}
	
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
	
	public PublicGroupMember getOwner(){
		return groupOwner;
	}

	public long getMemberCount(){
		return this.memberCount;
	}

	/**
	 * Returns -1 when no owner is loaded; otherwise the owner's boxed ZUID is unboxed to long.
	 */
	public long getGroupOwnerZUID(){
		if(this.groupOwner != null){
			return this.groupOwner.getZUID();
		}
		return -1;
	}
}
