/*
 * Servlet filter whose init copies its configuration into IAMAccessControl's static fields, which
 * the access checks then read. The disable parameter sets the shared disabled flag only when
 * present. The allowed.spaceids and allowed.spaces lists are loaded only while checks stay
 * enabled. doFilter passes every request down the chain, logging a warning first when checks are
 * disabled.
 */
package com.adventnet.iam.mickey;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class AccessControlFilter implements Filter {

    final static Logger logger = Logger.getLogger(AccessControlFilter.class.getName());

    @Override
    public void init(FilterConfig config) throws ServletException {

        try {
            // Any value other than a case-insensitive true parses as false and turns the checks
            // on.
            String disStatus = config.getInitParameter("disable");
            if (disStatus != null) {
                IAMAccessControl.accessControlDisabled = Boolean.parseBoolean(disStatus);
            }
            logger.log(Level.FINE, "AccessControlFilter  accessControlStatus : {0} ", disStatus);
            if (!IAMAccessControl.accessControlDisabled) {
                logger.log(Level.FINE, "AccessControlFilter :  allowedSpaces : {0} allowedSpaceIds : {1} ", new Object[]{config.getInitParameter("allowed.spaces"), config.getInitParameter("allowed.spaceids")});
                IAMAccessControl.allowedSpaceIds = IAMAccessControl.getStringAsLongArray(config.
                        getInitParameter("allowed.spaceids"));
                IAMAccessControl.allowedSpaces = IAMAccessControl.getStringAsArray(config.
                        getInitParameter("allowed.spaces"));
            }
        } catch (Exception e) {
            // Any failure in reading or parsing the parameters is logged and rethrown as a
            // ServletException, so the container sees init fail.
            logger.log(Level.WARNING, "Exception {0}", e.getMessage());
            throw new ServletException("Exception In init", e);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        logger.log(Level.FINE, "Before processing ");
        if (IAMAccessControl.accessControlDisabled) {
            logger.log(Level.WARNING, "accessControlDisabled");
            chain.doFilter(request, response);
            return;
        }
        chain.doFilter(request, response);
   
    }

    @Override
    public void destroy() {
    }
}
