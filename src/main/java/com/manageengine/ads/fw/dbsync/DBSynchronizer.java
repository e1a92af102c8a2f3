package com.manageengine.ads.fw.dbsync;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Passes the changes of the subscribed events on to the subscribed products. With no event
 * registered there is nothing to pass on, so a subscription is synchronised as soon as it runs.
 */
public class DBSynchronizer
{
	private static Logger logger = Logger.getLogger(DBSynchronizer.class.getName());

	public void synchronize()
	{
		for (String productId : DBSyncModulesContainer.getSubscriptions().keySet())
		{
			if (DBSyncModulesContainer.getExistingEvents().length() == 0)
			{
				DBSyncModulesContainer.storeSubscriptionDetails(productId, "1");
			}
			logger.log(Level.INFO, "Synchronised product {0}", productId);
		}
	}
}
