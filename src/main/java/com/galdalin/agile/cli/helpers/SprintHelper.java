package com.galdalin.agile.cli.helpers;

import com.galdalin.agile.cli.AgileClient;
import com.galdalin.agile.cli.Constants;
import com.galdalin.agile.cli.objects.RemoteBoard;
import com.galdalin.agile.cli.objects.RemoteSprint;
import com.galdalin.cli.cli.I18n;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Sprints of scrum boards and the issues in them.
 */
public class SprintHelper extends Helper {

    /**
     * Issues moved to a sprint by one request, and the default length of a started sprint.
     */
    protected static final int MOVE_LIMIT = 50;
    protected static final int DEFAULT_SPRINT_DAYS = 14;

    /**
     * Constructor
     */
    public SprintHelper(AgileClient client) {

        super(client);
    }

    /**
     * Get the sprints of a board, or of all scrum boards without one, whose name the regex matches.
     */
    protected List<RemoteSprint> getSprints(String board, int limit, Pattern regex) throws ClientException, RemoteRestException {

        List<RemoteBoard> boards = new ArrayList<>();
        if (board != null) {
            boards.add(findBoard(board, null, true));
        } else {
            for (RemoteBoard entry : getBoards(Integer.MAX_VALUE, null)) {
                if (Constants.SCRUM.equals(entry.getType())) {
                    boards.add(entry);
                }
            }
        }
        List<RemoteSprint> list = new ArrayList<>();
        for (RemoteBoard entry : boards) {
            for (RemoteSprint sprint : getValues("/board/" + entry.getIdString() + "/sprint", limit - list.size(), RemoteSprint::new,
                    sprint -> regex == null || regex.matcher(sprint.getName()).matches())) {
                // A sprint shows on every board that shares its issues; it is listed once.
                if (RemoteSprint.findById(sprint.getIdString(), list) == null) {
                    list.add(sprint);
                }
            }
        }
        return list;
    }

    /**
     * Find a sprint by id, or by name (ignoring case) on a board or all scrum boards.
     *
     * @param doThrow throw NotDefinedException when none matches, else return null
     */
    protected RemoteSprint findSprint(String board, String sprint, boolean doThrow) throws ClientException, RemoteRestException {

        RemoteSprint found = RemoteSprint.findByIdOrName(sprint, getSprints(board, Integer.MAX_VALUE, null), true);
        if (found == null && CliUtils.getLong(sprint, -1L) > 0) {
            found = new RemoteSprint(agile(RequestType.GET, "/sprint/" + sprint, null));
        }
        if (found == null && doThrow) {
            throw new NotDefinedException("Sprint " + CliUtils.quoteString(sprint) + " not found.");
        }
        return found;
    }

    /**
     * Run actions for each sprint of a board.
     */
    public String runFromSprintList(String board, int limit, Pattern regex) throws ClientException, RemoteRestException {

        return new RunTrackingHelper(client, true).run(getSprints(board, limit, regex));
    }

    /**
     * Create a sprint on a board; without a name it is named after the board and its next number. An existing sprint
     * of that name is an error unless doContinue.
     */
    public String createSprint(String board, String name, String startDate, String endDate, boolean doContinue)
            throws ClientException, RemoteRestException {

        RemoteBoard found = findBoard(board, null, true);
        List<RemoteSprint> sprints = getSprints(found.getIdString(), Integer.MAX_VALUE, null);
        String sprintName = StringUtils.isBlank(name) ? found.getName() + " Sprint " + (sprints.size() + 1) : name;
        RemoteSprint existing = RemoteSprint.findByName(sprintName, sprints, true);
        if (existing != null) {
            String message = "Sprint " + CliUtils.quoteString(sprintName) + " with id " + existing.getIdString() + " already exists.";
            if (!doContinue) {
                throw new ClientException(message);
            }
            existing.setReplacementVariables(client);
            return message + client.getText(I18n.segment_misc_ignore);
        }
        JSONObject data = getDates(startDate, endDate);
        data.put(Constants.NAME, sprintName);
        data.put(Constants.ORIGIN_BOARD_ID, found.getId());
        RemoteSprint sprint = new RemoteSprint(agile(RequestType.POST, "/sprint", data));
        sprint.setReplacementVariables(client);
        return "Sprint " + CliUtils.quoteString(sprintName) + " with id " + sprint.getIdString() + " created on board " + CliUtils.quoteString(found.getName()) + ".";
    }

