/*
 * Wraps one client's metadata JSON and reads its fields through JsonUtils lookups. It also holds
 * three pieces of state that are set after construction: a JSAP parser and lookup maps of action
 * and parameter metadata. Both maps stay null until their protected setters run, so
 * getActionMetadata, getParameterMetadata and the map getters depend on those setters being called
 * first. Each ActionMetadata it builds carries this client's name, which ActionMetadata later
 * compares against "monday" to pick its field descriptor.
 */
package com.galdalin.common.cli.metadata;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.martiansoftware.jsap.JSAP;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ClientMetadata extends MetadataJsonEntity {
	static final String STATUS_SUPER = "super";
	static final String STATUS_BASIC = "basic";

	private JSAP jsap;
	private Map<String, ActionMetadata> actionMetadataMap;
	private Map<String, ParameterMetadata> parameterMetadataMap;

	public ClientMetadata(JSONObject json, String name) throws Exceptions.ClientException {
		super(json,name);
		// The check comes after super because Java requires the superclass call first, so a
		// missing client json fails at construction rather than at the first field lookup.
		if (json == null) {
			throw new Exceptions.ClientException("Unexpected error getting client metadata for " + name + ". Client json not found.");
		}
	}

	/**
	 * To accommodate variance in capitalization for client names of Jarvis, this method will
	 * return the displayName if configured in the metadata json for the client, otherwise it will
	 * return the name, which is typically lowercase e.g. jira instead of Jira.
	 * @return name or displayName
	 */
	@Override
 	public String getDisplayName() {
		String displayName = JsonUtils.getStringOrNull(json, "displayName");
		return (displayName == null) ? name : displayName;
	}

	public boolean isSuper() {
		return STATUS_SUPER.equals(getType());
	}

	public String getSuperClass() {
		return JsonUtils.getString(json, "superClass");
	}

	public String getUsage() {
		return JsonUtils.getString(json, "usage");
	}

	public String getAccessParametersAsString() {
		return CliUtils.jsonToSeparatedString(getAccessParameters());
	}

	public String getAccessParametersAsString(String separator) {
		return CliUtils.jsonToSeparatedString(getAccessParameters(), separator);
	}

	public JSONArray getAccessParameters() {
		return JsonUtils.getJsonArray(json, "accessParameters");
	}

	protected JSONArray getSuperClients() {
		return JsonUtils.getJsonArray(json, "superClients");
	}

	public JSONArray getDelegatedClients() {
		return JsonUtils.getJsonArray(json, "delegatedClients");
	}

	public String getDelegatedClientsAsString() {
		return CliUtils.jsonToSeparatedString(getDelegatedClients());
	}

	public String getDelegatedClientsAsString(String separator) {
		return CliUtils.jsonToSeparatedString(getDelegatedClients(), separator);
	}

	public String getStatusString() {
		return JsonUtils.getString(json, "status");
	}

	public Status getStatus() {
		return Status.to(JsonUtils.getString(json, "status"));
	}

	public boolean hasActiveStatus() {
		// Only NORMAL and DEPRECATED count as active; any other Status that Status.to returns
		// counts as inactive.
		Status status = getStatus();
		return (status == Status.NORMAL ||
				status == Status.DEPRECATED);
	}

	public String getSinceVersion() {
		return JsonUtils.getString(json, "sinceVersion");
	}

	public JSONArray getCategories() {
		return JsonUtils.getJsonArray(json, "categories");
	}

	public String getRelatedCloudClient() {
		return JsonUtils.getStringOrNull(json, "relatedCloudClient");
	}

	/**
	 * The keys were upper-cased in setActionMetadataMap, so callers must pass the action name in
	 * upper case; an unknown or wrongly cased name gives null.
	 */
	public ActionMetadata getActionMetadata(String action) {
		return actionMetadataMap.get(action);
	}

	public Map<String, ActionMetadata> getActionMetadataMap() {
		return actionMetadataMap;
	}

	public JSAP getJsap() {
		return jsap;
	}

	public void setJsap(JSAP jsap) {
		this.jsap = jsap;
	}

	protected void setActionMetadataMap(JSONObject json) {
		// Each call replaces the whole map rather than merging into an earlier one.
		actionMetadataMap = new HashMap<>();
		for (Object key : json.keySet()) {
			Object value = json.get(key);
			// Entries whose key is not a String or whose value is not a JSON object are silently
			// skipped.
			if (key instanceof String && value instanceof JSONObject) {
				ActionMetadata entry = new ActionMetadata(getName(), (JSONObject) value, (String) key);
				// Names that differ only in case, such as "userList" and "UserList", both map to
				// "USERLIST", and whichever is iterated last wins; the ActionMetadata itself keeps
				// the original casing.
				actionMetadataMap.put(entry.getName().toUpperCase(), entry);
			}
		}
	}

	public ParameterMetadata getParameterMetadata(String parameter) {
		return parameterMetadataMap.get(parameter);
	}

	public Map<String, ParameterMetadata> getParameterMetadataMap() {
		return parameterMetadataMap;
	}

	protected void setParameterMetadataMap(JSONObject json) {
		parameterMetadataMap = new HashMap<>();
		for (Object key : json.keySet()) {
			Object value = json.get(key);
			if (key instanceof String && value instanceof JSONObject) {
				ParameterMetadata entry = new ParameterMetadata((JSONObject) value, (String) key);
				// Unlike actions, parameter names keep their case as map keys, so
				// getParameterMetadata needs the exact name.
				parameterMetadataMap.put(entry.getName(), entry);
			}
		}

	}

}
