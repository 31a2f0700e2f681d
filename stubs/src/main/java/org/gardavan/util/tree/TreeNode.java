// Stand-in for the maker's util library: a node of a tree holding one object and its child nodes.
package org.gardavan.util.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<T> {
    protected T object;
    protected List<TreeNode<T>> children = new ArrayList<>();

    public TreeNode(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public List<TreeNode<T>> getChildren() {
        return children;
    }
}
