/*
 * Builds a file record from a JSON object, optionally tied to the channel it was listed in. The
 * constructor reads the plain fields and converts "created" from seconds to milliseconds. It then
 * looks up the message that shared the file: first the private share for the given channel, then
 * the public share for that channel or the first listed one, with the later lookup winning. The
 * record is rendered as labeled lines or as a CSV row that extends the base class's columns.
 * setReplacementVariables puts the name and id into a caller's map.
 */
package com.galdalin.slack.cli.objects;

import com.galdalin.common.cli.entities.StringIdNameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RemoteFile extends StringIdNameEntity {
  /**
   * May be null; the constructor then skips the private share lookup and takes the public share
   * key from the first entry of "channels".
   */
  protected final RemoteChannel channel;
  /**
   * Milliseconds, unlike RemoteChannel, which keeps seconds and scales them when formatting.
   */
  protected Long created;
  protected String title;
  protected String fileType;
  protected String prettyType;
  protected String mimeType;
  protected String userId;
  protected String username;
  protected String mode;
  /**
   * The "ts" of the first share entry found; it stays null when neither lookup finds a JSON object
   * there.
   */
  protected String messageId;
  protected boolean isEditable;
  protected boolean isPublic;
  protected Long size;
  protected JSONArray channels;
  protected JSONArray groups;

  /*** constructors ***/

  public RemoteFile(RemoteChannel channel, JSONObject json) {
    super(json);
    this.channel = channel;

    username = JsonUtils.getString(json, "username");
    userId = JsonUtils.getString(json, "user");
    title = JsonUtils.getString(json, "title");
    fileType = JsonUtils.getString(json, "filetype");
    prettyType = JsonUtils.getString(json, "pretty_type");
    mimeType = JsonUtils.getString(json, "mimetype");
    mode = JsonUtils.getString(json, "mode");
    setCreatedSeconds(JsonUtils.getLongOrNull(json, "created"));
    size = JsonUtils.getLongOrNull(json, "size");

    isEditable = JsonUtils.getBoolean(json, "editable");
    isPublic = JsonUtils.getBoolean(json, "is_public");

    // file could be indicated in one or more channels so make sure to only get the file's message from relevant share
    if (channel != null) {
      // Reads the array at the path shares, private, then the channel id; only its first entry is
      // used, and only if it is a JSON object.
      JSONArray shares = JsonUtils.getJsonArray(json, "shares", "private", channel.getId());
      if ((shares != null) && (shares.size() > 0) && (shares.get(0) instanceof JSONObject))
        messageId = JsonUtils.getString(((JSONObject) shares.get(0)), "ts");
    }

    channels = JsonUtils.getJsonArray(json, "channels");
    groups = JsonUtils.getJsonArray(json, "groups");

    // Runs after the private lookup, so a public share in the given channel (or the first listed
    // channel when none is given) overwrites any private message id.
    if ((channels != null) && (channels.size() > 0)) {
      // Entries of "channels" are used as ids through toString.
      String shareChannelId = (channel != null) ? channel.getId() : channels.get(0).toString();
      JSONArray shares = JsonUtils.getJsonArray(json, "shares", "public", shareChannelId);
      if ((shares != null) && (shares.size() > 0) && (shares.get(0) instanceof JSONObject))
        messageId = JsonUtils.getString(((JSONObject) shares.get(0)), "ts");
    }
  }

  public void setReplacementVariables(Map<String, String> replaceMap) {
    replaceMap.put("file", getName());
    replaceMap.put("fileId", getId());
  }

  /*** formatting ***/

  public void appendFormattedOutput(StringBuilder sb, DateFormatHelper df) {
    // The base class lines come first, ahead of the file-specific ones.
    super.appendFormattedOutput(sb);

    PrettyUtils.appendLine(sb, "title", getTitle());
    PrettyUtils.appendLine(sb, "Created", getCreated(df));
    PrettyUtils.appendLine(sb, "Type", getFileType());
    PrettyUtils.appendLine(sb, "Pretty type", getPrettyType());
    PrettyUtils.appendLine(sb, "Mime type", getMimeType());
    PrettyUtils.appendLine(sb, "User", getUserId());
    // Message id is shown only when not blank, and the CSV row never carries it.
    PrettyUtils.appendLineNotBlank(sb, "Message id", getMessageId());
    PrettyUtils.appendLine(sb, "Public", isPublic());
    PrettyUtils.appendLine(sb, "Editable", isEditable());
    PrettyUtils.appendLine(sb, "Channels", getChannelsAsString());
  }

  /**
   * The base header is written first, then a comma-led list whose order must match the calls that
   * follow super.appendCsv.
   */
  public static void appendCsvHeader(StringBuilder sb, int depth) {
    StringIdNameEntity.appendCsvHeader(sb);
    sb.append(",\"Title\",\"Created\",\"User\",\"Type\",\"Pretty Type\",\"Mime Type\",\"Public\",\"Editable\",\"Channels\"");
  }

  public void appendCsv(StringBuilder sb, int depth, DateFormatHelper df) {
    super.appendCsv(sb);
    // Separates the base columns from the first file column, mirroring the leading comma in the
    // header.
    sb.append(",");
    CliUtils.appendDoubleQuoteStringWithComma(sb, getTitle());
    CliUtils.appendDoubleQuoteStringWithComma(sb, getCreated(df));
    CliUtils.appendDoubleQuoteStringWithComma(sb, getUserId());
    CliUtils.appendDoubleQuoteStringWithComma(sb, getFileType());
    CliUtils.appendDoubleQuoteStringWithComma(sb, getPrettyType());
    CliUtils.appendDoubleQuoteStringWithComma(sb, getMimeType());
    CliUtils.appendDoubleQuoteStringWithComma(sb, isPublic());
    CliUtils.appendDoubleQuoteStringWithComma(sb, isEditable());
    CliUtils.appendDoubleQuoteString(sb, getChannelsAsString());
  }

  /*** getters and setters ***/

  public String getCreated(DateFormatHelper df) {
    // created already holds milliseconds, so no scaling happens here.
    return df.getLongDateAsString(getCreated());
  }

  public Long getCreated() {
    return created;
  }

  public void setCreated(Long created) {
    this.created = created;
  }

  /**
   * For example, 1600000000 seconds is stored as 1600000000000; null stays null.
   */
  public void setCreatedSeconds(Long created) {
    this.created = created == null ? null : created * 1000;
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

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getFileType() {
    return fileType;
  }

  public void setFileType(String fileType) {
    this.fileType = fileType;
  }

  public String getPrettyType() {
    return prettyType;
  }

  public void setPrettyType(String prettyType) {
    this.prettyType = prettyType;
  }

  public String getMimeType() {
    return mimeType;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public String getMode() {
    return mode;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }

  public String getMessageId() {
    return messageId;
  }

  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  public boolean isEditable() {
    return isEditable;
  }

  public void setEditable(boolean editable) {
    isEditable = editable;
  }

  public boolean isPublic() {
    return isPublic;
  }

  public void setPublic(boolean aPublic) {
    isPublic = aPublic;
  }

  public Long getSize() {
    return size;
  }

  public void setSize(Long size) {
    this.size = size;
  }

  public JSONArray getChannels() {
    return channels;
  }

  public String getChannelsAsString() {
    // Joins the channel ids with ",", so in CSV they sit together inside a single quoted field.
    return JsonUtils.listToSeparatedString(getChannels(), ",");
  }

  public void setChannels(JSONArray channels) {
    this.channels = channels;
  }

  public JSONArray getGroups() {
    return groups;
  }

  public String getGroupsAsString() {
    return JsonUtils.listToSeparatedString(getGroups(), ",");
  }

  public void setGroups(JSONArray groups) {
    this.groups = groups;
  }
}
