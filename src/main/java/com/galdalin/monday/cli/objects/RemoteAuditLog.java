/*
 * Holds one audit log entry whose visible fields are chosen by a field descriptor. It supplies its
 * id and name as replacement variables and can store a resolved user name as an extra field.
 */
package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.entities.FieldDescriptor;
import com.galdalin.monday.cli.entities.MondayEntity;

import java.util.Map;

import org.json.simple.JSONObject;

public class RemoteAuditLog extends MondayEntity<RemoteNone> {

    public static final String ENTITY_NAME = "Audit log";
    public static final String ENTITY_NAME_PLURAL = "audit logs";

    public static String getMessageGetList(final int size) {
        return String.format("%d %s in list", size, ENTITY_NAME_PLURAL);
    }

    public RemoteAuditLog(final JSONObject json, final FieldDescriptor fieldDescriptor) {
        super(json);
        // The descriptor is attached at construction, so the fields of each entry are defined from
        // the start.
        setFieldDescriptor(fieldDescriptor);
    }

    @Override
    public void setReplacementVariables(final Map<String, String> replaceMap) {
        // No parent variables are added, because audit logs have no parent entity.
        replaceMap.put("auditLog", getIdString());
        replaceMap.put("auditLogName", getName());
    }

    public void setUserName(String name) {
        // Stored under "user_name" so that the name can be shown alongside the raw log data.
        setField("user_name", name);
    }
}
