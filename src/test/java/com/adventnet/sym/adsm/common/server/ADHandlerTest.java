/*
 * Runs `ADHandler`'s directory reads against an in-process domain controller that is started once
 * per class on a free port. `domain` builds the connection properties, and `search` collects each
 * streamed row into a map keyed by its first distinguishedName value. The tests check the forms in
 * which attributes arrive, the message keys of a bad password and a closed port, and a
 * `DirectoryObjectTreeNode` tree built from the loaded OUs.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.model.DirectoryObjectTreeNode;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.TreeObject;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import host.ad.DomainController;

import static org.junit.jupiter.api.Assertions.*;

class ADHandlerTest {

    static DomainController dc;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the controller take a free port; tests read it back with `getPort`.
        dc = DomainController.start(0);
    }

    @AfterAll
    static void stop() {
        dc.stop();
    }

    /**
     * Connection properties for `ADHandler`: the host, the port, the bind account and its
     * password, always with the controller's base DN as naming context.
     */
    static Properties domain(String user, String password, int port) {
        Properties p = new Properties();
        p.setProperty("HOST_NAME", "127.0.0.1");
        p.setProperty("LDAP_PORT", String.valueOf(port));
        p.setProperty("USER_NAME", user);
        p.setProperty("PASSWORD", password);
        p.setProperty("DEFAULT_NAMING_CONTEXT", DomainController.BASE_DN);
        p.setProperty("NEED_DN", "true");
        return p;
    }

    /**
     * Searches the whole base DN and returns the rows by DN; a later row with the same DN replaces
     * the earlier one.
     */
    static Map<String, Properties> search(Properties domain, String filter, String... attrs) throws NativeException {
        final Map<String, Properties> found = new HashMap<String, Properties>();
        // Only `addRow` collects rows; the other listener callbacks are left empty, and
        // `isCompleted` always reports false.
        ADHandler.getObjects(domain, DomainController.BASE_DN, new ArrayList<String>(Arrays.asList(attrs)), filter, new NativeListener() {
            public void addRow(Properties prop) {
                // Every value is a list, and the DN is its first element; a row without
                // distinguishedName would fail this cast chain.
                found.put((String) ((ArrayList) prop.get("distinguishedName")).get(0), prop);
            }
            public void addRowForGina(Properties prop, String extra) {
            }
            public boolean isCompleted() {
                return false;
            }
            public void waitForCompletion() {
            }
        });
        return found;
    }

    @Test
    void streamsUsersInTheFormsTheLoadExpects() throws Exception {
        // One minute before now, so a small clock difference between the test and the controller
        // still passes the whenChanged check.
        long before = System.currentTimeMillis() - 60000;
        Map<String, Properties> users = search(domain("SAMPLE\\Administrator", "Admin@123", dc.getPort()),
                "(&(objectCategory=person)(objectClass=user))", "objectGuid", "objectSid", "whenCreated", "whenChanged",
                "samAccountName", "memberOf", "primaryGroupID", "otherMobile");
        assertEquals(3, users.size(), "computers are no persons");
        Properties jdoe = users.get("CN=John Doe,OU=Sales,DC=sample,DC=local");
        String guid = (String) ((ArrayList) jdoe.get("objectGuid")).get(0);
        // The GUID arrives as uppercase hex in braces, grouped 8-4-4-4-12.
        assertTrue(guid.matches("\\{[0-9A-F]{8}(-[0-9A-F]{4}){3}-[0-9A-F]{12}\\}"), guid);
        assertTrue(((ArrayList) jdoe.get("objectSid")).get(0).toString().matches("S-1-5-21-1004336348-1177238915-682003330-11\\d\\d"));
        // whenChanged arrives as a string of epoch milliseconds.
        assertTrue(Long.parseLong((String) ((ArrayList) jdoe.get("whenChanged")).get(0)) > before);
        assertEquals(Arrays.asList("CN=Sales Team,OU=Sales,DC=sample,DC=local"), jdoe.get("memberOf"));
        assertEquals(Arrays.asList("513"), jdoe.get("primaryGroupID"));
        assertEquals(2, ((ArrayList) jdoe.get("otherMobile")).size());
        // An attribute the user lacks has no key in the row at all, rather than an empty list.
        assertNull(users.get("CN=Administrator,CN=Users,DC=sample,DC=local").get("otherMobile"));

        // LinkAccountsHandler strips the braces before asking for the object by its GUID
        Properties byGuid = ADHandler.getObjectFromGUID(domain("Administrator@sample.local", "Admin@123", dc.getPort()),
                guid.substring(1, guid.length() - 1), new ArrayList<String>(Arrays.asList("sAMAccountName")));
        // The lookup by the bare GUID finds the same user.
        assertEquals(Arrays.asList("jdoe"), byGuid.get("sAMAccountName"));
    }

    @Test
    void failuresGiveTheirMessageKeys() throws Exception {
        NativeException e = assertThrows(NativeException.class, () -> search(domain("jdoe@sample.local", "wrong", dc.getPort()), "(cn=*)", "cn"));
        // The bind with a wrong password fails with a message key, not a raw LDAP error.
        assertEquals("adssp.native.err.old_pwd_wrong_or_domainsettings_wrong", e.getExceptionMsg());
        int closedPort;
        // The socket is opened on a free port and closed again, leaving a port where nothing
        // listens.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        e = assertThrows(NativeException.class, () -> search(domain("jdoe@sample.local", "Welcome@1", closedPort), "(cn=*)", "cn"));
        // A connect to the port with nothing listening gives the not-operational key.
        assertEquals("adssp.native.err.server_not_operational", e.getExceptionMsg());
    }

    @Test
    void treeModelOfTheLoadedOUHierarchy() throws Exception {
        Map<String, Properties> ous = search(domain("jdoe@sample.local", "Welcome@1", dc.getPort()), "(objectClass=organizationalUnit)", "ou");
        Map<String, TreeObject> objects = new HashMap<String, TreeObject>();
        // The root stands for the base DN, which the OU search does not return.
        TreeObject root = new TreeObject(DomainController.BASE_DN, false);
        objects.put(DomainController.BASE_DN, root);
        for (String dn : ous.keySet()) {
            objects.put(dn, new TreeObject(dn, false));
        }
        for (String dn : ous.keySet()) {
            // The parent DN is the text after the first comma; for example,
            // "OU=Dev,OU=Engineering,DC=sample,DC=local" gives
            // "OU=Engineering,DC=sample,DC=local". Every OU's parent must be in the map, or `get`
            // returns null.
            objects.get(dn.substring(dn.indexOf(',') + 1)).getChildObjectList().add(objects.get(dn));
        }
        // The second argument marks a leaf object, placed under the Dev OU so that Dev has a
        // child.
        objects.get("OU=Dev,OU=Engineering,DC=sample,DC=local").getChildObjectList().add(new TreeObject("CN=Anna Smith", true));

        // A null parent makes this the tree's root.
        DirectoryObjectTreeNode tree = new DirectoryObjectTreeNode(root, null);
        // The base DN has three top-level OUs in the sample domain.
        assertEquals(3, tree.getChildCount());
        assertNull(tree.getParent());
        DirectoryObjectTreeNode engineering = null;
        for (int i = 0; i < tree.getChildCount(); i++) {
            DirectoryObjectTreeNode child = (DirectoryObjectTreeNode) tree.getChildAt(i);
            assertSame(tree, child.getParent());
            // The Engineering node is found by the identity of its user object, because the child
            // order follows the HashMap.
            if (child.getUserObject() == objects.get("OU=Engineering,DC=sample,DC=local")) engineering = child;
        }
        DirectoryObjectTreeNode dev = (DirectoryObjectTreeNode) engineering.getChildAt(0);
        assertSame(engineering, dev.getParent());
        // Dev is not a leaf because it holds the added object, which is itself a leaf with no
        // children.
        assertFalse(dev.isLeaf());
        assertTrue(dev.getChildAt(0).isLeaf());
        assertEquals(0, dev.getChildAt(0).getChildCount());
    }
}
