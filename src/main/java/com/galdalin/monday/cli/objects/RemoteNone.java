package com.galdalin.monday.cli.objects;

import com.galdalin.monday.cli.entities.MondayEntity;

import org.json.simple.JSONObject;

/**
 * The type representing an entity to be used when no entity is available.
 */
public class RemoteNone extends MondayEntity<RemoteNone> {
    public RemoteNone() {
        // An empty JSON object with the fixed id string "NullEntityType".
        super(new JSONObject(), "NullEntityType");
    }
}
