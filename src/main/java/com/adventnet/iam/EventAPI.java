package com.adventnet.iam;

import java.util.List;

/**
 * Events of the IAM server.
 */
public interface EventAPI
{
	/**
	 * The server keeps the events for the listener's name from now on.
	 */
	boolean registerListener(Listener listener) throws IAMException;

	/**
	 * @return the events held for the listener since the last call, oldest first
	 */
	List<VO> getEvents(String listenerName) throws IAMException;
}
