// Stand-in for the maker's footstone gateway library: builds the uri tree of the resources a user holds permissions on.
package org.gardavan.footstone.auth.gateway.util;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.footstone.auth.common.AuthxManagerResourceDto;
import org.gardavan.footstone.auth.gateway.common.ResourcePermission;

public class AuthxPermissionUtil<T extends AuthxManagerResourceDto> {
    private final List<ResourcePermission> permissions;
    private final List<T> nodes = new ArrayList<>();

    public AuthxPermissionUtil(List<ResourcePermission> permissions) {
        this.permissions = permissions == null ? new ArrayList<>() : permissions;
    }

    // Keeps the items a permission covers (its uri or one below it), with the permission's operations
    public void buildTree(List<T> items) {
        nodes.clear();
        for (T item : items) {
            for (ResourcePermission permission : permissions) {
                if (covers(permission.getUri(), item.getUri())) {
                    item.setOperations(permission.getOperations());
                    nodes.add(item);
                    break;
                }
            }
        }
    }

    // The kept items whose parent uri is not among the kept items
    public List<T> getRootNodes() {
        List<T> roots = new ArrayList<>();
        for (T node : nodes) {
            String parent = parentUri(node.getUri());
            if (nodes.stream().noneMatch(n -> n.getUri() != null && n.getUri().equals(parent))) {
                roots.add(node);
            }
        }
        return roots;
    }

    public List<T> getChildren(String parentUri) {
        List<T> children = new ArrayList<>();
        for (T node : nodes) {
            if (parentUri != null && parentUri.equals(parentUri(node.getUri()))) {
                children.add(node);
            }
        }
        return children;
    }

    protected static boolean covers(String permissionUri, String uri) {
        if (permissionUri == null || uri == null) {
            return false;
        }
        return permissionUri.equals("/") || uri.equals(permissionUri) || uri.startsWith(permissionUri + "/");
    }

    protected static String parentUri(String uri) {
        if (uri == null || uri.lastIndexOf('/') < 0) {
            return null;
        }
        return uri.substring(0, uri.lastIndexOf('/'));
    }
}
