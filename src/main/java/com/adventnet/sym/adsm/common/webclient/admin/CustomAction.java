/*
 * Struts dispatch actions that add, edit and delete custom user attributes. Each reply goes out
 * through ClientUtil.setStatusXMLElement with a message type of success or error and a JSON status
 * that holds a MESSAGE key. save builds a fixed property map, inserts the attribute through
 * ReportAttributeHandler and then registers it as a custom field. edit hands the whole request to
 * ReportAttributeHandler, and delete refuses a field that a layout still uses. After a change
 * succeeds, the AddUserHandler attributes are reset, and save and delete also reset the
 * ReportAttributeHandler attributes, so later reads see the change.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.sym.adsm.common.server.admin.LayoutHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class CustomAction extends DispatchAction {
    /**
     * Persist the custom attributes, if success then send update status as JSON, else error message
     * will be send
     */
    public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject status = new JSONObject();
            Hashtable hashTable = new Hashtable();
            ArrayList categoryList = new ArrayList();
            Map hashMap = new HashMap();
            String utTable = null, auTable = null;
            String helpText = null;
            String message = "";
            String fieldId = "";
            String messageType = "success";
            // These fixed values go into the attribute map unchanged; attribId stays 0 if the
            // insert below throws.
            Long attribCount = 1L;
            int dataType = 1, relationalType = 0, bulkEdit = 0, ajaxSupport = 0, onMouseHelp = 0, attribId = 0;

            String dataHandler = request.getParameter("DATA_TYPE"); // No I18N
            String ldapName = request.getParameter("LDAP_NAME"); // No I18N
            String displayName = request.getParameter("DISPLAY_NAME"); // No I18N
            // A protected attribute is refused before anything is stored, and this path returns
            // null instead of the mapping's forward.
            if (!ReportAttributeHandler.getInstance().isAttributeModifiable(ldapName)) {
                message = "adssp_config_su_custom_attrib_cant_modify"; // No I18N
                messageType = "error"; // NO I18N
                status.put("MESSAGE", message);

                ClientUtil.setStatusXMLElement(response, messageType, status.toString());
                return null;
            }

            // DISPLAY_NAME falls back to LDAP_NAME; if both are missing, trim throws and the outer
            // catch only prints the trace, so no reply is sent.
            if (displayName == null) {
                displayName = ldapName;
            }
            displayName = displayName.trim();
            // Every attribute saved here goes to the ADSMUserCustomDetails table under report
            // category 1, with a column name derived from the trimmed display name.
            String columnName = ReportAttributeHandler.getInstance().getColumnName(displayName); // No I18N
            String tableName = "ADSMUserCustomDetails"; // No I18N

            Long reportCategoryId = new Long(1);

            hashMap.put("ATTRIB_LDAP_NAME", ldapName); // No I18N
            hashMap.put("ATTRIB_DISP_NAME", displayName); // No I18N
            hashMap.put("ATTRIB_COLUMN_NAME", columnName); // No I18N
            hashMap.put("TABLE_NAME", tableName); // No I18N
            hashMap.put("RELATIONAL_TYPE", relationalType); // No I18N
            hashMap.put("ATTRIB_DATA_TYPE", dataType);// No I18N
            hashMap.put("AJAX_SUPPORT", ajaxSupport); // No I18N
            hashMap.put("BULK_EDIT", bulkEdit); // No I18N
            hashMap.put("ON_MOUSE_HELP", onMouseHelp); // No I18N
            hashMap.put("ATTRIB_VALUE_COUNT", attribCount); // No I18N
            hashMap.put("HELP_TEXT", helpText); // No I18N
            hashMap.put("UT_TABLE_NAME", utTable); // No I18N
            hashMap.put("AU_TABLE_NAME", auTable); // No I18N

            // If the insert throws, message holds the exception text, attribId stays 0 and
            // categoryList stays empty, and addCustomFields below still runs with those values.
            try {
                attribId = ReportAttributeHandler.getInstance().insertCustomValues(hashMap,
                    tableName, dataHandler, columnName, reportCategoryId);
                categoryList.add(reportCategoryId);
            } catch (Exception e) {
                e.printStackTrace();
                message = e.getMessage();
            }

            // The returned field id is sent back as FIELD_ID; it stays an empty string if this
            // call throws.
            try {
                fieldId = ReportAttributeHandler.getInstance().addCustomFields(categoryList,
                    attribId, hashMap).toString(); // No I18N
            } catch (Exception e) {
                message = e.getMessage();
                e.printStackTrace();
            }

            // Success is judged only by an empty message. Any failure sets messageType to error.
            if (message == null || message.length() != 0) {
                // An exception whose message is null leaves message null, and that also counts as
                // failure here.
                messageType = "error"; // NO I18N
            } else {
                // Cached attributes are reset only after both steps produced no message.
                AddUserHandler.getInstance().resetAttributes();
                ReportAttributeHandler.getInstance().resetAttributes();
                message = "adssp_successfully_added"; // No I18N
            }
            // The action id is looked up whether or not the save worked and is sent beside
            // FIELD_ID and MESSAGE.
            String actionId = ReportAttributeHandler.getInstance().getActionIdForCustomAttributes(
                "ADMPActionDetails").toString(); // No I18N
            status.put("ACTION_ID", actionId); // No I18N
            status.put("FIELD_ID", fieldId); // No I18N
            status.put("MESSAGE", message); // No I18N

            ClientUtil.setStatusXMLElement(response, messageType, status.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Edit custom attributes
     */
    public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            String message = "adssp_successfully_updated"; // No I18N
            String messageType = "success"; // NO I18N
            JSONObject status = new JSONObject();
            String ldapName = request.getParameter("LDAP_NAME"); // No I18N
            // When the attribute is refused, status stays an empty JSON object, so the reply
            // carries only MESSAGE.
            if (!ReportAttributeHandler.isAttributeModifiable(ldapName)) {
                message = "adssp_config_su_custom_attrib_cant_modify"; // No I18N
                messageType = "error"; // NO I18N
            } else {
                // updateCustomAttributes reads the request itself and supplies the reply fields,
                // and MESSAGE is added to them below; only the AddUserHandler attributes are reset
                // here.
                status = ReportAttributeHandler.getInstance().updateCustomAttributes(request);
                AddUserHandler.getInstance().resetAttributes();
            }
            status.put("MESSAGE", message);
            ClientUtil.setStatusXMLElement(response, messageType, status.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Delete custom attributes
     */
    public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject status = new JSONObject();
            String messageType = "success"; // NO I18N
            // Both ids must be numeric text; a missing or non-numeric value throws
            // NumberFormatException, which the catch only prints, so no reply is sent.
            Long fieldId = new Long(request.getParameter("FIELD_ID")); // No I18N
            Long actionId = new Long(request.getParameter("ACTION_ID")); // No I18N

            status.put("ACTION_ID", actionId); // No I18N
            status.put("FIELD_ID", fieldId); // No I18N
            // A field still placed in a layout is refused and nothing is deleted.
            if (LayoutHandler.isFieldPresent(actionId)) {
                messageType = "error"; // NO I18N
                status.put("MESSAGE", "adssp_su_custom_field_in_layout"); // No I18N
            } else {
                // The action id returned by deleteCustomFields overwrites the ACTION_ID put above,
                // because put on an existing key replaces its value.
                actionId = ReportAttributeHandler.getInstance().deleteCustomFields(fieldId);
                AddUserHandler.getInstance().resetAttributes();
                ReportAttributeHandler.getInstance().resetAttributes();
                status.put("ACTION_ID", actionId); // No I18N
                status.put("MESSAGE", "adssp_successfully_deleted"); // No I18N
            }
            ClientUtil.setStatusXMLElement(response, messageType, status.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
}
