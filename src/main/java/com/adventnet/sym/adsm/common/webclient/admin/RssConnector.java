package com.adventnet.sym.adsm.common.webclient.admin;

import java.io.InputStream;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the maker's product feed (the URL of setting rss.feed.url, on this machine; without it
 * nothing is fetched) with a query, into a feed handler.
 */
public class RssConnector
{
	private static Logger logger = Logger.getLogger(RssConnector.class.getName());
	private static final RssConnector INSTANCE = new RssConnector();

	public static RssConnector getInstance()
	{
		return INSTANCE;
	}

	public void fetchRss(RetreiveFeedHandler handler, String queryString)
	{
		String feed = System.getProperty("rss.feed.url");
		if (feed == null)
		{
			logger.log(Level.INFO, "No feed to read for {0}", queryString);
			return;
		}
		try (InputStream in = new URL(feed + queryString).openStream())
		{
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Cannot read the feed", e);
		}
	}
}