    /**
     * The given dates in the JSON date form.
     */
    protected JSONObject getDates(String startDate, String endDate) throws ClientException {

        JSONObject data = new JSONObject();
        if (StringUtils.isNotBlank(startDate)) {
            data.put(Constants.START_DATE, client.getDateFormatHelper().convertDateStringWithException(startDate, Constants.JSON_DATE_FORMAT));
        }
        if (StringUtils.isNotBlank(endDate)) {
            data.put(Constants.END_DATE, client.getDateFormatHelper().convertDateStringWithException(endDate, Constants.JSON_DATE_FORMAT));
        }
        return data;
    }

    /**
     * Delete a sprint. A missing sprint is an error unless doContinue.
     */
    public String deleteSprint(String sprint, boolean doContinue) throws ClientException, RemoteRestException {

        RemoteSprint found = findSprint(null, sprint, !doContinue);
        if (found == null) {
            return "Sprint " + CliUtils.quoteString(sprint) + " not found." + client.getText(I18n.segment_misc_ignore);
        }
        agile(RequestType.DELETE, "/sprint/" + found.getIdString(), null);
        return "Sprint " + CliUtils.quoteString(found.getName()) + " with id " + found.getIdString() + " deleted.";
    }

    /**
     * List the sprints of a board, or of all scrum boards.
     */
    public String getSprintList(String board, int limit, Pattern regex) throws ClientException, RemoteRestException {

        StringBuilder header = new StringBuilder();
        RemoteSprint.appendCsvHeader(header);
        DateFormatHelper dateFormatHelper = client.getDateFormatHelper();
        return finishList("sprints", header.toString(), getSprints(board, limit, regex), (builder, sprint) -> sprint.appendCsv(builder, dateFormatHelper));
    }

    /**
     * Get a sprint by id or name, on a board when given.
     */
    public String getSprint(String board, String sprint) throws ClientException, RemoteRestException {

        RemoteSprint found = findSprint(board, sprint, true);
        found.setReplacementVariables(client);
        StringBuilder builder = new StringBuilder();
        PrettyUtils.appendLine(builder, "Id", found.getIdString());
        PrettyUtils.appendLine(builder, "Name", found.getName());
        PrettyUtils.appendLine(builder, "State", found.getState());
        PrettyUtils.appendLine(builder, "Start date", client.getDateFormatHelper().getJsonDateAsString(JsonUtils.getString(found.getJson(), Constants.START_DATE), true));
        PrettyUtils.appendLine(builder, "End date", client.getDateFormatHelper().getJsonDateAsString(JsonUtils.getString(found.getJson(), Constants.END_DATE), true));
        PrettyUtils.appendLine(builder, "Board id", JsonUtils.getString(found.getJson(), Constants.ORIGIN_BOARD_ID));
        PrettyUtils.appendLine(builder, "Goal", JsonUtils.getString(found.getJson(), "goal"));
        return client.standardFinishNew("Sprint " + CliUtils.quoteString(found.getName()) + " information", builder);
    }

