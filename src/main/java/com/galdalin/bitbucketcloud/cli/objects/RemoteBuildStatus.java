/*
 * Represents one build status reported against a branch's commit, with its state parsed into a
 * three-value enum. It formats the status as indented text or as a CSV row that starts with the
 * repository name, repository key and branch name. validate checks a user-supplied state string
 * with the same parsing that is used for JSON. A build key starting with "-" is replaced by the
 * result number taken from the status URL.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class RemoteBuildStatus
{
    public enum STATE { SUCCESSFUL, FAILED, INPROGRESS;

        // helpers
        public static String getListOfValues() { return(SUCCESSFUL + ", " + FAILED + ", " + INPROGRESS); }
        /**
         * Case-insensitive through toUpperCase. Any failure, such as a null value or an unknown
         * name, yields null instead of throwing, e.g. "inprogress" gives INPROGRESS but
         * "in_progress" gives null.
         */
        public static STATE toState(String value) { try { return(STATE.valueOf(value.toUpperCase())); } catch (Exception ignore) { return(null); }}
    }

    // protected/private data
    protected RemoteBranch branch;
    protected STATE        state;
    protected String       key, name, description, type, commitId, url, startedDate, updatedDate;

    // constructors
    public RemoteBuildStatus(RemoteBranch branch) { this.branch = branch; }
    public RemoteBuildStatus(RemoteBranch branch, JSONObject buildStatusJson)
    {
        this(branch);
        // An unrecognised state is kept as null, and the output methods print it as null rather
        // than failing.
        setState(STATE.toState(JsonUtils.getString(buildStatusJson, "state")));
        setKey(JsonUtils.getString(buildStatusJson, "key"));      // build key can start with "-"
        setName(JsonUtils.getString(buildStatusJson, "name"));
        setDescription(JsonUtils.getString(buildStatusJson, "description"));
        setType(JsonUtils.getString(buildStatusJson, "type"));
        // The commit id is read from the nested commit.hash path.
        setCommitId(JsonUtils.getString(buildStatusJson, "commit", "hash"));
        setUrl(JsonUtils.getString(buildStatusJson, "url"));
        setStartedDate(JsonUtils.getString(buildStatusJson, "created_on"));
        setUpdatedDate(JsonUtils.getString(buildStatusJson, "updated_on"));

        // a key starting with "-" may be taken as another CLI parameter, so take it from the URL instead
        if (key.startsWith("-"))
        {
            // get results number from the end of the URL
            Matcher matcher = Pattern.compile(".*/results/(\\d+)").matcher(url);
            // matches() needs the whole URL to end in "/results/" and digits. For example, key
            // "-x" with a URL ending "/results/42" becomes "42", while a URL with a trailing slash
            // or query leaves the key unchanged.
            if (matcher.matches()) key = matcher.group(1);
        }
    }

    // helpers
    public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateHelper, String label, int indentLevel, boolean full)
    {
        // A label adds a heading line and pushes every field one level deeper, e.g. label "Build"
        // at level 0 puts the fields at level 1.
        if (label != null)
        {
            PrettyUtils.appendLine(builder, label, "", indentLevel);
            indentLevel++;
        }
        // Needs a branch whose repository is set, since the repository name and key are read
        // through it.
        PrettyUtils.appendLine(builder, "Repository", getBranch().getRepository().getName(), indentLevel); PrettyUtils.appendLine(builder, "Repository key", getBranch().getRepository().getKey(), indentLevel);
        PrettyUtils.appendLine(builder, "Branch", getBranch().getName(), indentLevel);
        PrettyUtils.appendLine(builder, "Name", name, indentLevel);
        PrettyUtils.appendLine(builder, "Description", description, indentLevel);
        PrettyUtils.appendLine(builder, "Type", type, indentLevel);
        PrettyUtils.appendLine(builder, "Key", key, indentLevel);
        PrettyUtils.appendLine(builder, "Commit", getCommitId(), indentLevel);
        PrettyUtils.appendLine(builder, "State", (state == null ? null : state.toString()), indentLevel);
        PrettyUtils.appendLine(builder, "Started date", getStartedDate(dateHelper), indentLevel);
        PrettyUtils.appendLine(builder, "Updated date", getUpdatedDate(dateHelper), indentLevel);
        PrettyUtils.appendLine(builder, "URL", url, indentLevel);
    }
    /**
     * The column order must match whatever header the caller writes. Unlike
     * RemoteBranch.appendCsv, this method ends the row with its own newline, so callers must not
     * add one.
     */
    public void appendCsv(StringBuilder builder, DateFormatHelper dateHelper)
    {
        // repository and branch come first
        CliUtils.appendDoubleQuoteStringWithComma(builder, getBranch().getRepository().getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getBranch().getRepository().getKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getBranch().getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, name);
        CliUtils.appendDoubleQuoteStringWithComma(builder, description);
        CliUtils.appendDoubleQuoteStringWithComma(builder, type);
        CliUtils.appendDoubleQuoteStringWithComma(builder, key);
        CliUtils.appendDoubleQuoteStringWithComma(builder, getCommitId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, (state == null ? null : state.toString()));
        CliUtils.appendDoubleQuoteStringWithComma(builder, getStartedDate(dateHelper));
        CliUtils.appendDoubleQuoteStringWithComma(builder, getUpdatedDate(dateHelper));
        CliUtils.appendDoubleQuoteString(builder, url);
        builder.append("\n");
    }

    // standard setters and getters
    public static void validate(String state) throws Exceptions.ClientException { if (STATE.toState(state) == null) throw new Exceptions.ParameterClientException(state + " is not valid. Valid states are " + STATE.getListOfValues()); }

    public STATE getState() { return state; }
    public void setState(STATE state) { this.state = state; }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public RemoteBranch getBranch() { return branch; }
    public void setBranch(RemoteBranch branch) { this.branch = branch; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getStartedDate() { return startedDate; }
    /**
     * Dates are stored as the raw JSON strings and converted only when output, through the
     * DateFormatHelper passed in.
     */
    public String getStartedDate(DateFormatHelper dateHelper) { return(dateHelper.getJsonDateAsString(getStartedDate(), true)); }
    public void setStartedDate(String startedDate) { this.startedDate = startedDate; }

    public String getUpdatedDate() { return updatedDate; }
    public String getUpdatedDate(DateFormatHelper dateHelper) { return(dateHelper.getJsonDateAsString(getUpdatedDate(), true)); }
    public void setUpdatedDate(String updatedDate) { this.updatedDate = updatedDate; }

    public String getCommitId() { return commitId; }
    public void setCommitId(String commitId) { this.commitId = commitId; }
}
