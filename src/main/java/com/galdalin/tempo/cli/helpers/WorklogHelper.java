/*
 * Builds Tempo worklog bodies from command values and lists worklogs filtered by issue, account,
 * user or team. addWorklog and updateWorklog both end in putChanges, which converts durations to
 * seconds, adds the optional text fields and merges key=value work attributes. updateWorklog first
 * copies the current worklog's values into the body, so the PUT keeps whatever was not given. The
 * account is stored as a work attribute under ACCOUNT_ATTRIBUTE rather than as its own field, and
 * the author defaults to the current user read from Jira's /myself.
 */
package com.galdalin.tempo.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.TimeDurationUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;
import com.galdalin.tempo.cli.Constants;
import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.objects.RemoteTempoObject;
import com.galdalin.tempo.cli.objects.RemoteTempoObject.Kind;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Worklogs and work attributes.
 */
public class WorklogHelper extends Helper {

    /**
     * Work attribute that holds the account of a worklog.
     */
    protected static final String ACCOUNT_ATTRIBUTE = "_Account_";

    /**
     * Constructor
     */
    public WorklogHelper(TempoClient client) {

        super(client);
    }

    /**
     * Log work on an issue: time spent and billable time as durations (like 1h 30m), the date (default today), the
     * start time, a comment, the author (default the current user), work attributes (key=value) and an account key.
     */
    public String addWorklog(String issue, String timeSpent, String date, String startTime, String billable, String comment, String user,
            String[] attributes, String account) throws ClientException, RemoteRestException {

        JSONObject data = new JSONObject();
        data.put("issueKey", issue);
        // Without a date, today's date in the JSON date format is used.
        data.put("startDate", client.getDateFormatHelper().getStringAsJsonShortDate(date,
                CliUtils.getCalendarAsString(Calendar.getInstance(), Constants.JSON_DATE_FORMAT_DATE_FIELD)));
        // A blank user costs one extra Jira request to find the caller's account id.
        data.put("authorAccountId", StringUtils.isBlank(user) ? getCurrentAccountId() : user);
        putChanges(data, timeSpent, startTime, billable, comment, attributes, account);
        return add(Kind.WORKLOG, data);
    }

    /**
     * The account id of the current Jira user.
     */
    protected String getCurrentAccountId() throws ClientException, RemoteRestException {

        DefaultRequestHelper helper = client.getJiraClient().getRequestHelper();
        // Jira's /myself returns the user whose credentials the Jira client uses.
        helper.makeStandardRequest("/myself");
        return JsonUtils.getString(helper.getResponseJson(), "accountId");
    }

    /**
     * Put the given values of a worklog.
     */
    protected void putChanges(JSONObject data, String timeSpent, String startTime, String billable, String comment, String[] attributes,
            String account) throws ClientException {

        // A blank duration leaves the field alone, so on update the copied value stays.
        if (StringUtils.isNotBlank(timeSpent)) {
            data.put("timeSpentSeconds", TimeDurationUtils.getSeconds(timeSpent));
        }
        if (StringUtils.isNotBlank(billable)) {
            data.put("billableSeconds", TimeDurationUtils.getSeconds(billable));
        }
        // Blank start time or comment also leave the copied values in place.
        putNotBlank(data, "startTime", startTime);
        putNotBlank(data, "description", comment);
        // An attributes array already in the body (the copied values on update) is reused so
        // changes merge into it.
        JSONArray values = data.get("attributes") instanceof JSONArray ? (JSONArray) data.get("attributes") : new JSONArray();
        // The attributes array must not be null; callers pass an empty array for none.
        for (String attribute : attributes) {
            // Split at the first "=": "a=b=c" gives key "a" and value "b=c", and "a" alone gives
            // key "a" with an empty value.
            putAttribute(values, StringUtils.substringBefore(attribute, "="), StringUtils.substringAfter(attribute, "="));
        }
        if (StringUtils.isNotBlank(account)) {
            // The account key is stored as given, without a lookup, and overrides any _Account_
            // given among the attributes.
            putAttribute(values, ACCOUNT_ATTRIBUTE, account);
        }
        data.put("attributes", values);
    }

    /**
     * Set a work attribute value, replacing the one of the same key.
     */
    protected void putAttribute(JSONArray values, String key, String value) {

        // Entries of the same trimmed key are removed first, so with "a=1" then "a=2" only a=2 is
        // sent.
        values.removeIf(entry -> key.trim().equals(JsonUtils.getString((JSONObject) entry, "key")));
        JSONObject entry = new JSONObject();
        entry.put("key", key.trim());
        entry.put("value", value);
        values.add(entry);
    }

