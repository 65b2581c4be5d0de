package com.galdalin.common.cli;

import com.galdalin.common.cli.utils.JsonUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Flattens JSON into path keys rooted at "$". For example, {"a":{"b":[1]}} yields "$.a" ->
 * {"b":[1]}, "$.a.b" -> [1] and "$.a.b[0]" -> "1". Containers are stored as their JSON text next
 * to their children.
 */
public class JsonFlattener {

    protected Map<String, String> map;
    protected boolean convertKey = false;

    /**
     * Constructor to initialize and then produce the flattened map from {@param json} to {@param map}.
     * @param json the JSON string to flatten
     * @param map the map that will receive the flattened keys and values
     */
    public JsonFlattener(String json, Map<String, String> map) {
        // Assertions only run with -ea; without them a null map fails at the first put.
        assert map != null;

        // save the holding map
        this.map = map;

        // produce the flattened map
        setJsonPaths(json);
    }


    /**
     * Constructor to initialize and then produce the flattened map from {@param json} to {@param map}.
     * @param json the JSON structure to flatten
     * @param map the map that will receive the flattened keys and values
     */
    public JsonFlattener(JSONArray json, Map<String, String> map) {
        assert map != null;

        // save the holding map
        this.map = map;

        // produce the flattened map
        setJsonPaths(json);
    }


    /**
     * Constructor to initialize and then produce the flattened map from {@param json} to {@param map}.
     * @param json the JSON structure to flatten
     * @param map the map that will receive the flattened keys and values
     * @param jsonPath the path prefix to be used during flattening
     * @param shouldConvertKey a flag to indicate if the keys of {@param json} should be converted
     */
    public JsonFlattener(JSONObject json, Map<String, String> map, String jsonPath, boolean shouldConvertKey) {
        // An empty jsonPath adds no leading separator, so keys start with the bare name, e.g.
        // "a.b" rather than "$.a.b".
        assert map != null;

        // save the holding map
        this.map = map;

        // save the value of the key convert flag
        this.convertKey = shouldConvertKey;

        // produce the flattened map
        put(json, jsonPath);
    }


    /**
     * Generate the flattened JSON map
     * @param json the JSON to flatten.
     */
    private void setJsonPaths(String json) {

        // get the json data
        JSONObject structure = JsonUtils.getJsonOrNull(json);

        // check data type and produce map
        if (structure != null) {

            // preform tokenization (i.e. `flattening`).
            setJsonPaths(structure);

        } else {

            // Any input that does not parse as an object is handed on as an array.
            JSONArray array = JsonUtils.getJsonArray(json);

            // preform tokenization (i.e. `flattening`).
            setJsonPaths(array);
        }

    }


    /**
     * Generate the flattened JSON map
     * @param json the JSON to flatten.
     */
    private void setJsonPaths(JSONObject json) {
        put(json, "$");
    }


    /**
     * Generate the flattened JSON map
     * @param jsonArray the JSON to flatten.
     */
    private void setJsonPaths(JSONArray jsonArray) {
        put(jsonArray, "$");
    }



    /**
     * Recursive method to flatten json objects into the map.
     * @param jsonObject the JSON object to tokenize.
     */
    private void put(JSONObject jsonObject, String path) {

        // add separator
        String origPath = path + (path.length() == 0 ? "" : ".");

        // origPath ends in "." unless the incoming path was empty.
        for(Object objKey : jsonObject.keySet()) {
            // Non-string keys are skipped and produce no entry.
            if (objKey instanceof String) {
                String key = (String)objKey;
                Object value = jsonObject.get(key);

                // create key
                path = origPath + (convertKey ? convertKey(key) : key);

                // process the value
                if (value instanceof  JSONArray) {
                    JSONArray jsonArray = (JSONArray)value;
                    // The parent entry is written before recursing, so the whole container text is
                    // available under its own path.
                    map.put(path, jsonArray.toString());  // include the container also
                    put(jsonArray, path);

                } else if (value instanceof JSONObject) {
                    JSONObject jsonObj = (JSONObject)value;
                    map.put(path, jsonObj.toString());  // include the container also
                    put(jsonObj, path);

                } else {
                    // Null values are kept as null map values. Only scalars inside objects lose
                    // trailing newlines; array elements are stored unchanged.
                    map.put(path, value == null ? null : StringUtils.stripEnd(value.toString(), "\n"));
                }
            }
        }
    }


    /**
     * Recursive method to flatten json arrays into the map.
     * @param jsonArray the JSON Array object to tokenize.
     */
    private void put(JSONArray jsonArray, String path) {

        // save the parent path
        String origPath = path;

        // process the array
        for (int i = 0; i < jsonArray.size(); i++) {

            // get the value
            Object value = jsonArray.get(i);
            
            // create key
            path = origPath + "[" + String.valueOf(i) + "]";

            // process the value
            if (value instanceof JSONArray) {
                JSONArray jsonArrayObj = (JSONArray)value;
                map.put(path, jsonArrayObj.toString());  // also configure the container as property value
                put(jsonArrayObj, path);

            } else if (value instanceof JSONObject) {
                JSONObject jsonObj = (JSONObject)value;
                map.put(path, jsonObj.toString());  // also configure the container as property value
                put(jsonObj, path);

            } else {
                map.put(path, value == null ? null : value.toString());
            }
        }
    }


    /**
     * Convert the {@param key} to lowercase with underscores and without non-word characters.
     * @param key the key to convert
     * @return the converted key
     */
    private String convertKey(String key) {
        // For example, "First Name-2" becomes "first_name_2" and "a.b" becomes "ab". Distinct keys
        // such as "a-b" and "a b" can convert to the same name, and then the later put overwrites
        // the earlier one.
        return key.toLowerCase().replace(" ", "_").replace("-", "_").replaceAll("\\W", "");
    }
}
