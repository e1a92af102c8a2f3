package com.adventnet.sym.adsm.common.server;

/**
 * A failed directory call. The message is a resource key when the failure is a known one
 * (server not reachable, wrong domain credentials), otherwise the directory's own text.
 */
public class NativeException extends Exception {

    public NativeException(String message) {
        super(message);
    }

    public String getExceptionMsg() {
        return getMessage();
    }
}
