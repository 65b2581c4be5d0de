package com.galdalin.agile.cli.helpers;

import com.galdalin.agile.cli.AgileClient;
import com.galdalin.agile.cli.Constants;
import com.galdalin.agile.cli.objects.RemoteBoard;
import com.galdalin.agile.cli.objects.RemoteQuickFilter;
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
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Boards, their quick filters, administrators and releases. Reads use the agile REST API; changes that it does not
 * offer use the board configuration service.
 */
public class BoardHelper extends Helper {

    /**
     * Constructor
     */
    public BoardHelper(AgileClient client) {

        super(client);
    }

    /**
     * Run actions for each board. The flags are read by RunTrackingHelper itself.
     */
    public String runFromBoardList(int limit, Pattern regex) throws ClientException, RemoteRestException {

        return new RunTrackingHelper(client, true).run(getBoards(limit, regex));
    }

    /**
     * Run actions for each quick filter of a board.
     */
    public String runFromQuickFilterList(String board, int limit, Pattern regex) throws ClientException, RemoteRestException {

        return new RunTrackingHelper(client, true).run(getQuickFilters(findBoard(board, null, true), limit, regex));
    }

    /**
     * Create a scrum or kanban board on a filter (id or name), or on a new filter of a project's issues. An existing
     * board of that name is an error unless doContinue.
     */
    public String createBoard(String name, String type, String filter, String project, boolean favorite, boolean doContinue)
            throws ClientException, RemoteRestException {

        if (!Constants.SCRUM.equalsIgnoreCase(type) && !Constants.KANBAN.equalsIgnoreCase(type)) {
            throw new ClientException("Board type " + CliUtils.quoteString(type) + " is not valid. Use " + Constants.SCRUM + " or " + Constants.KANBAN + ".");
        }
        RemoteBoard existing = findBoard(name, type, false);
        if (existing != null) {
            String message = "Board " + CliUtils.quoteString(name) + " with id " + existing.getIdString() + " already exists.";
            if (!doContinue) {
                throw new ClientException(message);
            }
            existing.setReplacementVariables(client);
            return message + client.getText(I18n.segment_misc_ignore);
        }
        String filterId;
        if (StringUtils.isNotBlank(filter)) {
            filterId = getFilterId(filter);
        } else {
            JSONObject data = new JSONObject();
            data.put("name", name + " filter");
            data.put("jql", "project = " + CliUtils.quoteString(project) + " ORDER BY Rank ASC");
            data.put("favourite", favorite);
            filterId = JsonUtils.getString(jira(RequestType.POST, "/filter", data).getResponseJson(), "id");
        }
        JSONObject data = new JSONObject();
        data.put("name", name);
        data.put("type", type.toLowerCase());
        data.put("filterId", CliUtils.getLong(filterId, 0L));
        RemoteBoard board = new RemoteBoard(agile(RequestType.POST, "/board", data));
        board.setReplacementVariables(client);
        return "Board " + CliUtils.quoteString(name) + " with id " + board.getIdString() + " created on filter " + filterId + ".";
    }

    /**
     * The id of a filter given by id or by the name of a favourite filter.
     */
    protected String getFilterId(String filter) throws ClientException, RemoteRestException {

        if (CliUtils.getLong(filter, -1L) > 0) {
            return filter;
        }
        for (Object entry : jira(RequestType.GET, "/filter/favourite", null).getResponseJsonArray()) {
            if (filter.equalsIgnoreCase(JsonUtils.getString((JSONObject) entry, "name"))) {
                return JsonUtils.getString((JSONObject) entry, "id");
            }
        }
        throw new NotDefinedException("Filter " + CliUtils.quoteString(filter) + " not found in the favourite filters. Use the filter id.");
    }

    /**
     * The filter id of a board, from its configuration.
     */
    protected String getBoardFilterId(RemoteBoard board) throws ClientException, RemoteRestException {

        return JsonUtils.getString(agile(RequestType.GET, "/board/" + board.getIdString() + "/configuration", null), "filter", "id");
    }

    /**
     * Delete a board and, with deleteFilter, its filter. A missing board is an error unless doContinue.
     */
    public String deleteBoard(String board, boolean deleteFilter, boolean doContinue) throws ClientException, RemoteRestException {

        RemoteBoard found = findBoard(board, null, !doContinue);
        if (found == null) {
            return "Board " + CliUtils.quoteString(board) + " not found." + client.getText(I18n.segment_misc_ignore);
        }
        String filterId = deleteFilter ? getBoardFilterId(found) : null;
        agile(RequestType.DELETE, "/board/" + found.getIdString(), null);
        if (filterId != null) {
            jira(RequestType.DELETE, "/filter/" + filterId, null);
        }
        return "Board " + CliUtils.quoteString(found.getName()) + " with id " + found.getIdString() + " deleted"
                + (filterId != null ? " with its filter " + filterId : "") + ".";
    }

