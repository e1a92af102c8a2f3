// Stand-in for the maker's persistence framework: the product hook asked for the version a backup belongs to.
package com.adventnet.db.adapter;

import com.adventnet.persistence.PersistenceInitializer;

public interface BackupRestoreHandler {
    String getCurrentVersion();

    /** Takes the version from the product's conf/product.conf (product.version). */
    class ProductVersionHandler implements BackupRestoreHandler {
        public String getCurrentVersion() {
            try {
                return PersistenceInitializer.loadConf("product.conf").getProperty("product.version");
            } catch (Exception e) {
                return null;
            }
        }
    }
}
