package com.adventnet.iam.security.antivirus;

import java.io.InputStream;

/**
 * A connection to a virus scanner, taken from a VirusHandlerFactory and handed back by release.
 */
public interface VirusHandler
{
	VirusResult containsVirus(byte[] data) throws Exception;

	/**
	 * Scans the stream to its end and closes it.
	 */
	VirusResult containsVirus(InputStream in) throws Exception;

	void disConnect();

	/**
	 * @param releasePermanently true closes the connection, false keeps it for the next scan
	 */
	void release(boolean releasePermanently);
}
