/*
 * Converts column set metadata between the BracketColumnSetMetadata model and its DTO in both
 * directions, recursing into child columns. Toward the DTO, the key sequence marks key columns,
 * and some standard tags are removed from each column before its remaining tags are copied. Toward
 * the model, DTO tags, column properties and attribute names all become tags. The conversion to
 * the DTO fills only the columns, not the set's name or tags.
 */
package org.gardavan.brackets.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.gardavan.brackets.db.BracketColumnMetadata;
import org.gardavan.brackets.db.BracketColumnSetMetadata;
import org.gardavan.brackets.dto.BracketColumnMetadataDto;
import org.gardavan.brackets.dto.BracketColumnSetMetadataDto;
import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSequence;
import org.gardavan.datax.sd.GeneralColumnMetadata;

public class BracketColumnSetMetadataUtils {

    public static BracketColumnSetMetadataDto toColumnSetMetadata(
            BracketColumnSetMetadata bracketColumnSetMetadata) {
        BracketColumnSetMetadataDto columnSetMetadata = new BracketColumnSetMetadataDto();
        // The key sequence is passed down so that nested columns are checked against the same
        // sequence.
        columnSetMetadata.setColumns(toColumnMetadatas(
                bracketColumnSetMetadata.getColumns(),
                bracketColumnSetMetadata.getKeySequence()));
        return columnSetMetadata;
    }

    public static BracketColumnSetMetadata toBracketColumnSetMetadata(
            BracketColumnSetMetadataDto dto) {
        BracketColumnSetMetadata columnSetMetadata = new BracketColumnSetMetadata(
                dto.getName());
        columnSetMetadata.setColumns(toBracketColumnMetadata(dto.getColumns()));
        Map<String, Serializable> tags = dto.getTags();
        // getTags and getAttribute are iterated directly, so the DTO must supply non-null
        // collections.
        for (Map.Entry<String, Serializable> entry : tags.entrySet()) {
            columnSetMetadata.addTag(entry.getKey(), entry.getValue());
        }
        // Each attribute name is added as a tag with an empty-string value, after the DTO tags.
        for (String attr : dto.getAttribute()) {
            columnSetMetadata.addTag(attr,"");
        }
        return columnSetMetadata;
    }

    private static List<BracketColumnMetadata> toBracketColumnMetadata(
            List<BracketColumnMetadataDto> columns) {
        // One model column is produced per DTO column, in input order.
        List<BracketColumnMetadata> result = new ArrayList<>(columns.size());
        for (BracketColumnMetadataDto dto : columns) {
            BracketColumnMetadata bracketColumnMetadata = new BracketColumnMetadata(
                    dto.getName());
            // The name is set again after the constructor. Type, default, nullability, properties,
            // JSON props, precision and scale are then copied field for field.
            bracketColumnMetadata.setName(dto.getName());
            bracketColumnMetadata.setOriginalType(dto.getType());
            bracketColumnMetadata.setDefaultValue(dto.getDefaultValue());
            bracketColumnMetadata.setNullable(dto.isNullable());
            bracketColumnMetadata.setProperties(dto.getProperties());
            bracketColumnMetadata.setJsonProps(dto.getJsonProps());
            bracketColumnMetadata.setPrecision(dto.getPrecision());
            bracketColumnMetadata.setScale(dto.getScale());
            Map<String, Serializable> tags = dto.getTags();
            // DTO tags are added first; then every property is added as a tag too, so a property
            // key equal to a tag key is added second.
            for (Map.Entry<String, Serializable> tag : tags.entrySet()) {
                bracketColumnMetadata.addTag(tag.getKey(), tag.getValue());
            }
            for (Map.Entry<String, Serializable> tag : dto.getProperties().entrySet()) {
                bracketColumnMetadata.addTag(tag.getKey(), tag.getValue());
            }
            // Null or empty children leave the field untouched. Otherwise they are converted
            // recursively and copied into a List<ColumnMetadata> for setChildColumns.
            if (dto.getChildColumns() != null && dto.getChildColumns().size() > 0) {
                List<BracketColumnMetadata> children = toBracketColumnMetadata(dto.getChildColumns());
                List<ColumnMetadata> childColumns = new ArrayList<>(children.size());
                for (BracketColumnMetadata column : children
                ) {
                    childColumns.add(column);
                }
                bracketColumnMetadata.setChildColumns(childColumns);
            }
            result.add(bracketColumnMetadata);
        }
        return result;
    }


    private static List<BracketColumnMetadataDto> toColumnMetadatas(
            List<? extends ColumnMetadata> bracketColumns,
            ColumnSequence keySequence) {
        List<BracketColumnMetadataDto> result = new ArrayList<>(
                bracketColumns.size());
        for (ColumnMetadata columnMetadata : bracketColumns) {
            // Every column must be a BracketColumnMetadata, or the cast throws ClassCastException.
            // A null original type stops the whole conversion with IllegalArgumentException.
            BracketColumnMetadata bracketColumn = (BracketColumnMetadata) columnMetadata;
            if (bracketColumn.getOriginalType() == null) {
                throw new IllegalArgumentException("The type is null!");
            }
            BracketColumnMetadataDto column = new BracketColumnMetadataDto();
            // A column is marked as a key when its name is in the key sequence; with a null
            // sequence no column is marked.
            if (keySequence != null && keySequence.contains(columnMetadata.getName())) {
                column.setKey(true);
            }

            column.setName(bracketColumn.getName());
            if (bracketColumn.getDefaultValue() != null) {
                column.setDefaultValue(bracketColumn.getDefaultValue()
                        .toString());
            }
            column.setType(bracketColumn.getOriginalType());
            column.setNullable(bracketColumn.isNullable());
            column.setScale(bracketColumn.getScale());
            column.setPrecision(bracketColumn.getPrecision());
            column.setJsonProps(bracketColumn.getJsonProps());
            column.setDefaultValue(bracketColumn.getDefaultValue());
            if (bracketColumn.getChildColumns() != null && !bracketColumn.getChildColumns().isEmpty()) {
                // Children are converted with the same key sequence, so a child whose name is in
                // it is marked as a key too.
                column.setChildColumns(toColumnMetadatas(bracketColumn.getChildColumns(), keySequence));
            }
            // These tags are removed from the model column passed in, which changes the caller's
            // object. Their values already travel in the DTO's own default, type, precision and
            // scale fields.
            bracketColumn.removeTag(GeneralColumnMetadata.T_COL_DEFAULT_VALUE);
            bracketColumn.removeTag(GeneralColumnMetadata.T_COL_ORG_TYPE);
            bracketColumn.removeTag(GeneralColumnMetadata.T_COL_PRECISION);
            bracketColumn.removeTag(GeneralColumnMetadata.T_COL_SCALE);
            column.setTags(bracketColumn.getAllTags());
            column.setProperties(bracketColumn.getProperties());
            result.add(column);
        }
        return result;
    }
}
