// Stand-in for the maker's footstone gateway library: kind of a resource registered at the gateway.
package org.gardavan.footstone.auth.gateway.em;

public enum ResourceType {
    ENTITY
}
