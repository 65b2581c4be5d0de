package com.galdalin.common.cli;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonPointer;
import jakarta.json.JsonReader;
import jakarta.json.JsonStructure;

import java.io.StringReader;

import org.json.simple.JSONObject;

/**
 * A JSON Structure Object (see: {@code jakarta.json.JsonStructure}) is used to evaluate if JSON paths exist before
 * updating the structure/object.
 */
public class JsonStructureObject {

    protected JsonStructure jsonStructure;

    /**
     * Constructor to hold the JSON payload.
     * @param structure the JSON data to evaluate paths against.
     */
    public JsonStructureObject(JSONObject structure) {

        // read the json structure
        JsonReader reader = Json.createReader(new StringReader(structure.toString()));
        // Re-reads the json-simple text as a jakarta structure so that JSON Pointer lookups can
        // run against it.
        this.jsonStructure = reader.read();
    }


    /**
     * Determine if the {@param path} exist in the json structure object.
     * @param path the JSON path to evaluate.
     * @return `true` if path exists; otherwise `false`.
     * @exception Exceptions.ParameterClientException error processing json (e.g. invalid path).
     */
    public boolean verifyPath(String path) throws Exceptions.ParameterClientException {

        try {

            // The path must use JSON Pointer syntax, e.g. "/fields/0/name"; "" refers to the whole
            // document.
            JsonPointer jsonPointer = Json.createPointer(path);
            // A well-formed pointer to a missing location returns false. Only a malformed pointer
            // raises, and it is reported as a client error.
            return jsonPointer.containsValue(this.jsonStructure);

        } catch (JsonException je) {

            // report the error.
            throw new Exceptions.ParameterClientException("Error trying to update field " + path + ". " + je.getMessage());
        }
    }
}
