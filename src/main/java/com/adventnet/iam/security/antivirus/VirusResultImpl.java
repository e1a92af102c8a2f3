/*
 * Holds one scan's status and virus name, both fixed at construction; the one-argument constructor
 * leaves the name null.
 */
package com.adventnet.iam.security.antivirus;

public class VirusResultImpl implements VirusResult
{
	private final int status;
	private final String virusName;

	public VirusResultImpl(int status)
	{
		this(status, null);
	}

	public VirusResultImpl(int status, String virusName)
	{
		this.status = status;
		this.virusName = virusName;
	}

	@Override
	public int getStatus()
	{
		return status;
	}

	@Override
	public String getVirusName()
	{
		return virusName;
	}
}
