/*
 * Models one agent requirement that belongs either to a job or to an environment, built from a
 * JSON object and its nested readonlyData and operations objects. isEnvironment, which only tests
 * whether an environment is set, decides which owner's key and name go into the CSV row and the
 * pretty output. The owner columns of the CSV header are chosen by a flag the caller passes. That
 * flag must agree with isEnvironment on every row written under it.
 */
package com.galdalin.bamboo.cli.objects;

import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Object to hold information about each requirement.
 *
 */
public class RemoteRequirement extends IdNameEntity {
  protected RemoteJob job;
  protected RemoteEnvironment environment;
  protected String key;
  protected String matchType;
  protected String matchValue;
  protected int matchingAgentCount;
  protected String taskName;
  protected String taskKey;
  protected Long taskId;
  protected boolean canEdit;
  protected boolean canDelete;

  /**
   * The base constructor reads from the same JSON first. When readonlyData is present, the name is
   * then overwritten with its requirement label. Without readonlyData, the agent count stays 0 and
   * the task fields stay null.
   */
  public RemoteRequirement(RemoteJob job, RemoteEnvironment environment, JSONObject json) {
    super(json);

    setJob(job);
    setEnvironment(environment);

    setKey(JsonUtils.getString(json, "key"));
    setMatchType(JsonUtils.getString(json, "matchType"));
    setMatchValue(JsonUtils.getString(json, "matchValue"));

    JSONObject subJson = JsonUtils.getJson(json, "readonlyData");
    if (subJson != null) {
      setName(JsonUtils.getString(subJson, "requirementLabel"));
      setMatchingAgentCount(JsonUtils.getInteger(subJson, "matchingAgents"));
      setTaskId(JsonUtils.getLongOrNull(subJson, "ownerId"));
      setTaskName(JsonUtils.getString(subJson, "ownerName"));
      setTaskKey(JsonUtils.getString(subJson, "ownerPluginKey"));
    }
    // When the operations object is absent, both permission flags keep their default of false.
    subJson = JsonUtils.getJson(json, "operations");
    if (subJson != null) {
      setCanEdit(JsonUtils.getBoolean(subJson, "canEdit"));
      setCanDelete(JsonUtils.getBoolean(subJson, "canDelete"));
    }
  }

  public void setReplacementVariables(Map<String, String> replaceMap) {
    replaceMap.put("requirement", getName());
    replaceMap.put("requirementId", getIdString());
  }

  /**
   * Column order is two owner columns, then the base entity columns, then nine requirement
   * columns. This matches the order appendCsv writes. Passing the wrong flag mislabels the first
   * two columns of every row.
   */
  public static void appendCsvHeader(StringBuilder buf, boolean isEnvironment) {
    buf.append(isEnvironment ? "\"Environment\",\"Environment Name\"" : "\"Plan\",\"Job\"");
    buf.append(',');
    IdNameEntity.appendCsvHeader(buf);
    buf.append(',');
    buf.append("\"Key\",\"Match Type\",\"Match Value\",\"Matching Agent Count\",\"Task\",\"Task Id\",\"Task Key\",\"Can Edit\",\"Can Remove\"");
  }

  /**
   * An environment takes priority over a job when both are set. For a job, the plan is reached
   * through its stage, so the stage and its plan must already be attached. With neither owner,
   * both columns are empty.
   */
  public void appendCsv(StringBuilder buf) {
    if (isEnvironment()) {
      CliUtils.appendDoubleQuoteStringWithComma(buf, environment.getKey());
      CliUtils.appendDoubleQuoteStringWithComma(buf, environment.getName());
    } else {
      CliUtils.appendDoubleQuoteStringWithComma(buf, job == null ? "" : job.getStage().getPlan().getKey());
      CliUtils.appendDoubleQuoteStringWithComma(buf, job == null ? "" : job.getKey());
    }
    // The comma after the base columns is added here, so the nine requirement columns follow them
    // directly.
    super.appendCsv(buf);
    buf.append(',');
    CliUtils.appendDoubleQuoteStringWithComma(buf, getKey());
    CliUtils.appendDoubleQuoteStringWithComma(buf, getMatchType());
    CliUtils.appendDoubleQuoteStringWithComma(buf, getMatchValue());
    CliUtils.appendDoubleQuoteStringWithComma(buf, getMatchingAgentCount());
    CliUtils.appendDoubleQuoteStringWithComma(buf, getTaskName());
    CliUtils.appendDoubleQuoteStringWithComma(buf, getTaskId());
    CliUtils.appendDoubleQuoteStringWithComma(buf, getTaskKey());
    CliUtils.appendDoubleQuoteStringWithComma(buf, canEdit());
    CliUtils.appendDoubleQuoteString(buf, canDelete());
  }

  /**
   * Unlike the CSV row, the owner lines come last here, after the requirement details.
   */
  @Override
  public void appendFormattedOutput(StringBuilder buf) {
    super.appendFormattedOutput(buf);
    PrettyUtils.appendLine(buf, "Key", getKey());
    PrettyUtils.appendLine(buf, "Match type", getMatchType());
    PrettyUtils.appendLine(buf, "Match value", getMatchValue());
    PrettyUtils.appendLine(buf, "Matching agent count", getMatchingAgentCount());
    PrettyUtils.appendLine(buf, "Task", getTaskName());
    PrettyUtils.appendLine(buf, "Task id", getTaskId());
    PrettyUtils.appendLine(buf, "Task key", getTaskKey());
    PrettyUtils.appendLine(buf, "Can edit", canEdit());
    PrettyUtils.appendLine(buf, "Can remove", canDelete());
    if (isEnvironment()) {
      PrettyUtils.appendLine(buf, "Environment", environment.getKey());
      PrettyUtils.appendLine(buf, "Environment name", environment.getName());
    } else {
      PrettyUtils.appendLine(buf, "Plan", job == null ? "" : job.getStage().getPlan().getKey());
      PrettyUtils.appendLine(buf, "Job", job == null ? "" : job.getKey());
    }
  }

  public boolean isEnvironment() {
    return environment != null;
  }

  public RemoteJob getJob() {
    return job;
  }

  public void setJob(RemoteJob job) {
    this.job = job;
  }

  public RemoteEnvironment getEnvironment() {
    return environment;
  }

  public void setEnvironment(RemoteEnvironment environment) {
    this.environment = environment;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getMatchType() {
    return matchType;
  }

  public void setMatchType(String matchType) {
    this.matchType = matchType;
  }

  public String getMatchValue() {
    return matchValue;
  }

  public void setMatchValue(String matchValue) {
    this.matchValue = matchValue;
  }

  public int getMatchingAgentCount() {
    return matchingAgentCount;
  }

  public void setMatchingAgentCount(int matchingAgentCount) {
    this.matchingAgentCount = matchingAgentCount;
  }

  public String getTaskName() {
    return taskName;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  public String getTaskKey() {
    return taskKey;
  }

  public void setTaskKey(String taskKey) {
    this.taskKey = taskKey;
  }

  public Long getTaskId() {
    return taskId;
  }

  public void setTaskId(Long taskId) {
    this.taskId = taskId;
  }

  public boolean canEdit() {
    return canEdit;
  }

  public void setCanEdit(boolean canEdit) {
    this.canEdit = canEdit;
  }

  public boolean canDelete() {
    return canDelete;
  }

  public void setCanDelete(boolean canDelete) {
    this.canDelete = canDelete;
  }
}
