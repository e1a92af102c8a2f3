package com.adventnet.sym.adsm.common.server.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The custom password policy of each policy (the enforcer's rules by name, SSPPasswordPolicy), its
 * messages per client and rule (SSPPasswordPolicyText), and the dictionary files of forbidden words
 * (resources/dictionaries/ of the web root, one word a line, named <name>___<policyId>.txt).
 */
public class PPEHandler
{
	/** The clients of the messages and the suffix of their names in the settings page. */
	private static final String[][] CLIENTS = {{"WEB", "Web"}, {"MOB", "Mob"}, {"GINA", "Gina"}};

	private static File getDictFolder()
	{
		return new File(System.getProperty("server.home"), "webapps/adssp/resources/dictionaries");
	}

	private static Criteria policyCriteria(String table, Object policyId)
	{
		return new Criteria(Column.getColumn(table, "POLICY_ID"), policyId, QueryConstants.EQUAL);
	}

	/** Stores the rules of the policy named by the entry policyId in place of its earlier ones. */
	public static void savePPEValues(Hashtable<String, String> values) throws Exception
	{
		Long policyId = Long.valueOf(values.get("policyId"));
		Persistence pers = CommonUtil.getPersistence();
		pers.delete(policyCriteria("SSPPasswordPolicy", policyId));
		DataObject dobj = pers.constructDataObject();
		for(String name : values.keySet())
		{
			if(!name.equals("policyId"))
			{
				Row row = new Row("SSPPasswordPolicy");
				row.set("POLICY_ID", policyId);
				row.set("PARAM_NAME", name);
				row.set("PARAM_VALUE", values.get(name));
				dobj.addRow(row);
			}
		}
		pers.add(dobj);
	}

	/** The policy's rules by name, sorted; empty when it has no custom password policy. */
	public static TreeMap<String, String> getPPEValues(Long policyId) throws Exception
	{
		TreeMap<String, String> values = new TreeMap<String, String>();
		for(Iterator rows = CommonUtil.getPersistence().get("SSPPasswordPolicy", policyCriteria("SSPPasswordPolicy", policyId)).getRows("SSPPasswordPolicy"); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			values.put((String) row.get("PARAM_NAME"), (String) row.get("PARAM_VALUE"));
		}
		return values;
	}

	/**
	 * Stores the messages <rule><Web|Mob|Gina> (an empty one is not shown) of the policy that priority
	 * names under POLICY_ID; priority gives each rule's place among the messages.
	 */
	public static void savePPECustomMsg(Hashtable messages, JSONObject priority) throws Exception
	{
		Long policyId = priority.getLong("POLICY_ID");
		Persistence pers = CommonUtil.getPersistence();
		pers.delete(policyCriteria("SSPPasswordPolicyText", policyId));
		DataObject dobj = pers.constructDataObject();
		for(Object key : messages.keySet())
		{
			String name = (String) key;
			for(String[] client : CLIENTS)
			{
				if(name.endsWith(client[1]) && !messages.get(key).toString().trim().isEmpty())
				{
					String rule = name.substring(0, name.length() - client[1].length());
					Row row = new Row("SSPPasswordPolicyText");
					row.set("POLICY_ID", policyId);
					row.set("CLIENT", client[0]);
					row.set("RULE_NAME", rule);
					row.set("PRIORITY", priority.optInt(rule));
					row.set("MESSAGE", messages.get(key));
					dobj.addRow(row);
				}
			}
		}
		pers.add(dobj);
	}

	/**
	 * The policy's messages for the client (WEB, MOB or GINA) by rule; for "ALL", those of every client
	 * under the names the settings page uses (<rule><Web|Mob|Gina>).
	 */
	public static Hashtable<String, String> getPwdPolCustomText(Long policyId, String client) throws Exception
	{
		Hashtable<String, String> texts = new Hashtable<String, String>();
		for(Iterator rows = CommonUtil.getPersistence().get("SSPPasswordPolicyText", policyCriteria("SSPPasswordPolicyText", policyId)).getRows("SSPPasswordPolicyText"); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			for(String[] c : CLIENTS)
			{
				if(c[0].equals(row.get("CLIENT")) && (client.equals("ALL") || client.equals(c[0])))
				{
					texts.put(row.get("RULE_NAME") + (client.equals("ALL") ? c[1] : ""), (String) row.get("MESSAGE"));
				}
			}
		}
		return texts;
	}

	/** The policy's rules as name=value||... for the logon and password-sync agents; null without a custom password policy. */
	public static String getPwdPolicyForAgent(Long policyId) throws Exception
	{
		TreeMap<String, String> values = getPPEValues(policyId);
		if(values.isEmpty())
		{
			return null;
		}
		StringBuilder text = new StringBuilder();
		for(String name : values.keySet())
		{
			text.append(name).append('=').append(values.get(name)).append("||");
		}
		return text.toString();
	}

	/** Whether a policy of the domain has a custom password policy. */
	public static boolean isPwdPolicyEnabled(String domainName)
	{
		try
		{
			for(Long policyId : getDomainPolicyIds(domainName))
			{
				if(!getPPEValues(policyId).isEmpty())
				{
					return true;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return false;
	}

	private static List<Long> getDomainPolicyIds(String domainName) throws Exception
	{
		List<Long> ids = new ArrayList<Long>();
		DataObject dobj = CommonUtil.getPersistence().get("PolicyConfiguration", new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
		for(Iterator rows = dobj.getRows("PolicyConfiguration"); rows.hasNext();)
		{
			ids.add((Long) ((Row) rows.next()).get("POLICY_ID"));
		}
		return ids;
	}

	/** The names of the dictionary files. */
	public static ArrayList getDictFiles()
	{
		String[] names = getDictFolder().list();
		ArrayList files = new ArrayList(Arrays.asList(names == null ? new String[0] : names));
		java.util.Collections.sort(files);
		return files;
	}

	/** The words of the dictionary file; empty when there is none of that name. */
	public static JSONArray getDictWordsFor(String dictName) throws Exception
	{
		JSONArray words = new JSONArray();
		File file = new File(getDictFolder(), new File(dictName).getName());
		if(file.isFile())
		{
			for(String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
			{
				if(!line.trim().isEmpty())
				{
					words.put(line.trim());
				}
			}
		}
		return words;
	}

	/** The words of the dictionaries the password policy names under dict (file names separated by commas). */
	public static JSONArray getDictWords(JSONObject pwdPolicy) throws Exception
	{
		JSONArray words = new JSONArray();
		for(String name : pwdPolicy.optString("dict").split(","))
		{
			if(!name.trim().isEmpty())
			{
				JSONArray dict = getDictWordsFor(name.trim());
				for(int i = 0; i < dict.length(); i++)
				{
					words.put(dict.get(i));
				}
			}
		}
		return words;
	}

	/**
	 * For the password-sync agent: the words of each dictionary that a policy of the domain uses and that
	 * dictNeeded names (file names separated by commas), as JSON by file name.
	 */
	public static String getDictFilesForSyncAgent(String domainName, String dictNeeded) throws Exception
	{
		List<String> needed = Arrays.asList(dictNeeded.split(","));
		JSONObject dicts = new JSONObject();
		for(Long policyId : getDomainPolicyIds(domainName))
		{
			String used = getPPEValues(policyId).get("dict");
			for(String name : used == null ? new String[0] : used.split(","))
			{
				if(needed.contains(name.trim()))
				{
					dicts.put(name.trim(), getDictWordsFor(name.trim()));
				}
			}
		}
		return dicts.toString();
	}

	public static void deleteDict(String dictName)
	{
		new File(getDictFolder(), new File(dictName).getName()).delete();
	}
}
