package com.adventnet.iam.logging;

import com.google.protobuf.Descriptors.FieldDescriptor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the access log into a database table, one row an entry, through the INSERT sql with one
 * parameter a column of the header (by default INSERT INTO &lt;fileName or AccessLog&gt; with the
 * header's columns). A protobuf entry gives its fields in the same order, its parameters as
 * "name=value&amp;...". The connection (to dburl as user, in the schema when given) is opened at the
 * first entry and again after a failure.
 */
public class DBWriter extends LogWriter
{
	private final String dburl;
	private final String user;
	private final String pass;
	private final String schema;
	private final String sql;
	private Connection connection;

	public DBWriter(String dburl, String user, String pass, String schema, String sql, String account, String serviceName, String fileName, String header)
	{
		this.dburl = dburl;
		this.user = user;
		this.pass = pass;
		this.schema = schema;
		String[] columns = header.split(" ");
		String[] marks = new String[columns.length];
		Arrays.fill(marks, "?");
		this.sql = sql != null ? sql : "INSERT INTO " + (fileName == null ? "AccessLog" : fileName) + " (" + String.join(",", columns) + ") VALUES (" + String.join(",", marks) + ")";
		start();
	}

	@Override
	protected void write(Object entry) throws Exception
	{
		Object[] values = entry instanceof byte[] ? fields(AccessLogsProtos.AccessLog.parseFrom((byte[])entry)) : (Object[])entry;
		try
		{
			if(connection == null)
			{
				connection = DriverManager.getConnection(dburl, user, pass);
				if(schema != null)
				{
					connection.setSchema(schema);
				}
			}
			try(PreparedStatement ps = connection.prepareStatement(sql))
			{
				for(int i = 0; i < values.length; i++)
				{
					ps.setObject(i + 1, values[i]);
				}
				ps.executeUpdate();
			}
		}
		catch(SQLException e)
		{
			end();
			throw e;
		}
	}

	private static Object[] fields(AccessLogsProtos.AccessLog log)
	{
		List<Object> values = new ArrayList<Object>();
		for(FieldDescriptor field : AccessLogsProtos.AccessLog.getDescriptor().getFields())
		{
			if(field.isRepeated())
			{
				StringBuilder params = new StringBuilder();
				for(AccessLogsProtos.AccessLog.Params p : log.getParamsList())
				{
					params.append(params.length() == 0 ? "" : "&").append(p.getParamName()).append('=').append(p.getParamValue());
				}
				values.add(params.toString());
			}
			else
			{
				values.add(log.getField(field));
			}
		}
		return values.toArray();
	}

	@Override
	protected void end()
	{
		closeQuietly(connection);
		connection = null;
	}
}
