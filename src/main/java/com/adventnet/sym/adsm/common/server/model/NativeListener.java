package com.adventnet.sym.adsm.common.server.model;

import java.util.Properties;

/**
 * Receives the objects of a directory search one by one (ADHandler.getObjects): each object is a
 * Properties of attribute name to ArrayList of String values. The search stops early once
 * isCompleted() returns true.
 */
public interface NativeListener {

    public void addRow(Properties prop);

    public void addRowForGina(Properties prop, String extra);

    public boolean isCompleted();

    public void waitForCompletion();
}
