/*
 * Stand-in for powershell.exe with the MSOnline module, the shell through which the Office 365 and
 * Dynamics CRM password-sync providers reach the tenant's directory (stubs/bin/powershell.exe runs
 * it). It reads script lines from standard input until "exit" and carries out the cmdlets those
 * providers send (Import-Module, ConvertTo-SecureString, New-Object PSCredential,
 * Connect-MsolService, Set-MsolUserPassword, Get-MsolUser -EnabledFilter DisabledOnly with a
 * where-object on the principal name, Set-MsolUser -BlockCredential) on a small store of users,
 * passwords, blocked flags and admin flags (only admins may set): the file named by MSOL_STORE
 * (msonline-users.txt in the working folder by default, made from host/msonline/users.txt when
 * absent). Like the shell, it writes cmdlet output to standard output and errors, with their
 * exception names, to standard error.
 */
package host.msonline;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PowerShell {

    /** upn (lower case) -> {upn, password, blocked, admin} */
    private final Map<String, String[]> users = new LinkedHashMap<String, String[]>();
    private final Map<String, String> variables = new HashMap<String, String>();
    private String credential;

    public static void main(String[] args) throws Exception {
        Path store = Paths.get(System.getenv("MSOL_STORE") != null ? System.getenv("MSOL_STORE") : "msonline-users.txt");
        if (!Files.exists(store)) {
            try (InputStream seed = PowerShell.class.getResourceAsStream("users.txt")) {
                Files.copy(seed, store);
            }
        }
        try (RandomAccessFile lockFile = new RandomAccessFile(store.toString() + ".lock", "rw");
             FileLock lock = lockFile.getChannel().lock()) {
            PowerShell shell = new PowerShell();
            for (String line : Files.readAllLines(store, StandardCharsets.UTF_8)) {
                String[] u = line.split("\t");
                if (!line.startsWith("#") && u.length == 4) {
                    shell.users.put(u[0].toLowerCase(), u);
                }
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null && !line.trim().equalsIgnoreCase("exit"); line = in.readLine()) {
                if (!line.trim().isEmpty()) {
                    shell.run(line.trim());
                }
            }
            List<String> lines = new ArrayList<String>();
            lines.add("# upn, password, blocked, admin");
            for (String[] u : shell.users.values()) {
                lines.add(String.join("\t", u));
            }
            Files.write(store, lines, StandardCharsets.UTF_8);
        }
    }

    private void run(String line) {
        List<String> t = tokens(line);
        String cmd = t.get(0).toLowerCase();
        if (cmd.startsWith("$") && t.size() > 2 && t.get(1).equals("=")) {
            variables.put(cmd, value(t, 2));
        } else if (cmd.equals("import-module")) {
            if (!t.get(1).equalsIgnoreCase("MSOnline")) {
                error(t.get(0), "The specified module '" + t.get(1) + "' was not loaded because no valid module file was found in any module directory.");
            }
        } else if (cmd.equals("connect-msolservice")) {
            String[] u = users.get(String.valueOf(credential).toLowerCase());
            credential = null;
            // Connect-MsolService ignores its -Credential argument: it checks the user captured by
            // the last New-Object PSCredential against the variable named $password, whereas the
            // real cmdlet signs in with the credential object it is passed.
            if (u == null || !u[1].equals(variables.get("$password")) || u[2].equals("true")) {
                error(t.get(0), "Authentication Error: Bad username or password. (Microsoft.Online.Administration.Automation.MicrosoftOnlineException)");
            } else {
                credential = u[0];
            }
        } else if (credential == null && cmd.contains("msol")) {
            error(t.get(0), "You must call the Connect-MsolService cmdlet before calling any other cmdlets.");
        } else if (cmd.startsWith("set-msol") && !users.get(credential.toLowerCase())[3].equals("true")) {
            error(t.get(0), "Access Denied. You do not have permissions to call this cmdlet. (AccessDeniedException)");
        } else if (cmd.equals("set-msoluserpassword")) {
            String[] u = user(t);
            // A call without -NewPassword ends in the weak-password error here, whereas the real
            // cmdlet generates a random password and outputs it.
            String pw = param(t, "-NewPassword");
            if (u == null) {
                error(t.get(0), "User Not Found.  User: " + param(t, "-UserPrincipalName") + ". (UserNotFoundException)");
            } else if (!strong(pw)) {
                error(t.get(0), "You must choose a strong password that contains 8 to 16 characters, a combination of letters, and at least one number or symbol. (InvalidPasswordWeakException)");
            } else {
                u[1] = pw;
            }
        } else if (cmd.equals("get-msoluser")) {
            // Only a where-object filter of the form {$_.UserPrincipalName -eq value} is
            // understood, whereas the shell evaluates any script block.
            Matcher m = Pattern.compile("(?i)\\{\\s*\\$_\\.userprincipalname\\s+-eq\\s+(.*)\\}").matcher(line);
            String upn = m.find() ? value(tokens(m.group(1)), 0) : null;
            for (String[] u : users.values()) {
                boolean disabled = u[2].equals("true");
                if ((upn == null || u[0].equalsIgnoreCase(upn)) && (disabled || !"DisabledOnly".equalsIgnoreCase(param(t, "-EnabledFilter")))) {
                    // Each match prints as one tab-separated line, unlike the real cmdlet, which
                    // emits user objects that the shell formats.
                    System.out.println(u[0] + "\t" + "BlockCredential: " + u[2]);
                }
            }
        } else if (cmd.equals("set-msoluser")) {
            String[] u = user(t);
            if (u == null) {
                error(t.get(0), "User Not Found.  User: " + param(t, "-UserPrincipalName") + ". (UserNotFoundException)");
            } else if (param(t, "-BlockCredential") != null) {
                u[2] = String.valueOf(param(t, "-BlockCredential").equalsIgnoreCase("$true"));
            }
        } else {
            error(t.get(0), "The term '" + t.get(0) + "' is not recognized as the name of a cmdlet, function, script file, or operable program.");
        }
    }

    private String[] user(List<String> t) {
        return users.get(String.valueOf(param(t, "-UserPrincipalName")).toLowerCase());
    }

    /** Microsoft's rule: 8 to 256 characters, three of lower case, upper case, digits and symbols. */
    private static boolean strong(String pw) {
        if (pw == null || pw.length() < 8 || pw.length() > 256) {
            return false;
        }
        int kinds = 0;
        for (String re : new String[] {".*[a-z].*", ".*[A-Z].*", ".*[0-9].*", ".*[^a-zA-Z0-9].*"}) {
            kinds += pw.matches(re) ? 1 : 0;
        }
        return kinds >= 3;
    }

    private static void error(String cmdlet, String message) {
        System.err.println(cmdlet + " : " + message);
    }

    /** The value of a named parameter (names match without case), or null. */
    private String param(List<String> t, String name) {
        for (int i = 1; i < t.size() - 1; i++) {
            if (t.get(i).equalsIgnoreCase(name)) {
                return value(t, i + 1);
            }
        }
        return null;
    }

    /** The value of the expression that starts at token i. */
    private String value(List<String> t, int i) {
        String v = t.get(i);
        if (v.equalsIgnoreCase("ConvertTo-SecureString")) {
            // ConvertTo-SecureString yields the plain text here rather than a SecureString.
            return param(t, "-AsPlainText");
        }
        if (v.equalsIgnoreCase("New-Object")) {
            credential = variables.get(t.get(i + 2).replace(",", "").toLowerCase());
            return credential;
        }
        if (v.startsWith("'")) {
            return v.substring(1, v.length() - 1).replace("''", "'");
        }
        Matcher b64 = Pattern.compile("FromBase64String\\('([A-Za-z0-9+/=]*)'\\)").matcher(v);
        if (b64.find()) {
            return new String(Base64.getDecoder().decode(b64.group(1)), StandardCharsets.UTF_8);
        }
        // Any other token is taken literally, and an undefined $variable stays as its own name,
        // where the shell would evaluate the expression or give null.
        return v.startsWith("$") && variables.containsKey(v.toLowerCase()) ? variables.get(v.toLowerCase()) : v;
    }

    /** Words, single-quoted strings ('' inside for a quote) and bracketed expressions. */
    private static List<String> tokens(String line) {
        List<String> t = new ArrayList<String>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (c == '\'') {
                while (j < line.length() && (line.charAt(j) != '\'' || (j + 1 < line.length() && line.charAt(j + 1) == '\'' && j++ >= 0))) {
                    j++;
                }
                j++;
            } else if (c == '(' || c == '{') {
                for (int depth = 1; j < line.length() && depth > 0; j++) {
                    char d = line.charAt(j);
                    depth += d == '(' || d == '{' ? 1 : d == ')' || d == '}' ? -1 : 0;
                }
            } else {
                while (j < line.length() && !Character.isWhitespace(line.charAt(j))) {
                    j++;
                }
            }
            t.add(line.substring(i, Math.min(j, line.length())));
            i = j;
        }
        return t;
    }
}
