package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.DomainHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.beanutils.DynaProperty;
import org.apache.struts.action.ActionMapping;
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

    public void initialize(ActionMapping mapping) {
        super.initialize(mapping);
        for (DynaProperty property : getDynaClass().getDynaProperties()) {
            Class type = property.getType();
            if (get(property.getName()) == null && (Collection.class.isAssignableFrom(type) || java.util.Map.class.isAssignableFrom(type))) {
                try {
                    set(property.getName(), type.newInstance());
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Cannot start " + property.getName(), e);
                }
            }
        }
        if (dynaValues.containsKey("domainList")) {
            try {
                ArrayList domains = new ArrayList(DomainHandler.getConfiguredDomains().values());
                set("domainList", domains);
                if (!domains.isEmpty() && dynaValues.containsKey("domainName")) {
                    set("domainName", ((Properties) domains.get(0)).getProperty("DOMAIN_NAME"));
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Cannot read the configured domains", e);
            }
        }
    }
}
