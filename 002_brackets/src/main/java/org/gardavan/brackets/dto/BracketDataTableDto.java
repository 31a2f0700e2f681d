/*
 * Swagger-described holder for a table's structure: column metadata, a list of indexes, a list of
 * foreign keys and a primary key, each exposed through a plain getter and setter.
 */
package org.gardavan.brackets.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@ApiModel
public class BracketDataTableDto implements Serializable {
    @ApiModelProperty("字段")
    private BracketColumnSetMetadataDto columnSetMetadata;
    /**
     * index and foreignKey start as empty ArrayLists, so a fresh instance returns empty lists
     * rather than null. A setter can still replace either one with null or with a caller-owned
     * list.
     */
    @ApiModelProperty("索引")
    private List<IndexDto> index = new ArrayList<>();
    @ApiModelProperty("外键")
    private List<ForeignKeyDto> foreignKey = new ArrayList<>();
    /**
     * Like columnSetMetadata, this has no default and is null until its setter runs.
     */
    @ApiModelProperty("主键")
    private ColumnSequenceDto primaryKey;

    public BracketColumnSetMetadataDto getColumnSetMetadata() {
        return columnSetMetadata;
    }

    public void setColumnSetMetadata(BracketColumnSetMetadataDto columnSetMetadata) {
        this.columnSetMetadata = columnSetMetadata;
    }

    public List<IndexDto> getIndex() {
        return index;
    }

    public void setIndex(List<IndexDto> index) {
        this.index = index;
    }

    public List<ForeignKeyDto> getForeignKey() {
        return foreignKey;
    }

    public void setForeignKey(List<ForeignKeyDto> foreignKey) {
        this.foreignKey = foreignKey;
    }

    public ColumnSequenceDto getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ColumnSequenceDto primaryKey) {
        this.primaryKey = primaryKey;
    }
}
