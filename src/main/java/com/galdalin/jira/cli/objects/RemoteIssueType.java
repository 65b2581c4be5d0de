/*
 * Represents an issue type parsed from JSON, including its icon URL, subtask flag, hierarchy level
 * and raw scope object, where a non-null scope marks the type as next-gen. Equality and hashing
 * use only the id, so getSet collapses entries with the same id and can leave out next-gen types.
 * The class also supplies the CSV fragment shared with status output, pretty text and JSON lines,
 * and a request path.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RemoteIssueType extends IdNameDescriptionEntity {

  protected String iconUrl;
  protected Boolean isSubtask;
  protected JSONObject scope;
  protected Integer hierarchyLevel;

  public RemoteIssueType(long id, String name, String description) {
    super(id, name, description);
  }

  public RemoteIssueType(JSONObject json) {
    super(json);
    iconUrl = JsonUtils.getString(json, "iconUrl");
    isSubtask = JsonUtils.getBoolean(json, "subtask");
    hierarchyLevel = JsonUtils.getIntegerOrNull(json, "hierarchyLevel");

    // The scope is kept as raw JSON, and here only its presence matters, through isNextGen.
    scope = JsonUtils.getJson(json, "scope");
  }

  @Override
  public void setReplacementVariables(Map<String, String> replaceMap) {
    replaceMap.put("issueType", getName());
    replaceMap.put("issueTypeId", getIdString());
  }

  // header is the same as in statuses
  public static void appendCsvHeaderForStatus(StringBuilder builder) {
    builder.append("\"Issue Type Id\",\"Issue Type\"");
  }

  // output is the same as in statuses
  public void appendCsvForStatus(StringBuilder builder) {
    CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
    CliUtils.appendDoubleQuoteString(builder, getName());
  }

  /**
   * Adds a Subtask line after the inherited lines, at the same indentation level.
   */
  @Override
  public void appendFormattedOutput(StringBuilder builder, int level) {
    super.appendFormattedOutput(builder, level);
    PrettyUtils.appendLine(builder, "Subtask", isSubtask(), level);
  }

  /**
   * Appends the inherited JSON entries and then the raw subtask flag, which may be null.
   */
  public void appendFormattedOutputJson(JSONArray builder) {
    super.appendFormattedOutput(builder);
    PrettyUtils.appendJson(builder, "Subtask", isSubtask);
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  public Boolean isSubtask() {
    return isSubtask;
  }

  public void setSubtask(Boolean subtask) {
    isSubtask = subtask;
  }

  public JSONObject getScope() {
    return scope;
  }

  public boolean isNextGen() {
    return scope != null;
  }

  @Override
  public boolean equals(Object object) {
    return object instanceof RemoteIssueType && ((RemoteIssueType) object).getId().equals(getId());
  }

  @Override
  public int hashCode() {
    return getId().hashCode();
  }

  /**
   * Keeps only the JSONObject elements of the array and skips anything else. When includeNextGen
   * is false, types with a scope are dropped. Because HashSet.add keeps an existing equal element,
   * the first type seen with a given id stays, and order is not preserved.
   */
  public static Set<RemoteIssueType> getSet(JSONArray jsonArray, boolean includeNextGen) {
    Set<RemoteIssueType> set = new HashSet<>();
    for (Object object : jsonArray) {
      if (object instanceof JSONObject) {
        RemoteIssueType entry = new RemoteIssueType((JSONObject) object);
        if (includeNextGen || !entry.isNextGen()) {
          set.add(entry);
        }
      }
    }
    return set;
  }

  public static String getRequestBase() {
    return "/issuetype";
  }
}
