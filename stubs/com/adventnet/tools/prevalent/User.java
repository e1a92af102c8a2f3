/*
 * Stand-in for the maker's licence tools: one user entry of a licence file.
 */
package com.adventnet.tools.prevalent;

public class User {

    private final String numberOfDays;

    User(String numberOfDays) {
        this.numberOfDays = numberOfDays;
    }

    public String getNumberOfDays() {
        return numberOfDays;
    }
}
