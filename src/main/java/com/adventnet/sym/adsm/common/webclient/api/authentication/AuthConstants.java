package com.adventnet.sym.adsm.common.webclient.api.authentication;

/** The constants of the authentication API; its classes implement it (no constant is read yet). */
public interface AuthConstants
{
}
