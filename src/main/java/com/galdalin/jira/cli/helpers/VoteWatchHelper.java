package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.CopyResult;
import com.galdalin.jira.cli.objects.RemoteIssue;
import com.galdalin.jira.cli.objects.RemoteUser;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Adds, removes and lists the watchers of issues, and votes on issues as the current user.
 */
public class VoteWatchHelper extends RestHelper {

    public VoteWatchHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: add watchers (comma separated, blank for the current user) to an issue.
     */
    public String addWatchers(String issue, String userIds) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<String> users = getUsers(userIds);
        for (String user : users) {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setRequestType(RequestType.POST);
            helper.setPostData(JSONValue.toJSONString(user));
            helper.makeStandardRequest("/issue/" + issue + "/watchers");
        }
        return users.size() + " watchers added to issue " + issue + ".";
    }

    /**
     * Action: remove watchers (comma separated, blank for the current user) from an issue.
     */
    public String removeWatchers(String issue, String userIds) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<String> users = getUsers(userIds);
        for (String user : users) {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setRequestType(RequestType.DELETE);
            helper.setParameters("?" + (client.isCloud() ? "accountId=" : "username=") + CliUtils.encode(user));
            helper.makeStandardRequest("/issue/" + issue + "/watchers");
        }
        return users.size() + " watchers removed from issue " + issue + ".";
    }

    /**
     * Action: the watchers of an issue as CSV.
     */
    public String getWatcherList(String issue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return getUserList(getArray("/issue/" + issue + "/watchers", null, "watchers"), " watchers of issue " + issue);
    }

    /**
     * Action: vote for an issue (named by the issue parameter), or take the vote back.
     */
    public String handleVote(boolean add) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String issue = client.getRequiredString("issue");
        send(add ? RequestType.POST : RequestType.DELETE, "/issue/" + issue + "/votes", null);
        return "Vote " + (add ? "added to" : "removed from") + " issue " + issue + ".";
    }

    /**
     * Action: the voters of an issue as CSV.
     */
    public String getVoterList(String issue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return getUserList(getArray("/issue/" + issue + "/votes", null, "voters"), " voters of issue " + issue);
    }

    /**
     * Users as CSV.
     */
    private String getUserList(List<?> array, String what) throws Exceptions.ClientException {
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteUser.appendPartialCsvHeader(builder);
            builder.append('\n');
        }
        for (Object object : array) {
            new RemoteUser((JSONObject) object).appendPartialCsv(builder);
            builder.append('\n');
        }
        return client.standardFinishNew(array.size() + what, array.size() > 0, builder);
    }

    /**
     * The request names of the users (user names on server, account ids on Cloud); blank means the current user.
     */
    private List<String> getUsers(String userIds) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<String> users = new ArrayList<>();
        if (StringUtils.isBlank(userIds)) {
            RemoteUser user = client.getUserHelper().getCurrentUser();
            users.add(client.isCloud() ? user.getUserKey() : user.getUserId());
        } else {
            for (String entry : CsvUtilities.csvDataAsListWithSingleQuote(userIds)) {
                RemoteUser user = client.getUserHelper().getRemoteUserInternal(entry, true, true);
                users.add(client.isCloud() ? user.getUserKey() : user.getUserId());
            }
        }
        return users;
    }

    /**
     * Copy the watchers of an issue to another.
     *
     * @param useTarget Copy to the issue on the target server when one is given.
     */
    public String copyWatchers(CopyResult result, RemoteIssue from, RemoteIssue to, boolean useTarget, boolean throwOnError)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JiraClient target = useTarget ? client.getClientForTarget() : client;
        return copyAll(result, CopyResult.KEY.WATCHERS, select(getArray("/issue/" + from.getKey() + "/watchers", null, "watchers"), "displayName", Integer.MAX_VALUE, null),
            to.getKey(), I18n.completion_watchers_copy2, throwOnError, watcher -> {
                DefaultRequestHelper helper = target.getRequestHelper();
                helper.setRequestType(RequestType.POST);
                helper.setPostData(JSONValue.toJSONString(StringUtils.defaultIfBlank(value(watcher, "accountId"), value(watcher, "name"))));
                helper.makeStandardRequest("/issue/" + to.getKey() + "/watchers");
            });
    }
}
