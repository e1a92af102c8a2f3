/*
 * Checks how the persistence layer behaves on VPN provider rows and their parameters: criteria
 * matched in the database and in memory, joins, updates, cascading deletes and creating a table
 * from a definition. setUp clears the provider table and adds three providers, two with one
 * parameter row each, in a single DataObject, and keeps their generated ids for the tests. names
 * runs a criteria both ways and returns the matched names sorted without regard to case.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.TestDatabase;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The persistence rules the program's data access rests on, on the VPN provider tables.
 */
public class PersistenceRulesTest
{
	private Persistence per;
	/**
	 * Generated VPN_PROVIDER_IDs of Alpha, beta and Gamma in that order, filled in by setUp before
	 * each test.
	 */
	private Long ids[] = new Long[3];

	@BeforeEach
	void setUp() throws Exception
	{
		TestDatabase.usePostgres();
		per = CommonUtil.getPersistence();
		// A null value with NOT_EQUAL matches every row, which empties the table.
		per.delete(new Criteria(Column.getColumn("ADSVPNProvider", "VPN_PROVIDER_ID"), null, QueryConstants.NOT_EQUAL));
		DataObject dobj = per.constructDataObject();
		String names[] = {"Alpha", "beta", "Gamma"};
		Row rows[] = new Row[3];
		for(int i = 0; i < 3; i++)
		{
			rows[i] = new Row("ADSVPNProvider");
			// Column names are written in mixed case, here vpn_name, while reads use VPN_NAME; the
			// tests rely on column names matching whatever their case.
			rows[i].set("vpn_name", names[i]);
			rows[i].set("VPN_DISPLAY_NAME", names[i]);
			// Types 1, 2, 3 and priorities 3, 2, 1, so a sort by PRIORITY puts Gamma first while
			// the type criteria pick providers by position.
			rows[i].set("VPN_TYPE", i + 1L);
			rows[i].set("PRIORITY", 3 - i);
			dobj.addRow(rows[i]);
			// Gamma gets no parameter row, which lets the joins below tell an inner join from a
			// left one.
			if(i < 2)
			{
				// the child takes the key the parent is given when both are added
				Row param = new Row("ADSVPNProviderParams");
				param.set("ADSVPNProvider_ID", rows[i].get("VPN_PROVIDER_ID"));
				param.set("PARAM_NAME", "CONNECT_CMD");
				param.set("PARAM_VALUE", "connect " + names[i]);
				dobj.addRow(param);
			}
		}
		per.add(dobj);
		for(int i = 0; i < 3; i++)
		{
			// Ids are read after per.add from the same Row objects that were saved, with the
			// column name in yet another case.
			ids[i] = (Long)rows[i].get("Vpn_Provider_Id");
		}
	}

