// Stand-in for the maker's footstone auth library: a resource as the permission service sees it.
package org.gardavan.footstone.auth.common;

import java.io.Serializable;
import java.util.List;

public class AuthxManagerResourceDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private String uri;
    private List<String> operations;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public String getUri() { return uri; }
    public void setUri(String uri) { this.uri = uri; }
    public List<String> getOperations() { return operations; }
    public void setOperations(List<String> operations) { this.operations = operations; }
}
