package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/** The report pages' helpers: the rows a page ticks and unticks, and the access mode of a request. */
public class ReportClientUtil {

    /**
     * Merges the ids the page ticked ("selectedIds") and unticked ("deselectedIds", comma lists)
     * into the bean's selectedUsers; with SELECT_ALL the unticked ones go to rejectedUsers and a
     * ticked one leaves it.
     */
    public static void checkAndSetSelectAllObjectGUIDs(HttpServletRequest request, ReportBean bean) {
        ArrayList selected = (ArrayList) bean.get("selectedUsers");
        ArrayList rejected = (ArrayList) bean.get("rejectedUsers");
        boolean selectAll = Boolean.valueOf(request.getParameter("SELECT_ALL"));
        for (String id : ids(request, "selectedIds")) {
            if (!selected.contains(id)) {
                selected.add(id);
            }
            rejected.remove(id);
        }
        for (String id : ids(request, "deselectedIds")) {
            selected.remove(id);
            if (selectAll && !rejected.contains(id)) {
                rejected.add(id);
            }
        }
    }

    private static String[] ids(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        return value == null || value.isEmpty() ? new String[0] : value.split(",");
    }

    public static String getSSPAccessMode(HttpServletRequest request) {
        return ReportsUtil.getSSPAccessMode(request);
    }
}
