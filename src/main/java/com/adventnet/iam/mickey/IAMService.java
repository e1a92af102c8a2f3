/*
 * Service that, on create, loads com.adventnet.zoho.Main through the thread's context class
 * loader, instantiates it and calls its no-argument run method. On stop it calls that instance's
 * stop reflectively, so create must have run first; start and destroy do nothing.
 */
package com.adventnet.iam.mickey;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;

import java.lang.reflect.Method;

public class IAMService implements Service {

    private Object iam;

    @Override
    public void create(DataObject serviceDO) throws Exception {
        
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        iam = cl.loadClass("com.adventnet.zoho.Main").newInstance();
        Method run = iam.getClass().getMethod("run", (Class[])null);
        run.invoke(iam, (Object[])null);
    }

    @Override
    public void start() throws Exception {
    }

    @Override
    public void destroy() throws Exception {
    }

    @Override
    public void stop() throws Exception {
        iam.getClass().getMethod("stop").invoke(iam);
    }   
}
