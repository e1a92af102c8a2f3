package com.adventnet.sym.adsm.common.server;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Result of a directory call made for one or more objects: the error messages (resource keys)
 * collected per object GUID. An object without errors gives an empty list.
 */
public class NativeError {

    private Hashtable<String, ArrayList> errors = new Hashtable<String, ArrayList>();

    public void addErrorMessage(String guid, String key) {
        if (!errors.containsKey(guid)) {
            errors.put(guid, new ArrayList());
        }
        errors.get(guid).add(key);
    }

    public ArrayList getErrorMessage(String guid) {
        ArrayList list = errors.get(guid);
        return list == null ? new ArrayList() : list;
    }

    /** "Error Object is  null" when no object had an error, as the directory layer reports it; else the errors. */
    public String toString() {
        return errors.isEmpty() ? "Error Object is  null" : errors.toString();
    }

    /**
     * Maps the result code of a call to a directory other than AD (an LDAP result code) to the
     * resource key under the given prefix; a code with no key is returned unchanged.
     */
    public static String findNonADNativeError(String code, String keyPrefix) {
        String[][] keys = { { "19", "constraint_violation" }, { "32", "no_such_object" },
                { "49", "invalid_credentials" }, { "50", "insufficient_access_rights" },
                { "53", "unwilling_to_perform" }, { "81", "server_down" }, { "91", "connect_error" } };
        for (String[] key : keys) {
            if (key[0].equals(code)) {
                return keyPrefix + "." + key[1];
            }
        }
        return code;
    }
}
