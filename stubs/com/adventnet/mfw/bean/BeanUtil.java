// Stand-in for the maker's framework: looks up its beans by name. The persistence beans (cached or not)
// are one JDBC persistence; there is a single space, so the space name changes nothing.
package com.adventnet.mfw.bean;

import com.adventnet.persistence.PersistenceImpl;

public class BeanUtil {
    private static final PersistenceImpl PERSISTENCE = new PersistenceImpl();

    public static Object lookup(String beanName) {
        if ("Persistence".equals(beanName) || "CachedPersistence".equals(beanName) || "PureCachedPersistence".equals(beanName)) {
            return PERSISTENCE;
        }
        throw new IllegalArgumentException("No bean named " + beanName);
    }

    public static Object lookup(String beanName, String spaceName) {
        return lookup(beanName);
    }
}
