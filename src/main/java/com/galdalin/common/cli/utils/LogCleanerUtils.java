package com.galdalin.common.cli.utils;

import com.galdalin.common.cli.ActionLog;

import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class LogCleanerUtils {
    private static final String[] baseRemoveKeyList = {"message", "body"};

    private static final String[] clientInfoRemoveKeyList = {"javaArguments", "configurationFile"};
    private static final String[] clientInfoConfigurationRemoveKeyList = {"File", "Includes"};

    private static final String[] serverInfoRemoveKeyList = {"baseUrl"};

    // Keys whose values are not masked.
    private static final String[] actionInfoExcludeKeyList = {
            "action", "app", "dateFormat", "dateFormat2", "dbJar", "driver", "encoding", "endDate",
            "event", "exportType", "functionKey", "hook", "id", "mime", "mimeType", "outputType",
            "recipientType", "repositoryKey", "requestType", "special", "server", "startDate", "taskKey"};

    private static final List<String> actionInfoExcludeList = Arrays.asList(actionInfoExcludeKeyList);

    /**
     * Clean json from user's data before sending.
     * In {@code actionInfo} all keys are masked except those listed in {@code actionInfoExcludeKeyList}.
     * All {@code String} and {@code String Array} values are masked.
     *
     * @param json The log json to be cleared from any unsafe user's data.
     * @return A new json with the unsafe user's data replaced by '***'.
     */
    public static JSONObject clean(final JSONObject json) {

        // JSONObject.clone is the shallow HashMap clone. Top-level removals leave the input alone,
        // and actionInfo, serverInfo, clientInfo and its configurations are copied before changing.
        final JSONObject clone = (JSONObject) json.clone();
        cloneChild(clone, "actionInfo");
        cloneChild(clone, "serverInfo");
        cloneChild(clone, "clientInfo");
        cleanWithRemove(clone, baseRemoveKeyList);
        cleanWithMask(JsonUtils.getJson(clone, "actionInfo"), actionInfoExcludeList);
        cleanWithRemove(JsonUtils.getJson(clone, "serverInfo"), serverInfoRemoveKeyList);
        JSONObject clientInfoJson = JsonUtils.getJson(clone, "clientInfo");
        cloneChild(clientInfoJson, "Site configuration");
        cloneChild(clientInfoJson, "Service configuration");
        cleanClientInfo(clientInfoJson);
        return clone;
    }

    private static void cloneChild(final JSONObject json, final String key) {
        if (json != null && json.get(key) instanceof JSONObject) {
            json.put(key, ((JSONObject) json.get(key)).clone());
        }
    }

    /**
     * The clientInfo keys go first, then both nested configuration objects lose their File and
     * Includes keys.
     */
    public  static void cleanClientInfo(JSONObject clientInfoJson)  {

        cleanWithRemove(clientInfoJson, clientInfoRemoveKeyList);
        cleanWithRemove(JsonUtils.getJson(clientInfoJson, "Site configuration"), clientInfoConfigurationRemoveKeyList);
        cleanWithRemove(JsonUtils.getJson(clientInfoJson, "Service configuration"), clientInfoConfigurationRemoveKeyList);
    }
    
    /**
     * Replace all {@code String} and {@code String Array} values, of keys not in the exclude list, with '***'.
     *
     * @param json
     * @param excludeList
     */
    public static void cleanWithMask(JSONObject json, final List<String> excludeList) {

        if (json != null) {
            // Replacing the value of an existing key is not a structural change to the map, so the
            // keySet loop can keep going.
            for (final Object key : json.keySet()) {
                final Object value = json.get(key);
                // Excluded keys keep their value whatever its type.
                if (excludeList.contains(key)) {
                    continue;
                }

                // Only strings and the string elements of arrays are masked. Numbers, booleans,
                // nested objects and arrays nested in arrays stay as they are.
                if (value instanceof String) {
                    json.put(key, "***");
                } else if (value instanceof JSONArray) {
                    // A new array is built, so the original array object keeps its strings.
                    JSONArray valuesList = new JSONArray();
                    for (Object element : (JSONArray) value) {
                        if (element instanceof String) {
                            valuesList.add("***");
                        } else {
                            valuesList.add(element);
                        }
                    }
                    json.put(key, valuesList);
                }
            }
        }
    }

    /**
     * Remove the given keys.
     *
     * @param json
     * @param removeKeyArr
     */
    public static void cleanWithRemove(JSONObject json,
                                       final String[] removeKeyArr) {
        // A null json is a no-op, and absent keys are ignored.
        if (json != null) {
            for (Object key : removeKeyArr) {
                json.remove(key);
            }
        }
    }

    /**
     * Organise the Action Log json to be sent to the analytics endpoint by having 3 sections
     * - pluginInfo
     * - hostInfo
     * - eventInfo
     *
     * @param logJson
     * @return
     */
    public static JSONObject prepareActionLogJsonForAnalytics(JSONObject logJson) {
        // Changes logJson in place: the installation id, clientInfo and serverInfo are removed,
        // and the rest becomes eventInfo. The installation id is copied into pluginInfo only when
        // clientInfo exists; otherwise it is dropped. A clientInfo or serverInfo that is not a
        // JSONObject fails with ClassCastException.
        JSONObject updatedJson = new JSONObject();
        JSONObject pluginInfo = (JSONObject) logJson.get("clientInfo");
        JSONObject hostInfo = (JSONObject) logJson.get("serverInfo");
        if (hostInfo == null) {
            hostInfo = new JSONObject();
        }
        if (pluginInfo == null) {
            pluginInfo = new JSONObject();
        } else {
            pluginInfo.put(ActionLog.LOG_KEY.INSTALLATION_ID.getKey(), logJson.get(ActionLog.LOG_KEY.INSTALLATION_ID.getKey()));
        }
        // Remove installation Id and hostInfo/pluginInfo from log.
        logJson.remove(ActionLog.LOG_KEY.INSTALLATION_ID.getKey());
        logJson.remove("clientInfo");
        logJson.remove("serverInfo");

        updatedJson.put("eventInfo", logJson);
        updatedJson.put("pluginInfo", pluginInfo);
        updatedJson.put("hostInfo", hostInfo);
        return updatedJson;
    }
}
