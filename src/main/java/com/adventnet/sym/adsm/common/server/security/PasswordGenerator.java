package com.adventnet.sym.adsm.common.server.security;

import com.adventnet.sym.adsm.common.server.configuration.PPEHandler;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Random passwords for self-service resets that meet the policy's custom password policy (PPEHandler:
 * min and max length, at least num digits, spl special characters, alpha letters and mixed of each
 * case, none of the excluded characters) and the directory's complexity rule: no character is used
 * twice and none of the user name's characters is used.
 */
public class PasswordGenerator
{
	private static final int DEFAULT_LENGTH = 12;
	private static final String[] KINDS = {"0123456789", "!@#$%^&*()-_=+[]{};:,.?", "abcdefghijklmnopqrstuvwxyz", "ABCDEFGHIJKLMNOPQRSTUVWXYZ"};
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generatePassword(Long policyId, String userName) throws Exception
	{
		Map<String, String> rules = PPEHandler.getPPEValues(policyId);
		int mixed = Math.max(1, number(rules, "mixed"));
		int[] counts = {Math.max(1, number(rules, "num")), Math.max(1, number(rules, "spl")), mixed, Math.max(mixed, number(rules, "alpha") - mixed)};
		int length = Math.max(DEFAULT_LENGTH, number(rules, "min"));
		if(number(rules, "max") > 0)
		{
			length = Math.min(length, number(rules, "max"));
		}
		String excluded = (rules.get("excluded") == null ? "" : rules.get("excluded")) + (userName == null ? "" : userName.toLowerCase(Locale.ENGLISH) + userName.toUpperCase(Locale.ENGLISH));
		List<Character> chars = new ArrayList<Character>();
		for(int kind = 0; kind < KINDS.length; kind++)
		{
			pick(chars, KINDS[kind], counts[kind], excluded);
		}
		// the rest from letters and digits, until the length or until none is left
		pick(chars, KINDS[0] + KINDS[2] + KINDS[3], length - chars.size(), excluded);
		Collections.shuffle(chars, RANDOM);
		StringBuilder password = new StringBuilder();
		for(char c : chars)
		{
			password.append(c);
		}
		return password.toString();
	}

	/** Adds count characters of the set that are neither excluded nor used yet. */
	private static void pick(List<Character> chars, String set, int count, String excluded)
	{
		count = Math.max(0, count);
		List<Character> free = new ArrayList<Character>();
		for(char c : set.toCharArray())
		{
			if(excluded.indexOf(c) < 0 && !chars.contains(c))
			{
				free.add(c);
			}
		}
		Collections.shuffle(free, RANDOM);
		chars.addAll(free.subList(0, Math.min(count, free.size())));
	}

	private static int number(Map<String, String> rules, String name)
	{
		try
		{
			return rules.get(name) == null ? 0 : Integer.parseInt(rules.get(name).trim());
		}
		catch(NumberFormatException e)
		{
			return 0;
		}
	}
}
