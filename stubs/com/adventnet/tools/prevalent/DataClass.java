/*
 * Stand-in for the maker's licence tools: the users read from a licence file, in file order.
 */
package com.adventnet.tools.prevalent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataClass {

    private final Map<String, User> users = new LinkedHashMap<String, User>();

    void add(String name, User user) {
        users.put(name, user);
    }

    public List getUserList() {
        return new ArrayList<String>(users.keySet());
    }

    public User getUserObject(String name) {
        return users.get(name);
    }
}
