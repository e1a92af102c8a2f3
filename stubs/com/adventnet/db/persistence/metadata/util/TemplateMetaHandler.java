// Stand-in for the maker's persistence framework: the instances of a template table.
package com.adventnet.db.persistence.metadata.util;

import java.util.List;

public interface TemplateMetaHandler {
    List<String> getTemplateInstancesForBackUp(String templateTableName);
}
