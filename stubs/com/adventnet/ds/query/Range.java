// Stand-in for the maker's query framework: the window of result rows (start index from 1, count).
package com.adventnet.ds.query;

public class Range {
    final int startIndex;
    final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }
}
