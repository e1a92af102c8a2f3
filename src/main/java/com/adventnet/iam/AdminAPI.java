package com.adventnet.iam;

/**
 * Administration of the IAM server.
 */
public interface AdminAPI
{
}
