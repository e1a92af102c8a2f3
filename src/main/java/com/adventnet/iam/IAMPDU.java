/*
 * Turns a remote interface call into JSON text and back. The caller sends getRequestData, the
 * receiver resolves the method with getMethod and its values with getArguments, and the result
 * travels back through getResponseData and getReturnValue. encode and decode recurse through value
 * objects, maps and lists, and typeFor maps type names to classes, including the primitives
 * Class.forName cannot load.
 */
package com.adventnet.iam;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Text form of a remote call and of its result, shared by the agent and the IAM server. Formats
 * 1 and 2 use the same one-line JSON text:
 * <pre>
 * request  {"interface":"com.adventnet.iam.UserAPI","method":"getUser","types":["long"],"args":[42]}
 * response {"value":...}   (a null result is the literal text null)
 * </pre>
 * Strings, numbers and booleans are plain JSON values, converted to the declared type on reading.
 * A value object is {"vo":class name,"data":{its data map}}, a map {"map":{...}}, and a list or
 * array {"list":element class name,"items":[...]}.
 */
public class IAMPDU
{
	public static String getRequestData(Method m, Object[] args, int format)
	{
		// Declared parameter types are sent by name so that getMethod can pick the right overload,
		// such as validate with three or four strings.
		JSONArray types = new JSONArray();
		for(Class<?> type : m.getParameterTypes())
		{
			types.put(type.getName());
		}
		JSONArray values = new JSONArray();
		for(int i = 0; args != null && i < args.length; i++)
		{
			values.put(encode(args[i]));
		}
		return new JSONObject().put("interface", m.getDeclaringClass().getName()).put("method", m.getName())
			.put("types", types).put("args", values).toString();
	}

	public static Object getReturnValue(String returnTypeName, String response, int format)
	{
		return decode(new JSONObject(response).opt("value"), typeFor(returnTypeName));
	}

	/**
	 * The interface method a request names.
	 */
	public static Method getMethod(String requestData) throws Exception
	{
		JSONObject request = new JSONObject(requestData);
		Class<?> api = typeFor(request.getString("interface"));
		// Only interface methods may be resolved, so a named concrete class is rejected.
		if(!api.isInterface())
		{
			throw new IllegalArgumentException(api.getName());
		}
		JSONArray types = request.getJSONArray("types");
		Class<?>[] paramTypes = new Class<?>[types.length()];
		for(int i = 0; i < paramTypes.length; i++)
		{
			paramTypes[i] = typeFor(types.getString(i));
		}
		// Throws NoSuchMethodException when no public method has this name and these types.
		return api.getMethod(request.getString("method"), paramTypes);
	}

	/**
	 * The arguments of a request, as the types of m.
	 */
	public static Object[] getArguments(Method m, String requestData)
	{
		JSONArray values = new JSONObject(requestData).getJSONArray("args");
		Class<?>[] types = m.getParameterTypes();
		Object[] args = new Object[types.length];
		for(int i = 0; i < args.length; i++)
		{
			// opt gives null for a missing index, so a shorter args array decodes those parameters
			// to null.
			args[i] = decode(values.opt(i), types[i]);
		}
		return args;
	}

	public static String getResponseData(Object value, int format)
	{
		return value == null ? "null" : new JSONObject().put("value", encode(value)).toString();
	}

	static Object encode(Object value)
	{
		if(value == null)
		{
			// JSONObject.NULL keeps a null entry present in a map, where putting null would drop
			// the key; decode reads it back as null.
			return JSONObject.NULL;
		}
		if(value instanceof VO)
		{
			// The class name lets decode rebuild the same subclass, such as Group, through its Map
			// constructor.
			return new JSONObject().put("vo", value.getClass().getName()).put("data", encodeMap(((VO)value).getData()));
		}
		if(value instanceof Map)
		{
			return new JSONObject().put("map", encodeMap((Map<?,?>)value));
		}
		if(value instanceof Object[])
		{
			return encodeList(value.getClass().getComponentType(), java.util.Arrays.asList((Object[])value));
		}
		if(value instanceof Collection)
		{
			Collection<?> list = (Collection<?>)value;
			// A collection takes its element type from its first element, so a list of two Group
			// objects is sent as "com.adventnet.iam.Group"; an empty list or a null first element
			// gives Object.
			return encodeList(list.isEmpty() || list.iterator().next() == null ? Object.class : list.iterator().next().getClass(), list);
		}
		if(value instanceof String || value instanceof Number || value instanceof Boolean)
		{
			return value;
		}
		throw new IllegalArgumentException("Cannot send " + value.getClass().getName());
	}

