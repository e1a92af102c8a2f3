/*
 * Loads the sample domain's users, groups and computers from an in-process domain controller into
 * their per-domain tables in the PostgreSQL test database. Setup leaves a single domain row
 * pointing at the controller's port and drops the three per-domain tables. Each test fills the
 * tables again, through discovery, the scheduled task or the listener. The tests cover the values
 * stored per column, a scheduled refresh that updates and removes rows, length limits of the
 * combined secondary attributes, a value that is not a time, and a load from an unreachable
 * controller. Teardown restores the seeded port and drops the tables again.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.taskengine.UpdateADObjects;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.internal.SchedulerBean;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import host.ad.DomainController;

import static org.junit.jupiter.api.Assertions.*;

/** Loading the sample domain's users, groups and computers into its per-domain tables. */
class DomainLoadTest {

    static final String DOMAIN = "sample.local";
    /**
     * Name of the user table for the domain, derived once when the class is loaded.
     */
    static final String USERS = CommonUtil.getDomainUserTableName(DOMAIN);
    static DomainController dc;
    static Persistence per;

    @BeforeAll
    static void setUp() throws Exception {
        // Switches to the test database before `getPersistence`, so the persistence handle works
        // on that database.
        TestDatabase.usePostgres();
        dc = DomainController.start(0);
        per = CommonUtil.getPersistence();
        // Deletes every domain row, so the row added below is the only configured domain.
        dropDomainTables("DELETE FROM ADSMDomainConfiguration");
        Row domain = new Row("ADSMDomainConfiguration");
        String[][] values = {{"DOMAIN_NAME", DOMAIN}, {"DOMAIN_DNS_NAME", DOMAIN}, {"DOMAIN_FLAT_NAME", "SAMPLE"},
                {"DEFAULT_NAMING_CONTEXT", DomainController.BASE_DN}, {"HOST_NAME", "127.0.0.1"},
                {"USER_NAME", "SAMPLE\\Administrator"}, {"PASSWORD", "Admin@123"}};
        for (String[] v : values) {
            domain.set(v[0], v[1]);
        }
        // The controller's actual port, known only after it has started.
        domain.set("LDAP_PORT", dc.getPort());
        add(domain);
    }

    /** The domain points at the launcher's domain controller again, as seeded, and holds none of this test's objects. */
    @AfterAll
    static void tearDown() throws Exception {
        dc.stop();
        dropDomainTables("UPDATE ADSMDomainConfiguration SET LDAP_PORT = 10389");
    }

