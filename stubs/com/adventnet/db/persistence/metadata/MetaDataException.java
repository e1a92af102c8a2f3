// Stand-in for the maker's persistence framework: table metadata could not be read.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