    /**
     * Get a board by id or name, the type breaking a name tie.
     */
    public String getBoard(String board, String type) throws ClientException, RemoteRestException {

        RemoteBoard found = findBoard(board, type, true);
        found.setReplacementVariables(client);
        StringBuilder builder = new StringBuilder();
        PrettyUtils.appendLine(builder, "Id", found.getIdString());
        PrettyUtils.appendLine(builder, "Name", found.getName());
        PrettyUtils.appendLine(builder, "Type", found.getType());
        PrettyUtils.appendLine(builder, "Project", found.getProjectKey());
        PrettyUtils.appendLine(builder, "Filter id", getBoardFilterId(found));
        return client.standardFinishNew("Board " + CliUtils.quoteString(found.getName()) + " information", builder);
    }

    /**
     * List the boards; output format 2 adds the filter id of each board.
     */
    public String getBoardList(int outputFormat, int limit, Pattern regex) throws ClientException, RemoteRestException {

        StringBuilder header = new StringBuilder();
        RemoteBoard.appendCsvHeader(header);
        List<RemoteBoard> list = getBoards(limit, regex);
        List<String> filters = new ArrayList<>();
        for (RemoteBoard board : outputFormat > 1 ? list : new ArrayList<RemoteBoard>()) {
            filters.add(getBoardFilterId(board));
        }
        return finishList("boards", header + (outputFormat > 1 ? ",\"Filter id\"" : ""), list, (builder, board) -> {
            board.appendCsv(builder);
            if (outputFormat > 1) {
                builder.append(',');
                CliUtils.appendDoubleQuoteString(builder, filters.get(list.indexOf(board)));
            }
        });
    }

    /**
     * Change the given settings of a board: name, filter (id or name), the JQL of its filter, its sub-query (kanban),
     * its estimation statistic (issueCount or a field name or id) and time tracking (none or remaining).
     */
    public String updateBoard(String board, String name, String filter, String jql, String subquery, String estimation, String tracking)
            throws ClientException, RemoteRestException {

        RemoteBoard found = findBoard(board, null, true);
        String id = found.getIdString();
        if (name != null) {
            greenhopper(RequestType.PUT, "/rapidviewconfig/name", getIdBody(found, "name", name));
        }
        if (filter != null) {
            greenhopper(RequestType.PUT, "/rapidviewconfig/filter", getIdBody(found, "savedFilterId", CliUtils.getLong(getFilterId(filter), 0L)));
        }
        if (jql != null) {
            jira(RequestType.PUT, "/filter/" + getBoardFilterId(found), JsonUtils.getElementJson("jql", jql));
        }
        if (subquery != null) {
            greenhopper(RequestType.PUT, "/subqueries/" + id, JsonUtils.getElementJson("query", subquery));
        }
        if (estimation != null || tracking != null) {
            JSONObject current = JsonUtils.getJson(getEditModel(found), "estimationStatisticConfig");
            JSONObject data = new JSONObject();
            data.put(Constants.RAPID_VIEW_ID, found.getId());
            data.put("estimateStatisticId", estimation == null ? JsonUtils.getString(current, "currentEstimationStatistic", "id")
                    : "issueCount".equalsIgnoreCase(estimation) ? "issueCount" : "field_" + getFieldId(estimation));
            data.put("trackingStatisticId", tracking == null ? JsonUtils.getString(current, "currentTrackingStatistic", "id")
                    : "none".equalsIgnoreCase(tracking) ? "none" : "field_timeestimate");
            greenhopper(RequestType.PUT, "/rapidviewconfig/estimation", data);
        }
        return "Board " + CliUtils.quoteString(found.getName()) + " with id " + id + " updated.";
    }

    /**
     * A body with the board id and one value.
     */
    protected JSONObject getIdBody(RemoteBoard board, String key, Object value) {

        JSONObject data = new JSONObject();
        data.put(Constants.ID, board.getId());
        data.put(key, value);
        return data;
    }

