/*
 * Loads CLI metadata from JSON resources on the classpath and caches it on first use. The clients
 * resource supplies both the client definitions and named parameter groups. Each client's own
 * resource supplies its actions and parameters, laid over its superclass's resource when one is
 * named. The constructor loads the "cli" client first; its actions and parameters act as the
 * common set, which other clients merge beneath their own entries or fall back to. JSAP parsers
 * are built from the merged parameter metadata and stored on each client's metadata so they can be
 * reused.
 */
package com.galdalin.common.cli.metadata;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.utils.JsapUtils;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.Parameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import static com.galdalin.common.cli.Base.getClientNameList;
import static com.galdalin.common.cli.utils.CliUtils.listToSeparatedString;
import static com.galdalin.common.cli.utils.CliUtils.quoteString;
import static com.galdalin.common.cli.utils.FileUtilities.getStreamAsString;
import static com.galdalin.common.cli.utils.JsonUtils.getJson;
import static com.galdalin.common.cli.utils.JsonUtils.getJsonArray;
import static com.galdalin.common.cli.utils.JsonUtils.getString;

/** Manages the meta data such as names, descriptions, values, loaded from the resource JSON files. */

@SuppressWarnings({"WeakerAccess", "unused"})
public class MetadataManager {

    // So subclasses can reference and update objects from the base class.
    protected JSONObject clients;
    // Filled together with clients by getClients from the "parameters" section of the same
    // resource; getParameterGroupMap depends on that.
    protected JSONObject parameterGroups;
    protected JSONObject shellJson;
    // Names of the client definitions, built once and kept sorted.
    protected List<String> clientList;
    // Per-client metadata keyed by client name; an entry exists only once touchClient has loaded
    // it.
    protected Map<String, ClientMetadata> clientMap = new HashMap<>();
    // Set by the constructor, so it is non-null before any merge or action fallback reads it.
    protected ClientMetadata cliClient;
    // JSAP parameters of cli alone, filled on first use by getCommonParameterList.
    protected List<Parameter> commonParameterList;
    // Maps a group name to its parameter names; built once from parameterGroups.
    protected Map<String, List<String>> parameterGroupMap;

    // getResourceFileName appends the client name, the optional postfix and ".json" to this
    // classpath root.
    public static final String RESOURCE_DIRECTORY = "/json/com/galdalin/common/cli/";
    // There is no leading slash, so a name built from this and passed to getResourceFile resolves
    // relative to the package of the runtime class.
    public static final String PANEL_RESOURCE_DIRECTORY = "html/";

    public static final String PARAMETER_GROUP_COMMON = "common";
    public static final String PARAMETER_GROUP_LOGGING = "logging";
    public static final String PARAMETER_GROUP_DATABASE = "database";


    // touchClient also triggers getClients, so the clients resource is loaded here as well.
    public MetadataManager() {
        touchClient("cli");
        this.cliClient = clientMap.get("cli");
    }

    public List<String> getClientList() throws ClientException {
        // Keys that are not strings are skipped, and sorting keeps the cached list in natural
        // string order, e.g. keys "sql" and "cli" give ["cli", "sql"].
        if (this.clientList == null) {
            this.clientList = new ArrayList<String>();
            for (Object key : getClients().keySet()) {
                if (key instanceof String) {
                    this.clientList.add((String) key);
                    Collections.sort(this.clientList);
                }
            }
        }
        return this.clientList;
    }

    // This loads the client and resources for the client, if not already loaded.
    public void touchClient(String clientName) {
        // A client that is already loaded is left untouched. On any ClientException during
        // loading, the stack trace is printed and the process exits with status -99.
        if (!clientMap.containsKey(clientName)) {
            try {
                ClientMetadata client = new ClientMetadata(getJson(getClients(), clientName), clientName);
                // For a client "demo" with no superclass, this reads
                // "/json/com/galdalin/common/cli/demo.json".
                JSONObject json = getJsonResource(clientName, "");
                client.setActionMetadataMap(getJson(json, "actions"));
                client.setParameterMetadataMap(getJson(json, "parameters"));
                clientMap.put(clientName, client);
            } catch (ClientException e) {
                e.printStackTrace();
                System.exit(-99);
            }
        }
    }

