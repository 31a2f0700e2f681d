/*
 * Adds the ManageableDbSource interface to the Trino data source and passes construction unchanged
 * to TrinoSource, with no behaviour of its own.
 */
package org.gardavan.brackets.trino;

import org.gardavan.brackets.db.ManageableDbSource;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;

public class ManageableTrinoSource extends TrinoSource implements
        ManageableDbSource
{

    public ManageableTrinoSource(DataSourceConnectionSettings connectionSettings,
            DataSourceContext dataSourceContext)
    {
        super(connectionSettings, dataSourceContext);
    }

}
