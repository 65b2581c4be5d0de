/*
 * Wraps one pipeline runner read from a JSON object and turns it into CSV rows, labelled text and
 * URL paths. The constructor pulls status, version, dates, OAuth client fields and string labels
 * out of the JSON, and works out the active flag. The owning workspace or repository decides which
 * context columns and lines come first and which replacement variables are added. The runner type
 * is not a field of its own: it is derived each time from the label list. The static request
 * helpers build runner endpoint paths from the owner's request path.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.UuidKeyNameEntity;
import com.galdalin.common.cli.entities.UuidNameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Encapsulation for a pipeline runner.
 *
 */
@SuppressWarnings("PMD.CyclomaticComplexity")
public class RemoteRunner extends UuidNameEntity {

    /**
     * Lower-case state names paired with each constant; nothing in this class reads them.
     */
    public enum State {
        ACTIVE("active"),
        INACTIVE("inactive");

        private final String state;

        State(String state) {
            this.state = state;
        }

        public String getState() {
            return state;
        }
    }

    /**
     * Runner types, each matched against labels by its exact lower-case string, such as
     * "linux.shell".
     */
    public enum TYPE {
        LINUX("linux"),
        LINUX_SHELL("linux.shell"),
        WINDOWS("windows"),
        MACOS("macos");

        private final String type;

        TYPE(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Case-sensitive exact match on the type string. It returns null when nothing matches,
         * including for a null argument, because equals(null) is false.
         */
        public static TYPE valueOfType(String type) {
            for (TYPE entry : values()) {
                if (entry.type.equals(type)) {
                    return entry;
                }
            }
            return null;
        }

        /**
         * Checks that a label set names exactly one runner type. It changes the set in place, so
         * the caller must pass a mutable set. For example, {"self.hosted"} gains "linux",
         * {"linux","self.hosted"} passes unchanged, and {"linux","macos"} throws.
         */
        public static void verifyTypeSpecified(Set<String> labels) throws Exceptions.ParameterClientException {
            int count = 0;

            for (String entry : labels) {
                if (RemoteRunner.TYPE.valueOfType(entry) != null) {
                    count++;
                }
            }

            if (count == 0) {
                labels.add(RemoteRunner.TYPE.LINUX.getType());
            } else if (count > 1) {
                throw new Exceptions.ParameterClientException("Label parameter can only set one runner type.");
            }
        }
    }

    /**
     * Only one of workspace and repository is set by the single-entity constructor; CSV and text
     * output branch on which one is present.
     */
    protected RemoteWorkspace workspace;
    protected RemoteRepository repository;
    protected String status;
    /**
     * True only when the state status is "ONLINE" and the state also holds a step object.
     */
    protected boolean active;
    protected String version;
    protected String created;
    protected String updated;
    protected String oauthClientId;
    protected String oauthClientSecret;
    /**
     * Only string entries from the JSON "labels" array end up here; getType reads the runner type
     * from this list.
     */
    protected List<String> labelList = new ArrayList<>();

    // Additional data when a runner is active
    protected JSONObject stateJson;
    protected RemotePipelineStep step;

    /**
     * Passes the entity through as workspace or repository depending on its runtime type. If it is
     * neither, both stay null.
     */
    public RemoteRunner(UuidKeyNameEntity entity, JSONObject json) {
        this((entity instanceof RemoteWorkspace) ? (RemoteWorkspace) entity : null,
                (entity instanceof RemoteRepository) ? (RemoteRepository) entity : null, json);
    }

