/*
 * For actions that are not list actions, reads CSV rows as name/value pairs and folds them into
 * one JSON object keyed by field key. A row is matched by comparing its first cell with the "name"
 * in each available field definition. List actions use the base class conversion unchanged. The
 * result is an empty array when no row matches, and otherwise an array holding that single object.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.cli.cli.objects.OutputCustomizer;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.FieldDefinition;
import com.galdalin.common.cli.helpers.AugmentHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CsvHelper extends com.galdalin.common.cli.helpers.CsvHelper {

    public CsvHelper(AbstractClient client) {
        super(client);
    }
    
    @Override
    public JSONArray convertCsvToJson(AugmentHelper augmentHelper, List<Integer> columnList, OutputCustomizer customizer) throws Exceptions.ClientException {
        if (client.getActionMetadata().isListAction()) {
            return super.convertCsvToJson(augmentHelper, columnList, customizer);
        }

        HashMap<String, FieldDefinition> fieldMap = client.getAvailableFieldsHelper().getFilteredAvailableFieldMap();

        HashMap<String, Object> outputProperties = new HashMap<>();
        while (augmentHelper.nextRow()) {
            // The width is at least two, so columns.get(1) below always exists, even for a
            // one-cell row. Cells past the second are read but never used.
            int maxNumberOfColumns = Math.max(2, augmentHelper.getMaxNumberOfColumns());
            List<String> columns = new ArrayList<>();
            // Rows shorter than the widest row (or than two columns) are padded with empty strings,
            // so a row holding only a name yields an empty value.
            for (int columnIndex = 0; columnIndex < maxNumberOfColumns; columnIndex++) {
                if (columnIndex < augmentHelper.getRowSize()) {
                    columns.add(augmentHelper.getColumn(columnIndex));
                } else {
                    columns.add("");
                }
            }

            String columnName = columns.get(0);
            String columnData = columns.get(1);

            // Only the first definition whose "name" equals the row's first cell exactly is used.
            // If several share a name, the HashMap's iteration order decides which one. Rows whose
            // name matches no field are dropped without an error.
            Optional<ImmutablePair<String, String>> first = fieldMap.entrySet().stream().filter(entry -> entry.getValue() != null)
                    .filter(entry -> {
                        FieldDefinition fieldDef = entry.getValue();
                        return columnName.equals(fieldDef.getJson().get("name"));
                    })
                    .map(entry -> {
                        String key = entry.getKey();
                        FieldDefinition fieldDef = entry.getValue();
                        return new ImmutablePair<>(key, (String) fieldDef.getJson().get("type"));
                    }).findFirst();
            if (first.isPresent()) {
                ImmutablePair<String, String> fieldInfo = first.get();
                String fieldName = fieldInfo.left;
                // A later row for the same field overwrites the value from an earlier one.
                outputProperties.put(fieldName, columnData);
            }
        }

        JSONArray outputArray = new JSONArray();
        if (outputProperties.size() > 0) {
            JSONObject outputObject = new JSONObject();
            outputObject.putAll(outputProperties);
            outputArray.add(outputObject);
        }

        return outputArray;
    }
}
