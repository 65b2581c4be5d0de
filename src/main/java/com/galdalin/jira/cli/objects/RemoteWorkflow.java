package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.NameDescriptionEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * A workflow, known by its name: whether it is active, when and by whom it was last changed, its step count and
 * the schemes (and draft schemes) using it.
 */
public class RemoteWorkflow extends NameDescriptionEntity {

    protected Boolean isActive;
    protected boolean isDefault;
    protected String lastModifiedDate;
    protected String lastModifiedUser;
    protected String steps;
    protected String completeDateFormat;
    protected Set<RemoteWorkflowScheme> assignedSchemes;
    protected Set<RemoteWorkflowScheme> assignedDraftSchemes;

    public RemoteWorkflow(String name) {

        super(name, null);

    }

    /**
     * From the server form (name, lastModifiedDate in the site's date format, lastModifiedUser, steps, default) or
     * the cloud form (id {name}, updated, isDefault).
     *
     * @param json The workflow.
     */
    public RemoteWorkflow(JSONObject json) {

        super(json.containsKey("name") ? JsonUtils.getString(json, "name") : JsonUtils.getString(json, "id", "name"), JsonUtils.getString(json, "description"));
        lastModifiedDate = JsonUtils.getStringOrNull(json, json.containsKey("updated") ? "updated" : "lastModifiedDate");
        lastModifiedUser = JsonUtils.getStringOrNull(json, "lastModifiedUser");
        steps = JsonUtils.getStringOrNull(json, "steps");
        isDefault = JsonUtils.getBoolean(json, json.containsKey("isDefault") ? "isDefault" : "default");

    }

    /**
     * The workflow resource.
     *
     * @return The path relative to the REST API.
     */
    public static String getRequestBase() {

        return "/workflow";

    }

    /**
     * Whether the workflow is active (used by a project); unknown counts as not.
     *
     * @return True when active.
     */
    public boolean isActive() {

        return Boolean.TRUE.equals(isActive);

    }

    public void setIsActive(Boolean isActive) {

        this.isActive = isActive;

    }

    public void setAssignedSchemes(Set<RemoteWorkflowScheme> assignedSchemes) {

        this.assignedSchemes = assignedSchemes;

    }

    public void setAssignedDraftSchemes(Set<RemoteWorkflowScheme> assignedDraftSchemes) {

        this.assignedDraftSchemes = assignedDraftSchemes;

    }

    /**
     * The site's complete date format, in which the server gives the last change date.
     *
     * @param completeDateFormat The format.
     */
    public void setCompleteDateFormat(String completeDateFormat) {

        this.completeDateFormat = completeDateFormat;

    }

    /**
     * The last change date in the output format: read with the site's format when set, else as a JSON date.
     */
    protected String getLastModified(DateFormatHelper dateFormatHelper) {

        if (StringUtils.isBlank(lastModifiedDate)) {
            return "";
        }
        if (completeDateFormat != null) {
            try {
                return dateFormatHelper.getCalendarAsString(DateFormatHelper.getCalendar(lastModifiedDate, new SimpleDateFormat(completeDateFormat)));
            } catch (ParseException exception) {
                return lastModifiedDate;
            }
        }
        return dateFormatHelper.getJsonDateAsString(lastModifiedDate, true);

    }

    @Override
    public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateFormatHelper) {

        PrettyUtils.appendLine(builder, "Name", getName());
        PrettyUtils.appendLine(builder, "Description", getDescription());
        PrettyUtils.appendLineNotNull(builder, "Active", isActive);
        PrettyUtils.appendLine(builder, "Default", isDefault);
        PrettyUtils.appendLine(builder, "Last modified", getLastModified(dateFormatHelper));
        PrettyUtils.appendLineNotBlank(builder, "Last modified user", lastModifiedUser, 0);
        PrettyUtils.appendLineNotBlank(builder, "Steps", steps, 0);

    }

    /**
     * The CSV header matching appendCsv.
     *
     * @param builder The output.
     * @param outputFormat Above 1 adds the schemes using the workflow.
     */
    public static void appendCsvHeader(StringBuilder builder, int outputFormat) {

        builder.append("\"Name\",\"Description\",\"Active\",\"Default\",\"Last Modified\",\"Last Modified User\",\"Steps\"");
        builder.append(outputFormat > 1 ? ",\"Schemes\",\"Draft Schemes\"" : "");

    }

    /**
     * The workflow as a CSV row.
     *
     * @param builder The output.
     * @param dateFormatHelper Formats the date.
     * @param outputFormat Above 1 adds the schemes.
     */
    public void appendCsv(StringBuilder builder, DateFormatHelper dateFormatHelper, int outputFormat) {

        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getDescription());
        CliUtils.appendDoubleQuoteStringWithComma(builder, isActive == null ? "" : CliUtils.getYesNo(isActive));
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(isDefault));
        CliUtils.appendDoubleQuoteStringWithComma(builder, getLastModified(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(builder, lastModifiedUser);
        CliUtils.appendDoubleQuoteString(builder, steps);
        if (outputFormat > 1) {
            builder.append(',');
            CliUtils.appendDoubleQuoteStringWithComma(builder, getSchemeNames(assignedSchemes));
            CliUtils.appendDoubleQuoteString(builder, getSchemeNames(assignedDraftSchemes));
        }

    }

    /**
     * Scheme names, comma separated and sorted.
     */
    protected static String getSchemeNames(Set<RemoteWorkflowScheme> schemes) {

        return schemes == null ? "" : schemes.stream().map(RemoteWorkflowScheme::getName).sorted().collect(Collectors.joining(", "));

    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put("workflow", getName());

    }
}
