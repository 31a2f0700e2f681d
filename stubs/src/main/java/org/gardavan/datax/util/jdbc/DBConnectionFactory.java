// Stand-in for the maker's datax library: JDBC url templates read from the class path file dbconnections.properties.
package org.gardavan.datax.util.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class DBConnectionFactory {
    public static final String CONNECTIONS_FILE = "dbconnections.properties";

    // Lines "<dbType>.<connType>=<url template>"; %s address, %p port, %d database, %u user, %pa password
    private final Properties templates = new Properties();

    public DBConnectionFactory() throws IOException {
        try (InputStream in = DBConnectionFactory.class.getClassLoader().getResourceAsStream(CONNECTIONS_FILE)) {
            if (in != null) {
                templates.load(in);
            }
        }
    }

    public DBConnectionType getConnectionType(String dbType) {
        DBConnectionType type = new DBConnectionType(dbType);
        for (String key : templates.stringPropertyNames()) {
            if (key.startsWith(dbType + ".")) {
                type.getUrlTemplates().put(key.substring(dbType.length() + 1), templates.getProperty(key));
            }
        }
        return type;
    }

    public String makeUrl(DBConnectionType type, String connType, String address, int port, String dbName,
            String user, String password) {
        String template = type.getUrlTemplates().get(connType);
        if (template == null) {
            throw new IllegalArgumentException("No url for " + type.getDbType() + " " + connType);
        }
        return StringUtils.replaceEach(template, new String[] {"%pa", "%s", "%p", "%d", "%u"},
                new String[] {StringUtils.defaultString(password), address, String.valueOf(port),
                        StringUtils.defaultString(dbName), StringUtils.defaultString(user)});
    }
}
