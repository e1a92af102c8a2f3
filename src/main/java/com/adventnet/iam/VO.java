package com.adventnet.iam;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the value objects exchanged with the IAM server. The values are kept in a column-keyed
 * map; subclasses read their fields from it in initialize.
 */
public class VO implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected Map<String,Object> data = new HashMap<String,Object>();

	public VO()
	{
	}

	/**
	 * Keeps the given map. Subclasses call initialize themselves.
	 */
	public VO(Map<String,Object> data)
	{
		this.data = data;
	}

	public void initialize(Map<String,Object> data)
	{
		this.data = data;
	}

	/**
	 * @return the live map, so changes made to it are seen by this object
	 */
	public Map<String,Object> getData()
	{
		return data;
	}

	public String getProperty(String key)
	{
		return getProperty(key, null);
	}

	public String getProperty(String key, String defaultValue)
	{
		Object value = data == null ? null : data.get(key);
		return value == null ? defaultValue : String.valueOf(value);
	}

	/**
	 * A null value gives -1; any other text that is not a number throws NumberFormatException.
	 */
	public long getLong(Object value)
	{
		return value == null ? -1 : Long.parseLong(String.valueOf(value));
	}

	public int getInteger(Object value)
	{
		return value == null ? -1 : Integer.parseInt(String.valueOf(value));
	}

	/**
	 * "true", "1" and Boolean.TRUE are true.
	 */
	public boolean getBoolean(Object value)
	{
		String s = String.valueOf(value);
		return "true".equalsIgnoreCase(s) || "1".equals(s);
	}

	public long getLong(Map<String,Object> map, String key, long defaultValue)
	{
		Object value = map.get(key);
		return value == null ? defaultValue : getLong(value);
	}

	public int getInteger(Map<String,Object> map, String key, int defaultValue)
	{
		Object value = map.get(key);
		return value == null ? defaultValue : getInteger(value);
	}

	public boolean getBoolean(Map<String,Object> map, String key, boolean defaultValue)
	{
		Object value = map.get(key);
		return value == null ? defaultValue : getBoolean(value);
	}

	public boolean getBooleanValue(Map<String,Object> map, String key, boolean defaultValue)
	{
		return getBoolean(map, key, defaultValue);
	}

	public long getLongValue(Map<String,Object> map, String key, long defaultValue)
	{
		return getLong(map, key, defaultValue);
	}

	/**
	 * Joins the params with delim; a null param gives an empty part.
	 */
	public static String concat(String delim, Object... params)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < params.length; i++)
		{
			if(i > 0)
			{
				sb.append(delim);
			}
			if(params[i] != null)
			{
				sb.append(params[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Joins the elements' toString() with delim; a null or empty list gives null.
	 */
	public static String concatList(String delim, List<?> list)
	{
		return list == null || list.isEmpty() ? null : concat(delim, list.toArray());
	}

	public String toJSONString()
	{
		return new JSONObject(getData()).toString();
	}

	public void initializeJSON(String json)
	{
		initialize(new JSONObject(json).toMap());
	}
}
