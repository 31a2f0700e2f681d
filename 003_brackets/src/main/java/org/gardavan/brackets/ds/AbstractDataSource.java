/*
 * Base DataSource that holds identity, a rebuilt configuration group, tags and the service
 * context, and answers tree queries from an overridable getChildren(). The constructor copies
 * category, type and name from the connection settings. The auth settings service is looked up
 * from the context on first use and then cached. Lookup by URL and filtering by name and type all
 * walk the tree from getChildren(), which stays empty unless a subclass overrides it.
 * checkAndGetSql and translate2Dialect let SQL-backed subclasses fall back to a dialect-specific
 * statement.
 */
package org.gardavan.brackets.ds;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.brackets.util.ConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.footstone.auth.AccessTokenRefresher;
import org.gardavan.footstone.auth.AuthSettingsService;

public abstract class AbstractDataSource implements DataSource {
    protected DataSourceCategory dataSourceCategory;
    protected String type;
    protected String name;
    protected String connType;
    protected GroupParameter configuration;
    protected Map<String, String> tags = new HashMap<String, String>();
    protected DataSourceContext dataSourceContext;
    private AuthSettingsService authSettingsService;
    public static final String FILE_DIR = "fileDir.csv";

    /**
     * Default has no token refresher. Subclasses that need one override this method.
     */
    public AccessTokenRefresher getAuthSettingRefresher() {
        return null;
    }

    protected AbstractDataSource() {
    }

    /**
     * Both arguments must be non-null. The connection type field is not set here and stays null
     * unless a subclass assigns it.
     */
    public AbstractDataSource(DataSourceConnectionSettings connectionSettings,
                              DataSourceContext dataSourceContext) {
        Validate.notNull(connectionSettings, "connectionSettings is null!");
        Validate.notNull(dataSourceContext, "dataSourceContext is null!");
        this.dataSourceCategory = connectionSettings.getDataSourceCategory();
        this.type = connectionSettings.getType();
        this.name = connectionSettings.getName();
        this.dataSourceContext = dataSourceContext;

        // Builds a new configuration from the original one
        // instead of using the source configuration directly.
        List<Parameterization> parameterizations = connectionSettings.getGroupParameter().getParameters();
        // The copy gets only the parameters that remain after
        // ConfigurationUtils.stripOffTabParameter.
        parameterizations = ConfigurationUtils.stripOffTabParameter(parameterizations);
        // A new group with the original group's name, so parameters added to this data source's
        // configuration later do not go into the settings' own group.
        this.configuration = new GroupParameter(connectionSettings.getGroupParameter().getName());
        for (Parameterization parameterization : parameterizations) {
            configuration.addParameter(parameterization);
        }
    }

    public DataSourceCategory getDataSourceCategory() {
        return dataSourceCategory;
    }

    /**
     * Default means no environment needs preparing.
     */
    public boolean buildEnviroment() throws IOException {
        return false;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getConnType() {
        return this.connType;
    }

    /**
     * Synchronized so concurrent first calls look the service up once. If the context has no
     * AuthSettingsService, the field stays null and each call retries, then throws
     * BracketRuntimeException.
     */
    public synchronized AuthSettingsService getAuthSettingsService() {
        if (authSettingsService != null) {
            return authSettingsService;
        }
        authSettingsService = (AuthSettingsService) dataSourceContext.
                lookupService(AuthSettingsService.class);
        if (authSettingsService == null)
            throw new BracketRuntimeException("Couldn't find authSettingService!");
        return authSettingsService;
    }

    public String getUrl() {
        return String.format("%s://%s", getType(), getName());
    }

    public GroupParameter getConfiguration() {
        return configuration;
    }

    public String addTag(String key, String value) {
        return tags.put(key, value);
    }

    public String removeTag(String key) {
        return tags.remove(key);
    }

    public String getTag(String key) {
        return tags.get(key);
    }

    public Map<String, String> getAllTags() {
        return tags;
    }

    /**
     * Linear search over the fully flattened tree, comparing URLs with an exact, case-sensitive
     * equals. Returns null when nothing matches, and every call walks the whole tree.
     */
    public DataObject getDataObject(String url) throws IOException {
        Validate.notEmpty(url, "url is empty!");
        List<DataObject> dataObjects = getDataObjects();
        for (DataObject dataObject : dataObjects) {
            if (dataObject.getUrl().equals(url)) {
                return dataObject;
            }
        }
        return null;
    }

    /**
     * Default has no children. Each hierarchical query below depends on subclasses overriding this
     * method.
     */
    public List<DataObject> getChildren() throws IOException {
        return new LinkedList<DataObject>();
    }

    /**
     * A null or empty pattern returns all direct children unfiltered.
     */
    public List<DataObject> getChildren(String namePattern) throws IOException {
        if (StringUtils.isEmpty(namePattern))
            return getChildren();
        List<DataObject> children = getChildren();
        return getDataObjects(children, namePattern);
    }

    /**
     * Case-insensitive substring match on names, using Locale.ROOT for lowercasing.
     */
    protected List<DataObject> getDataObjects(List<DataObject> dataObjects, String namePattern) {
        List<DataObject> rets = new LinkedList<DataObject>();
        for (DataObject dataObject : dataObjects) {
            if (dataObject.getName().toLowerCase(Locale.ROOT)
                    .contains(namePattern.toLowerCase(Locale.ROOT))) {
                rets.add(dataObject);
            }
        }
        return rets;
    }

    public List<DataObject> getChildren(DataObjectType type) throws IOException {
        Validate.notNull(type, "type is null!");
        List<DataObject> children = getChildren();
        return getDataObjects(children, type);
    }

    protected List<DataObject> getDataObjects(List<DataObject> dataObjects, DataObjectType type) {
        List<DataObject> rets = new LinkedList<DataObject>();
        for (DataObject dataObject : dataObjects) {
            if (dataObject.getType() == type) {
                rets.add(dataObject);
            }
        }
        return rets;
    }

    /**
     * Pre-order walk: each child comes first, then that child's own flattened descendants. The
     * data source itself is not included.
     */
    public List<DataObject> getDataObjects() throws IOException {
        List<DataObject> rets = new LinkedList<DataObject>();
        List<DataObject> children = getChildren();
        for (DataObject child : children) {
            rets.add(child);
            rets.addAll(child.getDataObjects());
        }
        return rets;
    }

    /**
     * An empty or null pattern throws here instead of meaning no filter.
     */
    public List<DataObject> getDataObjects(String namePattern) throws IOException {
        Validate.notEmpty(namePattern, "namePattern is empty!");
        List<DataObject> dataObjects = getDataObjects();
        return getDataObjects(dataObjects, namePattern);
    }

    public List<DataObject> getDataObjects(DataObjectType type) throws IOException {
        Validate.notNull(type, "type is null!");
        List<DataObject> dataObjects = getDataObjects();
        return getDataObjects(dataObjects, type);
    }

    /**
     * Probes the SQL by actually executing it on the given connection, so the statement's effects
     * happen during the check. On success the text is returned unchanged. Any SQLException instead
     * returns translate2Dialect(sql), and the statement is closed in either case.
     */
    protected String checkAndGetSql(String sql, Connection connection) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
            return sql;
        } catch (SQLException e) {
            return translate2Dialect(sql);
        }
    }

    /**
     * Identity by default, so the fallback in checkAndGetSql returns the same SQL unless a
     * subclass overrides this method.
     */
    protected String translate2Dialect(String sql) {
        return sql;
    }
}
