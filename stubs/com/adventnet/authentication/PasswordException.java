/*
 * Stand-in for the maker's framework: a password change refused by the account store.
 */
package com.adventnet.authentication;

public class PasswordException extends Exception {

    public PasswordException(String message) {
        super(message);
    }
}
