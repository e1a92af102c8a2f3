package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import org.json.JSONObject;

/**
 * How an export looks: the logo (parameters EXPORT_LOGO_PATH, EXPORT_LOGO_IN_ALL_HEADER, none by
 * default) and the description key of the report.
 */
public class ReportExportUtil {

    public static JSONObject getExportSettings(String fileFormat, Integer reportId) throws Exception {
        JSONObject settings = new JSONObject();
        String logo = ADSMPersUtil.getSyMParameter("EXPORT_LOGO_PATH");
        settings.put("EXS_LOGO_PATH", logo == null ? "" : logo);
        settings.put("EXS_LOGO_IN_ALL_HEADER", Boolean.valueOf(ADSMPersUtil.getSyMParameter("EXPORT_LOGO_IN_ALL_HEADER")));
        settings.put("EXS_DESCRIPTION", ReportHandler.getReportDetails(reportId).getFirstValue("ADSMReports", "DESCRIPTION"));
        return settings;
    }
}
