/*
 * Holds a link type's id, name and the phrases for its two directions, read from the JSON keys
 * "name", "inward" and "outward", and writes them as CSV or replacement variables. findLink
 * resolves a name, an id or a direction phrase to one entry of a list.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class RemoteIssueLinkType extends IdNameDescriptionEntity {
  protected String inwardDescription;
  protected String outwardDescription;

  public RemoteIssueLinkType(JSONObject json) {
    super(json);
    // The name is assigned again from the "name" key after the superclass has read the JSON.
    name = JsonUtils.getString(json, "name");
    inwardDescription = JsonUtils.getString(json, "inward");
    outwardDescription = JsonUtils.getString(json, "outward");
  }

  /**
   * The four header columns match the order that appendCsv writes.
   */
  public static String getCsvHeader() {
    return "\"Id\",\"Name\",\"Inward\",\"Outward\"";
  }

  @Override
  public void appendCsv(StringBuilder builder) {
    CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
    CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
    CliUtils.appendDoubleQuoteStringWithComma(builder, getInwardDescription());
    CliUtils.appendDoubleQuoteString(builder, getOutwardDescription());
  }

  /**
   * Checks name or id ignoring case first, then the inward or outward phrase ignoring case. The
   * first entry in list order wins, and null is returned when nothing matches.
   */
  public static RemoteIssueLinkType findLink(String name, List<RemoteIssueLinkType> list) {
    RemoteIssueLinkType type = IdNameDescriptionEntity.findByNameOrIdIgnoreCase(name, list);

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

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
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

  @Override
  public void setReplacementVariables(Map<String, String> replaceMap) {
    replaceMap.put("linkType", getName());
    replaceMap.put("linkTypeId", getIdString());
  }
}
