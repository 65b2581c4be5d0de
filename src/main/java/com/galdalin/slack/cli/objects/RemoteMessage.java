/*
 * Represents one channel message, identified by its "ts" string and tied to a RemoteChannel. The
 * JSON constructor fills the text, type, subtype, user fields and blocks, and derives a
 * millisecond creation time from the same "ts"; the id-only constructor leaves all of these unset.
 * Formatting, CSV output and setReplacementVariables all read the channel's name and id, so they
 * need a non-null channel.
 */
package com.galdalin.slack.cli.objects;

import com.galdalin.common.cli.entities.StringIdEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RemoteMessage extends StringIdEntity {
  protected RemoteChannel channel;
  protected Long created;
  protected String message;
  protected String type;
  protected String subtype;
  protected String username;
  protected String userId;
  protected JSONArray blocks;
  protected boolean pinned;

  /*** constructors ***/

  public RemoteMessage(RemoteChannel channel, String id) {
    super(id);
    this.channel = channel;
  }

  public RemoteMessage(RemoteChannel channel, JSONObject json) {
    // The "ts" value doubles as the message id.
    this(channel, JsonUtils.getString(json, "ts"));

    message = JsonUtils.getString(json, "text");
    type = JsonUtils.getString(json, "type");
    subtype = JsonUtils.getString(json, "subtype");
    username = JsonUtils.getString(json, "username");
    userId = JsonUtils.getString(json, "user");

    // "ts" is seconds with a fraction: "1600000000.123456" becomes 1600000000123.456, and
    // longValue truncates it to 1600000000123, dropping anything below a millisecond.
    Double seconds = JsonUtils.getDoubleOrNull(json, "ts");
    if (seconds != null)
      this.created = Double.valueOf(seconds * 1000).longValue();
    blocks = JsonUtils.getJsonArray(json, "blocks");
    // Only the presence of "pinned_to" counts; its contents are not read.
    pinned = json.containsKey("pinned_to");
  }

  @Override
  public void setReplacementVariables(Map<String, String> replaceMap) {
    replaceMap.put("messageId", getId());
    replaceMap.put("channelId", getChannel().getId());
    replaceMap.put("channel", getChannel().getName());
  }

  /*** formatting ***/

  @Override
  public void appendFormattedOutput(StringBuilder sb, DateFormatHelper df) {
    super.appendFormattedOutput(sb);
    PrettyUtils.appendLine(sb, "Channel", getChannel().getName());
    PrettyUtils.appendLine(sb, "Channel id", getChannel().getId());
    PrettyUtils.appendLine(sb, "Created", getCreated(df));
    PrettyUtils.appendLine(sb, "Type", getType());
    PrettyUtils.appendLine(sb, "Sub type", getSubtype());
    PrettyUtils.appendLineNotBlank(sb, "User", getUserId());
    PrettyUtils.appendLineNotBlank(sb, "User name", getUsername());
    PrettyUtils.appendLine(sb, "Pinned", isPinned());
    PrettyUtils.appendLine(sb, "Message", getMessage());
    // Prints the raw JSONArray, while the CSV row uses getBlocksAsString, which gives "" for null.
    PrettyUtils.appendLine(sb, "Blocks", getBlocks());
  }

  /**
   * Column order matches the calls in appendCsv; username is not a column even though the
   * formatted output shows it.
   */
  public static void appendCsvHeader(StringBuilder sb, int depth) {
    sb.append("\"Channel\",\"Channel Id\",\"Id\",\"Created\",\"Type\",\"Sub Type\",\"Pinned\",\"User\",\"Message\",\"Blocks\"");
  }

  public void appendCsv(StringBuilder sb, int depth, DateFormatHelper df) {
    CliUtils.appendDoubleQuoteStringWithComma(sb, getChannel().getName());
    CliUtils.appendDoubleQuoteStringWithComma(sb, getChannel().getId());
    CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
    CliUtils.appendDoubleQuoteStringWithComma(sb, getCreated(df));
    CliUtils.appendDoubleQuoteStringWithComma(sb, getType());
    CliUtils.appendDoubleQuoteStringWithComma(sb, getSubtype());
    CliUtils.appendDoubleQuoteStringWithComma(sb, isPinned());
    CliUtils.appendDoubleQuoteStringWithComma(sb, getUserId());
    CliUtils.appendDoubleQuoteStringWithComma(sb, getMessage());
    CliUtils.appendDoubleQuoteString(sb, getBlocksAsString());
  }

  /*** getters and setters ***/

  public RemoteChannel getChannel() {
    return channel;
  }

  public void setChannel(RemoteChannel channel) {
    this.channel = channel;
  }

  public String getCreated(DateFormatHelper df) {
    // Returns "" when no time was parsed, as after the id-only constructor.
    return created == null ? "" : df.getLongDateAsString(created);
  }

  public Long getCreated() {
    return created;
  }

  public void setCreated(Long created) {
    this.created = created;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getSubtype() {
    return subtype;
  }

  public void setSubtype(String subtype) {
    this.subtype = subtype;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getBlocksAsString() {
    return blocks == null ? "" : blocks.toJSONString();
  }

  public JSONArray getBlocks() {
    return blocks;
  }

  public void setBlocks(JSONArray blocks) {
    this.blocks = blocks;
  }

  public boolean isPinned() {
    return pinned;
  }

  public void setPinned(boolean pinned) {
    this.pinned = pinned;
  }

  /*** debug ***/

  public void debug() {
    // Delegates to the inherited two-argument debug with standard output and a fresh
    // DateFormatHelper.
    debug(System.out, new DateFormatHelper());
  }
}
