// Stand-in for the maker's persistence framework: the row-level access-control hook.
package com.adventnet.persistence;

public interface AccessControl {
    boolean isResourceAllowed(long userId, long resourceOwnerId, Object resourceId, int operation);

    boolean isResourceAllowed(long resourceId, int operation);
}
