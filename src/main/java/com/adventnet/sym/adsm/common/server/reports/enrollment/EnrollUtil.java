package com.adventnet.sym.adsm.common.server.reports.enrollment;

import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.ProviderHandler;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Enrols users from a CSV file: a header of samAccountName and the imported columns (question,
 * answer, mobile, mail, as IMPORT_COLUMNS' bits 1, 2, 4, 8 say), then a row per user. Without the
 * question column every answer is for the question QUESTION_ID of the policy.
 */
public class EnrollUtil
{
	private static final String[] COLUMNS = {"question", "answer", "mobile", "mail"};

	/**
	 * Enrols the users of the CSV_FILE (read in FILE_ENCODING, else the platform's) in each of the
	 * SCHEDULED_POLICY_IDS, keeping their answers unless OVERWRITE. statusMessage: the success key,
	 * or the key of what is wrong with the header; failureList: the users not enrolled and the rows
	 * whose number of values differs from the header's.
	 */
	public static Hashtable enrollFromCSV(Hashtable props) throws Exception
	{
		Hashtable result = new Hashtable();
		ArrayList failures = new ArrayList();
		String encoding = (String) props.get("FILE_ENCODING");
		List<String> lines = Files.readAllLines(((File) props.get("CSV_FILE")).toPath(), encoding == null || encoding.isEmpty() ? Charset.defaultCharset() : Charset.forName(encoding));
		Hashtable columns = ProviderHandler.getImportColumn(((Long) props.get("IMPORT_COLUMNS")).intValue());
		String[] header;
		try
		{
			header = getHeader(lines, columns);
		}
		catch(IllegalArgumentException e)
		{
			result.put("statusMessage", e.getMessage());
			return result;
		}
		boolean firstPolicy = true;
		for(Object policyId : (ArrayList) props.get("SCHEDULED_POLICY_IDS"))
		{
			String question = null;
			if(!Boolean.TRUE.equals(columns.get("question")))
			{
				for(Object details : PolicyHandler.getQuestionDetails((Long) policyId))
				{
					if(((Properties) details).get("QUESTION_ID").equals(props.get("QUESTION_ID")))
					{
						question = ((Properties) details).getProperty("QUESTION_TEXT");
					}
				}
			}
			ArrayList users = new ArrayList();
			for(String line : lines.subList(1, lines.size()))
			{
				if(line.trim().isEmpty())
				{
					continue;
				}
				String[] values = line.split(",", -1);
				if(values.length != header.length)
				{
					if(firstPolicy)
					{
						failures.add(line);
					}
					continue;
				}
				Hashtable user = new Hashtable();
				if(question != null)
				{
					user.put("question", question);
				}
				for(int i = 0; i < header.length; i++)
				{
					if(!values[i].trim().isEmpty())
					{
						user.put(header[i], values[i].trim());
					}
				}
				users.add(user);
			}
			failures.addAll((ArrayList) ProviderHandler.populate(users, (Long) policyId, (Boolean) props.get("OVERWRITE")).get("FAILED"));
			firstPolicy = false;
		}
		result.put("statusMessage", "adssp.admin.policies.import_ans.auto_enroll_success");
		result.put("failureList", failures);
		return result;
	}

	/** The header's names in lower case: samaccountname once and each imported column once, nothing else. */
	private static String[] getHeader(List<String> lines, Hashtable columns)
	{
		if(lines.isEmpty())
		{
			throw new IllegalArgumentException("adssp.admin.policies.import_ans.file_no_content");
		}
		String[] header = lines.get(0).replace("\uFEFF", "").toLowerCase(Locale.ENGLISH).split(",", -1);
		ArrayList<String> expected = new ArrayList<String>();
		expected.add("samaccountname");
		for(String column : COLUMNS)
		{
			if(Boolean.TRUE.equals(columns.get(column)))
			{
				expected.add(column);
			}
		}
		ArrayList<String> seen = new ArrayList<String>();
		for(int i = 0; i < header.length; i++)
		{
			header[i] = header[i].trim();
			if(!expected.contains(header[i]))
			{
				throw new IllegalArgumentException("adssp.admin.policies.import_ans.mismatch_option");
			}
			if(seen.contains(header[i]))
			{
				throw new IllegalArgumentException("adssp.admin.policies.import_ans.provide_header");
			}
			seen.add(header[i]);
		}
		if(seen.size() != expected.size())
		{
			throw new IllegalArgumentException("adssp.admin.policies.import_ans.provide_header");
		}
		return header;
	}
}
