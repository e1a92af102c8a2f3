// Stand-in for the maker's framework: a bean initialised from a DataObject of its configuration.
package com.adventnet.mfw.bean;

import com.adventnet.persistence.DataObject;

public interface Initializable {
    void initialize(DataObject dataObject) throws Exception;
}
