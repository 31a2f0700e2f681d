/*
 * Collects the primary-key columns of one table from system.columns rows. Each row flagged
 * is_in_primary_key = 1 becomes a map with PK_NAME set to the table name and COLUMN_NAME set to
 * the column name. The maps are kept in result-set order and passed to EntityHandlerUtils to build
 * the PrimaryKeyEntity.
 */
package org.gardavan.brackets.clickhouse;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.entity.EntityHandlerUtils;
import org.gardavan.brackets.entity.PrimaryKeyEntity;
import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class ClickHousePrimaryKeySetResultSetHandler implements ResultSetHandler<PrimaryKeyEntity>{
    public PrimaryKeyEntity handle(ResultSet rs) throws SQLException {
        List<Map<String, String>> list=new ArrayList<>();
        while (rs.next()){
            int pk = rs.getInt("is_in_primary_key");
            if(1==pk){
                Map<String,String> map=new HashMap<String,String>();
                map.put("PK_NAME",rs.getString("table"));
                map.put("COLUMN_NAME",rs.getString("name"));
                list.add(map);
            }
        }
        return EntityHandlerUtils.primaryKeyEntitiesHandler(list);
    }
}
