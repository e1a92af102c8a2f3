package com.adventnet.iam;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners registered in this process and hands them the events the IAM server holds
 * for them.
 */
public class EventDispatcher
{
	private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<Listener>();

	public static void addListener(Listener listener)
	{
		LISTENERS.add(listener);
	}

	/**
	 * Fetches the pending events of each listener from the server and delivers them in order.
	 */
	public static void dispatchEvents() throws IAMException
	{
		for(Listener listener : LISTENERS)
		{
			List<VO> events = IAMProxy.getInstance().getEventAPI().getEvents(listener.getName());
			if(events != null)
			{
				for(VO event : events)
				{
					listener.onEvent(event);
				}
			}
		}
	}
}
