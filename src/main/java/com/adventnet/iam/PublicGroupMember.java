/*
 * Holds one user's membership in a public group: both ids, names, and the owner, moderator, active
 * and confirmed flags as int codes, where -1 means not loaded. A member can be built from its
 * fields, from a column-keyed map through initialize, or as an invited person known only by email.
 * Its boolean accessors turn the codes into yes/no answers using PublicGroup's constants. Members
 * are equal when their ZUIDs match.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

public class PublicGroupMember extends VO
{
	private long ZGID = -1;
	private long ZUID = -1;
	private String userName = null;
	private String displayName = null;
	private String fullName = null;
	private int isOwner = -1;
	private int isModerator = -1;
	private int isActive = -1;
	private int isConfirmed = -1;
	private long createdTime = -1;

	public PublicGroupMember(){
		
	}

	public PublicGroupMember( long zuid, long zgid, String userName, String displayName, String fullName, int owner, int moderator, int active, int confirmed ) {
		this.ZUID = zuid;
		this.ZGID = zgid;
		this.userName = userName;
		this.displayName = displayName;
		this.fullName = fullName;
		this.isOwner = owner;
		this.isModerator = moderator;
		this.isActive = active;
		this.isConfirmed = confirmed;
	}
	
	public PublicGroupMember( Map<String, Object> data){
		super(data);
		initialize(data);
	}

	@Override
	public void initialize(Map<String, Object> condition){
		super.initialize(condition);
		
		ZGID = getLong(condition.get("ZGID"));
		ZUID = getLong(condition.get("ZUID"));
		userName = (String)condition.get("EMAIL_ID");
		displayName = (String)condition.get("DISPLAY_NAME");
		fullName = (String)condition.get("FULL_NAME");
		isOwner = getInteger(condition,"IS_OWNER", -1);
		isModerator = getInteger(condition,"IS_MODERATOR", -1);
		isActive = getInteger(condition,"IS_ACTIVE", -1);
		isConfirmed = getInteger(condition,"IS_CONFIRMED", -1);
		createdTime = getLong(condition,"CREATED_TIME", -1);
	}

	/**
	 * Passes null as the user name; only the map path or the nine-argument form sets it.
	 */
	public PublicGroupMember( long zuid, long zgid, String displayName, String fullName, int owner, int moderator, int active, int confirmed ) {
		this(zuid,zgid,null,displayName,fullName,owner,moderator,active,confirmed);
	}
	
	/**
	 * Builds an invited member who has no user id. ZUID is -1, the email serves as user, display
	 * and full name, and the confirmed code is 0, which matches INVITATION_PENDING. Other flags
	 * stay at -1.
	 */
	public PublicGroupMember( long zgid, String emailId, long createdTime ){
		Map<String, Object> yetToJoinMember = new HashMap<String, Object>();
		yetToJoinMember.put("ZGID", zgid);
		yetToJoinMember.put("ZUID", -1);
		yetToJoinMember.put("EMAIL_ID", emailId);
		yetToJoinMember.put("DISPLAY_NAME", emailId);
		yetToJoinMember.put("FULL_NAME", emailId);
		yetToJoinMember.put("IS_CONFIRMED", 0);
		yetToJoinMember.put("CREATED_TIME", createdTime);
		initialize(yetToJoinMember);
	}
	
	/**
	 * Compares the boxed ZUIDs with equals, so two invited members, both with ZUID -1, are equal
	 * to each other.
	 */
	public boolean equals(Object domainObj){
		return ((domainObj instanceof PublicGroupMember)
			&&(domainObj!=null)
			&&(domainObj instanceof PublicGroupMember)
			&&(((PublicGroupMember)domainObj).getZUID().equals(getZUID())));
	}

	@Override
	public int hashCode(){
		// Hashes the same ZUID that equals compares.
		return getZUID().hashCode();
	}

	public boolean isOwner() { return (isOwner==1); }
	public void setOwner( boolean isOwner){	this.isOwner = (isOwner)?1:0;	}
	
	/**
	 * True for code 2 (moderator) and code 1 (owner). setModerator(false) stores 0, which equals
	 * PublicGroup.NONE.
	 */
	public boolean isModerator() { return (isModerator==PublicGroup.GROUP_MODERATOR||isModerator==PublicGroup.GROUP_OWNER);	}
	public void setModerator(boolean isModerator){	this.isModerator = (isModerator)?PublicGroup.GROUP_MODERATOR:0; }
	
	public boolean isActive() { return (isActive==1); }
	public void setActive( boolean isActive){	this.isActive = (isActive)?1:0;	}

	/**
	 * The confirmed code has three outcomes: 1 confirmed, 2 rejected, and 0 or -1 for neither. The
	 * setter only writes 1 or 0, so rejection comes only from loaded data.
	 */
	public boolean isConfirmed() { return (isConfirmed==1); }
	public boolean isRejected(){ return (isConfirmed==PublicGroup.INVITATION_REJECTED); }	
	public void setConfirmed( boolean isConfirmed){	this.isConfirmed = (isConfirmed)?1:0;	}
	
	public Long getZUID(){	return ZUID;	}
	public void setZUID( long ZUID ){	this.ZUID = ZUID;	}
	
	public String getUserName(){	return userName;	}
	
	public String getDisplayName(){	return displayName;	}
	public void setDisplayName( String displayName ){	this.displayName = displayName;	}

	public String getFullName(){	return fullName;	}
	public void setFullName( String fullName ){	this.fullName = fullName;	}
	
	public long getZGID(){	return ZGID;	}
	public void setZGID( long ZGID ){	this.ZGID = ZGID;	}
	
	public long getCreatedTime(){ return createdTime; }
	public void setCreatedTime(long time){this.createdTime=time;}
}
