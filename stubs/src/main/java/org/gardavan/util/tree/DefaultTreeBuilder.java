// Stand-in for the maker's util library: builds a tree of objects from the folder paths ("/a/", "/a/b.txt") a function gives for them.
package org.gardavan.util.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public abstract class DefaultTreeBuilder {

    /** The nodes whose parent folder is not among the objects are the roots; the others hang under their parent folder. */
    public static <T> Collection<TreeNode<T>> buildTree(List<T> objects, Function<T, String> pathOf) {
        Map<String, TreeNode<T>> nodes = new LinkedHashMap<>();
        for (T object : objects) {
            nodes.put(pathOf.apply(object), new TreeNode<>(object));
        }
        List<TreeNode<T>> roots = new ArrayList<>();
        for (Map.Entry<String, TreeNode<T>> entry : nodes.entrySet()) {
            String path = entry.getKey();
            String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            TreeNode<T> parent = nodes.get(trimmed.substring(0, trimmed.lastIndexOf('/') + 1));
            if (parent == null || parent == entry.getValue()) {
                roots.add(entry.getValue());
            } else {
                parent.getChildren().add(entry.getValue());
            }
        }
        return roots;
    }
}
