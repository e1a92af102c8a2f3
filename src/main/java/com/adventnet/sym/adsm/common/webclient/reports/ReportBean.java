package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.DomainHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.struts.validator.DynaValidatorForm;

/**
 * The state of one report page, kept in the session: paging, the domain and OU scope, the users
 * ticked and unticked, and the listener generating the report. Its collections start empty, and
 * its scope starts at the configured domains, the first of them chosen.
 */
public class ReportBean extends DynaValidatorForm {

    private static Logger logger = Logger.getLogger(ReportBean.class.getName());

    private AbstractListener listener;

    public AbstractListener getListener() {
        return listener;
    }

    public void setListener(AbstractListener listener) {
        this.listener = listener;
    }

    /** A collection not set yet starts empty; an empty domainList holds the configured domains, an empty domainName the first of them. */
    public Object get(String name) {
        Object value = super.get(name);
        Class type = getDynaProperty(name).getType();
        try {
            if ("domainList".equals(name) && (value == null || ((Collection) value).isEmpty())) {
                value = new ArrayList(DomainHandler.getConfiguredDomains().values());
            } else if ("domainName".equals(name) && (value == null || "".equals(value))) {
                ArrayList domains = (ArrayList) get("domainList");
                value = domains.isEmpty() ? null : ((Properties) domains.get(0)).getProperty("DOMAIN_NAME");
            } else if (value == null && (Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type))) {
                value = type.newInstance();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot start " + name, e);
        }
        if (value != null) {
            set(name, value);
        }
        return value;
    }
}