    public Map<String, List<String>> getParameterGroupMap() throws ClientException {
        if (this.parameterGroupMap == null) {
            if (this.parameterGroups == null) {
                getClients();       // Forces the parameterGroups to be loaded.
            }
            // Each string key becomes a group holding only the string entries of its array, in
            // array order; e.g. "logging": ["a", 1, "b"] gives [a, b].
            this.parameterGroupMap = new HashMap<String, List<String>>();
            for (Object key : this.parameterGroups.keySet()) {
                if (key instanceof String) {
                    String group = (String) key;
                    List<String> parameterList = new ArrayList<String>();
                    parameterGroupMap.put(group, parameterList);
                    JSONArray parameters = getJsonArray(this.parameterGroups, group);
                    for (Object parameter: parameters) {
                        if (parameter instanceof String) {
                            parameterList.add((String) parameter);
                        }
                    }
                }
            }
        }
        return this.parameterGroupMap;
    }

    public List<String> getParameterGroup(String name) throws ClientException {
        // Returns null when no group of that name is defined.
        return getParameterGroupMap().get(name);
    }

    public String getParameterGroupAsString(String name) throws ClientException {
        return listToSeparatedString(getParameterGroupMap().get(name));
    }

    // One resource holds both sections. For example, getResourceFileName(null, "clients") gives
    // "/json/com/galdalin/common/cli/clients.json".
    public JSONObject getClients() throws ClientException {
        // Both sections are read once, from the same parsed resource, on the first call.
        if (this.clients == null) {
            JSONObject json = getJsonResource(null, "clients");
            this.clients = getJson(json, "clients");
            this.parameterGroups = getJson(json, "parameters");
        }
        return this.clients;
    }

    public JSONObject getShellJson() throws ClientException {
        if (this.shellJson == null) {
            // A null client name means no superclass merge, so this is just
            // "/json/com/galdalin/common/cli/shell.json".
            this.shellJson = getJsonResource(null, "shell");
        }
        return this.shellJson;
    }

    public String getSuperClass(String clientName) throws ClientException {
        JSONObject jsonObject = getJson(getClients(), clientName);
        return getString(jsonObject, "superClass");
    }

    public String getSuperClassOrClientName(String clientName) throws ClientException {
        String superClass = getSuperClass(clientName);
        // A blank or missing superClass falls back to the client's own name, e.g. client "demo"
        // with superClass "" gives "demo".
        return StringUtils.isBlank(superClass) ? clientName : superClass;
    }

    public ClientMetadata getClientMetadata(String clientName) {
        // touchClient either stores the entry or ends the process on a ClientException, so the
        // lookup that follows finds the loaded client.
        if (!clientMap.containsKey(clientName)) {
            touchClient(clientName);
        }
        return clientMap.get(clientName);
    }

    public JSAP getJsap(String clientName) throws ClientException {
        touchClient(clientName);
        JSAP jsap = clientMap.get(clientName).getJsap();
        // The parser is built once per client, with common parameters included, and cached on the
        // client metadata; later calls return the same instance.
        if (jsap == null) {
            jsap = new JSAP();
            registerParameters(jsap, clientName, true);
            clientMap.get(clientName).setJsap(jsap);
        }
        return jsap;
    }
    // Prints the stack trace and returns null instead of throwing.
    public JSAP getJsapNoException(String clientName) {
        try {
            return getJsap(clientName);
        } catch (ClientException ignore) {
            ignore.printStackTrace();
            return null;
        }
    }

