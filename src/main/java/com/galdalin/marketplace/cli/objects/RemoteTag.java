/*
 * Wraps a tag JSON object through the parent constructor and formats list counts; for example,
 * size 3 gives "3 tags in list".
 */
package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.entities.JsonStringIdNameEntity;

import org.json.simple.JSONObject;

public class RemoteTag extends JsonStringIdNameEntity {
    
    public final static String ENTITY_NAME_PLURAL = "tags";

    public static String getMessageGetList(int size) {
        return String.format("%d %s in list", size, ENTITY_NAME_PLURAL);
    }

    public RemoteTag(JSONObject obj) {
        super(obj);
    }
}
