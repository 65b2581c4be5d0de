/*
 * Holds the version and type strings read from a client JSON object and writes them either as two
 * labeled lines or as two quoted CSV columns that match appendCsvHeader.
 */
package com.galdalin.slack.cli.objects;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.json.simple.JSONObject;

public class RemoteClient {
  protected String version;
  protected String type;

  /*** constructors ***/

  public RemoteClient(JSONObject json) {
    version = JsonUtils.getString(json, "version");
    type = JsonUtils.getString(json, "type");
  }

  /*** formatting ***/

  public void appendFormattedOutput(StringBuilder sb) {
    PrettyUtils.appendLine(sb, "Client version", getVersion());
    PrettyUtils.appendLine(sb, "Client type", getType());
  }

  public static void appendCsvHeader(StringBuilder sb) {
    sb.append("\"Client Version\",\"Client Type\"");
  }

  /**
   * The type field carries no trailing comma, so a caller adding columns after it must write the
   * separator itself.
   */
  public void appendCsv(StringBuilder sb) {
    CliUtils.appendDoubleQuoteStringWithComma(sb, getVersion());
    CliUtils.appendDoubleQuoteString(sb, getType());
  }

  /**
   * Writes two empty fields, the same count as the header's columns, so a row with no client keeps
   * the later columns aligned.
   */
  public static void appendEmptyFields(StringBuilder sb) {
    CliUtils.appendEmptyFields(sb, 2);
  }

  /*** getters and setters ***/

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
}
