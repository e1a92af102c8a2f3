package com.adventnet.iam.security.antivirus;

/**
 * The verdict of one scan.
 */
public interface VirusResult
{
	int CLEAN = 1;
	int UNKNOWN = 2;
	int VIRUS_FOUND = 3;

	/**
	 * @return CLEAN, UNKNOWN (no verdict) or VIRUS_FOUND
	 */
	int getStatus();

	/**
	 * @return the name of the virus found, else null
	 */
	String getVirusName();
}
