package org.gardavan.brackets.utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.datax.util.jdbc.DBConnectionFactory;
import org.gardavan.datax.util.jdbc.DBConnectionType;
import org.jetbrains.annotations.NotNull;

public class DataSourceUtils {
    /**
     * Shared by all makeUrl calls; it is created on the first call and reused afterwards.
     */
    private static DBConnectionFactory dbConnectionFactory;
    @NotNull
    public static DataSourceObject encodeUrl(String dataSourceName,
            String type, String url) {
        DataSourceObject dataSourceObject = new DataSourceObject();
        url = url.replaceAll(String.format("%s://%s/", type, dataSourceName),
                "");
        url = StringUtils.trim(url);
        // remaining path: catalog/schema/Tables/table or schema/Tables/table
        String tableName = "";
        String catalog = "";
        String schema = "";
        String catalogAndSchema = "";

        String[] arrays = null;
        // A path containing "Tables" is split there, otherwise on "Views"; if neither occurs, the
        // split yields the whole path as one element, so tableName stays empty.
        if (url.contains("Tables")) {
            arrays = url.split("Tables");
        } else {
            arrays = url.split("Views");
        }

        if (arrays.length > 1) {
            tableName = arrays[arrays.length - 1].substring(1);
        }
        if (arrays.length > 0) {
            catalogAndSchema = arrays[0];
            String[] prefix = StringUtils.split(catalogAndSchema, "/");
            if (prefix.length > 0) {
                // A single segment, as in sch/Tables/t, serves as both catalog and schema; with no
                // segment, as in Tables/t, both stay empty; segments beyond the second are
                // ignored.
                if (prefix.length == 1) {
                    catalog = prefix[0];
                    schema = prefix[0];
                } else {
                    catalog = prefix[0];
                    schema = prefix[1];
                }
            }
        }

        dataSourceObject.setCatalog(catalog);
        dataSourceObject.setSchema(schema);
        dataSourceObject.setTableName(tableName);
        return dataSourceObject;
    }

    public static String createDataSourceUrl(String dataSourceName,
            String dataSourceType, String type, String tableName) {
        return String.format("%s://%s/%s/%s", dataSourceType, dataSourceName,
                type, tableName);
    }
    /**
     * Five-part form with one schema segment, which encodeUrl reads back as both catalog and
     * schema.
     */
    public static String createDataSourceUrl(String dataSourceName,
            String dataSourceType, String schema, String type,
            String tableName) {
        return String.format("%s://%s/%s/%s/%s", dataSourceType, dataSourceName,
                schema,type, tableName);
    }
    /**
     * @param dataSourceName SourceName
     * @param dataSourceType mysql type
     * @param catalog mysql databasename
     * @param schema mysql dbname
     * @param type Tables type
     * @param tableName table name
     * @return the data source url
     */
    public static String createDataSourceUrl(String dataSourceName,
            String dataSourceType, String catalog,String schema, String type,
            String tableName) {
        return String.format("%s://%s/%s/%s/%s/%s", dataSourceType,
                dataSourceName,catalog,schema, type, tableName);
    }

    /**
     * Looks up the connection type by the dbType name and lets the factory build the URL; an
     * IOException while creating the factory surfaces as a BracketRuntimeException.
     */
    public static String makeUrl(String dbType, String connType, String address, int port, String dbName, String username, String password) {
        if (dbConnectionFactory == null) {
            try {
                dbConnectionFactory = new DBConnectionFactory();
            } catch (IOException e) {
                throw new BracketRuntimeException(e);
            }
        }
        DBConnectionType connectionType = dbConnectionFactory.getConnectionType(dbType);

        return dbConnectionFactory.makeUrl(connectionType, connType, address, port,
                dbName, username, password);
    }
    public static String rowSetToCsvFormat(PlRowSet rowSet){
        // 是 csv格式文件 需要在头部加一行 columnName
        StringBuilder builder = new StringBuilder();
        ColumnSetMetadata columnSetMetadata = rowSet
                .getColumnSetMetadata();
        List<ColumnMetadata> columns = columnSetMetadata
                .getColumns();
        List<String> columnsName = columns.stream()
                .map(ColumnMetadata::getName)
                .collect(Collectors.toList());
        // The header line holds the column names joined by commas, without CSV escaping.
        builder.append(StringUtils.join(columnsName, ","));
        builder.append("\n");
        List<Object[]> rows = rowSet.getRows();

        for (Object[] serializables : rows) {
            builder.append(
                    Arrays.stream(serializables)
                            .map(v -> StringEscapeUtils.escapeCsv(v == null ? "" : v.toString()))
                            .collect(Collectors.joining(",")).replaceAll("\n", ""));

            builder.append("\n");
        }

        return builder.toString();
    }
}
