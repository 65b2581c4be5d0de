/*
 * Holds an issue security level's id, name and description, read from the "id", "name" and
 * "description" keys of its JSON.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

public class RemoteIssueSecurityLevel extends IdNameDescriptionEntity {
  public RemoteIssueSecurityLevel(JSONObject json) {
    super(JsonUtils.getLong(json, "id"), JsonUtils.getString(json, "name"),
        JsonUtils.getString(json, "description"));
  }
}
