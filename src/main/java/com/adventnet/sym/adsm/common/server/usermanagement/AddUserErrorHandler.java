package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.sym.adsm.common.server.NativeError;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/** The outcome of a change of one user in the directory, as the pages show it. */
public class AddUserErrorHandler {

    /**
     * CREATION_STATUS (SUCCESS, or SEVERE when the directory refused the change), STATUS_MESSAGE (the
     * statusMessage, else the first error), CREATION_MESSAGE (a list of {ERROR_MESSAGE}: the errors kept
     * under searchString, else the success key), CREATION_MESSAGE_STYLE, and the user's distinguishedName.
     */
    public static Properties getSingleUserErrorMessage(String domainName, String searchString, String loginName, String distinguishedName,
            ArrayList<String> groupList, NativeError error, String statusMessage) {
        Properties prop = new Properties();
        ArrayList messages = new ArrayList();
        for (Object key : error.getErrorMessage(searchString)) {
            messages.add(message((String) key));
        }
        boolean failed = !messages.isEmpty();
        if (!failed) {
            messages.add(message("adssp.common.text.success"));
        }
        prop.put("CREATION_MESSAGE", messages);
        prop.setProperty("CREATION_STATUS", failed ? "SEVERE" : "SUCCESS");
        prop.setProperty("CREATION_MESSAGE_STYLE", failed ? "redtxtbold" : "greentxtbold");
        prop.setProperty("STATUS_MESSAGE", failed || statusMessage == null ? (String) ((Hashtable) messages.get(0)).get("ERROR_MESSAGE") : statusMessage);
        if (distinguishedName != null) {
            prop.setProperty("distinguishedName", distinguishedName);
        }
        return prop;
    }

    /** A home folder (type homeDir or tsHomeDir) not created for the user: its error under the type, and the outcome a WARNING. */
    public static void setSingleUserHFError(String domainName, Properties prop, NativeError error, String type) {
        ArrayList errors = error.getErrorMessage(prop.getProperty("distinguishedName", ""));
        if (!errors.isEmpty()) {
            prop.setProperty(type, (String) errors.get(0));
            prop.setProperty("CREATION_STATUS", "WARNING");
        }
    }

    private static Hashtable message(String key) {
        Hashtable message = new Hashtable();
        message.put("ERROR_MESSAGE", key);
        return message;
    }
}
