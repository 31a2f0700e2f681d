package org.gardavan.brackets.clickhouse;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.rdb.handler.ResultSetHandler;

public class ClickHouseViewDetailSetHandler implements ResultSetHandler<String> {

        @Override
        public String handle(ResultSet rs) throws SQLException {
            String view = null;
            List<Map<String,String>> viewList=new ArrayList<>();
            while(rs.next()){
                String sql = rs.getString(1);
                view = sql.substring(sql.indexOf("AS")+2).trim();
            }
            return view;
        }
}
