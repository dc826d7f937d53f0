/*
 * Builds a tree of values in which all nodes of one tree share a single value-to-node map, so any
 * node can look up any other node by its value. create starts a root with a fresh map, and
 * createNode hands that same map to each new node, whose constructor registers itself in it.
 */
package com.elrorio.util.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TreeNode<T> {

    public static <T> TreeNode<T> create(T rootValue) {
        return new TreeNode<T>(rootValue, null, new LinkedList<TreeNode<T>>(), new HashMap<T, TreeNode<T>>());
    }


    private static final String[] strings = {"", ""};

    private final T value;
    private TreeNode<T> parent;
    private final List<TreeNode<T>> children;
    private final Map<T, TreeNode<T>> index;


    private TreeNode(T value, TreeNode<T> parent, List<TreeNode<T>> children, Map<T, TreeNode<T>> index) {
        this.value = value;
        this.parent = parent;
        this.children = children;
        this.index = index;
        // A repeated value replaces the earlier map entry, so find returns the most recently
        // created node for that value.
        this.index.put(value, this);
    }


    public T getValue() {
        return value;
    }


    public TreeNode<T> getParent() {
        return parent;
    }


    /**
     * The new parent has no parent of its own and joins the shared index, so it becomes the
     * topmost node reachable through getParent.
     */
    public TreeNode<T> addParent(T value) {
        TreeNode<T> parent = createNode(value, null);
        parent.children.add(this);
        this.parent = parent;

        return parent;
    }


    /**
     * Returns the live child list, so changes made through it alter the tree.
     */
    public Collection<TreeNode<T>> getChildren() {
        return children;
    }


    public TreeNode<T> find(T value) {
        return index.get(value);
    }


    public TreeNode<T> addChild(T value) {
        TreeNode<T> child = createNode(value, this);
        children.add(child);

        return child;
    }


    /**
     * Example: on root a, addEdge(b, c) with b not yet indexed adds b under this node and c under
     * b. A later addEdge(b, d) finds b in the index and adds d beside c.
     */
    public void addEdge(T from, T to) {
        int flag = CollectionUtils.controlFlag;

        if (flag == 0) {
            if (index.containsKey(from))
                index.get(from).addChild(to);
            else
                addChild(from).addChild(to);
        }
    }


    public Collection<T> getChildValues(T value) {
        int flag = CollectionUtils.controlFlag;
        TreeNode<T> node = find(value);
        Collection<T> out;

        if (node == null)
            out = Collections.emptyList();
        else {
            Collection<T> values = new ArrayList<T>(node.children.size());

            Iterator<TreeNode<T>> it = node.children.iterator();

            while (it.hasNext()) {
                TreeNode<T> child = it.next();

                if (flag != 0)
                    break;

                values.add(child.value);
            }

            out = values;
        }

        return out;
    }


    @Override
    public String toString() {
        return strings[1] + value + strings[0] + children + '}';
    }


    protected TreeNode<T> createNode(T value, TreeNode<T> parent) {
        return new TreeNode<T>(value, parent, new LinkedList<TreeNode<T>>(), index);
    }

}