    /**
     * Change the given name, state (active, future or closed) and dates of a sprint.
     */
    public String updateSprint(String sprint, String name, String state, String startDate, String endDate) throws ClientException, RemoteRestException {

        if (state != null && !List.of(Constants.ACTIVE, Constants.FUTURE, Constants.CLOSED).contains(state.toLowerCase())) {
            throw new ClientException("Sprint state " + CliUtils.quoteString(state) + " is not valid. Use active, future or closed.");
        }
        RemoteSprint found = findSprint(null, sprint, true);
        JSONObject data = getDates(startDate, endDate);
        if (name != null) {
            data.put(Constants.NAME, name);
        }
        if (state != null) {
            data.put(Constants.STATE, state.toLowerCase());
        }
        agile(RequestType.POST, "/sprint/" + found.getIdString(), data);
        return "Sprint " + CliUtils.quoteString(name == null ? found.getName() : name) + " with id " + found.getIdString() + " updated.";
    }

    /**
     * Start a sprint: state active, from the start date (default now) to the end date (default two weeks later).
     */
    public String startSprint(String sprint, String startDate, String endDate) throws ClientException, RemoteRestException {

        Calendar start = StringUtils.isBlank(startDate) ? Calendar.getInstance() : client.getDateFormatHelper().getCalendar(startDate);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, DEFAULT_SPRINT_DAYS);
        return updateSprint(sprint, null, Constants.ACTIVE, CliUtils.getCalendarAsString(start, Constants.JSON_DATE_FORMAT),
                StringUtils.isBlank(endDate) ? CliUtils.getCalendarAsString(end, Constants.JSON_DATE_FORMAT) : endDate).replace(" updated.", " started.");
    }

    /**
     * Complete a sprint: state closed.
     */
    public String completeSprint(String sprint) throws ClientException, RemoteRestException {

        return updateSprint(sprint, null, Constants.CLOSED, null, null).replace(" updated.", " completed.");
    }

    /**
     * Move issues to a sprint: a comma separated list of keys, or the issues a JQL search finds.
     */
    public String addIssuesToSprint(String sprint, String jql, String issue) throws ClientException, RemoteRestException {

        RemoteSprint found = findSprint(null, sprint, true);
        Set<String> keys = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(issue)) {
            for (String key : CsvUtilities.csvDataAsListWithSingleQuote(issue)) {
                keys.add(key.trim());
            }
        }
        if (StringUtils.isNotBlank(jql)) {
            keys.addAll(search(jql));
        }
        List<String> list = new ArrayList<>(keys);
        for (int i = 0; i < list.size(); i += MOVE_LIMIT) {
            JSONArray chunk = new JSONArray();
            chunk.addAll(list.subList(i, Math.min(list.size(), i + MOVE_LIMIT)));
            agile(RequestType.POST, "/sprint/" + found.getIdString() + "/issue", JsonUtils.getElementJson(Constants.ISSUES, chunk));
        }
        return list.size() + " issues added to sprint " + CliUtils.quoteString(found.getName()) + ".";
    }

    /**
     * The keys of the issues a JQL search finds, read in overlapping pages so that no issue is missed while the
     * results change.
     */
    protected Set<String> search(String jql) throws ClientException, RemoteRestException {

        Set<String> keys = new LinkedHashSet<>();
        int start = 0;
        while (true) {
            JSONObject json = jira(RequestType.GET, "/" + Constants.SEARCH + "?" + Constants.JQL + "=" + CliUtils.encode(jql) + "&" + Constants.FIELDS + "="
                    + Constants.KEY_ISSUE_FIELD + "&" + Constants.START_AT + "=" + start + "&" + Constants.MAX_RESULTS + "=" + Constants.ISSUE_LIST_CHUNK_LIMIT, null).getResponseJson();
            JSONArray issues = JsonUtils.getJsonArray(json, Constants.ISSUES);
            for (Object entry : issues == null ? new JSONArray() : issues) {
                keys.add(JsonUtils.getString((JSONObject) entry, Constants.KEY));
            }
            if (issues == null || start + issues.size() >= JsonUtils.getInteger(json, Constants.TOTAL) || issues.size() < Constants.ISSUE_LIST_CHUNK_LIMIT) {
                return keys;
            }
            start += Constants.ISSUE_LIST_CHUNK_LIMIT - Constants.ISSUE_LIST_OVERLAP_COUNT;
        }
    }
}