	private static JSONObject encodeList(Class<?> elementType, Collection<?> list)
	{
		JSONArray items = new JSONArray();
		for(Object item : list)
		{
			items.put(encode(item));
		}
		return new JSONObject().put("list", elementType.getName()).put("items", items);
	}

	private static JSONObject encodeMap(Map<?,?> map)
	{
		JSONObject json = new JSONObject();
		for(Map.Entry<?,?> e : map.entrySet())
		{
			// Keys become strings, so a map keyed by Long comes back keyed by String.
			json.put(String.valueOf(e.getKey()), encode(e.getValue()));
		}
		return json;
	}

	/**
	 * @param type the type wanted, or null to keep the value as read
	 */
	static Object decode(Object value, Class<?> type)
	{
		if(value == null || value == JSONObject.NULL || type == void.class)
		{
			return null;
		}
		if(value instanceof JSONObject)
		{
			JSONObject json = (JSONObject)value;
			if(json.has("vo"))
			{
				Class<?> voClass = typeFor(json.getString("vo"));
				if(!VO.class.isAssignableFrom(voClass))
				{
					throw new IllegalArgumentException(voClass.getName());
				}
				try
				{
					return voClass.getConstructor(Map.class).newInstance(decodeMap(json.getJSONObject("data")));
				}
				catch(ReflectiveOperationException e)
				{
					throw new IllegalArgumentException(voClass.getName(), e);
				}
			}
			if(json.has("map"))
			{
				return decodeMap(json.getJSONObject("map"));
			}
			// Not a value object or map, so it must be a list; a missing "list" key throws
			// JSONException.
			Class<?> elementType = typeFor(json.getString("list"));
			JSONArray items = json.getJSONArray("items");
			List<Object> list = new ArrayList<Object>(items.length());
			for(int i = 0; i < items.length(); i++)
			{
				list.add(decode(items.opt(i), elementType));
			}
			// An array target type gives a typed array, such as Group[]; otherwise, and for lists
			// inside maps where type is null, the result is a List.
			return type != null && type.isArray() ? list.toArray((Object[])Array.newInstance(type.getComponentType(), list.size())) : list;
		}
		// Scalars convert through their text: the JSON number 42 becomes Long 42 for a long
		// parameter and "42" for a String one.
		String text = String.valueOf(value);
		if(type == long.class || type == Long.class)
		{
			return Long.valueOf(text);
		}
		if(type == int.class || type == Integer.class)
		{
			return Integer.valueOf(text);
		}
		if(type == boolean.class || type == Boolean.class)
		{
			return Boolean.valueOf(text);
		}
		// Other types, including null from decodeMap, keep the value as the JSON parser read it.
		return type == String.class ? text : value;
	}

	private static Map<String,Object> decodeMap(JSONObject json)
	{
		Map<String,Object> map = new HashMap<String,Object>();
		for(Iterator<String> keys = json.keys(); keys.hasNext();)
		{
			String key = keys.next();
			// A null type keeps nested values as read, so a VO's numbers may come back as Integer
			// or Long; VO.getLong parses their text either way.
			map.put(key, decode(json.get(key), null));
		}
		return map;
	}

	private static Class<?> typeFor(String name)
	{
		switch(name)
		{
			// Primitive names need mapping because Class.forName does not load them.
			case "long": return long.class;
			case "int": return int.class;
			case "boolean": return boolean.class;
			case "void": return void.class;
			default:
				try
				{
					return Class.forName(name);
				}
				catch(ClassNotFoundException e)
				{
					throw new IllegalArgumentException(name, e);
				}
		}
	}
}
