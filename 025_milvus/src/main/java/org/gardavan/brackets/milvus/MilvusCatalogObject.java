/*
 * Represents one Milvus database in the data source tree and passes the shared client down to its
 * single child. getChildren builds a new MilvusTablesDataObject on every call, named after the
 * database, with the database URL plus "/Views" as its URL.
 */
package org.gardavan.brackets.milvus;

import io.milvus.client.MilvusServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.rdb.CatalogDataObject;

/**
 * @ClassName MilvusCatalogObject
 * @Description milvus CatalogObject
 */
public class MilvusCatalogObject extends CatalogDataObject {
    /**
     * Same client instance the source opened; it is held here, not closed here.
     */
    protected MilvusServiceClient milvusClient;

    public MilvusCatalogObject(String name, String url,
                               MilvusServiceClient milvusServiceClient) {
        super(name, url, null);
        this.milvusClient = milvusServiceClient;
    }

    public List<DataObject> getChildren() {

        List<DataObject> children = new ArrayList<>();
        MilvusTablesDataObject milvusTablesDataObject = new MilvusTablesDataObject(name, String.format("%s/Views", url), milvusClient);
        children.add(milvusTablesDataObject);

        return children;
    }
}
