package com.adventnet.iam;

/**
 * Search of users, groups and orgs on the IAM server.
 */
public interface SearchAPI
{
}
