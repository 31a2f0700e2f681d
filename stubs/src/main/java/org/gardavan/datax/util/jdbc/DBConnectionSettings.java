// Stand-in for the maker's datax library: where and as whom to connect to a database.
package org.gardavan.datax.util.jdbc;

import java.io.Serializable;

public class DBConnectionSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dbType;
    private String url;

    public String getDbType() { return dbType; }
    public void setDbType(String dbType) { this.dbType = dbType; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
