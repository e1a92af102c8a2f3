/*
 * Finds Exchange servers and their mailbox stores in the directory. Both public methods load the
 * domain's configured values and pass them to find, which reads each match's cn and DN into two
 * parallel lists. A NativeException is logged and returns an empty list, so callers cannot tell a
 * failed lookup from no match. A server DN from getExchangeServers serves as the search base for
 * getMailBoxStores.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The domain's Exchange configuration, as the directory's configuration partition holds it. */
public class ExchangeUtil {

    private static Logger logger = Logger.getLogger(ExchangeUtil.class.getName());

    /** [names, DNs] of the domain's mailbox servers (msExchExchangeServer); empty when the forest has no Exchange. */
    public static ArrayList getExchangeServers(String domainName) {
        try {
            Properties domain = DomainHandler.getConfiguredValues(domainName, 1L);
            // The base is the Configuration partition, e.g. DC=corp,DC=local gives
            // CN=Configuration,DC=corp,DC=local.
            return find(domain, "CN=Configuration," + domain.getProperty("DEFAULT_NAMING_CONTEXT"), "(objectClass=msExchExchangeServer)");
        } catch (NativeException e) {
            logger.log(Level.INFO, "No Exchange servers read for " + domainName + ": " + e.getExceptionMsg());
            return new ArrayList();
        }
    }

    /** [names, DNs] of the mailbox stores (msExchPrivateMDB) of the server (a DN); empty when it has none. */
    public static ArrayList getMailBoxStores(String domainName, String serverDN) {
        try {
            return find(DomainHandler.getConfiguredValues(domainName, 1L), serverDN, "(objectClass=msExchPrivateMDB)");
        } catch (NativeException e) {
            logger.log(Level.INFO, "No mailbox stores read for " + serverDN + ": " + e.getExceptionMsg());
            return new ArrayList();
        }
    }

    private static ArrayList find(Properties domain, String base, String filter) throws NativeException {
        ArrayList names = new ArrayList();
        ArrayList dns = new ArrayList();
        // The search base is set by overwriting DEFAULT_NAMING_CONTEXT in the Properties the
        // caller passed.
        domain.setProperty("DEFAULT_NAMING_CONTEXT", base);
        domain.setProperty("NEED_DN", "true");
        for (Properties found : ADHandler.findObjects(domain, filter, new ArrayList(Arrays.asList("cn")), 0)) {
            // Each match adds one name and one DN, keeping index i of both lists on the same
            // object.
            names.add(((ArrayList) found.get("cn")).get(0));
            dns.add(((ArrayList) found.get("distinguishedName")).get(0));
        }
        // Returns an empty list, not two empty lists, when nothing matched.
        return names.isEmpty() ? new ArrayList() : new ArrayList(Arrays.asList(names, dns));
    }
}
