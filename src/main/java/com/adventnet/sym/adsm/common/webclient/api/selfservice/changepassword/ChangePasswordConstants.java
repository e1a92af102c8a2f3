package com.adventnet.sym.adsm.common.webclient.api.selfservice.changepassword;

/**
 * Constants interface for the Change Password API; its implementors name no constant of it yet.
 **/
public interface ChangePasswordConstants
{
}
