package com.adventnet.iam;

/**
 * Organisations of the IAM server.
 */
public interface OrgAPI
{
	Org getOrg(long ZOID) throws IAMException;

	OrgPolicy getOrgPolicy(long ZOID) throws IAMException;
}
