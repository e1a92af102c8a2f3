package com.adventnet.sym.adsm.common.server.reports;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The background threads of long jobs (agent installs, report generations), each job registered
 * under the id of the session (or run) that started it until it is removed.
 */
public class ServerThreadPool {

    private static final int THREADS = 10;

    private static ServerThreadPool pool = new ServerThreadPool();

    private final ExecutorService executor = Executors.newFixedThreadPool(THREADS, r -> {
        Thread t = new Thread(r, "ServerThreadPool");
        t.setDaemon(true);
        return t;
    });

    private final Set<String> sessionIds = new HashSet<String>();

    public static ServerThreadPool getInstance() {
        return pool;
    }

    public synchronized void addSessionId(String sessionId) {
        sessionIds.add(sessionId);
    }

    public synchronized void removeSessionId(String sessionId) {
        sessionIds.remove(sessionId);
    }

    /** Whether a job of the session is registered and not removed yet. */
    public synchronized boolean isRunning(String sessionId) {
        return sessionIds.contains(sessionId);
    }

    public void runTask(String sessionId, Runnable task) {
        executor.execute(task);
    }
}
