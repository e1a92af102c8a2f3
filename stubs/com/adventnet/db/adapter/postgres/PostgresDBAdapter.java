// Stand-in for the maker's persistence framework: the PostgreSQL adapter (schema with identity keys,
// restore through psql from db.home/bin).
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.AbstractDBAdapter;
import com.adventnet.db.adapter.SQLGenerator;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class PostgresDBAdapter extends AbstractDBAdapter {
    protected boolean backupDBInProgress = false;
    protected boolean isAutoQuoteEnabled = false;
    protected SQLGenerator sqlGen = new SQLGenerator() {
        public String getDBSpecificTableName(String tableName) {
            return tableName;
        }
    };

    public String getDBName() {
        return "postgres";
    }

    protected int getDefaultPort() {
        return 5432;
    }

    /** Moves each identity sequence past the keys of the seed rows. */
    protected void afterSeed(Connection conn, String table) throws SQLException {
        List<String> columns = new ArrayList<String>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT column_name FROM information_schema.columns"
                + " WHERE table_schema = current_schema() AND table_name = ? AND is_identity = 'YES'")) {
            ps.setString(1, table.toLowerCase(Locale.ENGLISH));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    columns.add(rs.getString(1));
                }
            }
        }
        for (String column : columns) {
            try (PreparedStatement ps = conn.prepareStatement("SELECT setval(pg_get_serial_sequence(?, ?), MAX(" + column + ")) FROM " + table)) {
                ps.setString(1, table);
                ps.setString(2, column);
                ps.executeQuery().close();
            }
        }
    }

    protected void dropTables(List<String> tables) throws SQLException {
        try (Connection conn = getConnection(); Statement st = conn.createStatement()) {
            for (String table : tables) {
                st.execute("DROP TABLE IF EXISTS " + table + " CASCADE");
            }
        }
    }

    protected void restoreTable(File sqlFile) throws Exception {
        run(Arrays.asList(tool("psql"), "-X", "-q", "-v", "ON_ERROR_STOP=1", "-h", (String) getDBProps().get("Server"),
                "-p", String.valueOf(getDBProps().get("Port")), "-U", getDBProps().getProperty("username"), "-d", getDatabaseName(),
                "-f", sqlFile.getPath()), Collections.singletonMap("PGPASSWORD", getDBProps().getProperty("password")), null);
    }
}
