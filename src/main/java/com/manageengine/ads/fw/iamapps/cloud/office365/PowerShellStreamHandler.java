/*
 * Drains one process stream on its own thread, appending every line read to the public output
 * field, which stays null until the first line arrives. Callers must join the thread before
 * reading output to see the complete text.
 */
package com.manageengine.ads.fw.iamapps.cloud.office365;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class PowerShellStreamHandler implements Runnable {
	
	/**
	 * Always "" here, because the field is still null when the constructor checks it; lines are
	 * therefore joined without separators, so "a" then "b" become "ab".
	 */
	private String message;
	public String output;
	private BufferedReader reader;
	
	
	/**
	 * The PrintStream argument is not stored or used.
	 */
	public PowerShellStreamHandler(InputStream inputStream, PrintStream out ) {
		reader = new BufferedReader(new InputStreamReader(inputStream));
		message = message != null ? message : "";

	}
	
	public void run(){
		try {
			
			String line;
			// readLine returns null only at end of stream, when the process closes the pipe, so
			// run() ends after the child exits.
			while (null != ( line = reader.readLine()) ) {
				output = (output == null ? "" : output) + message + line;
			}
			reader.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
}