    /**
     * The id of a Jira field given by id or name.
     */
    protected String getFieldId(String field) throws ClientException, RemoteRestException {

        for (Object entry : jira(RequestType.GET, "/field", null).getResponseJsonArray()) {
            if (field.equals(JsonUtils.getString((JSONObject) entry, "id")) || field.equalsIgnoreCase(JsonUtils.getString((JSONObject) entry, "name"))) {
                return JsonUtils.getString((JSONObject) entry, "id");
            }
        }
        throw new NotDefinedException("Field " + CliUtils.quoteString(field) + " not found.");
    }

    /**
     * Copy a board, and name the copy when a name is given.
     */
    public String copyBoard(String board, String name) throws ClientException, RemoteRestException {

        RemoteBoard found = findBoard(board, null, true);
        RemoteBoard copy = new RemoteBoard(greenhopper(RequestType.PUT, "/rapidview/" + found.getIdString() + "/copy", null));
        if (StringUtils.isNotBlank(name)) {
            greenhopper(RequestType.PUT, "/rapidviewconfig/name", getIdBody(copy, "name", name));
            copy.setName(name);
        }
        copy.setReplacementVariables(client);
        return "Board " + CliUtils.quoteString(found.getName()) + " copied to board " + CliUtils.quoteString(copy.getName()) + " with id " + copy.getIdString() + ".";
    }

    /**
     * Release a version of a project from a board: the board's done issues get the version.
     */
    public String releaseVersion(String board, String project, String version, String date, String description, DateFormatHelper dateFormatHelper)
            throws ClientException, RemoteRestException {

        RemoteBoard found = findBoard(board, null, true);
        JSONObject data = new JSONObject();
        data.put(Constants.VERSION_NAME, version);
        data.put(Constants.RELEASE_DATE, dateFormatHelper.getStringAsJsonShortDate(date, null));
        data.put(Constants.DESCRIPTION, description);
        data.put(Constants.PROJECT, project);
        greenhopper(RequestType.POST, "/release/" + found.getIdString() + "/version", data);
        return "Version " + CliUtils.quoteString(version) + " of project " + project + " released from board " + CliUtils.quoteString(found.getName()) + ".";
    }

    /**
     * Add board administrators (users by user key on Server or account id on Cloud, and groups), or set them,
     * replacing the current ones.
     */
    public String setBoardAdministrators(String board, String userId, String group, boolean add) throws ClientException, RemoteRestException {

        RemoteBoard found = findBoard(board, null, true);
        JSONObject current = JsonUtils.getJson(getEditModel(found), Constants.BOARD_ADMINS);
        JSONObject admins = new JSONObject();
        admins.put(Constants.USER_KEYS, getKeys(add ? JsonUtils.getJsonArray(current, Constants.USER_KEYS) : null, userId));
        admins.put(Constants.GROUP_KEYS, getKeys(add ? JsonUtils.getJsonArray(current, Constants.GROUP_KEYS) : null, group));
        greenhopper(RequestType.PUT, "/rapidviewconfig/boardadmins", getIdBody(found, Constants.BOARD_ADMINS, admins));
        return "Board administrators of board " + CliUtils.quoteString(found.getName()) + (add ? " added." : " set.");
    }

    /**
     * The keys of the current entries ({key}) followed by those of a comma separated list, without repeats.
     */
    protected JSONArray getKeys(JSONArray current, String list) {

        JSONArray keys = new JSONArray();
        for (Object entry : current == null ? new JSONArray() : current) {
            keys.add(JsonUtils.getString((JSONObject) entry, Constants.KEY));
        }
        for (String key : StringUtils.isBlank(list) ? new ArrayList<String>() : CsvUtilities.csvDataAsListWithSingleQuote(list)) {
            if (!keys.contains(key.trim())) {
                keys.add(key.trim());
            }
        }
        return keys;
    }

    /**
     * Get the quick filters of a board whose name the regex matches.
     */
    protected List<RemoteQuickFilter> getQuickFilters(RemoteBoard board, int limit, Pattern regex) throws ClientException, RemoteRestException {

        return getValues("/board/" + board.getIdString() + "/quickfilter", limit, RemoteQuickFilter::new,
                filter -> regex == null || regex.matcher(filter.getName()).matches());
    }

    /**
     * Find a quick filter of a board by id or name (ignoring case), or null.
     */
    protected RemoteQuickFilter findQuickFilter(RemoteBoard board, String filter) throws ClientException, RemoteRestException {

        return RemoteQuickFilter.findByIdOrName(filter, getQuickFilters(board, Integer.MAX_VALUE, null), true);
    }

