/*
 * Connects to a vector database server and exposes its databases as the root of a browse tree. The
 * constructor reads the URL and credentials from the "connectionSettings" group parameter. open()
 * builds the client and the database list, and each later getChildren call rebuilds that list from
 * the server. close() only drops the client reference, so a following open() connects again.
 */
package org.gardavan.brackets.vectordb;

import com.tencent.tcvectordb.client.VectorDBClient;
import com.tencent.tcvectordb.model.param.database.ConnectParam;
import com.tencent.tcvectordb.model.param.enums.ReadConsistencyEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.db.BracketDBConnectionSettings;
import org.gardavan.brackets.ds.AbstractDataSource;
import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.ds.DataObjectDescriptor;
import org.gardavan.brackets.ds.DataSourceConnectionSettings;
import org.gardavan.brackets.ds.DataSourceContext;
import org.gardavan.brackets.util.DBConfigurationUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.footstone.auth.common.CommonAuthSettings;

public class VectorDBSource extends AbstractDataSource {
    protected List<VectorDatabaseObject> databaseObjects = new ArrayList<>();
    protected BracketDBConnectionSettings connectionSettings;
    protected VectorDBClient vectorDBClient;

    public VectorDBSource(DataSourceConnectionSettings connectionSettings,
                          DataSourceContext dataSourceContext) {
        super(connectionSettings, dataSourceContext);
        // type, configuration and the auth settings service come from AbstractDataSource, whose
        // constructor has already run.
        this.connectionSettings = DBConfigurationUtils.readConnectionSettings(type,
                (GroupParameter) configuration.getParameter("connectionSettings"), getAuthSettingsService());
    }

    @Override
    public void open(){
        // Repeated open() calls reuse the existing client; a new connection is made only after
        // close() has cleared it.
        if (vectorDBClient != null) {
            return;
        }
        ConnectParam connectParam = initConnectParam();
        vectorDBClient = new VectorDBClient(connectParam, ReadConsistencyEnum.EVENTUAL_CONSISTENCY);

        buildDatabaseObjects();
    }

    private ConnectParam initConnectParam() {
        // Requires CommonAuthSettings, and any other type throws ClassCastException; the account
        // name is sent as the username and the password as the client key.
        CommonAuthSettings commonAuthSettings = (CommonAuthSettings) connectionSettings.getAuthSettings();
        return ConnectParam.newBuilder()
                .withUrl(connectionSettings.getUrl())
                .withUsername(commonAuthSettings.getAccountName())
                .withKey(commonAuthSettings.getPassword())
                .withTimeout(30)
                .build();
    }

    @Override
    public List<DataObject> getChildren() {
        buildDatabaseObjects();
        return (List) databaseObjects;
    }

    @Override
    public List<DataObject> getChildren(String pattern) {
        return getChildren();
    }

    protected void buildDatabaseObjects() {
        // A fresh list replaces the old one, so databases dropped on the server disappear. Each
        // child URL is this source's URL plus "/" and the database name, e.g. base/db1.
        databaseObjects = new ArrayList<>();
        List<String> databases = vectorDBClient.listDatabase();
        for (String database : databases) {
            String url = String.format("%s/%s", getUrl(), database);
            VectorDatabaseObject vectorDatabaseObject = new VectorDatabaseObject(database, url, vectorDBClient);
            databaseObjects.add(vectorDatabaseObject);
        }
    }

    @Override
    public void close() throws IOException {
        vectorDBClient = null;
    }

    @Override
    public void availableTest() throws IOException {
        // A successful listDatabase call is the availability check, and any client error
        // propagates. The client must already have been set by open().
        vectorDBClient.listDatabase();
    }

    @Override
    public DataObjectDescriptor getDataObjectDescriptor(String uri) throws IOException {
        return null;
    }
}
