/*
 * Stand-in for the Windows computers of the sample domain as the logon agent's install reaches them
 * (their admin share and service control, with the domain administrator's credentials): one HTTPS
 * server on loopback, with the domain controller stand-in's certificate, that takes POST /Install,
 * /Reinstall or /Uninstall?computer=NAME&version=V with basic credentials and the agent package as
 * the body. A computer is one of the domain's (found on
 * the domain controller by sAMAccountName NAME$ or dNSHostName NAME, else 404); the credentials must
 * bind to the domain controller (else 401); an empty package fails the install (500). It records
 * the version installed on each computer, removed by an uninstall.
 * Settings: computers.port (10445), computers.dc (127.0.0.1:10389), computers.base (DC=sample,DC=local).
 * Run: java host.windows.DomainComputers [port]
 */
package host.windows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import host.ad.DomainController;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DomainComputers {

    private static final Map<String, String> installed = new ConcurrentHashMap<String, String>();
    private static HttpServer running;

    /** The version of the agent installed on the computer (its sAMAccountName without $), null when none is. */
    public static String getInstalledVersion(String computer) {
        return installed.get(computer.toUpperCase());
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("computers.port", 10445);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(DomainController.serverContext()));
        running = https;
        running.createContext("/", DomainComputers::handle);
        running.start();
        System.out.println("Domain computers stand-in on 127.0.0.1:" + running.getAddress().getPort());
    }

    public static void shutdown() {
        if (running != null) {
            running.stop(0);
            running = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        byte[] body = read(exchange.getRequestBody());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String[] credentials = auth == null ? new String[] {"", ""}
                : new String(Base64.getDecoder().decode(auth.substring(auth.indexOf(' ') + 1)), "UTF-8").split(":", 2);
        int code;
        String answer;
        String[] dc = System.getProperty("computers.dc", "127.0.0.1:10389").split(":");
        try (LDAPConnection ldap = new LDAPConnection(dc[0], Integer.parseInt(dc[1]))) {
            try {
                ldap.bind(credentials[0], credentials.length > 1 ? credentials[1] : "");
            } catch (LDAPException e) {
                send(exchange, 401, "Access is denied.");
                return;
            }
            String name = String.valueOf(query.get("computer"));
            SearchResultEntry computer = ldap.searchForEntry(System.getProperty("computers.base", "DC=sample,DC=local"), SearchScope.SUB,
                    Filter.createANDFilter(Filter.createEqualityFilter("objectClass", "computer"),
                            Filter.createORFilter(Filter.createEqualityFilter("sAMAccountName", name + "$"), Filter.createEqualityFilter("dNSHostName", name))));
            if (computer == null) {
                code = 404;
                answer = "The network path was not found.";
            } else if (!"Uninstall".equalsIgnoreCase(action) && body.length == 0) {
                code = 500;
                answer = "The installation package could not be opened.";
            } else {
                String key = computer.getAttributeValue("sAMAccountName").replaceAll("\\$$", "").toUpperCase();
                if ("Uninstall".equalsIgnoreCase(action)) {
                    installed.remove(key);
                } else {
                    installed.put(key, String.valueOf(query.get("version")));
                }
                code = 200;
                answer = action + " done on " + key;
            }
        } catch (LDAPException e) {
            code = 500;
            answer = e.getMessage();
        }
        send(exchange, code, answer);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n = in.read(buf); n != -1; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
