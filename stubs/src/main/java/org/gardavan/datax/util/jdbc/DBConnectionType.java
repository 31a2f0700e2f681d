// Stand-in for the maker's datax library: a database type with its JDBC url templates by connection type.
package org.gardavan.datax.util.jdbc;

import java.util.HashMap;
import java.util.Map;

public class DBConnectionType {
    private final String dbType;
    private final Map<String, String> urlTemplates = new HashMap<>();

    public DBConnectionType(String dbType) {
        this.dbType = dbType;
    }

    public String getDbType() {
        return dbType;
    }

    public Map<String, String> getUrlTemplates() {
        return urlTemplates;
    }
}
