package com.adventnet.iam;

import java.util.Map;

/**
 * Receiver of IAM server events. Its data names it (NAME); the server keeps the events for each
 * registered name until EventDispatcher fetches them. Subclasses override onEvent.
 */
public class Listener extends VO
{
	private static final long serialVersionUID = 1L;

	public Listener(Map<String,Object> data)
	{
		super(data);
	}

	public String getName()
	{
		return getProperty("NAME");
	}

	/**
	 * @param event data of one event: EVENT_TYPE, ZUID and TIME
	 */
	public void onEvent(VO event)
	{
	}
}
