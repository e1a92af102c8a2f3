package com.adventnet.sym.adsm.common.webclient.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/** The domain and OUs a report request covers. */
public class ADSSPReportUtil {

    /**
     * DOMAIN_NAME and OU_LIST into domainDetails: of the first naming context the request chose
     * (domains), else of the domain the page had.
     */
    public static void getDomain(String domainName, String[] domains, Hashtable domainOUList, Hashtable dnDomainNameMap, Hashtable domainDetails) {
        String dn = null;
        if (domains != null && domains.length > 0 && dnDomainNameMap.containsKey(domains[0])) {
            dn = domains[0];
            domainName = (String) dnDomainNameMap.get(dn);
        } else {
            for (Object entry : dnDomainNameMap.entrySet()) {
                if (((Map.Entry) entry).getValue().equals(domainName)) {
                    dn = (String) ((Map.Entry) entry).getKey();
                }
            }
        }
        if (domainName != null) {
            domainDetails.put("DOMAIN_NAME", domainName);
        }
        Object ous = dn == null ? null : domainOUList.get(dn);
        domainDetails.put("OU_LIST", ous == null ? new ArrayList() : ous);
    }
}
