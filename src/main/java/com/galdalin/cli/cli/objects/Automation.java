/*
 * Represents an automation as a JSON entity and derives from its JSON the name, location, command,
 * client list and parameter metadata. The file-based constructor writes these fields into the JSON
 * of an automation read from disk and marks it local. Parameter definitions, the required and
 * optional name lists and the client list are each parsed on first access and cached in fields, so
 * later edits to the JSON are not seen by them. getJsonWithClientParameterDefinitions builds on
 * updateParameterMap, which takes metadata from the primary client for listed parameters that the
 * automation does not define itself.
 */
package com.galdalin.cli.cli.objects;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.AbstractJsonEntity;
import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.metadata.ParameterMetadata;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Automation extends JsonIdNameEntity {

    // True if the automation was cached locally.
    private boolean isCachedLocally;

    /**
     * Parameter metadata keyed by parameter name; null until getParameterMap builds it.
     * updateParameterMap adds client entries to this same map, so those entries stay for later
     * calls.
     */
    protected Map<String, ParameterMetadata> parameterMap;
    protected List<String> requiredParameterList;
    protected List<String> optionalParameterList;
    protected List<String> clientList;

    /**
     * Location written by the file-based constructor; isLocal compares against it ignoring case.
     */
    public static final String LOCATION_LOCAL = "@local";

    public static final String ENTITY_NAME        = "Automation";
    public static final String ENTITY_NAME_PLURAL = "automations";
    public static final String formatGet = "%s information for %s";
    public static final String formatNotFound = "%s %s not found.";
    public static final String formatList = "%d %s in list";

    // Static method to get message for unfound entity.
    public static String getMessageNotFound(String entityId) {return String.format(formatNotFound, ENTITY_NAME, CliUtils.quoteString(entityId));}
    public static String getMessageNotFound(String entityId, AbstractJsonEntity entity) {return String.format(formatNotFound, ENTITY_NAME, CliUtils.quoteString(entityId));}
    /**
     * For example, a count of 3 gives "3 automations in list".
     */
    public static String getMessageGetList(int count) {return String.format(formatList, count, ENTITY_NAME_PLURAL);}

    @Override
    public String getMessageGet() {return String.format(formatGet, ENTITY_NAME, getName());}

    public Automation(JSONObject json) {
        super(json);
    }

    /**
     * Builds an automation from JSON read from a file and writes derived fields into the given
     * JSON object. The name is the file's directory and the directory field is that directory's
     * parent, made relative to the working directory when it is absolute; a relative parent path
     * is kept as given. For example, with working directory /work and file
     * /work/auto/deploy/x.json, name becomes "deploy" and directory "auto". A directory with no
     * parent gives a null directory field.
     */
    public Automation(JSONObject automationJson, File json) {
        this(automationJson);
        File directory = json.getParentFile();
        automationJson.put("name", directory.getName());
        File parentDirectory = null;

        // Set the directory to be a relative path from the current directory.
        if (directory.getParentFile() != null) {
            parentDirectory = directory.getParentFile();
            if (parentDirectory.isAbsolute()) {
                Path currentDirectoryPath = Paths.get("").toAbsolutePath();;
                try {
                    parentDirectory = currentDirectoryPath.relativize(parentDirectory.toPath()).toFile();
                } catch (IllegalArgumentException ignore) {
                    // If unable to relativize because one is relative and the other is not, just leave the path as is.
                }
            }
        }
        automationJson.put("directory", parentDirectory == null ? null : parentDirectory.getPath());
        automationJson.put("location", LOCATION_LOCAL);

        // Set the command to be processed if not already defined.
        if (!automationJson.containsKey("cmd")) {
            automationJson.put("cmd","-a run --file automation.acli");
        }
    }

    // Expose the automation location, directory and name as replacement variables.
    @Override
    public void setReplacementVariables(Map<String, String> replacementMap) {
        replacementMap.put("automationLocation", getFieldValueString("location"));
        replacementMap.put("automationDirectory", getFieldValueString("directory"));
        replacementMap.put("automationName", getName());
    }

    /**
     * Returns the object at parameters.definitions of the entity JSON; getParameterMap and
     * getJsonWithClientParameterDefinitions both read from it.
     */
    protected JSONObject getParameterDefinitionJson() {
        return JsonUtils.getJson2(getJson(), "parameters", "definitions");
    }
    /**
     * Stores replaceJson as parameters.definitions in resultJson and creates the parameters object
     * when resultJson has none; other keys already under parameters stay in place.
     */
    protected void replaceParameterDefinitionJson(JSONObject resultJson, JSONObject replaceJson) {
        JSONObject parameterJson = JsonUtils.getJson(resultJson, "parameters");
        if (parameterJson == null) {
            parameterJson = new JSONObject();
            resultJson.put("parameters", parameterJson);
        }
        parameterJson.put("definitions", replaceJson);
        resultJson.put("parameters", parameterJson);
    }

    /**
     * Builds the map once from the definitions object. Each string key maps to ParameterMetadata
     * made from its JSON object, or, when JsonUtils.getJson returns null for it, from an element
     * that JsonUtils.getElementJson builds with the key as name. With no definitions the map stays
     * empty but is still cached.
     */
    public Map<String, ParameterMetadata> getParameterMap() {
        // Initialize the parameter map when needed
        if (parameterMap == null) {
            parameterMap = new HashMap<>();
            JSONObject parametersJson = getParameterDefinitionJson();
            if (parametersJson != null) {
                for (Object key : parametersJson.keySet()) {
                    if (key instanceof String) {
                        String keyString = (String) key;
                        JSONObject parameterJson = JsonUtils.getJson(parametersJson, keyString);
                        if (parameterJson == null) {
                            parameterJson = JsonUtils.getElementJson("name", keyString);
                        }
                        ParameterMetadata parameter = new ParameterMetadata(parameterJson, keyString);
                        parameterMap.put(keyString, parameter);
                    }
                }
            }
        }
        return parameterMap;
    }

    /**
     * Merges client metadata into the cached parameter map and returns that same map. Names the
     * automation defines keep their own metadata. A listed name that the client map lacks is
     * stored with a null value, and callers must skip it.
     */
    public Map<String, ParameterMetadata> updateParameterMap(Base base) throws Exceptions.ClientException {
        Map<String, ParameterMetadata> resultMap = getParameterMap();
        // Parameter metadata of the primary client, used for parameters the automation does not define itself.
        Map<String, ParameterMetadata> clientParameterMap =
            base.getMetadataManager().getParameterMetadataMap(getPrimaryClient(base), true);
        // Add client metadata for required parameters that are not defined by the automation.
        for (String name : getRequiredParameterList()) {
            if (!resultMap.keySet().contains(name)) {
                resultMap.put(name, clientParameterMap.get(name));
            }
        }
        // Add client metadata for optional parameters that are not defined by the automation.
        for (String name : getOptionalParameterList()) {
            if (!resultMap.keySet().contains(name)) {
                resultMap.put(name, clientParameterMap.get(name));
            }
        }
        return resultMap;
    }

    public List<String> getRequiredParameterList() {
        // Initialize the parameter list when needed
        if (requiredParameterList == null) {
            requiredParameterList = getParameterList("required");
        }
        return requiredParameterList;
    }

    public List<String> getOptionalParameterList() {
        // Initialize the parameter list when needed
        if (optionalParameterList == null) {
            optionalParameterList = getParameterList("optional");
        }
        return optionalParameterList;
    }

    /**
     * Reads parameters.<key> as an array and keeps only its string elements; a missing array gives
     * an empty list. A new list is built on each call, while the required and optional getters
     * cache theirs.
     */
    public List<String> getParameterList(String key) {
        List<String> parameterList = new ArrayList<>();
        JSONObject parametersJson = JsonUtils.getJson(getJson(), "parameters");
        JSONArray parameterArray = JsonUtils.getJsonArray(parametersJson, key);
        if (parameterArray != null) {
            for (Object obj : parameterArray) {
                if (obj instanceof String) {
                    parameterList.add((String) obj);
                }
            }
        }
        return parameterList;
    }

    /**
     * An automation with no clients listed accepts every client; otherwise the client's name or
     * "cli" must appear in the list.
     */
    public boolean isSupportedClient(AbstractClient client) {
        return getClientList().isEmpty() || getClientList().contains(client.getClientName()) || getClientList().contains("cli");
    }
    public List<String> getClientList() {
        // Initialize the client list when needed
        if (clientList == null) {
            clientList = JsonUtils.getJsonArrayAsStringList(getJson(), "clients");
        }
        return clientList;
    }

    public String getPrimaryClient(Base base) {
        // The first listed client is the primary one; with an empty list "cli" is used.
        return getClientList().isEmpty() ? "cli" : getClientList().get(0);
    }
    /**
     * Returns a new JSONObject built from the entity JSON, with parameter definitions that include
     * the merged metadata from updateParameterMap.
     */
    public JSONObject getJsonWithClientParameterDefinitions(Base base) throws Exceptions.ClientException {
        JSONObject resultJson = new JSONObject(getJson());
        Map<String, ParameterMetadata> parameterMap = updateParameterMap(base);
        JSONObject parametersJson = getParameterDefinitionJson();
        if (parametersJson == null) {
            parametersJson = new JSONObject();
        }
        // Every merged entry that has metadata, including metadata taken from the client, is written
        // back as a definition keyed by parameter name. It replaces any definition already stored
        // under that name.
        for (String key : parameterMap.keySet()) {
            ParameterMetadata parameterMetadata = parameterMap.get(key);
            if (parameterMetadata == null) {
                continue;
            }
            parameterMetadata.getType();
            parameterMetadata.hasValue();
            parametersJson.put(key, parameterMap.get(key).getJson());
        }
        replaceParameterDefinitionJson(resultJson, parametersJson);
        return resultJson;
    }

    public boolean isLocal() {
        return LOCATION_LOCAL.equalsIgnoreCase(getLocation());
    }
    public String getLocation() {return this.getFieldValueString("location");}
    public String getDirectory() {return this.getFieldValueString("directory");}
    public String getCmd() {return this.getFieldValueString("cmd");}
    /**
     * Changes only the cmd key of the entity JSON.
     */
    public void setCmd(String newCmd) {this.getJson().put("cmd", newCmd);}

    public void setIsCachedLocally(boolean isCachedLocally) {this.isCachedLocally = isCachedLocally;}
    public boolean isCachedLocally() {return this.isCachedLocally;}
}
