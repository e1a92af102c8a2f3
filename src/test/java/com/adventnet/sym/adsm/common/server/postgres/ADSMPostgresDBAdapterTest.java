/*
 * Checks backup, restore and setup of the PostgreSQL test database through
 * `ADSMPostgresDBAdapter`. Each test begins in a new server home with exactly one provider row.
 * The static helpers build and inspect that state: they add a provider, count providers, list and
 * predict zip entries, and build a zip without version.conf. The MariaDB test reuses these
 * helpers.
 */
package com.adventnet.sym.adsm.common.server.postgres;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.TestDatabase;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ADSMPostgresDBAdapterTest
{
	private ADSMPostgresDBAdapter adapter;
	private File backupDir;

	@BeforeEach
	void setUp() throws Exception
	{
		// A new server home for each test, so the backup folder starts empty.
		File home = TestDatabase.usePostgres();
		adapter = (ADSMPostgresDBAdapter)RelationalAPI.getInstance().getDBAdapter();
		backupDir = new File(home, "backup");
		// NOT_EQUAL null matches every provider row, so after `addProvider` the table holds
		// exactly one.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSVPNProvider", "VPN_PROVIDER_ID"), null, QueryConstants.NOT_EQUAL));
		addProvider();
	}

	public static void addProvider() throws Exception
	{
		DataObject dobj = CommonUtil.getPersistence().constructDataObject();
		Row row = new Row("ADSVPNProvider");
		row.set("VPN_NAME", "Backed up");
		dobj.addRow(row);
		CommonUtil.getPersistence().add(dobj);
	}

	public static Set<String> entries(File zip) throws Exception
	{
		// A sorted set, so the comparison ignores the order of entries in the zip.
		Set<String> names = new TreeSet<String>();
		ZipFile zf = new ZipFile(zip);
		for(ZipEntry e : Collections.list(zf.entries()))
		{
			names.add(e.getName());
		}
		zf.close();
		return names;
	}

	public static Set<String> expectedEntries() throws Exception
	{
		Set<String> names = new TreeSet<String>();
		// Expects one .sql entry per defined table, plus the two .conf files.
		for(Object td : MetaDataUtil.getTableDefinitions())
		{
			names.add(((TableDefinition)td).getTableName() + ".sql");
		}
		names.add("version.conf");
		names.add("backuprestore.conf");
		return names;
	}

	public static int providers() throws Exception
	{
		// The test below expects -1 here, not 0, when the table is empty.
		return CommonUtil.getPersistence().get("ADSVPNProvider", (Criteria)null).size("ADSVPNProvider");
	}

	@Test
	void backupAndRestore() throws Exception
	{
		assertEquals(1, adapter.backupDB(backupDir.getPath(), "first"));
		File zip = new File(backupDir, "first.zip");
		assertEquals(expectedEntries(), entries(zip));
		// The named working folder is removed once the zip is written.
		assertFalse(new File(backupDir, "first").exists());

		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSVPNProvider", "VPN_PROVIDER_ID"), null, QueryConstants.NOT_EQUAL));
		assertEquals(-1, providers());
		assertEquals(1, adapter.restoreDB(zip.getPath()));
		assertEquals(1, providers());
		// the restored identity goes on after the restored keys
		addProvider();
		// The new row gets a key that does not collide with the restored one, so both rows exist.
		assertEquals(2, providers());
	}

	@Test
	void backupEndsEarly() throws Exception
	{
		new File(backupDir, "taken.zip").getParentFile().mkdirs();
		new File(backupDir, "taken.zip").createNewFile();
		// An existing zip of the same name makes the backup return 2.
		assertEquals(2, adapter.backupDB(backupDir.getPath(), "taken"));

		ADSMPostgresDBAdapter running = new ADSMPostgresDBAdapter()
		{
			{
				// The instance initializer of this subclass sets the flag, so the backup behaves
				// as if one were already running and returns 3.
				backupDBInProgress = true;
			}
		};
		assertEquals(3, running.backupDB(backupDir.getPath(), "second"));

		System.setProperty("db.home", Files.createTempDirectory("nodb").toString());
		// With db.home pointing at an empty folder, the backup returns 2 and leaves no working
		// folder behind.
		assertEquals(2, adapter.backupDB(backupDir.getPath(), "notool"));
		assertFalse(new File(backupDir, "notool").exists());
	}

	/** A backup zip of the provider table without version.conf. */
	public static String zipWithoutVersion(File dir) throws Exception
	{
		File zip = new File(dir, "old.zip");
		dir.mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("backuprestore.conf"));
		// Names a single table, the provider table, as table0.
		out.write("table0=adsvpnprovider\n".getBytes("UTF-8"));
		out.close();
		return zip.getPath();
	}

	@Test
	void restoreRefusesZipWithoutVersion() throws Exception
	{
		assertEquals(6, adapter.restoreDB(zipWithoutVersion(backupDir)));
		// The refused restore leaves the provider row that setUp added.
		assertEquals(1, providers());
	}

	@Test
	void setUpDBCreatesAbsentTables() throws Exception
	{
		Connection con = RelationalAPI.getInstance().getConnection();
		Statement st = con.createStatement();
		// Drops one table, so `setUpDB` has a table to create again.
		st.execute("DROP TABLE ADSVPNProviderSettings");
		con.close();
		adapter.setUpDB(TestDatabase.POSTGRES_URL, "adsm", "adsm");
		// Clears the cache, so the table definition is read again after `setUpDB`.
		MetaDataUtil.clearCache();
		assertTrue(MetaDataUtil.getTableDefinitionByName("ADSVPNProviderSettings") != null);
		// Existing data is kept: the provider row is still there.
		assertEquals(1, providers());
		// A wrong database password makes `setUpDB` throw.
		assertThrows(Exception.class, () -> new ADSMPostgresDBAdapter().setUpDB(TestDatabase.POSTGRES_URL, "adsm", "wrong"));
	}
}
