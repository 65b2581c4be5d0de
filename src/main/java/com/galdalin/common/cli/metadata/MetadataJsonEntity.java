/*
 * Holds a metadata JSON object together with a name that is supplied separately, not read from the
 * JSON. The getters look up keys such as type, displayName and description in that object on each
 * call, and subclasses read their own keys the same way.
 */
package com.galdalin.common.cli.metadata;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * Base entity for all JSON metadata entities.
 */
public class MetadataJsonEntity {
	protected final JSONObject json;
	protected final String name;

	public MetadataJsonEntity(JSONObject json, String name) {
		this.json = json;
		this.name = name;
	}

	public JSONObject getJson() { return json; }

	public String getName() {
		return name;
	}

	public String getType() { return JsonUtils.getString(json, "type"); }

	public String getDisplayName() {
		return JsonUtils.getString(json, "displayName");
	}

	public String getDescription() { return JsonUtils.getString(json, "description"); }

	public void debug() {
		CliUtils.debugLogJson(getJson());
	}

}