    /** Runs the statement on the domain row and drops the domain's tables, which its discovery fills again. */
    static void dropDomainTables(String domainRow) throws Exception {
        // Both the statement and the connection are closed by try-with-resources, even if a
        // statement fails.
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            // The domain-row statement runs before the drops, on the same connection.
            st.execute(domainRow);
            for (String t : new String[] {USERS, CommonUtil.getDomainGroupTableName(DOMAIN), CommonUtil.getDomainComputerTableName(DOMAIN)}) {
                // IF EXISTS lets this run before the tables have ever been created.
                st.execute("DROP TABLE IF EXISTS " + t);
            }
        }
        // Clears the metadata cache after the drops, so later loads do not go by cached
        // definitions of the dropped tables.
        MetaDataUtil.clearCache();
    }

    static void add(Row row) throws Exception {
        // The row is added through a DataObject, the unit that `per.add` takes.
        DataObject d = per.constructDataObject();
        d.addRow(row);
        per.add(d);
    }

    /** The rows of the table by their key column's value. */
    static Map<String, Row> rows(String table, String keyColumn) throws Exception {
        Map<String, Row> rows = new HashMap<String, Row>();
        // Rows with equal key values overwrite each other, so the map size counts distinct keys.
        for (Iterator it = per.get(table, (Row) null).getRows(table); it.hasNext();) {
            Row r = (Row) it.next();
            rows.put((String) r.get(keyColumn), r);
        }
        return rows;
    }

    static DirContext directory() throws Exception {
        Hashtable<String, String> env = new Hashtable<String, String>();
        // A JNDI LDAP context bound as the domain administrator, used to change entries in the
        // controller between loads.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + dc.getPort());
        env.put(Context.SECURITY_PRINCIPAL, "Administrator@sample.local");
        env.put(Context.SECURITY_CREDENTIALS, "Admin@123");
        return new InitialDirContext(env);
    }

    static DomainListener loadUsers() {
        DomainListener listener = new DomainListener();
        // Loads users for the domain with id 1 and blocks until the listener finishes; the
        // returned listener carries any error message.
        listener.addUsers(DOMAIN, 1L);
        listener.waitForCompletion();
        return listener;
    }

    @Test
    void discoveryAtStartCreatesAndLoadsTheDomainTables() throws Exception {
        // Discovery creates the three tables and fills them before returning, because the rows are
        // read right after.
        DomainHandler.startDomainDiscovery(false);

        Map<String, Row> users = rows(USERS, "SAM_ACCOUNT_NAME");
        assertEquals(3, users.size());
        Row jdoe = users.get("jdoe");
        assertEquals("sample.local/Sales", jdoe.get("OU_NAME"));
        assertEquals("CN=John Doe,OU=Sales,DC=sample,DC=local", jdoe.get("DN_STRING"));
        assertTrue(((String) jdoe.get("SID_STRING")).startsWith("S-1-5-21-1004336348-1177238915-682003330-"));
        // Within ten minutes (600000 ms) of now, because the controller creates its objects at
        // start.
        assertTrue(Math.abs(System.currentTimeMillis() - (Long) jdoe.get("CREATION_TIME")) < 600000);
        // The three mobile numbers are joined with commas, and an empty OTHER_MOBILE is stored as
        // "-".
        assertEquals("+1 555 0100,+1 555 0101,+1 555 0102", jdoe.get("MOBILE_NUMBER"));
        assertEquals("-", jdoe.get("OTHER_MOBILE"));
        assertEquals("jdoe@sample.local", jdoe.get("E_MAIL"));
        assertEquals("513", jdoe.get("PRIMARY_GROUP_ID"));

        Map<String, Row> groups = rows(CommonUtil.getDomainGroupTableName(DOMAIN), "DISPLAY_NAME");
        assertEquals(3, groups.size());
        assertEquals("-2147483646", groups.get("Domain Users").get("GROUP_TYPE"));
        assertEquals(DOMAIN, groups.get("Domain Users").get("DOMAIN_NAME"), "no domainName in AD: the loaded domain");

        Map<String, Row> computers = rows(CommonUtil.getDomainComputerTableName(DOMAIN), "NAME");
        assertEquals(2, computers.size());
        assertEquals("macOS Catalina", computers.get("MAC-DEV01").get("OS_VERSION"));
        // The location is the domain followed by the OU path, with the outermost OU first.
        assertEquals("sample.local/Engineering/Dev", computers.get("MAC-DEV01").get("LOCATION"));
    }

    @Test
    void scheduledRefreshThroughTheTaskEngine() throws Exception {
        SchedulerBean scheduler = new SchedulerBean();
        // Schedule id 42 running `UpdateADObjects`; the first run fills the tables.
        TaskContext context = new TaskContext(42L, null, UpdateADObjects.class.getName(), null, null);
        scheduler.executeTask(context);
        Row stale = new Row(USERS);
        // A row whose GUID and SID match no directory object, so the refresh must remove it.
        stale.set("OBJECT_GUID", "{00000000-0000-0000-0000-000000000000}");
        stale.set("SID_STRING", "S-1-5-21-1-2-3-4");
        stale.set("SAM_ACCOUNT_NAME", "gone");
        add(stale);
        // Changes a display name in the directory, so the second run must update the stored row.
        directory().modifyAttributes("CN=Anna Smith,OU=Dev,OU=Engineering,DC=sample,DC=local", new ModificationItem[] {
                new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("displayName", "Anna Smith-Jones"))});

        // the schedule's old domain mapping is deleted first, else the second run could not record it
        scheduler.executeTask(context);

        Map<String, Row> users = rows(USERS, "SAM_ACCOUNT_NAME");
        assertEquals(3, users.size(), "the user AD no longer has is deleted");
        assertEquals("Anna Smith-Jones", users.get("asmith").get("DISPLAY_NAME"));
        // The second run leaves exactly one domain mapping for schedule 42.
        assertEquals(1, per.get("ADSMScheduleDomainMapping", new Criteria(new Column("ADSMScheduleDomainMapping", "SCHEDULE_ID"), 42L, QueryConstants.EQUAL))
                .size("ADSMScheduleDomainMapping"));
    }

    @Test
    void secondaryAttributesLengthLimitsTimesAndAnUnreachableController() throws Exception {
        DomainHandler.startDomainDiscovery(false);
        // Builds a 495-character number. With the first mobile "+1 555 0100" (11 characters) and a
        // comma, this makes 507 characters, past the 500 allowed.
        String longNumber = new String(new char[495]).replace('\0', '9');
        directory().modifyAttributes("CN=John Doe,OU=Sales,DC=sample,DC=local", new ModificationItem[] {
                new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("telephoneNumber", longNumber))});
        // Five secondary attributes, and the array index becomes ATTRIBUTE_ORDER: three for
        // MOBILE, then two for MAIL.
        String[][] configured = {{"MOBILE", "mobile"}, {"MOBILE", "telephoneNumber"}, {"MOBILE", "otherMobile"},
                {"MAIL", "userPrincipalName"}, {"MAIL", "mail"}};
        for (int i = 0; i < configured.length; i++) {
            Row r = new Row("ADSMSecondaryAttributes");
            r.set("DOMAIN_NAME", DOMAIN);
            r.set("ATTRIBUTE_TYPE", configured[i][0]);
            r.set("ATTRIBUTE_NAME", configured[i][1]);
            r.set("ATTRIBUTE_ORDER", i);
            add(r);
        }
        try {
            loadUsers();
            Row jdoe = rows(USERS, "SAM_ACCOUNT_NAME").get("jdoe");
            // the long number would pass MOBILE_NUMBER's 500: it starts OTHER_MOBILE, where otherMobile no longer fits
            assertEquals("+1 555 0100", jdoe.get("MOBILE_NUMBER"));
            assertEquals(longNumber, jdoe.get("OTHER_MOBILE"));
            // userPrincipalName and mail hold the same address here, and both are kept, joined by
            // a comma.
            assertEquals("jdoe@sample.local,jdoe@sample.local", jdoe.get("E_MAIL"));
            assertEquals("Administrator@sample.local", rows(USERS, "SAM_ACCOUNT_NAME").get("Administrator").get("E_MAIL"), "no comma for a missing attribute");
        } finally {
            // Deleted in finally, so later loads use the default attributes again.
            per.delete(new Criteria(new Column("ADSMSecondaryAttributes", "DOMAIN_NAME"), DOMAIN, QueryConstants.EQUAL));
        }

        // a value that is no time is stored as the time of the load
        String[] attribs = DomainListener.userAttribs.clone();
        // Works on a clone, so the shared `userAttribs` array is unchanged; slot 7 is given "sn",
        // whose value is not a time.
        attribs[7] = "sn";
        DomainListener listener = new DomainListener();
        // Taken before the load, so the stored time must be at or after it.
        long before = System.currentTimeMillis();
        listener.addObjectsToTable(DOMAIN, USERS, DomainListener.userColumns, attribs, "user", 1L);
        listener.waitForCompletion();
        assertTrue((Long) rows(USERS, "SAM_ACCOUNT_NAME").get("jdoe").get("MODIFIED_TIME") >= before);

        int closedPort;
        // Opens a socket on a free port and closes it again, so nothing listens on that port.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // Without a criteria, the update changes every domain row, and setup left only one.
        UpdateQuery port = new UpdateQueryImpl("ADSMDomainConfiguration");
        port.setUpdateColumn("LDAP_PORT", closedPort);
        per.update(port);
        try {
            assertEquals("adssp.native.err.server_not_operational", loadUsers().getErrorMessage());
            assertEquals(3, rows(USERS, "SAM_ACCOUNT_NAME").size(), "a failed load leaves the table as it was");
        } finally {
            // Restores the controller's port in finally, so teardown and later tests reach the
            // controller.
            port.setUpdateColumn("LDAP_PORT", dc.getPort());
            per.update(port);
        }
    }
}
