/*
 * Represents a group by its string id and name, read from the JSON keys "groupId" and "name", and
 * feeds it to replacement variables, pretty output and sorting.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.StringIdNameEntity;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Comparator;
import java.util.Map;

import org.json.simple.JSONObject;

public class RemoteGroup extends StringIdNameEntity {

  protected Integer number;

  public RemoteGroup(String id, String name) {
    super(id, name);
  }

  public RemoteGroup(JSONObject json) {
    this(JsonUtils.getString(json, "groupId"), JsonUtils.getString(json, "name"));
  }

  @Override
  public void setReplacementVariables(Map<String, String> replaceMap) {
    replaceMap.put("group", getName());
    if (getId() != null) {
      replaceMap.put("groupId", getId());
    }
  }

  public void appendFormattedOutput(StringBuilder builder, int level) {
    PrettyUtils.appendLine(builder, "Id", getId(), level);
    PrettyUtils.appendLine(builder, "Name", getName(), level);
  }

  /**
   * Sorts by delegating to the compareTo inherited from StringIdNameEntity.
   */
  public static Comparator<RemoteGroup> comparator = new Comparator<RemoteGroup>() {
    @Override
    public int compare(RemoteGroup o1, RemoteGroup o2) {
      return o1.compareTo(o2);
    }
  };
}