    public RemoteRunner(RemoteWorkspace workspace, RemoteRepository repository, JSONObject json) {
        super(json);
        this.workspace = workspace;
        this.repository = repository;

        stateJson = JsonUtils.getJson(json, "state");
        setStatus(JsonUtils.getString(stateJson, "status"));
        // A runner can be online without running anything; it counts as active only when a step is
        // present as well.
        setActive("ONLINE".equals(getStatus()) && JsonUtils.getJson(stateJson, "step") != null);

        // Version can show up in multiple places
        setVersion(JsonUtils.getString(stateJson, "version", "version"));

        // Tries three places in turn: state.version.version, then the top-level version.version,
        // then state.version.current.
        if (StringUtils.isBlank(getVersion())) {
            setVersion(JsonUtils.getString(json, "version", "version"));

            if (StringUtils.isBlank(getVersion())) {
                setVersion(JsonUtils.getString(stateJson, "version", "current"));
            }
        }

        setCreated(JsonUtils.getString(json, "created_on"));
        setUpdated(JsonUtils.getString(json, "updated_on"));

        setOauthClientId(JsonUtils.getString(json, "oauth_client", "id"));
        setOauthClientSecret(JsonUtils.getString(json, "oauth_client", "secret"));

        for (Object entry : JsonUtils.getJsonArray(json, "labels")) {
            // Non-string label entries are skipped silently.
            if (entry instanceof String) {
                labelList.add((String) entry);
            }
        }
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {
        replaceMap.put("runner", getName());
        replaceMap.put("runnerUuid", getUuid());
        replaceMap.put("runnerType", getType());
        replaceMap.put("runnerLabels", getLabelListAsString());
        replaceMap.put("runnerOauthClientId", getOauthClientId());

        // Leaves out a blank secret, so any secret already in the map stays as it was.
        if (StringUtils.isNotBlank(getOauthClientSecret())) {
            replaceMap.put("runnerOauthClientSecret", getOauthClientSecret());
        }

        // A repository runner adds the repository's variables and those of the repository's
        // workspace. The runner's own workspace field is used only when there is no repository.
        if (repository != null) {
            repository.setReplacementVariables(replaceMap);
            if (repository.getWorkspace() != null) {
                repository.getWorkspace().setReplacementVariables(replaceMap);
            }
        } else if (workspace != null) {
            getWorkspace().setReplacementVariables(replaceMap);
        }
    }

    /**
     * The column order must match appendCsv: workspace summary, repository summary, ten runner
     * columns, then step columns only when outputFormat is above 1.
     */
    public static void appendCsvHeader(StringBuilder builder, int outputFormat) {
        RemoteWorkspace.appendCsvSummaryHeader(builder);
        RemoteRepository.appendCsvSummaryHeader(builder);
        builder.append("\"Runner\",\"UUID\",\"Type\",\"Status\",\"Active\",\"Version\",\"OAuth Client Id\",\"Created\",\"Updated\",\"Labels\"");

        if (outputFormat > 1) {
            builder.append(",");
            RemotePipelineStep.appendCsvSummaryHeader(builder);
        }
    }

    /**
     * If workspace is null, this requires a repository whose workspace is set, because both are
     * dereferenced.
     */
    public void appendCsv(StringBuilder builder, DateFormatHelper dateFormatHelper, int outputFormat) {
        if (workspace != null) {
            getWorkspace().appendCsvSummary(builder);
            builder.setLength(builder.length() - 1); // remove ','
            // A workspace runner fills the repository columns with empty fields and restores the
            // separator, so the runner columns still line up with the header.
            RemoteRepository.appendCsvSummaryEmpty(builder);
            builder.append(",");
        } else {
            getRepository().getWorkspace().appendCsvSummary(builder);
            getRepository().appendCsvSummary(builder);
        }

        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getUuid());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getType());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getStatus());
        CliUtils.appendDoubleQuoteStringWithComma(builder, isActive());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getVersion());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getOauthClientId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getCreated(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(builder, getUpdated(dateFormatHelper));
        CliUtils.appendDoubleQuoteString(builder, getLabelListAsString());

        // Step columns are written only above format 1. They are filled from the active step when
        // there is one and left empty otherwise.
        if (outputFormat > 1) {
            if (step != null) {
                builder.append(",");
                step.appendCsvSummary(builder, dateFormatHelper);
            } else {
                RemotePipelineStep.appendCsvSummaryEmpty(builder);
            }
        }
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateFormatHelper) {
        // The context line shows the workspace key when there is no repository, and otherwise the
        // repository's full key.
        if (getRepository() == null) {
            PrettyUtils.appendLine(builder, "Workspace", getWorkspace().getKey());
        } else {
            PrettyUtils.appendLine(builder, "Repository", getRepository().getFullKey());
        }

        PrettyUtils.appendLine(builder, "Runner", getName());
        PrettyUtils.appendLine(builder, "UUID", getUuid());
        PrettyUtils.appendLine(builder, "Type", getType());
        PrettyUtils.appendLine(builder, "Status", getStatus());
        PrettyUtils.appendLine(builder, "Active", isActive());
        PrettyUtils.appendLine(builder, "Version", getVersion());
        PrettyUtils.appendLine(builder, "OAuth client id", getOauthClientId());
        // The secret line is skipped when the secret is blank.
        PrettyUtils.appendLineNotBlank(builder, "OAuth client secret", getOauthClientSecret());
        PrettyUtils.appendLine(builder, "Created", getCreated(dateFormatHelper));
        PrettyUtils.appendLine(builder, "Updated", getUpdated(dateFormatHelper));
        PrettyUtils.appendLine(builder, "Labels", getLabelListAsString());

        // The active step is printed one level deeper, under an empty "Active step" heading.
        if (step != null) {
            PrettyUtils.appendLine(builder, "Active step", "");
            step.appendFormattedOutput(builder, dateFormatHelper, 1);
        }
    }

    /**
     * Checks the labels in a fixed order: linux, windows, macos, linux.shell. So labels
     * ["linux","windows"] give "linux", and ["self.hosted"] gives the empty string.
     */
    public String getType() {
        if (labelList.contains(TYPE.LINUX.getType())) {
            return TYPE.LINUX.getType();
        } else if (labelList.contains(TYPE.WINDOWS.getType())) {
            return TYPE.WINDOWS.getType();
        } else if (labelList.contains(TYPE.MACOS.getType())) {
            return TYPE.MACOS.getType();
        } else if (labelList.contains(TYPE.LINUX_SHELL.getType())) {
            return TYPE.LINUX_SHELL.getType();
        } else {
            return "";
        }
    }

    /**
     * Returns the workspace when one is set, and the repository otherwise.
     */
    public UuidKeyNameEntity getEntity() {
        return (getWorkspace() == null) ? getRepository() : getWorkspace();
    }

    public RemoteWorkspace getWorkspace() {
        return workspace;
    }

    public void setWorkspace(RemoteWorkspace workspace) {
        this.workspace = workspace;
    }

    public RemoteRepository getRepository() {
        return repository;
    }

    public void setRepository(RemoteRepository repository) {
        this.repository = repository;
    }

    public JSONObject getStateJson() {
        return stateJson;
    }

    public void setStateJson(JSONObject stateJson) {
        this.stateJson = stateJson;
    }

    public RemotePipelineStep getStep() {
        return step;
    }

    public void setStep(RemotePipelineStep step) {
        this.step = step;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCreated() {
        return created;
    }

    /**
     * Formats the raw created_on string through the supplied helper.
     */
    public String getCreated(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getCreated(), true);
    }

    public void setCreated(String createdOn) {
        this.created = createdOn;
    }

    public String getUpdated() {
        return updated;
    }

    /**
     * Formats the raw updated_on string through the supplied helper.
     */
    public String getUpdated(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getUpdated(), true);
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    /**
     * Joins the labels with a space as separator; this is the form used in CSV, text output and
     * the runnerLabels variable.
     */
    public String getLabelListAsString() {
        return CliUtils.listToSeparatedString(getLabelList(), " ");
    }

    public List<String> getLabelList() {
        return labelList;
    }

    public void setLabelList(List<String> labelList) {
        this.labelList = labelList;
    }

    public String getOauthClientId() {
        return oauthClientId;
    }

    public void setOauthClientId(String oauthClientId) {
        this.oauthClientId = oauthClientId;
    }

    public String getOauthClientSecret() {
        return oauthClientSecret;
    }

    public void setOauthClientSecret(String oauthClientSecret) {
        this.oauthClientSecret = oauthClientSecret;
    }

    /**
     * Appends "/pipelines-config/runners" to the workspace's request path.
     */
    public static String getRequestBase(RemoteWorkspace workspace) {
        return workspace.getRequest() + "/pipelines-config/runners";
    }

    public static String getRequestBase(RemoteRepository repository) {
        return repository.getRequest() + "/pipelines-config/runners";
    }

    /**
     * Any entity that is not a RemoteWorkspace is cast to RemoteRepository, so any other type
     * throws ClassCastException.
     */
    public static String getRequestBase(UuidKeyNameEntity entity) {
        return (entity instanceof RemoteWorkspace)
                ? getRequestBase((RemoteWorkspace) entity)
                : getRequestBase((RemoteRepository) entity);
    }

    /**
     * The key is appended URL-encoded after a slash, giving "<base>/pipelines-config/runners/<key>".
     */
    public static String getRequest(UuidKeyNameEntity entity, String key) {
        return getRequestBase(entity) + "/" + CliUtils.encode(key);
    }

    /**
     * Same path as the entity overload, for a known workspace.
     */
    public static String getRequest(RemoteWorkspace workspace, String key) {
        return getRequestBase(workspace) + "/" + CliUtils.encode(key);
    }

    /**
     * Same path as the entity overload, for a known repository.
     */
    public static String getRequest(RemoteRepository repository, String key) {
        return getRequestBase(repository) + "/" + CliUtils.encode(key);
    }

}
