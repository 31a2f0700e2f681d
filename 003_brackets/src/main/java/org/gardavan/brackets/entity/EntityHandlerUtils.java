/*
 * Converts database metadata rows, each a map from column label to string value, into foreign-key,
 * index and primary-key entities. foreignKeysEntitiesHandler makes one RestraintEntity per row and
 * uses getRule to turn numeric rule codes into lowercase rule names. indexEntitiesHandler groups
 * rows by index name so one IndexEntity collects all of its columns. primaryKeyEntitiesHandler
 * folds every row into one PrimaryKeyEntity. The methods share no state, and each reads only its
 * argument.
 */
package org.gardavan.brackets.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class EntityHandlerUtils {


    public static List<RestraintEntity> foreignKeysEntitiesHandler(List<Map<String, String>> constraintEntities){
        List<RestraintEntity> result = new ArrayList<>(constraintEntities.size());
        for(Map<String, String> foreignKey: constraintEntities){
            RestraintEntity restraint = new RestraintEntity();
            restraint.setName(foreignKey.get("FK_NAME"));
            restraint.setTable(foreignKey.get("FKTABLE_NAME"));
            // With no separator given, StringUtils.split breaks on whitespace, so "A B" becomes
            // the column list [A, B].
            restraint.setColumn(Arrays.asList(StringUtils.split(foreignKey.get("FKCOLUMN_NAME"))));
            restraint.setForeignSchema(foreignKey.get("PKTABLE_CAT"));
            restraint.setForeignTable(foreignKey.get("PKTABLE_NAME"));
            restraint.setForeignColumn(Arrays.asList(StringUtils.split(foreignKey.get("PKCOLUMN_NAME"))));
            // A rule is set only when its key is present; otherwise the entity keeps its default.
            if(foreignKey.get("UPDATE_RULE") != null){
                restraint.setOnUpdate(getRule(foreignKey.get("UPDATE_RULE")).toLowerCase(Locale.ROOT));
            }
            if(foreignKey.get("DELETE_RULE") != null){
                restraint.setOnDelete(getRule(foreignKey.get("DELETE_RULE")).toLowerCase(Locale.ROOT));
            }
            result.add(restraint);
        }
        return result;
    }

    /**
     * Codes 0 to 4 map to rule names, and any other code passes through unchanged, so "7" stays
     * "7" and is then only lowercased.
     */
    private static String getRule(String code){
        String rule;
        switch (code){
            case "1":
                rule = "RESTRICT";
                break;
            case "2":
                rule = "SET NULL";
                break;
            case "3":
                rule = "NO ACTION";
                break;
            case "4":
                rule = "SET DEFAULT";
                break;
            case "0":
                rule = "CASCADE";
                break;
            default:
                rule = code;
        }
        return rule;
    }


    public static List<IndexEntity> indexEntitiesHandler(List<Map<String, String>> indexEntities){
        // groupingBy throws NullPointerException for a row without INDEX_NAME, and the HashMap it
        // builds does not keep a defined index order in the result.
        Map<String, List<Map<String, String>>> gsList =  indexEntities.stream().collect(Collectors.groupingBy(e ->e.get("INDEX_NAME")));
        List<IndexEntity> result = new ArrayList<>();
        for (Map.Entry<String,List<Map<String, String>>> entry : gsList.entrySet()){
            IndexEntity index = new IndexEntity();
            index.setName(entry.getKey());
            // Every group holds at least one row, so get(0) exists. TYPE and the table are read
            // from that first row and must be non-null.
            index.setType(entry.getValue().get(0).get("TYPE").toLowerCase(Locale.ROOT));
            String method = "";
            // A null or empty METHOD becomes "".
            if(StringUtils.isNotEmpty(entry.getValue().get(0).get("METHOD"))){
                method = entry.getValue().get(0).get("METHOD");
            }
            index.setMethod(method.toLowerCase(Locale.ROOT));

            List<String> field = new ArrayList<>();
            for(Map<String, String> map : entry.getValue()){
                // String.valueOf turns a missing column name into the text "null".
                field.add(String.valueOf(map.get("COLUMN_NAME")));
            }

            index.setTableName(entry.getValue().get(0).get("TABLE_CAT"));
            index.setColumns(field);
            result.add(index);
        }
        return result;
    }

    public static PrimaryKeyEntity primaryKeyEntitiesHandler(List<Map<String, String>> primaryKeyEntities){
        PrimaryKeyEntity primaryKey = new PrimaryKeyEntity();
        // An empty input returns an entity with no name or columns set.
        if(!primaryKeyEntities.isEmpty()){
            List<String> columns = new ArrayList<>();
            String name = "";
            for(Map<String, String> map : primaryKeyEntities){
                // The last row's PK_NAME wins. For example, rows (pk_a, id) and (pk_a, code) give
                // the name pk_a and the columns [id, code].
                name = map.get("PK_NAME");
                columns.add(map.get("COLUMN_NAME"));
            }
            primaryKey.setName(name);
            primaryKey.setColumns(columns);
        }
        return primaryKey;
    }

}
