/*
 * Reads rows of one Oracle table, filtered by equality on request parameters and capped by rownum
 * for paging.
 */
package org.gardavan.brackets.oracle;

import java.io.IOException;
import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gardavan.brackets.ds.DataPage;
import org.gardavan.brackets.rdb.TableDataObject;
import org.gardavan.datax.sd.PlRowSet;

public class OracleTableDataObject extends TableDataObject {
    public OracleTableDataObject(String url, Connection connection) {
        super(url, connection);
    }

    @Override
    public PlRowSet  getData(Map<String, Object> requestParameters,DataPage page) throws IOException {
        String sql="select * from %s %s %s";
        String where = " where ";
        // Parameters {STATUS=open, ID=7} give " where STATUS='open' and ID='7'" in the map's
        // iteration order. A null or empty map gives no filter.
        if(requestParameters != null && requestParameters.size() > 0){
            List<String> keys = new LinkedList<>();
            for(Map.Entry<String,Object> entry:requestParameters.entrySet()) {
                keys.add(entry.getKey());
            }
            for(int i = 0; i < keys.size(); i++){
                String key = keys.get(i);
                // Keys must look like plain identifiers or they are rejected. Values have their
                // single quotes doubled inside a quoted literal.
                Validate.isTrue(key.matches("[A-Za-z_][A-Za-z0-9_$#.]*"), "invalid column name: %s", key);
                String value = String.valueOf(requestParameters.get(key));
                where += key + "='" + value.replace("'", "''") + "'";
                if(i != keys.size() - 1){
                    where += " and ";
                }
            }
        }else{
            where = "";
        }
        String limit = "";
        if(StringUtils.isEmpty(where)){
            limit += " where ";
        }else{
            limit += " and ";
        }
        // rownum counts from the first row, so page 3 with size 20 fetches rows 1 to 60,
        // everything up to the end of that page.
        limit += String.format(" rownum <= %s",page.getPageNo() * page.getPageSize());
        return getData(String.format(sql, name,where,limit));
    }
}
