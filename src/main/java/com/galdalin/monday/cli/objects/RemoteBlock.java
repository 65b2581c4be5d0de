/*
 * Represents a block inside a doc, identified by the string id in its JSON and contributing the
 * doc's replacement variables followed by its own "block" id.
 */
package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.model.EntityType;
import com.galdalin.monday.cli.entities.MondayEntity;

import java.util.Map;

import org.json.simple.JSONObject;

public class RemoteBlock extends MondayEntity<RemoteDoc> {
    public static EntityType<RemoteBlock> TYPE;

    public RemoteBlock(final JSONObject json, final RemoteDoc doc) {
        // The cast requires "id" to be a JSON string; any other JSON type throws
        // ClassCastException.
        super(json, (String) json.get("id"));
        setParent(doc);
    }

    @Override
    public void setReplacementVariables(final Map<String, String> replaceMap) {
        if (getParent() != null) {
            getParent().setReplacementVariables(replaceMap);
        }
        replaceMap.put("block", getIdString());
    }
}
