package com.adventnet.sym.adsm.common.server;

import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Set;

/**
 * Points server.home at a new temporary folder whose conf/database_params.conf names a test database
 * of this checkout on the servers .ci/run starts (created beside the program's database, so that
 * checkouts testing at the same time keep apart), and sets it up through the configured adapter.
 */
public class TestDatabase
{
	private static final String NAME = "adsm_test_" + Integer.toHexString(System.getProperty("user.dir").hashCode());
	public static final String POSTGRES_URL = "jdbc:postgresql://localhost:5432/" + NAME;
	public static final String MYSQL_URL = "jdbc:mariadb://localhost:3306/" + NAME;
	private static final Set<String> CREATED = new HashSet<String>();

	public static File usePostgres() throws Exception
	{
		System.setProperty("db.home", "/usr/lib/postgresql/15");
		return use(POSTGRES_URL, "com.adventnet.sym.adsm.common.server.postgres.ADSMPostgresDBAdapter");
	}

	public static File useMysql() throws Exception
	{
		System.setProperty("db.home", "/usr");
		return use(MYSQL_URL, "com.adventnet.sym.adsm.common.server.mysql.ADSMMysqlDBAdapter");
	}

	private static File use(String url, String adapter) throws Exception
	{
		Connection con = DriverManager.getConnection(url.replace(NAME, "adsm"), "adsm", "adsm");
		PreparedStatement ps = con.prepareStatement(url.contains("postgresql") ? "SELECT datname FROM pg_database WHERE datname = ?" : "SHOW DATABASES LIKE ?");
		ps.setString(1, NAME);
		boolean exists = ps.executeQuery().next();
		// each run of the tests begins on a new database, as on a new machine
		if(exists && CREATED.add(url))
		{
			con.createStatement().execute("DROP DATABASE " + NAME);
			exists = false;
		}
		if(!exists)
		{
			con.createStatement().execute("CREATE DATABASE " + NAME);
			CREATED.add(url);
		}
		con.close();
		File home = Files.createTempDirectory("server-home").toFile();
		new File(home, "conf").mkdirs();
		Writer w = new FileWriter(new File(home, "conf/database_params.conf"));
		w.write("url=" + url + "\nusername=adsm\npassword=adsm\ndbadapter=" + adapter + "\n");
		w.close();
		System.setProperty("server.home", home.getPath());
		PersistenceInitializer.initialize();
		return home;
	}
}
