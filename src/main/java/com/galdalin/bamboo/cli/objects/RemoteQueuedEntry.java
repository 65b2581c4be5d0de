/*
 * Holds one queued build read from a JSON object and prints it either as labelled lines or as one
 * CSV row. The constructor copies four JSON values into the fields. The output methods read them
 * back through the getters. getProjectKey and getPlanKey derive their values from the stored key.
 */
package com.galdalin.bamboo.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.json.simple.JSONObject;

/**
 * Object to hold information about each queued build.
 *
 */
public class RemoteQueuedEntry extends AbstractEntity {
  protected String key;
  protected String buildNumber;
  protected String reason;
  protected String url;

  /**
   * The plan key, build number and trigger reason are top-level JSON values. The URL is read by
   * passing the two keys link and href together rather than a single key.
   */
  public RemoteQueuedEntry(JSONObject json) {
    key = JsonUtils.getString(json, "planKey");
    buildNumber = JsonUtils.getString(json, "buildNumber");
    reason = JsonUtils.getString(json, "triggerReason");
    url = JsonUtils.getString(json, "link", "href");
  }

  @Override
  public void appendFormattedOutput(StringBuilder buf) {
    PrettyUtils.appendLine(buf, "Key", getKey());
    PrettyUtils.appendLine(buf, "Build number", getBuildNumber());
    PrettyUtils.appendLine(buf, "Reason", getReason());
    PrettyUtils.appendLine(buf, "Build URL", getUrl());
  }

  public static String getCsvHeader() {
    return "\"Key\",\"Number\",\"Reason\",\"URL\"";
  }

  /**
   * Writes the four values in the same order as the columns in getCsvHeader: key, number, reason,
   * URL.
   */
  public void appendCsv(StringBuilder buf) {
    CliUtils.appendDoubleQuoteStringWithComma(buf, getKey());
    CliUtils.appendDoubleQuoteStringWithComma(buf, getBuildNumber());
    CliUtils.appendDoubleQuoteStringWithComma(buf, getReason());
    CliUtils.appendDoubleQuoteStringWithComma(buf, getUrl());
  }

  public String getProjectKey() {
    return CliUtils.getDashSeparatedValue(key, 1);
  }

  /**
   * Joins the pieces at positions 1 and 2 of the key with a dash. Because getProjectKey uses
   * position 1 alone, the plan key always begins with the value getProjectKey returns.
   */
  public String getPlanKey() {
    return CliUtils.getDashSeparatedValue(key, 1) + "-" + CliUtils.getDashSeparatedValue(key, 2);
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getBuildNumber() {
    return buildNumber;
  }

  public void setBuildNumber(String buildNumber) {
    this.buildNumber = buildNumber;
  }

  public String getReason() {
    return reason;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