    /**
     * Get a worklog by id.
     */
    protected RemoteTempoObject getRemoteWorklog(String worklog) throws ClientException, RemoteRestException {

        // The worklog is fetched directly by id, without a listing.
        return new RemoteTempoObject(Kind.WORKLOG, request(RequestType.GET, Kind.WORKLOG.path + "/" + worklog, null));
    }

    /**
     * Change the given values of a worklog; the others keep their values.
     */
    public String updateWorklog(String worklog, String timeSpent, String date, String startTime, String billable, String comment,
            String[] attributes, String account) throws ClientException, RemoteRestException {

        RemoteTempoObject found = getRemoteWorklog(worklog);
        JSONObject data = new JSONObject();
        data.put("issueKey", found.getValue("issue.key"));
        // Without a new date the worklog keeps its current startDate.
        data.put("startDate", client.getDateFormatHelper().getStringAsJsonShortDate(date, found.getValue("startDate")));
        data.put("authorAccountId", found.getValue("author.accountId"));
        // Current seconds are copied so the PUT does not drop them when no new duration is given.
        data.put("timeSpentSeconds", JsonUtils.getLong(found.getJson(), "timeSpentSeconds"));
        data.put("billableSeconds", JsonUtils.getLong(found.getJson(), "billableSeconds"));
        putNotBlank(data, "startTime", found.getValue("startTime"));
        putNotBlank(data, "description", found.getValue("description"));
        JSONArray values = new JSONArray();
        // The response nests attribute values under attributes.values, while the body takes them
        // as a flat array of key and value entries.
        JSONArray current = JsonUtils.getJsonArray(JsonUtils.getJson(found.getJson(), "attributes"), "values");
        // A new array is filled so removals in putAttribute leave the found object's own array
        // untouched.
        values.addAll(current == null ? new JSONArray() : current);
        data.put("attributes", values);
        putChanges(data, timeSpent, startTime, billable, comment, attributes, account);
        // Worklogs are addressed by id, so the PUT goes to worklogs/<id>.
        return update(found, data);
    }

    /**
     * Remove a worklog by id.
     */
    public String removeWorklog(String worklog) throws ClientException, RemoteRestException {

        // The id goes straight into the path; the message does not depend on the response.
        request(RequestType.DELETE, Kind.WORKLOG.path + "/" + worklog, null);
        return "Worklog " + worklog + " removed.";
    }

    /**
     * Get a worklog by id.
     */
    public String getWorklog(String worklog) throws ClientException, RemoteRestException {

        // Details come from the single fetched worklog.
        return finish(getRemoteWorklog(worklog));
    }

    /**
     * Get the worklogs of an issue, an account, a user or a team (the first given), or all, between the dates when
     * given.
     */
    protected List<RemoteTempoObject> getWorklogs(String issue, String account, String user, String team, String from, String to,
            int limit, Pattern regex) throws ClientException, RemoteRestException {

        // Only the first non-blank filter is used: with both issue and user given, only the issue
        // path is built.
        String api = Kind.WORKLOG.path;
        if (StringUtils.isNotBlank(issue)) {
            api += "/issue/" + issue;
        } else if (StringUtils.isNotBlank(account)) {
            // An account is resolved to its key and a team to its id; issue and user go into the
            // path as given.
            api += "/account/" + find(Kind.ACCOUNT, account).getKey();
        } else if (StringUtils.isNotBlank(user)) {
            api += "/user/" + user;
        } else if (StringUtils.isNotBlank(team)) {
            api += "/team/" + find(Kind.TEAM, team).getId();
        }
        String fromDate = client.getDateFormatHelper().getStringAsJsonShortDate(from, null);
        String toDate = client.getDateFormatHelper().getStringAsJsonShortDate(to, null);
        // Dates build the query: both give "?from=X&to=Y", only to gives "?to=Y", neither adds
        // nothing.
        api += fromDate == null ? "" : "?from=" + fromDate;
        api += toDate == null ? "" : (fromDate == null ? "?" : "&") + "to=" + toDate;
        // Because the path may already hold "?", getList joins its offset and limit with "&".
        return getList(Kind.WORKLOG, api, limit, regex);
    }

    /**
     * List worklogs.
     */
    public String getWorklogList(String issue, String account, String user, String team, String from, String to, int limit, Pattern regex)
            throws ClientException, RemoteRestException {

        // The list is filtered, limited and matched by getWorklogs before CSV output.
        return finish(Kind.WORKLOG, getWorklogs(issue, account, user, team, from, to, limit, regex));
    }

    /**
     * Run actions for each worklog of a list.
     */
    public String runFromWorklogList(String issue, String account, String user, String team, String from, String to, int limit, Pattern regex)
            throws ClientException, RemoteRestException {

        // The same filtered list drives the actions run for each worklog.
        return run(getWorklogs(issue, account, user, team, from, to, limit, regex));
    }
}
