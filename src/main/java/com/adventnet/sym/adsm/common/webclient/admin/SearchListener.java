package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * One employee search of a session: the users of the search profile's containers (every configured
 * domain when it names none) whose attribute searchBy (default displayName) starts with, or with
 * searchType "contains" holds, the text searchString. The search runs in a thread of its own; each
 * request shows the page of RANGE rows (default 25) from START_INDEX that has arrived so far.
 */
public class SearchListener implements NativeListener {

    private static final Logger logger = Logger.getLogger(SearchListener.class.getName());
    private static final ArrayList<String> ATTRIBUTES = new ArrayList<String>(Arrays.asList("displayName", "sAMAccountName", "mail", "telephoneNumber", "mobile", "title", "department"));
    private static long lastGenerationId;

    private final List<Properties> rows = Collections.synchronizedList(new ArrayList<Properties>());
    private volatile boolean completed = true;
    private String filter;
    private long generationId;

    public void init(HttpServletRequest request) {
        synchronized (SearchListener.class) {
            generationId = Math.max(System.currentTimeMillis(), lastGenerationId + 1);
            lastGenerationId = generationId;
        }
        rows.clear();
        String searchBy = request.getParameter("searchBy");
        String text = request.getParameter("searchString");
        if (searchBy == null || !ATTRIBUTES.contains(searchBy)) {
            searchBy = "displayName";
        }
        String value = text == null ? "" : text.replaceAll("([\\\\*()\\u0000])", "\\\\$1");
        filter = "(&(objectCategory=person)(objectClass=user)(" + searchBy + "=" + ("contains".equalsIgnoreCase(request.getParameter("searchType")) ? "*" : "") + value + "*))";
    }

    /** Starts the search in the background; rows arrive as it runs. */
    public void start(HttpServletRequest request) throws Exception {
        ArrayList base = (ArrayList) SearchProfileHandler.getInstance().getSearchProfileDetails(1L).get("SEARCH_BASE");
        final List<Object> domains = new ArrayList<Object>(DomainHandler.getConfiguredDomains().values());
        final List<String> containers = base == null || base.isEmpty() ? null : new ArrayList<String>(base);
        completed = false;
        new Thread(new Runnable() {
            public void run() {
                try {
                    for (Object domain : domains) {
                        Properties details = (Properties) domain;
                        String context = details.getProperty("DEFAULT_NAMING_CONTEXT");
                        details.setProperty("NEED_DN", "true");
                        for (String dn : containers == null ? Collections.singletonList(context) : containers) {
                            if (dn.toLowerCase().endsWith(context.toLowerCase())) {
                                ADHandler.getObjects(details, dn, ATTRIBUTES, filter, SearchListener.this);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Employee search failed", e);
                } finally {
                    completed = true;
                }
            }
        }, "EmployeeSearch").start();
    }

    /** The page of rows found so far (reportRows), their count (totalCount) and whether the search is over (isCompleted). */
    public void setReportRows(HttpServletRequest request) {
        String from = request.getParameter("START_INDEX");
        String range = request.getParameter("RANGE");
        int start = from == null ? 0 : Integer.parseInt(from);
        int size = range == null ? 25 : Integer.parseInt(range);
        synchronized (rows) {
            request.setAttribute("reportRows", new ArrayList<Properties>(rows.subList(Math.min(start, rows.size()), Math.min(start + size, rows.size()))));
            request.setAttribute("totalCount", rows.size());
        }
        request.setAttribute("isCompleted", completed);
    }

    public long getGenerationId() {
        return generationId;
    }

    /** Keeps the first value of each attribute of a user found. */
    public void addRow(Properties prop) {
        Properties row = new Properties();
        for (Object name : prop.keySet()) {
            Object values = prop.get(name);
            if (values instanceof List && !((List) values).isEmpty()) {
                row.setProperty((String) name, String.valueOf(((List) values).get(0)));
            }
        }
        rows.add(row);
    }

    public void addRowForGina(Properties prop, String extra) {
    }

    public boolean isCompleted() {
        return completed;
    }

    public void waitForCompletion() {
        while (!completed) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
