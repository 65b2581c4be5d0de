package com.galdalin.monday.cli.entities;

import com.galdalin.common.cli.entities.FieldDefinition;
import com.galdalin.monday.cli.objects.RemoteColumn;

import javax.annotation.Nullable;

import org.json.simple.JSONObject;

/**
 * The definition of a field that is a board column: named by the column title, typed by the column type.
 */
public class MondayFieldDefinition extends FieldDefinition {

    public MondayFieldDefinition(String fieldId, @Nullable RemoteColumn column) {

        super(fieldId, new JSONObject());
        setName(column == null ? fieldId : column.getName());
        if (column != null && column.getType() != null) {
            getJson().put(JSON_KEY_TYPE, column.getType());
        }
    }
}
