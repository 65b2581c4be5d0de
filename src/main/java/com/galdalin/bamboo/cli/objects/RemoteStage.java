/*
 * Models one stage of a plan, along with its flags, optional position and optional list of jobs.
 * The output methods all start from the owning plan and its project. Any stage built from JSON
 * therefore needs setPlan before they run, because that constructor leaves the plan null. The CSV
 * and pretty methods are split into plan, detail and job-list pieces so a job's output can reuse
 * the stage part.
 */
package com.galdalin.bamboo.cli.objects;

import com.galdalin.common.cli.entities.IdNameDescriptionEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Object to hold information about each stage.
 *
 */
public class RemoteStage extends IdNameDescriptionEntity {
  protected RemotePlan plan;
  protected Boolean manual;
  protected Boolean finalStage;
  protected Integer position;

  protected List<RemoteJob> jobList;

  /**
   * The boolean arguments are boxed into the Boolean fields, so stages built this way never hold
   * null flags.
   */
  public RemoteStage(RemotePlan plan, Long id, String name, String description, boolean manual, boolean finalStage) {
    super(id, name, description);
    this.plan = plan;
    this.manual = manual;
    this.finalStage = finalStage;
  }

  /**
   * Plan, job list and position are left null here, and the flags are whatever the JSON lookup
   * returns.
   */
  public RemoteStage(JSONObject json) {
    super(json);
    manual = JsonUtils.getBoolean(json, "manual");
    finalStage = JsonUtils.getBoolean(json, "final");
  }

  /**
   * Fills in the plan's variables first, then adds the stage name and id on top of them.
   */
  public void setReplacementVariables(Map<String, String> replaceMap) {
    getPlan().setReplacementVariables(replaceMap);
    replaceMap.put("stage", getName());
    replaceMap.put("stageId", getIdString());
  }

  public static String getCsvHeader() {
    StringBuilder buf = new StringBuilder();
    buf.append("\"Project\",\"Project Name\",\"Plan\",\"Plan Name\",\"Stage\",\"Stage Id\",\"Stage Description\",\"Manual\",\"Final\"");
    return buf.toString();
  }

  /**
   * The nine values match getCsvHeader. Seven come from appendCsvForJobList, then Manual and Final
   * written as yes/no.
   */
  public void appendCsv(StringBuilder buf) {
    appendCsvForJobList(buf);
    buf.append(',');
    CliUtils.appendDoubleQuoteStringWithComma(buf, CliUtils.getYesNo(getManual()));
    CliUtils.appendDoubleQuoteString(buf, CliUtils.getYesNo(getFinalStage()));
  }

  /**
   * Ends without a trailing comma so that both callers can add their own columns after it.
   * appendCsv adds the two flag columns.
   */
  public void appendCsvForJobList(StringBuilder buf) {
    CliUtils.appendDoubleQuoteStringWithComma(buf, getPlan().getProject().getKey());
    CliUtils.appendDoubleQuoteStringWithComma(buf, getPlan().getProject().getName());
    CliUtils.appendDoubleQuoteStringWithComma(buf, getPlan().getKey());
    CliUtils.appendDoubleQuoteStringWithComma(buf, getPlan().getName());
    CliUtils.appendDoubleQuoteStringWithComma(buf, getName());
    CliUtils.appendDoubleQuoteStringWithComma(buf, getId());
    CliUtils.appendDoubleQuoteString(buf, getDescription());
  }

  /**
   * The check here repeats the one inside appendJobListFormattedOutput, so a stage without jobs
   * prints no Jobs label.
   */
  public void appendFormattedOutput(StringBuilder buf) {
    appendPlanFormattedOutput(buf);
    PrettyUtils.appendLine(buf, "Stage", getName());
    appendDetailFormattedOutput(buf, 0);
    if (getJobList() != null) {
      appendJobListFormattedOutput(buf, 0);
    }
  }

  /**
   * Nesting uses three levels: the Jobs label at indent, each Job label one deeper and its details
   * two deeper. For example, indent 0 prints Jobs at 0, Job at 1 and job fields at 2.
   */
  public void appendJobListFormattedOutput(StringBuilder buf, int indent) {
    if (getJobList() != null) {
      PrettyUtils.appendLine(buf, "Jobs", "", indent);
      for (RemoteJob remoteJob : getJobList()) {
        PrettyUtils.appendLine(buf, "Job", "", indent + 1);
        remoteJob.appendNoStageFormattedOutput(buf, indent + 2);
      }
    }
  }

  /**
   * Unlike appendFormattedOutput, the stage name and details are nested one level under a bare
   * Stage label.
   */
  public void appendFormattedOutputForJob(StringBuilder buf) {
    appendPlanFormattedOutput(buf);
    PrettyUtils.appendLine(buf, "Stage");
    PrettyUtils.appendLine(buf, "Name", getName(), 1);
    appendDetailFormattedOutput(buf, 1);
  }

  public void appendPlanFormattedOutput(StringBuilder buf) {
    PrettyUtils.appendLine(buf, "Project", getPlan().getProject().getKey());
    PrettyUtils.appendLine(buf, "Project name", getPlan().getProject().getName());
    PrettyUtils.appendLine(buf, "Plan", getPlan().getKey());
    PrettyUtils.appendLine(buf, "Plan name", getPlan().getName());
  }

  /**
   * The id is printed only when it is set and not zero. Position is printed only when not null.
   */
  public void appendDetailFormattedOutput(StringBuilder buf, int indentCount) {
    if (getId() != null && getId() != 0) {
      PrettyUtils.appendLine(buf, "Id", getIdString(), indentCount);
    }

    PrettyUtils.appendLine(buf, "Description", getDescription(), indentCount);
    PrettyUtils.appendLine(buf, "Manual", CliUtils.getYesNo(getManual()), indentCount);
    PrettyUtils.appendLine(buf, "Final", CliUtils.getYesNo(getFinalStage()), indentCount);
    PrettyUtils.appendLineNotNull(buf, "Position", getPosition(), indentCount);
  }

  public RemotePlan getPlan() {
    return plan;
  }

  public void setPlan(RemotePlan plan) {
    this.plan = plan;
  }

  public List<RemoteJob> getJobList() {
    return jobList;
  }

  public void setJobList(List<RemoteJob> jobList) {
    this.jobList = jobList;
  }

  public Boolean getManual() {
    return manual;
  }

  public void setManual(Boolean manual) {
    this.manual = manual;
  }

  public Boolean getFinalStage() {
    return finalStage;
  }

  public void setFinalStage(Boolean finalStage) {
    this.finalStage = finalStage;
  }

  public Integer getPosition() {
    return position;
  }

  /**
   * Falls back only when no position is set. With no position and a default of 5, it returns 5,
   * while a stored 0 is returned as 0.
   */
  public int getPositionWithDefault(int positionDefault) {
    return position == null ? positionDefault : position;
  }

  public void setPosition(Integer position) {
    this.position = position;
  }
}
