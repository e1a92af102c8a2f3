/*
 * Declares a contract for managing services and their roles, with no implementation of its own.
 * Services are named by a string id in the add, delete and change methods, and by an int in
 * updateService, updateServiceOrder and one getService overload. The mutating calls return a
 * boolean and throw IAMException, while the plain lookups declare no checked exception.
 */
package com.adventnet.iam;

import java.util.ArrayList;
import java.util.Collection;

public interface ServiceAPI {

    public boolean addRole(String serviceId, String id, String displayName, boolean isDefaultRole) throws IAMException;

    /**
     * The three booleans after homePage come in this order: public, registration allowed,
     * automatic registration. isVisible, order and defaultActive follow them, so callers passing
     * positional literals must keep this sequence.
     */
    public boolean addService(String serviceId, String displayName, String description, String url, String homePage, boolean isPublic, boolean allowRegistration, boolean autoRegistration,
            boolean isVisible, int order, boolean defaultActive) throws IAMException;

    public boolean deleteService(String serviceId) throws IAMException;

    public Collection<Service> getAllServices();

    public Collection<Role> getRoles(int i);

    public String getDefaultRoles(int i);

    public Role getRole(int i);

    public int getRoleId(String id);
    public String getRoleIds(String[] roles,int serviceId);
    public String getRoleNames(String roles);

    /**
     * Unlike addService, this takes both the numeric service id and the string id, plus a
     * primaryHost but no url.
     */
    public boolean updateService(int serviceId, String id, String primaryHost, String displayName, String description, String homePage, boolean isPublic, boolean allowRegistration, boolean isautoRegistration,
            boolean isVisible, int order, boolean defaultActive) throws IAMException;

    public Service getService(String id);

    public Service getService(int i);

    public boolean changeDisplayName(String serviceId, String displayName) throws IAMException;

    public boolean changeDescription(String serviceId, String description) throws IAMException;

    public boolean changeURL(String serviceId, String url) throws IAMException;

    public boolean changeHomePage(String serviceId, String homePage) throws IAMException;

    public boolean allowRegistration(String serviceId, boolean allowRegistration) throws IAMException;

    public boolean enableAutoRegistration(String serviceId, boolean autoReg) throws IAMException;

    public boolean setPublic(String serviceId, boolean isPublic) throws IAMException;
    
    public ArrayList<Service> getAllServicesByOrder();
    
   public  VO getSystemConfiguration() throws IAMException;
   public boolean isTrustedIP(String srcIP) throws IAMException ;

   public boolean updateServiceOrder(int serviceId, int order) throws IAMException;
}
