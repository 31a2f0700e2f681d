// Stand-in for the maker's footstone gateway library: the operations granted on a resource uri and below it.
package org.gardavan.footstone.auth.gateway.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResourcePermission implements Serializable {
    private static final long serialVersionUID = 1L;

    private String uri;
    private List<String> operations = new ArrayList<>();

    public ResourcePermission() {
    }

    public ResourcePermission(String uri, List<String> operations) {
        this.uri = uri;
        this.operations = operations;
    }

    public String getUri() { return uri; }
    public void setUri(String uri) { this.uri = uri; }
    public List<String> getOperations() { return operations; }
    public void setOperations(List<String> operations) { this.operations = operations; }
}
