package org.gardavan.brackets.mongodb;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.db.BracketDBConnectionSettings;

public class MongoConnectionFactory
{

    public static MongoClient createConnection(BracketDBConnectionSettings connectionSettings)
    {
        String url;
        if (StringUtils.isEmpty(connectionSettings.getAccountName()))
        {
            url = String.format("mongodb://%s:%s/%s", connectionSettings.getAddress(),
                    connectionSettings.getPort(), connectionSettings.getDbName());

        }
        else
        {
            // Encoding keeps characters such as '@' or ':' in the name or password from breaking
            // the URL.
            url = String.format("mongodb://%s:%s@%s:%s/%s", URLEncoder.encode(connectionSettings.getAccountName()),
                    URLEncoder.encode(connectionSettings.getPassword()), connectionSettings.getAddress(),
                    connectionSettings.getPort(), connectionSettings.getDbName());
        }
        MongoClient mongoClient = MongoClients.create(url);

        return mongoClient;
    }
}
