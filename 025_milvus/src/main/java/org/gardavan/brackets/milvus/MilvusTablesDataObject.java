/*
 * Lists the collections of one Milvus database as child data objects. getChildren asks the client
 * for the collection names in catalog and wraps each one in a MilvusTableDataObject that shares
 * this client.
 */
package org.gardavan.brackets.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.ShowCollectionsResponse;
import io.milvus.param.R;
import io.milvus.param.collection.ShowCollectionsParam;

import java.util.LinkedList;
import java.util.List;

import org.gardavan.brackets.ds.DataObject;
import org.gardavan.brackets.rdb.TablesDataObject;

public class MilvusTablesDataObject extends TablesDataObject {
    private MilvusServiceClient milvusClient;

    public MilvusTablesDataObject(String catalog, String url,
                                  MilvusServiceClient milvusServiceClient){
        // The superclass receives the url, the catalog, an empty string, null and a single
        // empty-string table type, which getTableType returns.
        super(url, catalog, "", null, new String[]{""});
        this.milvusClient = milvusServiceClient;
    }

    public List<DataObject> getChildren() {
        R<ShowCollectionsResponse> respShowCollections = milvusClient.showCollections(
                ShowCollectionsParam.newBuilder()
                .withDatabaseName(catalog)
                .build()
        );
        int size = respShowCollections.getData().getCollectionNamesCount();
        List<DataObject> result = new LinkedList<>();
        for(int i = 0; i < size; ++i) {
            String name = respShowCollections.getData().getCollectionNames(i);
            // Child URL is this object's url plus "/" and the collection name, e.g. "base" and
            // "docs" give "base/docs".
            String url = String.format("%s/%s", this.url, name);
            result.add(new MilvusTableDataObject(catalog, name, url, milvusClient));
        }

        return result;
    }

    public String[] getTableType(){
        return tableType;
    }
}
