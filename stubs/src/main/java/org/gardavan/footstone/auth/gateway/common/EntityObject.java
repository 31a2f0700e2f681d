// Stand-in for the maker's footstone gateway library: a resource registered at the gateway.
package org.gardavan.footstone.auth.gateway.common;

import java.io.Serializable;

import org.gardavan.footstone.auth.gateway.em.ResourceType;

public class EntityObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String alias;
    private String uri;
    private String type;
    private String token;
    private String client;
    private String resourceSpace;
    private ResourceType resourceType;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }
    public String getUri() { return uri; }
    public void setUri(String uri) { this.uri = uri; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getClient() { return client; }
    public void setClient(String client) { this.client = client; }
    public String getResourceSpace() { return resourceSpace; }
    public void setResourceSpace(String resourceSpace) { this.resourceSpace = resourceSpace; }
    public ResourceType getResourceType() { return resourceType; }
    public void setResourceType(ResourceType resourceType) { this.resourceType = resourceType; }
}
