/*
 * Serializable wrapper that carries a single PlRowSet as its data content. Jackson ignores unknown
 * keys when binding it.
 */
package org.gardavan.brackets.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import org.gardavan.datax.sd.PlRowSet;

@ApiModel
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataSetDto implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until set. When it is non-null, Java serialization of this wrapper also requires the
     * row set's class to be serializable.
     */
    @ApiModelProperty("数据内容")
    private PlRowSet rowSet;

    public PlRowSet getRowSet() {
        return rowSet;
    }

    public void setRowSet(PlRowSet rowSet) {
        this.rowSet = rowSet;
    }
}
