/*
 * Represents a workspace project built from JSON, adding creation time and a privacy flag to the
 * key, name, description and UUID handled by the base entity. It emits CSV rows prefixed with the
 * workspace summary columns, plus a repository-key column when the output format is above 1. Its
 * formatted listing nests the workspace summary and any attached repositories. The repository list
 * is not read from JSON; callers set it, and it stays null until then. Request paths append
 * /projects/ and the key to the workspace's request path.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.UuidKeyNameDescriptionEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class RemoteProject extends UuidKeyNameDescriptionEntity {
    public static final String       ENTITY_NAME = "Project";

    protected RemoteWorkspace       workspace;
    protected String                created;
    protected boolean               isPrivate;
    protected List<RemoteRepository> repositoryList;

    public RemoteProject(RemoteWorkspace workspace, JSONObject json) {
        super(json);
        this.workspace = workspace;

        setCreated(JsonUtils.getString(json, "created_on"));
        setPrivate(JsonUtils.getBoolean(json, "is_private"));
    }

    @Override
    public void setReplacementVariables(Map<String, String> replacementMap) {
        replacementMap.put("project", getKey());
        replacementMap.put("projectName", getName());
        replacementMap.put("projectUuid", getUuid());

        if (workspace != null) {
            workspace.setReplacementVariables(replacementMap);
        }
    }

    /**
     * The outputFormat threshold must match appendCsv so headers and rows have the same columns;
     * for example, outputFormat 2 adds "Repositories".
     */
    public static void appendCsvHeader(StringBuilder csv, int outputFormat) {
        RemoteWorkspace.appendCsvSummaryHeader(csv);
        CliUtils.appendDoubleQuoteStringWithComma(csv, "Project");
        CliUtils.appendDoubleQuoteStringWithComma(csv, "Name");
        CliUtils.appendDoubleQuoteStringWithComma(csv, "Description");
        CliUtils.appendDoubleQuoteStringWithComma(csv, "UUID");
        csv.append("\"Private\",\"Created\"");

        if (outputFormat > 1) {
            csv.append(",\"Repositories\"");
        }
    }

    /**
     * Each of the three columns is followed by a comma, so the caller writes the next column
     * straight after; appendCsvSummaryEmpty also fills three.
     */
    public static void appendCsvSummaryHeader(StringBuilder csv) {
        CliUtils.appendDoubleQuoteStringWithComma(csv, "Project");
        CliUtils.appendDoubleQuoteStringWithComma(csv, "Project Name");
        CliUtils.appendDoubleQuoteStringWithComma(csv, "Project UUID");
    }

    public void appendCsv(StringBuilder csv, DateFormatHelper dfh, int outputFormat) {
        // The workspace must be non-null here, unlike setReplacementVariables and
        // appendFormattedOutput, which check for it first.
        workspace.appendCsvSummary(csv);
        CliUtils.appendDoubleQuoteStringWithComma(csv, key);
        CliUtils.appendDoubleQuoteStringWithComma(csv, name);
        CliUtils.appendDoubleQuoteStringWithComma(csv, description);
        CliUtils.appendDoubleQuoteStringWithComma(csv, uuid);
        CliUtils.appendDoubleQuoteStringWithComma(csv, CliUtils.getYesNo(isPrivate));
        CliUtils.appendDoubleQuoteString(csv, getCreated(dfh));

        if (outputFormat > 1) {
            // The separating comma is appended first because the Created column ends without one.
            CliUtils.appendDoubleQuoteString(csv.append(','), getRepositoryListAsString());
        }
    }

    public static void appendCsvSummaryEmpty(StringBuilder csv) {
        CliUtils.appendEmptyFields(csv, 3);
    }

    @Override
    public void appendFormattedOutput(StringBuilder output, DateFormatHelper dfh) {
        PrettyUtils.appendLine(output, "Project", key);
        PrettyUtils.appendLine(output, "Name", name);
        PrettyUtils.appendLine(output, "Description", description);
        PrettyUtils.appendLine(output, "UUID", uuid);
        PrettyUtils.appendLine(output, "Private", CliUtils.getYesNo(isPrivate));
        PrettyUtils.appendLine(output, "Created", getCreated(dfh));

        if (getWorkspace() != null) {
            getWorkspace().appendFormattedOutputSummary(output, 0);
        }

        // The Repositories heading appears only for a non-empty list, and each repository is
        // listed one tab in without its workspace.
        if ((repositoryList != null) && (!repositoryList.isEmpty())) {
            PrettyUtils.appendLine(output, "Repositories", "");

            for (RemoteRepository repository : repositoryList) {
                repository.appendFormattedOutputSummaryNoWorkspace(output, 1);
            }
        }
    }

    public void appendFormattedOutputSummary(StringBuilder output, int numTabs) {
        super.appendFormattedOutputSummary(output, numTabs, ENTITY_NAME);
    }

    @Override
    public void appendFormattedOutput(StringBuilder output) {
        appendFormattedOutput(output, new DateFormatHelper());
    }

    /**
     * A key must start with a letter followed by letters, digits or underscores. For example,
     * "AB_1" passes, "1AB" and the empty string fail, and null gives false.
     */
    public static boolean isValidProjectKey(String projectKey) {
        return (projectKey != null) && (projectKey.matches("[A-Za-z][_A-Za-z0-9]*"));
    }

    public String getCreated() {
        return created;
    }

    public String getCreated(DateFormatHelper dfh) {
        return dfh.getJsonDateAsString(getCreated(), true);
    }

    public void setCreated(String created) {
        this.created = created;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public List<RemoteRepository> getRepositoryList() {
        return repositoryList;
    }

    public String getRepositoryListAsString() {
        // A null list gives an empty string; otherwise the repository keys are joined with commas.
        return (getRepositoryList() == null ? "" : CliUtils.listToSeparatedString(RemoteRepository.getKeyList(getRepositoryList()), ","));
    }

    public void setRepositoryList(List<RemoteRepository> repositoryList) {
        this.repositoryList = repositoryList;
    }

    public RemoteWorkspace getWorkspace() {
        return workspace;
    }

    public void setWorkspace(RemoteWorkspace workspace) {
        this.workspace = workspace;
    }

    public static String getRequestBase() {
        return "/projects/";
    }

    /**
     * For example, key "PRJ" gives "/projects/PRJ".
     */
    public static String getRequest(String projectKey) {
        return getRequestBase() + projectKey;
    }

    public static String getRequest(RemoteWorkspace workspace, String projectKey) {
        return workspace.getRequest() + getRequest(projectKey);
    }

    public String getRequest() {
        // This needs the workspace to be set, since its request path is the prefix.
        return getRequest(workspace, getKey());
    }

    public static String getRequest(RemoteWorkspace workspace) {
        return workspace.getRequest() + getRequestBase();
    }
}
