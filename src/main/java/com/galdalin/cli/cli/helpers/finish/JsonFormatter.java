/*
 * Renders a JSON array or object through the client's output formatting.
 */
package com.galdalin.cli.cli.helpers.finish;

import com.galdalin.common.cli.AbstractClient;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public class JsonFormatter {

    private final AbstractClient client;

    public JsonFormatter(AbstractClient client) {
        this.client = client;
    }

    public String format(JSONAware object) {
        if (object instanceof JSONArray) {
            return client.getJsonForOutput((JSONArray) object);
        } else if (object instanceof JSONObject) {
            return client.getJsonForOutput((JSONObject) object);
        } else {
            // Any other JSONAware type is rejected, so callers may pass only arrays or objects.
            throw new IllegalStateException("Unknown JSON type: " + object.getClass().getName());
        }
    }
}