    /**
     * Add a quick filter (filter is its name) or update one (filter picks it by id or name, name renames it).
     */
    public String addOrUpdateQuickFilters(String board, String filter, String name, String jql, String description, boolean update)
            throws ClientException, RemoteRestException {

        RemoteBoard found = findBoard(board, null, true);
        JSONObject data = new JSONObject();
        String path = "/quickfilters/" + found.getIdString();
        if (update) {
            RemoteQuickFilter quickFilter = findQuickFilter(found, filter);
            if (quickFilter == null) {
                throw new NotDefinedException("Quick filter " + CliUtils.quoteString(filter) + " not found on board " + CliUtils.quoteString(found.getName()) + ".");
            }
            data.put(Constants.ID, quickFilter.getId());
            data.put(Constants.NAME, quickFilter.getName());
            path += "/" + quickFilter.getIdString();
        }
        data.put(Constants.NAME, update && name == null ? data.get(Constants.NAME) : update ? name : filter);
        putNotNull(data, Constants.QUERY, jql);
        putNotNull(data, Constants.DESCRIPTION, description);
        RemoteQuickFilter result = new RemoteQuickFilter(greenhopper(update ? RequestType.PUT : RequestType.POST, path, data));
        result.setReplacementVariables(client);
        return "Quick filter " + CliUtils.quoteString(JsonUtils.getString(data, Constants.NAME)) + (update ? " updated" : " added")
                + " on board " + CliUtils.quoteString(found.getName()) + ".";
    }

    /**
     * Put a value that is not null.
     */
    protected void putNotNull(JSONObject data, String key, Object value) {

        if (value != null) {
            data.put(key, value);
        }
    }

    /**
     * Remove a quick filter of a board, or all of them when no filter is given. A missing filter is an error unless
     * doContinue.
     */
    public String removeQuickFilters(String board, String filter, boolean doContinue) throws ClientException, RemoteRestException {

        RemoteBoard found = findBoard(board, null, true);
        List<RemoteQuickFilter> list = new ArrayList<>();
        if (filter == null) {
            list.addAll(getQuickFilters(found, Integer.MAX_VALUE, null));
        } else if (findQuickFilter(found, filter) != null) {
            list.add(findQuickFilter(found, filter));
        } else {
            String message = "Quick filter " + CliUtils.quoteString(filter) + " not found on board " + CliUtils.quoteString(found.getName()) + ".";
            if (!doContinue) {
                throw new NotDefinedException(message);
            }
            return message + client.getText(I18n.segment_misc_ignore);
        }
        for (RemoteQuickFilter quickFilter : list) {
            greenhopper(RequestType.DELETE, "/quickfilters/" + found.getIdString() + "/" + quickFilter.getIdString(), null);
        }
        return list.size() + " quick filters removed from board " + CliUtils.quoteString(found.getName()) + ".";
    }

    /**
     * Get a quick filter of a board by id or name.
     */
    public String getQuickFilter(String board, String filter) throws ClientException, RemoteRestException {

        if (filter == null) {
            throw new ClientException("A quick filter is required: use the filter parameter.");
        }
        RemoteBoard found = findBoard(board, null, true);
        RemoteQuickFilter quickFilter = findQuickFilter(found, filter);
        if (quickFilter == null) {
            throw new NotDefinedException("Quick filter " + CliUtils.quoteString(filter) + " not found on board " + CliUtils.quoteString(found.getName()) + ".");
        }
        quickFilter.setReplacementVariables(client);
        StringBuilder builder = new StringBuilder();
        PrettyUtils.appendLine(builder, "Id", quickFilter.getIdString());
        PrettyUtils.appendLine(builder, "Name", quickFilter.getName());
        PrettyUtils.appendLine(builder, "JQL", quickFilter.getJql());
        PrettyUtils.appendLine(builder, "Description", JsonUtils.getString(quickFilter.getJson(), "description"));
        return client.standardFinishNew("Quick filter " + CliUtils.quoteString(quickFilter.getName()) + " information", builder);
    }

    /**
     * List the quick filters of a board.
     */
    public String getQuickFilterList(String board, int limit, Pattern regex) throws ClientException, RemoteRestException {

        StringBuilder header = new StringBuilder();
        RemoteQuickFilter.appendCsvHeader(header);
        return finishList("quick filters", header.toString(), getQuickFilters(findBoard(board, null, true), limit, regex),
                (builder, filter) -> filter.appendCsv(builder));
    }
}
