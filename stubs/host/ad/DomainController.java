/*
 * Stand-in for an Active Directory domain controller: an in-memory LDAP server on loopback holding
 * the sample domain of sample-domain.ldif, answering with the directory's attribute names and forms
 * (binary objectGUID/objectSid, generalized-time whenCreated/whenChanged, distinguishedName,
 * canonicalName, memberOf). Binds check unicodePwd; a unicodePwd replace (quoted UTF-16LE) sets it
 * when it is as long as the domain's minPwdLength. A locked-out account (lockoutTime above 0) cannot bind.
 * Like the directory, it speaks StartTLS and refuses a unicodePwd modify on a connection that has not
 * done StartTLS (unwillingToPerform, 53), unless it plays an AD LDS instance that allows them
 * (allowPasswordsOverPlainConnections). Its certificate, also that of the computers' stand-in, self-signed for 127.0.0.1 and localhost, is
 * in target/dc-keystore.p12, and alone in the trust store target/dc-truststore.p12 (password changeit),
 * which it writes when absent and which pom.xml names as javax.net.ssl.trustStore of the program and tests.
 * A search for objectCategory=user finds the users' category, person, as the directory resolves it.
 * Run: java host.ad.DomainController [port]   (default 10389; tests call start(0))
 */
package host.ad;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.LDAPListenerClientConnection;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class DomainController {

    public static final String BASE_DN = "DC=sample,DC=local";

    private static final File KEY_STORE = new File("target/dc-keystore.p12");
    private static final File TRUST_STORE = new File("target/dc-truststore.p12");
    private static final String STORE_PASSWORD = "changeit";

    private final InMemoryDirectoryServer server;
    /** As an AD LDS instance whose dsHeuristics allow password operations over a non-secure connection. */
    private volatile boolean plainPasswords;
    private String domainSid;
    private int nextRid = 1100;

    private DomainController(int port) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(),
                Schema.getSchema(DomainController.class.getResourceAsStream("ad-schema.ldif"))));
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getLoopbackAddress(), port,
                serverContext().getSocketFactory()));
        config.setPasswordAttributes("unicodePwd");
        config.setCustomRootDSEAttributes(Collections.singletonList(new Attribute("defaultNamingContext", BASE_DN)));
        config.addInMemoryOperationInterceptor(new Interceptor());
        server = new InMemoryDirectoryServer(config);

        Map<DN, Entry> entries = new LinkedHashMap<DN, Entry>();
        LDIFReader reader = new LDIFReader(DomainController.class.getResourceAsStream("sample-domain.ldif"));
        for (Entry e = reader.readEntry(); e != null; e = reader.readEntry()) {
            entries.put(e.getParsedDN(), decorate(e));
        }
        reader.close();
        // memberOf is the back-link of the groups' member values
        for (Entry group : entries.values()) {
            String[] members = group.getAttributeValues("member");
            for (int i = 0; members != null && i < members.length; i++) {
                entries.get(new DN(members[i])).addAttribute("memberOf", group.getDN());
            }
        }
        server.addEntries(new ArrayList<Entry>(entries.values()));
        server.startListening();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port); see getPort(). */
    public static DomainController start(int port) throws Exception {
        return new DomainController(port);
    }

    /** Takes unicodePwd writes on connections without StartTLS too, as such an AD LDS instance does. */
    public void allowPasswordsOverPlainConnections() {
        plainPasswords = true;
    }

    public int getPort() {
        return server.getListenPort();
    }

    public void stop() {
        server.shutDown(true);
    }

    /** The stand-in that main started, stopped by shutdown(). */
    private static DomainController running;

    public static void main(String[] args) throws Exception {
        DomainController dc = start(args.length > 0 ? Integer.parseInt(args[0]) : 10389);
        running = dc;
        System.out.println("Domain controller stand-in for " + BASE_DN + " on 127.0.0.1:" + dc.getPort());
    }

    /** Stops the stand-in that main started (the launcher's stop). */
    public static void shutdown() {
        if (running != null) {
            running.stop();
            running = null;
        }
    }

    /** The TLS context of a server that shows the stand-in's certificate. */
    public static SSLContext serverContext() throws Exception {
        writeStores();
        return new SSLUtil(new KeyStoreKeyManager(KEY_STORE, STORE_PASSWORD.toCharArray(), "PKCS12", "dc"), null).createSSLContext();
    }

    /** Writes the key store (a new self-signed certificate) when absent, and the trust store of its certificate. */
    private static synchronized void writeStores() throws Exception {
        if (!KEY_STORE.exists()) {
            KEY_STORE.getAbsoluteFile().getParentFile().mkdirs();
            TRUST_STORE.delete();
            ResultCode rc = ManageCertificates.main(null, null, System.err, "generate-self-signed-certificate", "--keystore", KEY_STORE.getPath(),
                    "--keystore-password", STORE_PASSWORD, "--keystore-type", "PKCS12", "--alias", "dc", "--subject-dn", "CN=localhost,OU=Domain Controller",
                    "--days-valid", "3650", "--subject-alternative-name-dns", "localhost", "--subject-alternative-name-ip-address", "127.0.0.1");
            if (rc != ResultCode.SUCCESS) {
                throw new IllegalStateException("The key store " + KEY_STORE + " was not written: " + rc);
            }
        }
        if (!TRUST_STORE.exists()) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(KEY_STORE)) {
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("dc", keys.getCertificate("dc"));
            try (FileOutputStream out = new FileOutputStream(TRUST_STORE)) {
                trust.store(out, STORE_PASSWORD.toCharArray());
            }
        }
    }

    /** Adds the attributes the directory makes itself for a new object. */
    private synchronized Entry decorate(Entry e) throws LDAPException {
        DN dn = e.getParsedDN();
        String sid = e.getAttributeValue("objectSid");
        if (dn.toString().equalsIgnoreCase(BASE_DN)) {
            domainSid = sid;
        }
        if (sid == null && (e.hasObjectClass("user") || e.hasObjectClass("group"))) {
            sid = domainSid + "-" + (nextRid++);
        }
        if (sid != null) {
            e.setAttribute("objectSid", sidBytes(sid));
        }
        UUID guid = UUID.randomUUID();
        e.setAttribute("objectGUID", ByteBuffer.allocate(16).putLong(guid.getMostSignificantBits())
                .putLong(guid.getLeastSignificantBits()).array());
        String now = generalizedTime(System.currentTimeMillis());
        e.setAttribute("whenCreated", now);
        e.setAttribute("whenChanged", now);
        e.setAttribute("distinguishedName", dn.toString());
        e.setAttribute("name", dn.getRDN().getAttributeValues()[0]);
        e.setAttribute("canonicalName", canonicalName(dn));
        return e;
    }

    private static String canonicalName(DN dn) {
        StringBuilder domain = new StringBuilder();
        StringBuilder path = new StringBuilder();
        for (RDN rdn : dn.getRDNs()) {
            String value = rdn.getAttributeValues()[0];
            if (rdn.hasAttribute("dc")) {
                domain.append(domain.length() == 0 ? "" : ".").append(value);
            } else {
                path.insert(0, "/" + value.replace("/", "\\/"));
            }
        }
        return domain.toString() + (path.length() == 0 ? "/" : path.toString());
    }

    static String generalizedTime(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'.0Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** Binary SID: revision, sub-authority count, 6-byte big-endian authority, little-endian sub-authorities. */
    private static byte[] sidBytes(String sid) {
        String[] parts = sid.split("-");
        ByteBuffer b = ByteBuffer.allocate(8 + 4 * (parts.length - 3));
        b.put((byte) Integer.parseInt(parts[1])).put((byte) (parts.length - 3));
        b.putShort((short) 0).putInt(Integer.parseInt(parts[2]));
        b.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 3; i < parts.length; i++) {
            b.putInt((int) Long.parseLong(parts[i]));
        }
        return b.array();
    }

    /** A unicodePwd value on the wire is the password in double quotes, UTF-16LE encoded. */
    private static byte[] password(byte[] quotedUtf16) throws LDAPException {
        String s = new String(quotedUtf16, StandardCharsets.UTF_16LE);
        if (s.length() < 2 || !s.startsWith("\"") || !s.endsWith("\"")) {
            throw new LDAPException(ResultCode.UNWILLING_TO_PERFORM, "0000001F: SvcErr: DSID-031A12D2, problem 5003 (WILL_NOT_PERFORM)");
        }
        return s.substring(1, s.length() - 1).getBytes(StandardCharsets.UTF_8);
    }

    private class Interceptor extends InMemoryOperationInterceptor {

        public void processAddRequest(InMemoryInterceptedAddRequest request) throws LDAPException {
            Entry e = request.getRequest().toEntry();
            if (e.hasAttribute("unicodePwd")) {
                e.setAttribute("unicodePwd", password(e.getAttributeValueBytes("unicodePwd")));
            }
            request.setRequest(new AddRequest(decorate(e)));
        }

        public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException {
            List<Modification> mods = new ArrayList<Modification>();
            for (Modification m : request.getRequest().getModifications()) {
                // each connection is served on its own thread, whose socket is an SSLSocket once StartTLS is done
                if (m.getAttributeName().equalsIgnoreCase("unicodePwd") && !plainPasswords && !(Thread.currentThread() instanceof LDAPListenerClientConnection
                        && ((LDAPListenerClientConnection) Thread.currentThread()).getSocket() instanceof SSLSocket)) {
                    throw new LDAPException(ResultCode.UNWILLING_TO_PERFORM, "0000001F: SvcErr: DSID-031A12D2, problem 5003 (WILL_NOT_PERFORM), data 0");
                }
                if (m.getAttributeName().equalsIgnoreCase("unicodePwd") && m.getModificationType() == ModificationType.REPLACE) {
                    Integer minLength = server.getEntry(BASE_DN).getAttributeValueAsInteger("minPwdLength");
                    if (minLength != null && password(m.getValueByteArrays()[0]).length < minLength) {
                        throw new LDAPException(ResultCode.CONSTRAINT_VIOLATION, "0000052D: Constraint violation - check_password_restrictions: the password is too short");
                    }
                    mods.add(new Modification(ModificationType.REPLACE, "unicodePwd", password(m.getValueByteArrays()[0])));
                    long fileTime = (System.currentTimeMillis() + 11644473600000L) * 10000L;
                    mods.add(new Modification(ModificationType.REPLACE, "pwdLastSet", String.valueOf(fileTime)));
                } else {
                    mods.add(m);
                }
            }
            mods.add(new Modification(ModificationType.REPLACE, "whenChanged", generalizedTime(System.currentTimeMillis())));
            request.setRequest(new ModifyRequest(request.getRequest().getDN(), mods, request.getRequest().getControls()));
        }

        /** Like the directory, a bind accepts a user principal name or DOMAIN\sAMAccountName as well as a DN. */
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
            SimpleBindRequest bind = request.getRequest();
            String name = bind.getBindDN();
            if (name.isEmpty()) {
                return;
            }
            if (DN.isValidDN(name)) {
                Entry entry = server.getEntry(name);
                if (entry != null && entry.getAttributeValueAsLong("lockoutTime") != null && entry.getAttributeValueAsLong("lockoutTime") > 0) {
                    throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "80090308: LdapErr: DSID-0C09044E, data 775");
                }
                return;
            }
            Filter f = name.contains("@") ? Filter.createEqualityFilter("userPrincipalName", name)
                    : Filter.createEqualityFilter("sAMAccountName", name.substring(name.indexOf('\\') + 1));
            SearchResultEntry user = server.searchForEntry(BASE_DN, SearchScope.SUB, f);
            if (user == null) {
                throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "80090308: LdapErr: DSID-0C09044E, data 52e");
            }
            Long lockoutTime = user.getAttributeValueAsLong("lockoutTime");
            if (lockoutTime != null && lockoutTime > 0) {
                throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "80090308: LdapErr: DSID-0C09044E, data 775");
            }
            request.setRequest(new SimpleBindRequest(user.getDN(), bind.getPassword().getValue(), bind.getControls()));
        }

        /** Like the directory, objectCategory=user names the category of the user class, person. */
        public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
            com.unboundid.ldap.sdk.SearchRequest search = request.getRequest().duplicate();
            search.setFilter(category(search.getFilter()));
            request.setRequest(search);
        }

        private Filter category(Filter f) {
            Filter[] parts = f.getComponents();
            for (int i = 0; i < parts.length; i++) {
                parts[i] = category(parts[i]);
            }
            switch (f.getFilterType()) {
                case Filter.FILTER_TYPE_AND: return Filter.createANDFilter(parts);
                case Filter.FILTER_TYPE_OR: return Filter.createORFilter(parts);
                case Filter.FILTER_TYPE_NOT: return Filter.createNOTFilter(category(f.getNOTComponent()));
                case Filter.FILTER_TYPE_EQUALITY:
                    return f.getAttributeName().equalsIgnoreCase("objectCategory") && f.getAssertionValue().equalsIgnoreCase("user")
                            ? Filter.createEqualityFilter("objectCategory", "person") : f;
                default: return f;
            }
        }

        /** unicodePwd is never read back. */
        public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
            Entry e = result.getSearchEntry().duplicate();
            if (e.removeAttribute("unicodePwd")) {
                result.setSearchEntry(e);
            }
        }
    }
}
