package com.adventnet.iam;

/**
 * Crypto operations of the IAM server.
 */
public interface CryptoAPI
{
}
