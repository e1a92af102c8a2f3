/*
 * Declares the operations on public groups, with their data carried as PublicGroup and
 * PublicGroupMember objects. It covers creating, activating, updating and deleting groups and
 * logos, adding, confirming, rejecting and removing members, invitations by login id, and listing,
 * searching and counting groups and topics. Groups are named by a long zgid or by group name, and
 * users by a long uid or zuid. Every method declares IAMException.
 */
package com.adventnet.iam;

import java.util.List;

public interface PublicGroupAPI
{

	/**
	 * The boolean argument selects activation or deactivation, so the same call covers both
	 * directions.
	 */
	boolean activatePublicGroup(long zgid, boolean activate) throws IAMException;
	
	/**
	 * Three overloads. One takes a prepared PublicGroup; the others take its fields one by one.
	 * The longest adds the three int access settings, which share their names with PublicGroup's
	 * viewMembers, sharePermission and viewPermission fields.
	 */
	public long addPublicGroup(long uid, PublicGroup pg) throws IAMException;
	public long addPublicGroup(long uid,String groupName, String displayName, String description, String topic, 
		int memberApproval) throws IAMException;

	public long addPublicGroup(long uid,String groupName, String displayName, String description, String topic, 
        int memberApproval,int viewMemberPermission, int sharePermission, int viewPermission) throws IAMException;
	
	/**
	 * The two overloads differ only in the last argument: a boolean sendMail flag or an int
	 * notification value.
	 */
	boolean addMemberInPublicGroup(long zgid, long uid, boolean isAdmin, boolean confirmation, 
		boolean sendMail) throws IAMException;

	boolean addMemberInPublicGroup(long zgid, long uid, boolean isAdmin, boolean confirmation, 
		int notification) throws IAMException;
	
	/**
	 * Takes boxed Long arrays of user ids and admin ids, with the group id last, unlike the other
	 * member methods.
	 */
	void addMembersInPublicGroup( Long[] zuids, Long[] adminIds,long zgid ) throws IAMException;
	
	boolean changeUserLevelForPublicGroup(long zgid, long uid, int changeUserPermission) throws IAMException;
	
	boolean confirmPublicGroupMembership(long zgid, long uid) throws IAMException;
	
	boolean deletePublicGroup(long zgid) throws IAMException;
	
	boolean deletePublicGroupLogo(long zgid) throws IAMException;
	
	boolean deleteMemberFromPublicGroup(long zgid, long uid) throws IAMException;
	
	List<PublicGroupMember> getInvitedMembersForPublicGroup(long zgid) throws IAMException;

	List<PublicGroupMember> getNonZohoInvitedMembersForPublicGroup(long zgid) throws IAMException;
	
	PublicGroup getPublicGroup(long zgid) throws IAMException;
	
	PublicGroup getPublicGroup(String groupName) throws IAMException;

	long getPublicGroupZGID(String groupName) throws IAMException;
	
	List<PublicGroupMember> getPublicGroupMembers(long zgid) throws IAMException;
	
	boolean isPublicGroupLogoExists(long zgid) throws IAMException;
	
	boolean updatePublicGroupName(long zgid,String displayName) throws IAMException;
	
	boolean updatePublicGroup(long zgid,String displayName, String topic,String description) throws IAMException;
	
	/**
	 * The four int settings share their names with PublicGroup's fields membership, viewMembers,
	 * sharePermission and viewPermission, whose codes PublicGroup's constants define.
	 */
	boolean updatePublicGroupAccess(long zgid,int membership, int viewMembers,
        	int sharePermission, int viewPermission) throws IAMException;

	 boolean rejectPublicGroupMembership(long zgid,long uid) throws IAMException;

	List<PublicGroup> getAllPublicGroups( long uid, int listFor ) throws IAMException;

	/**
	 * The paged listings take a long start offset and an int page size, while getUserPublicGroups
	 * and getPublicGroupsForTopic use an int offset.
	 */
	List<PublicGroup> getActivePublicGroups( long fromIndex, int limit ) throws IAMException;
    
