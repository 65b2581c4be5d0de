/*
 * Represents a link from one issue to another, parsed from a JSON link whose "type" describes the
 * link type and whose inwardIssue or outwardIssue names the target. Which of the two is present
 * sets the direction. The source issue key is not in that JSON, so callers supply it through the
 * two-argument constructor or setIssue. getDescription and getText choose the inward or outward
 * wording by direction, and findLink resolves a given name against a list of link types.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdEntity;
import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class RemoteIssueLink extends IdEntity {
  protected String issue;
  protected String toIssue;
  protected long typeId;
  protected String name;
  protected String typeName;
  protected String direction;
  protected String inwardDescription;
  protected String outwardDescription;

  public RemoteIssueLink(JSONObject json) {
    super(JsonUtils.getLong(json, "id"));

    try {
      // Sub-objects are read as strings and parsed again. Any exception is caught and ignored, so
      // fields not yet set stay null or 0.
      JSONObject type = JsonUtils.getJson(JsonUtils.getString(json, "type"));
      // If both inwardIssue and outwardIssue are present, inward wins.
      boolean inward = json.get("inwardIssue") != null;
      JSONObject jsonIssue = JsonUtils.getJson(JsonUtils.getString(json, inward ? "inwardIssue" : "outwardIssue"));
      toIssue = JsonUtils.getString(jsonIssue, "key");
      typeId = JsonUtils.getLong(type, "id");
      name = JsonUtils.getString(type, "name");
      inwardDescription = JsonUtils.getString(type, "inward");
      outwardDescription = JsonUtils.getString(type, "outward");
      // When the type has no name, the type name falls back to the inward description.
      typeName = JsonUtils.getStringOrNull(type, "name");
      if (typeName == null) {
        typeName = inwardDescription;
      }
      direction = inward ? "inward" : "outward";
    } catch (Exception e) {
    }
  }

  /**
   * Only the source issue is set here, and direction stays null. getDescription and getText
   * therefore need setDirection first.
   */
  public RemoteIssueLink(String issue) {
    this.issue = issue;
  }

  public RemoteIssueLink(String issue, JSONObject json) {
    this(json);
    this.issue = issue;
  }

  @Override
  public void setReplacementVariables(Map<String, String> replaceMap) {
    replaceMap.put("fromIssue", getIssue());
    replaceMap.put("toIssue", getToIssue());
    replaceMap.put("linkType", getTypeName());
    replaceMap.put("linkTypeId", getTypeIdString());
    replaceMap.put("linkDescription", getDescription());
    replaceMap.put("linkId", getIdString());
  }

  /**
   * The seven header columns match the order that appendCsv writes.
   */
  public static void appendCsvHeader(StringBuilder builder) {
    builder.append("\"Issue\",\"To Issue\",\"Type Name\",\"Type Id\",\"Link Description\",\"Link Direction\",\"Link Id\"");
  }

  @Override
  public void appendCsv(StringBuilder builder) {
    CliUtils.appendDoubleQuoteStringWithComma(builder, getIssue());
    CliUtils.appendDoubleQuoteStringWithComma(builder, getToIssue());
    CliUtils.appendDoubleQuoteStringWithComma(builder, getTypeName());
    CliUtils.appendDoubleQuoteStringWithComma(builder, getTypeId());
    CliUtils.appendDoubleQuoteStringWithComma(builder, getDescription());
    CliUtils.appendDoubleQuoteStringWithComma(builder, getDirection());
    CliUtils.appendDoubleQuoteString(builder, getId());
  }

  /**
   * Tries a name or id match ignoring case first, then the first type in list order whose inward
   * or outward phrase equals the name ignoring case. For example, "blocks" finds the type with
   * outward "blocks". Returns null when nothing matches.
   */
  public static RemoteIssueLinkType findLink(String name, List<RemoteIssueLinkType> list) {
    RemoteIssueLinkType type = IdNameEntity.findByNameOrIdIgnoreCase(name, list);

    if (type == null) {
      for (RemoteIssueLinkType entry : list) {
        if (entry.getInwardDescription().equalsIgnoreCase(name)
            || entry.getOutwardDescription().equalsIgnoreCase(name)) {
          type = entry;
          break;
        }
      }
    }
    return type;
  }

  /**
   * Example: target "ABC-2", direction inward, inward phrase "is blocked by" and id 10 with withId
   * true give "ABC-2: is blocked by/inward (10)".
   */
  public String getText(boolean withId) {
    String link = getDirection().equals("inward") ? getInwardDescription() : getOutwardDescription();
    return getToIssue() + ": " + link + "/" + getDirection() + (withId ? " (" + getIdString() + ")" : "");
  }

  public String getIssue() {
    return issue;
  }

  public void setIssue(String issue) {
    this.issue = issue;
  }

  public String getToIssue() {
    return toIssue;
  }

  public void setToIssue(String toIssue) {
    this.toIssue = toIssue;
  }

  public long getTypeId() {
    return typeId;
  }

  public String getTypeIdString() {
    return Long.toString(typeId);
  }

  public void setTypeId(long typeId) {
    this.typeId = typeId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTypeName() {
    return typeName;
  }

  public void setTypeName(String typeName) {
    this.typeName = typeName;
  }

  public String getDirection() {
    return direction;
  }

  public void setDirection(String direction) {
    this.direction = direction;
  }

  public String getInwardDescription() {
    return inwardDescription;
  }

  public void setInwardDescription(String inwardDescription) {
    this.inwardDescription = inwardDescription;
  }

  public String getOutwardDescription() {
    return outwardDescription;
  }

  public void setOutwardDescription(String outwardDescription) {
    this.outwardDescription = outwardDescription;
  }

  /**
   * Any direction other than "inward" yields the outward phrase, and a null direction is not
   * allowed here.
   */
  public String getDescription() {
    return direction.equals("inward") ? getInwardDescription() : getOutwardDescription();
  }
}