    // Gets the resources for the client, laid over the resources of its superclass when it has one.
    protected JSONObject getJsonResource(String clientName, String postfix) throws ClientException {
        JSONObject json = getJsonResource(getResourceFileName(clientName, postfix));
        if (clientName != null) {
            JSONObject newJson = null;
            String superClassName = getSuperClass(clientName);
            // The superclass file is loaded and the client's top-level keys are copied over it. A
            // client "actions" object therefore replaces the superclass one whole rather than
            // merging inside it. If only one of the two files exists, that one is used.
            if (StringUtils.isNotBlank(superClassName)) {
                newJson = getJsonResource(getResourceFileName(superClassName, postfix));
                if (json != null && newJson != null) {
                    for (Object key : json.keySet()) {
                        newJson.put(key, json.get(key));
                    }
                }
                json = newJson == null ? json : newJson;
            }
        }
        // Reached only when neither the client's file nor its superclass's file exists.
        if (json == null) {
            throw new ClientException("Unexpected error finding resources for client " + clientName + " and postfix " + postfix + ".");
        }
        return json;
    }
    protected String getResourceFileName(String clientName, String postfix) {
        // For example, (null, "shell") gives ".../shell.json", ("demo", "") gives ".../demo.json"
        // and ("demo", "x") gives ".../demo-x.json".
        return RESOURCE_DIRECTORY
                + (clientName == null ? "" + postfix : clientName + (StringUtils.isBlank(postfix)? "" : "-" + postfix))
                + ".json";
    }

