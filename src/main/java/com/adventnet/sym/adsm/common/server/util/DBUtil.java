package com.adventnet.sym.adsm.common.server.util;

import java.util.ArrayList;
import java.util.Arrays;

public class DBUtil
{
	/**
	 * Tables whose structure alone is backed up. Their rows are kept only while the program runs.
	 */
	private static final String[] EXCLUDED_TABLES = {};

	public static ArrayList<String> getExcludedTableList()
	{
		return new ArrayList<String>(Arrays.asList(EXCLUDED_TABLES));
	}
}
