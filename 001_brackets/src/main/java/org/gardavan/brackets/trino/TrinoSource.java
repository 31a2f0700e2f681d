/*
 * Trino data source built on AbstractDataSource; on construction it reads its database connection
 * settings from the connectionSettings parameter group of the inherited configuration, resolved
 * with the auth settings service for its type.
 */
package org.gardavan.brackets.trino;

import java.io.IOException;
import java.sql.Connection;

import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.ds.AbstractDataSource;
import org.gardavan.brackets.ds.DataObjectDescriptor;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;

public class TrinoSource extends AbstractDataSource
{

    /**
     * Field initializers run only after the super constructor returns, so this reads type and
     * configuration as that constructor left them, and a missing or non-group parameter fails
     * construction.
     */
    protected BracketDBConnectionSettings connectionSettings = DBConfigurationUtils.readConnectionSettings(
            type, (GroupParameter) configuration.getParameter("connectionSettings"),
            getAuthSettingsService());

    protected Connection connection;

    public TrinoSource(DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext)
    {
        super(connectionSettings, dataSourceContext);
    }

    @Override
    public void open() throws IOException
    {
    }

    @Override
    public void close() throws IOException
    {
    }

    @Override
    public void availableTest() throws IOException
    {
    }

    @Override
    public DataObjectDescriptor getDataObjectDescriptor(String url)
            throws IOException
    {
        return null;
    }
}
