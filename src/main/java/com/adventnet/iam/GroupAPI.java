/*
 * Looks up an IAM group by ZGID and lists the groups of a user given by ZUID.
 */
package com.adventnet.iam;

import java.util.List;

/**
 * Groups of the IAM server.
 */
public interface GroupAPI
{
	Group getGroup(long ZGID) throws IAMException;

	List<Group> getUserGroupsForSharing(long ZUID) throws IAMException;

	List<Group> getUserGroupsForShareListing(long ZUID) throws IAMException;
}
