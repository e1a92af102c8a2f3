/*
 * Runs one provider action on its own thread. The constructor loads PROVIDER_CLASS from the host
 * JSON, creates the synchronizer and starts the thread. run invokes the named one-argument method
 * by reflection, and doAction joins the thread so that getStatus reads a finished result.
 */
package com.adventnet.sym.adsm.common.server.selfservice.nonad;

import java.lang.reflect.Method;

import org.json.JSONObject;

class PasswordSyncListener implements Runnable {
  	private JSONObject details;
  	private PasswordSynchronizer synchronizer;
  	private Thread t;
  	private String methodtocall;
  	private Class handler;

  	public PasswordSyncListener(JSONObject details, String methodtocall) throws Exception
	{
		this.details = details;
		this.methodtocall = methodtocall;
		handler = Class.forName((String)details.get("PROVIDER_CLASS"));
		synchronizer = (PasswordSynchronizer)handler.getConstructor().newInstance();
		t = new Thread(this);
		t.start();
  	}

  	public JSONObject getStatus() {
		return synchronizer.getStatus();
  	}

  	public void doAction() {
		try {
			t.join();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
  	}

    public void run() {
		try
		{
			// Any failure, a missing method included, is only printed, and getStatus then returns
			// whatever the synchronizer holds.
			Method action = handler.getMethod(methodtocall, JSONObject.class);
			action.invoke(synchronizer, details);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
   	}
}
