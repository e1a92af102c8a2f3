package com.adventnet.sym.adsm.common.server.selfservice.nonad;

/**
 * Base of the password-sync and linked-account handlers (NonADHandler, LinkAccountsHandler); it
 * holds no value that they read.
 */
public class PasswordSyncConstants {
}
