package com.adventnet.sym.adsm.common.server;

import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;

/**
 * Points server.home at a new temporary folder whose conf/database_params.conf names the database
 * (the servers .ci/run starts), and sets the database up through the configured adapter.
 */
public class TestDatabase
{
	public static final String POSTGRES_URL = "jdbc:postgresql://localhost:5432/adsm";
	public static final String MYSQL_URL = "jdbc:mariadb://localhost:3306/adsm";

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