    protected JSONObject getJsonResource(String resourceFileName) throws ClientException {
        JSONObject json = null;
        // A missing resource yields null rather than an exception, and the caller decides. Read or
        // parse failures, and a top level that is not an object, become ClientException.
        InputStream inputStream = getClass().getResourceAsStream(resourceFileName);
        if (inputStream != null) {
            JSONParser parser = new JSONParser();
            // The reader uses the platform default charset, and closing it also closes the stream.
            try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream)) {
                Object object = parser.parse(inputStreamReader);
                if (!(object instanceof JSONObject)) {
                    throw new ClientException("Unexpected error getting JSON resource.");
                }
                json = (JSONObject) object;
            } catch (IOException | ParseException e) {
                e.printStackTrace();
                throw new ClientException("Unexpected error reading resources.");
            }
        }
        return json;
    }

    public String getPanelResourceFileName(String shortFileName) {
        // For example, "help" gives "html/help.html".
        return PANEL_RESOURCE_DIRECTORY + shortFileName + ".html";
    }
    public String getResourceFile(String resourceFileName) throws ClientException {
        InputStream inputStream = getClass().getResourceAsStream(resourceFileName);
        // Unlike getJsonResource, a missing resource throws NotDefinedException here; the content
        // is decoded as UTF-8.
        if (inputStream == null) {
            throw new NotDefinedException("Resource " + quoteString(resourceFileName) + " not found.");
        }

        return getStreamAsString(inputStream, "UTF-8");

    }

    protected void registerParameters(JSAP jsap, String clientName, boolean includeCommon) throws ClientException {
        // The cli client uses the cached common parameter list.
        List<Parameter> parameterList = "cli".equals(clientName)? getCommonParameterList() : getParameterList(clientName, includeCommon);
        // JSAP rejects a parameter whose id or flag is already registered; that JSAPException is
        // rethrown as a ClientException.
        for (Parameter parameter : parameterList) {
            try {
                jsap.registerParameter(parameter);
            } catch (JSAPException e) {
                e.printStackTrace();
                throw new ClientException("Unexpected error registering parameters. Report to support. " + e.getMessage());
            }
        }
    }

    public List<Parameter> getParameterList(String clientName, boolean includeCommon) throws ClientException {
        // getParameterMetadataMap returns a TreeMap, so the list comes out sorted by parameter
        // name.
        List<Parameter> parameterList = new ArrayList<Parameter>();
        Map<String, ParameterMetadata> parameterMetadataMap = getParameterMetadataMap(clientName, includeCommon);
        for (String parameterName : parameterMetadataMap.keySet()) {
            parameterList.add(JsapUtils.getParameter(parameterMetadataMap.get(parameterName)));
        }
        return parameterList;
    }

    // The common parameters are the parameters of cli, loaded once and cached.
    protected List<Parameter> getCommonParameterList() throws ClientException {
        if (this.commonParameterList == null) {
            // includeCommon is false because cli is itself the common set.
            this.commonParameterList = getParameterList("cli", false);
        }
        return this.commonParameterList;
    }

    public Map<String, ParameterMetadata> getParameterMetadataMap(String clientName, boolean includeCommon) throws ClientException {
        // When common parameters are included for a client other than cli, the client's parameters override the cli ones.
        touchClient(clientName);
        Map<String, ParameterMetadata> returnParameters;
        // Starts from a copy of cli's map and then lets the client's entries overwrite it, so a
        // client "verbose" replaces cli's "verbose". The result is a new TreeMap, but its values
        // are the cached metadata objects.
        if (includeCommon && !clientName.equals("cli")) {
            returnParameters = new TreeMap<>(cliClient.getParameterMetadataMap());
            returnParameters.putAll(clientMap.get(clientName).getParameterMetadataMap());
        } else {
            returnParameters = new TreeMap<>(clientMap.get(clientName).getParameterMetadataMap());
        }
        return returnParameters;
    }
    public Map<String, ActionMetadata> getActionMetadataMap(String clientName, boolean includeCommon) throws ClientException {
        touchClient(clientName);
        Map<String, ActionMetadata> returnMap;
        // Same merge as for parameters: cli actions first, then the client's actions replace any
        // with the same name.
        if (includeCommon && !clientName.equals("cli")) {
            returnMap = new TreeMap<>(cliClient.getActionMetadataMap());
            returnMap.putAll(clientMap.get(clientName).getActionMetadataMap());
        } else {
            returnMap = new TreeMap<>(clientMap.get(clientName).getActionMetadataMap());
        }
        return returnMap;
    }

    public ActionMetadata getActionMetadata(String clientName, String action) throws ClientException {
        return getActionMetadata(clientName, action, true);
    }

    public ActionMetadata getActionMetadata(String clientName, String action, boolean throwException) throws ClientException {
        if (action != null) {
            touchClient(clientName);
            // Lookup uses upper case, e.g. "list" becomes "LIST"; the client's own action wins,
            // and cli's is the fallback.
            String actionUpper = action.toUpperCase();
            ActionMetadata actionEntity = clientMap.get(clientName).getActionMetadata(actionUpper);
            if (actionEntity == null) {
                actionEntity = cliClient.getActionMetadata(actionUpper);
            }
            // With throwException false, a missing action yields null; a null action returns null
            // without loading the client.
            if (throwException && actionEntity == null) {
                throw new ClientException("Missing metadata for action " + action + " in client " + clientName + ".");
            }
            return actionEntity;
        }
        return null;
    }

    // Returns the top level object with the definitions, ordered names and details of all clients.

    public JSONObject getAllClientMetadataJson() throws ClientException {
        // Result shape: {"clients": {"definitions": ..., "orderedNames": [...], "details": {name:
        // resource}}}.
        JSONObject allClientMetadata = new JSONObject();
        JSONObject clients = new JSONObject();
        allClientMetadata.put("clients", clients);
        clients.put("definitions", getClients());

        // Keeps the order of the client name list.
        JSONArray clientNamesJson = new JSONArray();
        for (String clientName : getClientNameList("")) {
            clientNamesJson.add(clientName);
        }
        clients.put("orderedNames", clientNamesJson);

        JSONObject clientActions = new JSONObject();
        // Each detail is the client resource re-read and merged with its superclass, not taken
        // from the ClientMetadata cache.
        for (String clientName : getClientList()) {
            clientActions.put(clientName, getJsonResource(clientName, ""));
        }
        clients.put("details", clientActions);

        return allClientMetadata;
    }

}
