package com.adventnet.sym.adsm.common.server.model;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Converts a TreeObject hierarchy into a tree model.
 */

public class DirectoryObjectTreeNode implements TreeNode
{
    /**
     * The whole subtree is built eagerly in the constructor, so later changes to the TreeObject's
     * child list are not reflected in this node.
     */
    private TreeObject rootObject = null;
    private Vector childList = new Vector();
    private DirectoryObjectTreeNode parent = null;

    /**
     * Constructs the tree model of the passed object
     * @param directoryObject Object from which the tree model is to be derived
     * @param parent Parent tree node
     */
    public DirectoryObjectTreeNode(TreeObject directoryObject, DirectoryObjectTreeNode parent)
    {
        this.rootObject = directoryObject;
        ArrayList childObjects = this.rootObject.getChildObjectList();
        int childCount = childObjects.size();
        for(int i = 0; i < childCount; i++)
        {
            TreeObject object = (TreeObject) childObjects.get(i);
            // Each child receives this node as its parent, so getParent() works for every
            // descendant. The root is the node whose parent argument was null.
            childList.add(new DirectoryObjectTreeNode(object, this));
        }
        this.parent = parent;
    }

    public Enumeration children()
    {
        return null;
    }

    public boolean getAllowsChildren()
    {
        return true;
    }

    public TreeNode getChildAt(int childIndex)
    {
        return (DirectoryObjectTreeNode)childList.get(childIndex);
    }

    public int getChildCount()
    {
        return childList.size();
    }

    public int getIndex(TreeNode node)
    {
        return 0;
    }

    public TreeNode getParent()
    {
        return parent;
    }

    /**
     * Leaf status comes from the TreeObject, not from getChildCount(), so the two can disagree.
     */
    public boolean isLeaf()
    {
        return rootObject.isLeaf();
    }

    public Object getUserObject()
    {
        return rootObject;
    }
}