    List<PublicGroup> getDisabledPublicGroups( long fromIndex, int limit ) throws IAMException;

	List<PublicGroup> getRecentPublicGroups( long uid, int cutOffTime ) throws IAMException;
	
	List<PublicGroup> getProlificPublicGroups( long uid, int cutOffTime ) throws IAMException;
	
	/**
	 * Each listing has a count method that pairs with it: active, disabled, search, topic and
	 * per-user.
	 */
	Long getAllPublicGroupsCount( ) throws IAMException;
	
	boolean isApprovalPending(long zgid, long uid) throws IAMException;
	
	String getApprovalPendingPublicGroups(long uid) throws IAMException;

	String addMembersInPublicGroup(long zgid,String cfsv)throws IAMException;

	boolean isMemberRejected(long zgid, long uid) throws IAMException;
	
	PublicGroupMember getPublicGroupMember(long zgid, long uid) throws IAMException;
	
	/**
	 * A second overload of getPublicGroupMembers that adds int groupAccess and listFor arguments.
	 */
	public List<PublicGroupMember> getPublicGroupMembers(long zgid, int groupAccess, int listFor) throws IAMException;

	public PublicGroupMember getPublicGroupOwner(long zgid) throws IAMException;

	public Long getPublicGroupOwnerZUID(long zgid) throws IAMException;

	public Long getPublicGroupMemberCount(long zgid) throws IAMException;
	
	public Long getActivePublicGroupsCount() throws IAMException;
 	
	public Long getDisabledPublicGroupsCount() throws IAMException;

	/**
	 * Each search method comes as a count and a page, and each of those has an overload with an
	 * isActive flag. A caller should pass the same arguments to both halves of a pair.
	 */
	long getSearchResultCountForPublicGroup( String searchString ) throws IAMException;
	
	List<PublicGroup> getSearchResultForPublicGroup( long fromIndex, int limit, String searchString ) throws IAMException;

	long getSearchResultCountForPublicGroup( String searchString, boolean isActive ) throws IAMException;
	
	List<PublicGroup> getSearchResultForPublicGroup( long fromIndex, int limit, String searchString, boolean isActive ) throws IAMException;
	
	boolean updatePublicGroupDescription(long zgId, String description) throws IAMException;
	
	public Long getPublicGroupTopicCount(String topic) throws IAMException;
	
	List<PublicGroup> getPublicGroupsForTopic( String topic, int fromIndex, int limit ) throws IAMException;
	
	boolean updatePublicGroupTopic(long zgId, String topic ) throws IAMException;
	
	String getAllPublicGroupTopics() throws IAMException;
	
	void deletePublicGroupTopic(String topic) throws IAMException;
	
	int addPublicGroupTopic(String topic) throws IAMException;
	
	boolean isPublicGroupMember(long zgid, long zuid) throws IAMException;
	
	public boolean isPublicGroupExists(long zgid) throws IAMException;
	
	public boolean isPublicGroupExists(String groupName) throws IAMException;
	
	List<PublicGroup> getUserPublicGroups(long zuid, int fromIndex, int limit ) throws IAMException;
	
	public int getUserPublicGroupsCount( long zuid ) throws IAMException;
	
	/**
	 * Invitations are keyed by the group id and a login id string rather than a user id. The
	 * status is a plain int, and PublicGroup's INVITATION_ constants name values of this kind.
	 */
	boolean updatePublicGroupInvitationStatus(long zgid, String loginId, int status) throws IAMException;
	
	int getPublicGroupInvitationStatus(long zgid, String loginId) throws IAMException;
	
	boolean deletePublicGroupInvitation(long zgid, String loginId) throws IAMException;
	
	/**
	 * The second overload adds a sendMail flag plus the subject, message and sender details of the
	 * mail.
	 */
	void inviteUsersToPublicGroup(long uid, long zgid, String[] emailids) throws IAMException;
	
	void inviteUsersToPublicGroup(long uid, long zgid, String[] emailids, boolean sendMail, String subject, String message, String senderName, String senderEmailId) throws IAMException;
}
