package com.adventnet.sym.adsm.common.webclient.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The progress of a long job that a page polls: whether it is over, how many of totalRange results
 * came in, and the results themselves as entries of a JavaScript array.
 */
public class UIListener
{
	protected boolean isCompleted = true;
	protected int updatedCount = 0;
	protected volatile boolean continueAction = false;
	protected int totalRange = 0;
	private final List<String> entries = new ArrayList<String>();

	/** Adds a result; a new run (updatedCount back at 0) starts a new list. */
	public synchronized void updateUI(String entry)
	{
		if(updatedCount == 0)
		{
			entries.clear();
		}
		entries.add(entry);
		updatedCount++;
	}

	public void stop(HttpServletRequest request)
	{
		continueAction = false;
	}

	public boolean isCompleted()
	{
		return isCompleted;
	}

	/** The results so far, as the text of a JavaScript array. */
	public synchronized String getEntries()
	{
		return entries.toString();
	}
}
