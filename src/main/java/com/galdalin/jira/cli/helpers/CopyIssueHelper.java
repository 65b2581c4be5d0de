package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.objects.TrackingCounts;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.fields.FieldConstants;
import com.galdalin.jira.cli.fields.Fields;
import com.galdalin.jira.cli.fields.FieldsMeta;
import com.galdalin.jira.cli.objects.CopyParameters;
import com.galdalin.jira.cli.objects.CopyResult;
import com.galdalin.jira.cli.objects.RemoteIssue;
import com.galdalin.jira.cli.objects.RemoteIssueType;
import com.galdalin.jira.cli.objects.RemoteWork;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Copies the field values of an issue onto another existing issue (on the target server when one is given), then the
 * parts that the copy parameters ask for (subtasks, attachments, links, comments, watchers, work, properties).
 */
public class CopyIssueHelper extends RestHelper {

    public CopyIssueHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: copy an issue's fields that the other issue can edit (without those excluded, and estimates only when
     * asked), with the issue type given when one is, then the parts the copy parameters name.
     */
    public String copyIssue(String issue, String toIssue, String issueType, CopyParameters copyParameters) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JiraClient target = client.getClientForTarget();
        RemoteIssue source = client.getIssueHelper().getRemoteIssueRestAllMeta(issue);
        RemoteIssue destination = target.getIssueHelper().getRemoteIssueRestAllMeta(toIssue);
        JSONObject editMeta = JsonUtils.getJson(JsonUtils.getJson(destination.getJson(), "editmeta"), "fields");
        source.getFields().setMeta(new FieldsMeta(editMeta == null ? new JSONObject() : editMeta));
        Fields fields = source.getFields().cloneForCopy(target.getIssueHelper().getNewDefaultConverter(destination.getProjectKey()), copyParameters.copyEstimates(),
            copyParameters.getExcludeFieldList());
        fields.remove(FieldConstants.PROJECT);
        if (StringUtils.isNotBlank(issueType)) {
            RemoteIssueType type = target.getIssueTypeHelper().getIssueType(issueType, target.getIssueHelper().getProject(destination.getProjectKey()));
            fields.setField(FieldConstants.ISSUE_TYPE, JsonUtils.getElementJson("id", type.getIdString()));
        }
        target.getIssueHelper().putIssue(toIssue, IssueHelper.toJson(fields), null, false);
        client.getCloneIssueHelper().copyIssueTasksByOptions(source, destination, copyParameters, new HashMap<>());
        destination.setReplacementVariables(client.getReplaceMap());
        return client.addTargetMessageFragment(client.getText(I18n.completion_issues_copyIssue, issue, toIssue));
    }

    /**
     * Copy the work logs of an issue to another, with their visibility.
     *
     * @param useTarget Copy to the issue on the target server when one is given.
     */
    public String copyWorklogs(CopyResult result, RemoteIssue from, RemoteIssue to, boolean useTarget, boolean throwOnError)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JiraClient target = useTarget ? client.getClientForTarget() : client;
        return copyAll(result, CopyResult.KEY.WORKLOGS, select(getArray("/issue/" + from.getKey() + "/worklog", null, "worklogs"), "id", Integer.MAX_VALUE, null),
            to.getKey(), I18n.completion_worklogs_copy2, throwOnError, worklog -> target.getWorkHelper().addWork(to.getKey(), new RemoteWork(worklog), null, false, true));
    }

    /**
     * Copy the entity properties of an issue to another on this server, replacing those it has.
     *
     * @param useTarget Kept for the copy calls' common form; properties are copied on this server.
     */
    public String copyProperties(CopyResult result, RemoteIssue from, RemoteIssue to, boolean useTarget, boolean throwOnError)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        TrackingCounts counts = client.getEntityPropertyHelper().copyEntityProperties(from, to, true);
        for (int i = 0; i < counts.getGoodCount(); i++) {
            result.incrementSuccessCount(CopyResult.KEY.PROPERTIES);
        }
        for (int i = 0; i < counts.getBadCount(); i++) {
            result.incrementFailedCount(CopyResult.KEY.PROPERTIES);
        }
        if (throwOnError && counts.getBadCount() > 0) {
            throw new Exceptions.ClientException(client.getText(I18n.error_properties_copy, counts.getBadCount()));
        }
        return counts.getGoodCount() + counts.getBadCount() == 0 ? ""
            : (client.getText(I18n.completion_properties_copy2, counts.getGoodCount(), to.getKey()) + result.getFailedMessage(client, CopyResult.KEY.PROPERTIES)).trim();
    }
}
