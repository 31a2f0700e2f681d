/*
 * Map key that identifies a JDBC data source by url, driver name, user name and password, so that
 * JdbcConnPoolCache can share one pool among callers with identical settings. The constructor
 * turns nulls into empty strings, which lets equals and hashCode call methods on every field
 * without null checks. There are no setters, so a key cannot change while it sits in a map.
 */
package org.gardavan.brackets.source.pool.jdbc;

public class DataSourceCache {

    private String driveName;

    private String url;

    private String username;

    private String password;

    public DataSourceCache(String url, String driveName, String username,
                           String password) {
        this.driveName = driveName == null ? "" : driveName;
        this.url = url == null ? "" : url;
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
    }

    @Override
    public int hashCode() {
        // Each field's hash is multiplied by 31 and the four are summed. Keys equal in all four
        // fields therefore get the same hash, as the hash maps in JdbcConnPoolCache require.
        return url.hashCode() * 31 + driveName.hashCode() * 31
                + username.hashCode() * 31 + password.hashCode() * 31;
    }

    @Override
    public boolean equals(Object des) {
        // Compares url, driver name, user name and password in that order and returns false at the
        // first difference. A null or non-DataSourceCache argument is never equal.
        if (des instanceof DataSourceCache) {
            DataSourceCache desCache = (DataSourceCache) des;
            if (!this.getUrl().equals(desCache.getUrl())) {
                return false;
            }
            if (!this.getDriveName().equals(desCache.getDriveName())) {
                return false;
            }
            if (!this.getUsername().equals(desCache.getUsername())) {
                return false;
            }
            if (!this.getPassword().equals(desCache.getPassword())) {
                return false;
            }
            return true;
        }
        return false;
    }

    public String getDriveName() {
        return driveName;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
