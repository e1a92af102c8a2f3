// Stand-in for the maker's persistence framework: what the PostgreSQL and MySQL adapters share - the
// connection settings, creating the schema (tables when absent, then their seed rows), the backup folder
// and zip helpers, and restoring a backup zip table by table with the database's own client.
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public abstract class AbstractDBAdapter {
    /** The schema files, framework tables first; created in this order. */
    private static final String[] SCHEMA_FILES = {"schema/framework.sql", "schema/program.sql"};
    private static final Pattern STATEMENT_TABLE = Pattern.compile("^\\s*(?:CREATE TABLE|INSERT INTO|CREATE INDEX \\w+ ON)\\s+(\\w+)", Pattern.CASE_INSENSITIVE);

    protected BackupRestoreHandler backupRestoreHandler = new BackupRestoreHandler.ProductVersionHandler();
    private final Properties dbProps = new Properties();

    /** "postgres" or "mysql". */
    public abstract String getDBName();

    protected abstract int getDefaultPort();

    public abstract int backupDB(String backupDir, String backupFile) throws Exception;

    /** Loads one table's dump file (dropped tables are re-created by it). */
    protected abstract void restoreTable(File sqlFile) throws Exception;

    /** url, username, password, Server (host) and Port (Integer) of the database. */
    public Properties getDBProps() {
        return dbProps;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password"));
    }

    /** Checks that the database answers and prepares it. */
    public void setUpDB(String connectionURL, String userName, String password) throws IOException {
        URI uri = URI.create(connectionURL.substring("jdbc:".length()));
        dbProps.setProperty("url", connectionURL);
        dbProps.setProperty("username", userName);
        dbProps.setProperty("password", password == null ? "" : password);
        dbProps.put("Server", uri.getHost());
        dbProps.put("Port", uri.getPort() == -1 ? getDefaultPort() : uri.getPort());
        try (Connection conn = getConnection()) {
            prepareDatabase(conn);
        } catch (Exception e) {
            throw new IOException("The database at " + connectionURL + " cannot be set up: " + e.getMessage(), e);
        }
    }

    /** Creates the tables of the schema files that are absent, and loads the seed rows of those tables. */
    public void prepareDatabase(Connection conn) throws Exception {
        Set<String> existing = new HashSet<String>();
        try (ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), conn.getSchema(), "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                existing.add(rs.getString("TABLE_NAME").toUpperCase(Locale.ENGLISH));
            }
        }
        Set<String> created = new LinkedHashSet<String>();
        try (Statement st = conn.createStatement()) {
            for (String file : SCHEMA_FILES) {
                for (String sql : readStatements(file)) {
                    Matcher m = STATEMENT_TABLE.matcher(sql);
                    String table = m.find() ? m.group(1).toUpperCase(Locale.ENGLISH) : null;
                    if (sql.trim().toUpperCase(Locale.ENGLISH).startsWith("CREATE TABLE") && existing.add(table)) {
                        created.add(table);
                        st.execute(translateDDL(sql));
                    } else if (created.contains(table) && !sql.trim().toUpperCase(Locale.ENGLISH).startsWith("CREATE TABLE")) {
                        st.execute(sql);
                    }
                }
            }
            for (String table : created) {
                afterSeed(conn, table);
            }
        }
        MetaDataUtil.clearCache();
    }

    private List<String> readStatements(String resource) throws IOException {
        List<String> statements = new ArrayList<String>();
        InputStream in = getClass().getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            return statements;
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                if (line.trim().startsWith("--")) {
                    continue;
                }
                sb.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    statements.add(sb.substring(0, sb.lastIndexOf(";")));
                    sb.setLength(0);
                }
            }
        }
        return statements;
    }

    /** The schema files are written for PostgreSQL; other databases translate their DDL. */
    protected String translateDDL(String sql) {
        return sql;
    }

    /** Called for each table just created, after its seed rows. */
    protected void afterSeed(Connection conn, String table) throws SQLException {
    }

    /** The name given, or yyMMdd-HHmm of now when none is given. */
    public String getBackUpFileName(String backupFile) {
        if (backupFile == null || backupFile.isEmpty()) {
            return new SimpleDateFormat("yyMMdd-HHmm").format(new Date());
        }
        return backupFile.endsWith(".zip") ? backupFile.substring(0, backupFile.length() - 4) : backupFile;
    }

    public void writePropertiesToFile(Properties props, String dir, String fileName, String comment) throws IOException {
        new File(dir).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            props.store(out, comment);
        }
    }

    /** Adds the versions listed in server.home/Patch/specs.xml (AllVersions="...") when that file exists. */
    public void addSpecXMLEntryToProps(Properties props) throws IOException {
        File specs = new File(System.getProperty("server.home"), "Patch" + File.separator + "specs.xml");
        if (specs.exists()) {
            Matcher m = Pattern.compile("AllVersions=\"([^\"]*)\"").matcher(new String(Files.readAllBytes(specs.toPath()), StandardCharsets.UTF_8));
            if (m.find()) {
                props.setProperty("AllVersions", m.group(1));
            }
        }
    }

    public boolean isFileExistsInZip(String zipFile, String entryName) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            return zip.getEntry(entryName) != null;
        }
    }

    /** Zips the folder's files into folder.zip. */
    public void zip(String folder) throws IOException {
        Path dir = Paths.get(folder);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(folder + ".zip")); Stream<Path> files = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(dir.relativize(p).toString().replace(File.separatorChar, '/')));
                Files.copy(p, out);
                out.closeEntry();
            }
        }
    }

    /** Deletes the file or folder with everything in it. */
    public void deleteFiles(String path) throws IOException {
        if (new File(path).exists()) {
            try (Stream<Path> files = Files.walk(Paths.get(path))) {
                for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
    }

    /** Restores the tables listed in the zip's backuprestore.conf (table0, table1, ...), in that order. */
    public int restoreDB(String src) throws Exception {
        Path dir = Files.createTempDirectory("restore");
        try {
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Paths.get(src)))) {
                for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                    Path target = dir.resolve(e.getName()).normalize();
                    if (target.startsWith(dir) && !e.isDirectory()) {
                        Files.copy(in, target);
                    }
                }
            }
            Properties conf = new Properties();
            try (InputStream in = Files.newInputStream(dir.resolve("backuprestore.conf"))) {
                conf.load(in);
            }
            List<String> tables = new ArrayList<String>();
            for (int i = 0; conf.getProperty("table" + i) != null; i++) {
                tables.add(conf.getProperty("table" + i));
            }
            dropTables(tables);
            for (String table : tables) {
                restoreTable(dir.resolve(table + ".sql").toFile());
            }
            return 1;
        } finally {
            MetaDataUtil.clearCache();
            deleteFiles(dir.toString());
        }
    }

    /** Drops the tables before their dumps are loaded, where the dumps do not. */
    protected void dropTables(List<String> tables) throws SQLException {
    }

    /** The database name: the last part of the URL path. */
    protected String getDatabaseName() {
        String url = dbProps.getProperty("url");
        url = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** A tool from db.home/bin. */
    protected String tool(String name) {
        return System.getProperty("db.home") + File.separator + "bin" + File.separator + name;
    }

    /** Runs a database client, feeding it the file (when given); fails with its output unless it exits with 0. */
    protected void run(List<String> command, Map<String, String> env, File input) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        pb.environment().putAll(env);
        if (input != null) {
            pb.redirectInput(input);
        }
        Process p = pb.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
        }
        if (p.waitFor() != 0) {
            throw new Exception(command.get(0) + " failed: " + out.toString("UTF-8"));
        }
    }
}