	/**
	 * Also applies the same criteria in memory to a DataObject of all rows and asserts the same
	 * count, failing with the criteria's text if they differ; the sort makes the result
	 * independent of the order the database returns.
	 */
	private List<String> names(Criteria c) throws Exception
	{
		List<String> names = new ArrayList<String>();
		DataObject dobj = per.get("ADSVPNProvider", c);
		Iterator it = dobj.getRows("ADSVPNProvider");
		while(it.hasNext())
		{
			names.add((String)((Row)it.next()).get("VPN_NAME"));
		}
		// the same criteria matched in memory picks the same rows
		DataObject all = per.get("ADSVPNProvider", (Criteria)null);
		int inMemory = 0;
		// The for loop's update step advances the iterator, so the body only counts.
		for(Iterator m = all.getRows("ADSVPNProvider", c); m.hasNext(); m.next())
		{
			inMemory++;
		}
		assertEquals(names.size(), inMemory, String.valueOf(c));
		names.sort(String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	@Test
	void criteriaCombinations() throws Exception
	{
		Column name = Column.getColumn("ADSVPNProvider", "VPN_NAME");
		Column type = Column.getColumn("ADSVPNProvider", "VPN_TYPE");
		// EQUAL is case sensitive by default; false as the fourth argument makes it ignore case,
		// so ALPHA then finds Alpha.
		assertEquals(Arrays.<String>asList(), names(new Criteria(name, "ALPHA", QueryConstants.EQUAL)));
		assertEquals(Arrays.asList("Alpha"), names(new Criteria(name, "ALPHA", QueryConstants.EQUAL, false)));
		// IN takes a primitive array and NOT_IN a List, and EQUAL matches the string "2" against
		// the numeric column; each matches by value.
		assertEquals(Arrays.asList("Alpha", "beta"), names(new Criteria(type, new long[]{1, 2}, QueryConstants.IN)));
		assertEquals(Arrays.asList("Gamma"), names(new Criteria(type, Arrays.asList(1L, 2L), QueryConstants.NOT_IN)));
		assertEquals(Arrays.asList("beta"), names(new Criteria(type, "2", QueryConstants.EQUAL)));
		// %l%a needs an l followed later by a final a: Alpha has one, while beta and Gamma have no
		// l.
		assertEquals(Arrays.asList("Alpha"), names(new Criteria(name, "%l%a", QueryConstants.LIKE)));
		assertEquals(Arrays.asList("Alpha", "Gamma"), names(new Criteria(name, "beta", QueryConstants.NOT_EQUAL)));
		// Type 1 or 3 picks Alpha and Gamma; adding G% leaves Gamma, and negating the bare
		// or-criteria leaves beta.
		Criteria typeOneOrThree = new Criteria(type, 1L, QueryConstants.EQUAL).or(new Criteria(type, 3L, QueryConstants.EQUAL));
		assertEquals(Arrays.asList("Gamma"), names(typeOneOrThree.and(new Criteria(name, "G%", QueryConstants.LIKE))));
		assertEquals(Arrays.asList("beta"), names(typeOneOrThree.negate()));
		assertEquals(Arrays.asList("Alpha", "beta", "Gamma"), names(new Criteria(name, null, QueryConstants.NOT_EQUAL)));
	}

	@Test
	void joinsAndSort() throws Exception
	{
		// left join through the foreign key keeps the provider without parameters
		DataObject dobj = per.get(Arrays.asList("ADSVPNProvider", "ADSVPNProviderParams"), null);
		assertEquals(3, dobj.size("ADSVPNProvider"));
		assertEquals(-1, dobj.size("ADSVPNProviderSettings"));
		assertEquals("connect beta", dobj.getRow("ADSVPNProviderParams", new Criteria(Column.getColumn("ADSVPNProviderParams", "ADSVPNProvider_ID"), ids[1], QueryConstants.EQUAL)).get("PARAM_VALUE"));
		SelectQuery sq = new SelectQueryImpl(new Table("ADSVPNProvider", "P"));
		// An inner join under aliases keeps only the two providers that have parameters, and the
		// rows come back under alias P, not the table name.
		sq.addJoin(new Join(new Table("ADSVPNProvider", "P"), new Table("ADSVPNProviderParams", "Q"), new String[]{"VPN_PROVIDER_ID"}, new String[]{"ADSVPNProvider_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("P", "*"));
		sq.addSelectColumn(Column.getColumn("Q", "PARAM_VALUE"));
		dobj = per.get(sq);
		assertEquals(2, dobj.size("P"));
		assertFalse(dobj.containsTable("ADSVPNProvider"));
		// sorted by PRIORITY through the program's own query
		ArrayList providers = VpnUtil.getVPNProviders();
		assertEquals(3, providers.size());
		// Gamma has the lowest PRIORITY, 1, so it comes first.
		assertEquals("Gamma", ((java.util.Properties)providers.get(0)).get("VPN_NAME"));
	}

	@Test
	void updatesAndDeletes() throws Exception
	{
		Criteria alpha = new Criteria(Column.getColumn("ADSVPNProvider", "VPN_PROVIDER_ID"), ids[0], QueryConstants.EQUAL);
		DataObject dobj = per.get("ADSVPNProvider", alpha);
		Row row = dobj.getFirstRow("ADSVPNProvider");
		// A lower-case column name again; updateRow marks the row as changed so per.update writes
		// it.
		row.set("vpn_display_name", "Alpha VPN");
		dobj.updateRow(row);
		per.update(dobj);
		assertEquals("Alpha VPN", per.get("ADSVPNProvider", alpha).getFirstValue("ADSVPNProvider", "VPN_DISPLAY_NAME"));

		UpdateQuery uq = new UpdateQueryImpl("ADSVPNProvider");
		// VPN_TYPE >= 2 matches beta and Gamma, and DataAccess.update returns the number of rows
		// it changed, 2.
		uq.setCriteria(new Criteria(Column.getColumn("ADSVPNProvider", "VPN_TYPE"), 2L, QueryConstants.GREATER_EQUAL));
		uq.setUpdateColumn("PRIORITY", 9);
		assertEquals(2, DataAccess.update(uq));
		assertEquals(Arrays.asList("beta", "Gamma"), names(new Criteria(Column.getColumn("ADSVPNProvider", "PRIORITY"), 9, QueryConstants.EQUAL)));

		dobj = per.get("ADSVPNProvider", (Criteria)null);
		// deleteRow only marks the row in the DataObject; per.update carries the deletion out.
		dobj.deleteRow(dobj.getRow("ADSVPNProvider", alpha));
		per.update(dobj);
		assertTrue(per.get("ADSVPNProvider", alpha).isEmpty());
		// the parameters went with their provider
		assertNull(per.get("ADSVPNProviderParams", new Criteria(Column.getColumn("ADSVPNProviderParams", "ADSVPNProvider_ID"), ids[0], QueryConstants.EQUAL)).getFirstRow("ADSVPNProviderParams"));
		// Deleting by a Row removes one more provider, leaving one of the three, which a read with
		// a null Row counts.
		per.delete(dobj.getRow("ADSVPNProvider"));
		assertEquals(1, per.get("ADSVPNProvider", (Row)null).size("ADSVPNProvider"));
	}

	@Test
	void createTableFromDefinition() throws Exception
	{
		// Defines a table with a required 100-character NCHAR key and a nullable BIGINT that
		// defaults to 0.
		TableDefinition td = new TableDefinition();
		td.setTableName("ZZRunTimeTable");
		String cols[] = {"OBJECT_GUID", "CREATION_TIME"};
		for(int i = 0; i < 2; i++)
		{
			ColumnDefinition cd = new ColumnDefinition();
			cd.setColumnName(cols[i]);
			cd.setDataType(i == 0 ? "NCHAR" : "BIGINT");
			cd.setMaxLength(i == 0 ? 100 : -1);
			cd.setDefaultValue(i == 0 ? null : 0L);
			cd.setNullable(i == 1);
			td.addColumnDefinition(cd);
		}
		PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
		pk.setName("ZZRunTimeTable_PK");
		pk.addColumnName("OBJECT_GUID");
		td.setPrimaryKey(pk);
		Connection con = RelationalAPI.getInstance().getConnection();
		// Dropped first so that a table left by an earlier failed run does not make createTable
		// fail.
		con.createStatement().execute("DROP TABLE IF EXISTS ZZRunTimeTable");
		per.createTable("adssp", td);
		DataObject dobj = per.constructDataObject();
		Row row = new Row("ZZRunTimeTable");
		row.set("OBJECT_GUID", "g1");
		dobj.addRow(row);
		per.add(dobj);
		// The insert sets only the key, so CREATION_TIME reads back as its default of 0.
		assertEquals(0L, per.get("ZZRunTimeTable", (Criteria)null).getFirstValue("ZZRunTimeTable", "CREATION_TIME"));
		con.createStatement().execute("DROP TABLE ZZRunTimeTable");
		con.close();
	}
}
