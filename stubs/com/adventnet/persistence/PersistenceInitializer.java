// Stand-in for the maker's persistence framework: reads conf/database_params.conf (under server.home, else
// the default on the class path) and sets up the configured DB adapter.
package com.adventnet.persistence;

import com.adventnet.db.adapter.AbstractDBAdapter;
import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PersistenceInitializer {

    /** Connects through the adapter the conf names and creates the absent tables. */
    public static synchronized void initialize() throws Exception {
        Properties params = loadConf("database_params.conf");
        AbstractDBAdapter adapter = (AbstractDBAdapter) Class.forName(params.getProperty("dbadapter")).newInstance();
        RelationalAPI.getInstance().setDBAdapter(adapter);
        adapter.setUpDB(params.getProperty("url"), params.getProperty("username"), params.getProperty("password"));
    }

    /** "DBName" gives the database kind (postgres, mysql); other keys come from database_params.conf. */
    public static String getConfigurationValue(String name) throws Exception {
        if ("DBName".equals(name)) {
            return RelationalAPI.getInstance().getDBAdapter().getDBName();
        }
        return loadConf("database_params.conf").getProperty(name);
    }

    /** The hosted multi-tenant mode is never on here. */
    public static boolean onSAS() {
        return false;
    }

    /** A conf file from server.home/conf, else from conf/ on the class path. */
    public static Properties loadConf(String fileName) throws IOException {
        Properties props = new Properties();
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + fileName);
        try (InputStream in = file.exists() ? new FileInputStream(file)
                : PersistenceInitializer.class.getClassLoader().getResourceAsStream("conf/" + fileName)) {
            if (in == null) {
                throw new IOException("conf/" + fileName + " not found");
            }
            props.load(in);
        }
        return props;
    }
}
