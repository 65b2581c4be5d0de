/*
 * Wraps one conversation record from a JSON response: the base class reads id and name, and the
 * constructor reads the purpose, topic, creation time, privacy and archive flags. The instance
 * then feeds three outputs. appendFormattedOutput writes labeled lines, and appendCsv writes one
 * row whose seven columns line up with appendCsvHeader. setReplacementVariables publishes the name
 * and id into the client's replace map. The static request builders join an endpoint base and an
 * action into paths such as "/conversations.info".
 */
package com.galdalin.slack.cli.objects;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.entities.StringIdNameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.slack.cli.entities.ValueEntity;

import org.json.simple.JSONObject;

public class RemoteChannel extends StringIdNameEntity {
  protected ValueEntity topic;
  protected ValueEntity purpose;
  /**
   * Holds seconds as read from "created"; getCreated(df) multiplies by 1000 before formatting, so
   * 1600000000 becomes 1600000000000 milliseconds.
   */
  protected Long created;
  /**
   * Not filled by the constructor and not printed by either output; only setCreator assigns it.
   */
  protected RemoteUserProfile creator;
  protected Boolean isArchived;
  protected RemoteChannel.ACCESS access;

  /*** constructors ***/

  public RemoteChannel(JSONObject json) {
    super(json);

    // Each of "purpose" and "topic" is read as a string, parsed with JsonUtils.getJson, and
    // wrapped in a ValueEntity that carries its display label.
    purpose = new ValueEntity("Purpose", JsonUtils.getJson(JsonUtils.getString(json, "purpose")));
    topic = new ValueEntity("Topic", JsonUtils.getJson(JsonUtils.getString(json, "topic")));
    created = JsonUtils.getLong(json, "created");

    // A true "is_private" gives PRIVATE; anything else gives PUBLIC.
    access = JsonUtils.getBoolean(json, "is_private") ? ACCESS.PRIVATE : ACCESS.PUBLIC;
    isArchived = JsonUtils.getBoolean(json, "is_archived");
  }

  public enum ACCESS {
    PUBLIC, PRIVATE;

    public static String getListOfValues() {
      return "public, private";
    }

    /**
     * Matching ignores case, so "Private" gives PRIVATE; an unknown name, or null (upper-casing it
     * throws), is caught and yields null instead of an exception.
     */
    public static ACCESS toAccess(String access) {
      try {
        return valueOf(access.toUpperCase());
      } catch (Exception e) {
        return null;
      }
    }

    /**
     * Lower-case names keep printed values in step with the list returned by getListOfValues.
     */
    public String toString() {
      return name().toLowerCase();
    }

    public static ACCESS getDefault() {
      return PUBLIC;
    }
  }

  @Override
  public void setReplacementVariables(AbstractClient client) {
    client.getReplaceMap().put("channel", getName());
    client.getReplaceMap().put("channelId", getId());
  }

  /*** formatting ***/

  @Override
  public void appendFormattedOutput(StringBuilder sb, DateFormatHelper df) {
    PrettyUtils.appendLine(sb, "Id", getId());
    PrettyUtils.appendLine(sb, "Name", getName());
    PrettyUtils.appendLine(sb, "Purpose", getPurpose() == null ? "" : getPurpose().getValue());
    PrettyUtils.appendLine(sb, "Topic", getTopic() == null ? "" : getTopic().getValue());
    PrettyUtils.appendLine(sb, "Access", getAccess());
    PrettyUtils.appendLine(sb, "Archived", CliUtils.getYesNo(isArchived()));
    PrettyUtils.appendLine(sb, "Created", getCreated(df));
  }

  /**
   * The column order here must stay in step with the order of the calls in appendCsv.
   */
  public static void appendCsvHeader(StringBuilder sb, int depth) {
    sb.append("\"Id\",\"Name\",\"Purpose\",\"Topic\",\"Access\",\"Archived\",\"Created\"");
  }

  /**
   * Purpose and Topic fall back to "" when their entity is null. The last field uses
   * appendDoubleQuoteString, so the row ends without a trailing comma.
   */
  public void appendCsv(StringBuilder sb, int depth, DateFormatHelper df) {
    CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
    CliUtils.appendDoubleQuoteStringWithComma(sb, getName());
    CliUtils.appendDoubleQuoteStringWithComma(sb, getPurpose() == null ? "" : getPurpose().getValue());
    CliUtils.appendDoubleQuoteStringWithComma(sb, getTopic() == null ? "" : getTopic().getValue());
    CliUtils.appendDoubleQuoteStringWithComma(sb, getAccess());
    CliUtils.appendDoubleQuoteStringWithComma(sb, CliUtils.getYesNo(isArchived()));
    CliUtils.appendDoubleQuoteString(sb, getCreated(df));
  }

  public String getMessageSegment() {
    return getName() + " (" + getId() + ")";
  }

  /*** getters and setters ***/

  public ValueEntity getTopic() {
    return topic;
  }

  public void setTopic(ValueEntity topic) {
    this.topic = topic;
  }

  public ValueEntity getPurpose() {
    return purpose;
  }

  public void setPurpose(ValueEntity purpose) {
    this.purpose = purpose;
  }

  public String getCreated(DateFormatHelper df) {
    return df.getLongDateAsString(getCreated() * 1000);
  }

  public Long getCreated() {
    return created;
  }

  public void setCreated(Long created) {
    this.created = created;
  }

  public RemoteUserProfile getCreator() {
    return creator;
  }

  public void setCreator(RemoteUserProfile creator) {
    this.creator = creator;
  }

  public ACCESS getAccess() {
    return access;
  }

  public void setAccess(ACCESS access) {
    this.access = access;
  }

  public Boolean isArchived() {
    return isArchived;
  }

  public void setIsArchived(Boolean archived) {
    isArchived = archived;
  }

  /*** api requests ***/

  public static String getRequestBase() {
    return "/conversations";
  }

  /**
   * Adds this channel's id as the query; for example, getRequestWithId("info") gives
   * "/conversations.info?channel=" followed by the id.
   */
  public String getRequestWithId(String action) {
    return getRequest(action) + "?channel=" + getId();
  }

  public static String getRequest(String action) {
    return getRequestBase() + "." + action;
  }

  public static String getRequestMessageBase() {
    return "/chat";
  }

  /**
   * For example, getRequestMessage("postMessage") yields "/chat.postMessage".
   */
  public static String getRequestMessage(String action) {
    return getRequestMessageBase() + "." + action;
  }

  /**
   * The channel and users values go into the query exactly as passed in.
   */
  public static String getRequestForInvite(String channel, String name) {
    return getRequest("invite") + "?channel=" + channel + "&users=" + name;
  }

  public static String getRequestForMembers(String channelId) {
    return getRequest("members") + "?channel=" + channelId;
  }

  public static String getRequestForHistory(String channelId) {
    return getRequest("history") + "?channel=" + channelId;
  }
}
