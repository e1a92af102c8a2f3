/*
 * Runs the backup and restore checks against a MariaDB test database, using the helpers of the
 * PostgreSQL adapter test. After the class, the tests switch back to the PostgreSQL database, so
 * the classes that follow keep using it.
 */
package com.adventnet.sym.adsm.common.server.mysql;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.TestDatabase;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static com.adventnet.sym.adsm.common.server.postgres.ADSMPostgresDBAdapterTest.addProvider;
import static com.adventnet.sym.adsm.common.server.postgres.ADSMPostgresDBAdapterTest.entries;
import static com.adventnet.sym.adsm.common.server.postgres.ADSMPostgresDBAdapterTest.expectedEntries;
import static com.adventnet.sym.adsm.common.server.postgres.ADSMPostgresDBAdapterTest.providers;
import static com.adventnet.sym.adsm.common.server.postgres.ADSMPostgresDBAdapterTest.zipWithoutVersion;
import static org.junit.jupiter.api.Assertions.assertEquals;

public class ADSMMysqlDBAdapterTest
{
	@AfterAll
	static void backToPostgres() throws Exception
	{
		TestDatabase.usePostgres();
	}

	@Test
	void backupAndRestore() throws Exception
	{
		// `useMysql` returns a fresh server home, so the backup folder starts empty.
		File backupDir = new File(TestDatabase.useMysql(), "backup");
		ADSMMysqlDBAdapter adapter = (ADSMMysqlDBAdapter)RelationalAPI.getInstance().getDBAdapter();
		// NOT_EQUAL null matches every provider row, so this clears the table before one provider
		// is added.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSVPNProvider", "VPN_PROVIDER_ID"), null, QueryConstants.NOT_EQUAL));
		addProvider();

		// With a null name, the zip is named after the current minute; it is the only file in the
		// folder.
		assertEquals(1, adapter.backupDB(backupDir.getPath(), (String)null));
		File[] zips = backupDir.listFiles();
		assertEquals(1, zips.length);
		assertEquals(expectedEntries(), entries(zips[0]));

		// a backup of the same minute finds its target taken
		SimpleDateFormat minute = new SimpleDateFormat("yyMMdd-HHmm");
		long now = System.currentTimeMillis();
		new File(backupDir, minute.format(new Date(now)) + ".zip").createNewFile();
		// Files for the current and the next minute are both created, so a backup that crosses a
		// minute boundary also finds its name taken; for example, 10:59:59 also covers 11:00.
		new File(backupDir, minute.format(new Date(now + 60000)) + ".zip").createNewFile();
		assertEquals(3, adapter.backupDB(backupDir.getPath(), (String)null));

		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSVPNProvider", "VPN_PROVIDER_ID"), null, QueryConstants.NOT_EQUAL));
		assertEquals(1, adapter.restoreDB(zips[0].getPath()));
		assertEquals(1, providers());
		// The zip without version.conf is refused with 6, and the provider table keeps its one
		// row.
		assertEquals(6, adapter.restoreDB(zipWithoutVersion(backupDir)));
		assertEquals(1, providers());

		// With db.home pointing at an empty folder, the backup returns 2, as in the PostgreSQL
		// test.
		System.setProperty("db.home", Files.createTempDirectory("nodb").toString());
		assertEquals(2, adapter.backupDB(backupDir.getPath(), (String)null));
	}
}
