package com.adventnet.sym.adsm.common.server.model;

import java.util.ArrayList;

/**
 * A directory object in a hierarchy (domain, OU, container or leaf object) with its child objects.
 * Whether it is a leaf is its own flag: a container whose children are not loaded is no leaf.
 */
public class TreeObject {

    private String name;
    private boolean leaf;
    private ArrayList childObjectList = new ArrayList();

    public TreeObject(String name, boolean leaf) {
        this.name = name;
        this.leaf = leaf;
    }

    public ArrayList getChildObjectList() {
        return childObjectList;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public String toString() {
        return name;
    }
}
