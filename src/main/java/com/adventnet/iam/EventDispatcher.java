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
		Exception failure = null;
		for(Listener listener : LISTENERS)
		{
			List<VO> events;
			try
			{
				events = IAMProxy.getInstance().getEventAPI().getEvents(listener.getName());
			}
			catch(Exception e)
			{
				if(failure == null)
				{
					failure = e;
				}
				continue;
			}
			if(events != null)
			{
				for(VO event : events)
				{
					try
					{
						listener.onEvent(event);
					}
					catch(Exception e)
					{
						if(failure == null)
						{
							failure = e;
						}
					}
				}
			}
		}
		if(failure instanceof IAMException)
		{
			throw (IAMException) failure;
		}
		if(failure instanceof RuntimeException)
		{
			throw (RuntimeException) failure;
		}
	}
}
