package com.galdalin.agile.cli.helpers;

import com.galdalin.agile.cli.AgileClient;
import com.galdalin.agile.cli.Constants;
import com.galdalin.agile.cli.objects.RemoteBoard;
import com.galdalin.cli.cli.I18n;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Board configuration: the columns and their statuses, and the fields shown on cards. Changes go through the board
 * configuration service, whose model (rapidListConfig, cardLayoutConfig) is read first.
 */
public class BoardConfigHelper extends Helper {

    /**
     * Constructor
     */
    public BoardConfigHelper(AgileClient client) {

        super(client);
    }

    /**
     * Set the fields shown on the cards of a board: on the backlog (card type backlog or plan) or, by default, on
     * the active work view. Fields are given by name or id.
     */
    public String updateCard(String board, String[] fields, String cardType) throws ClientException, RemoteRestException {

        RemoteBoard found = findBoard(board, null, true);
        String mode = "backlog".equalsIgnoreCase(cardType) || "plan".equalsIgnoreCase(cardType) ? "PLAN" : "WORK";
        JSONObject layout = JsonUtils.getJson(getEditModel(found), "cardLayoutConfig");
        List<String> fieldIds = new ArrayList<>();
        for (String field : fields) {
            fieldIds.add(findField(JsonUtils.getJsonArray(layout, "availableFields"), field));
        }
        for (Object current : getArray(layout, "currentFields")) {
            if (mode.equals(JsonUtils.getString((JSONObject) current, "mode"))) {
                greenhopper(RequestType.DELETE, "/cardlayout/" + found.getIdString() + "/field/" + JsonUtils.getString((JSONObject) current, Constants.ID), null);
            }
        }
        for (String fieldId : fieldIds) {
            greenhopper(RequestType.POST, "/cardlayout/" + found.getIdString() + "/" + mode + "/field", JsonUtils.getElementJson("fieldId", fieldId));
        }
        return fieldIds.size() + " card fields set on board " + CliUtils.quoteString(found.getName()) + ".";
    }

    /**
     * The field id of an available card field given by id or name.
     */
    protected String findField(JSONArray available, String field) throws ClientException {

        for (Object entry : available == null ? new JSONArray() : available) {
            if (field.equals(JsonUtils.getString((JSONObject) entry, "fieldId")) || field.equalsIgnoreCase(JsonUtils.getString((JSONObject) entry, Constants.NAME))) {
                return JsonUtils.getString((JSONObject) entry, "fieldId");
            }
        }
        throw new NotDefinedException("Field " + CliUtils.quoteString(field) + " is not available for cards.");
    }

    /**
     * An array of a model, empty when absent.
     */
    protected JSONArray getArray(JSONObject json, String key) {

        JSONArray array = JsonUtils.getJsonArray(json, key);
        return array == null ? new JSONArray() : array;
    }

    /**
     * Add a column with the statuses of a comma separated list, and the board's unmapped statuses of a status
     * category (key or name) when given. An existing column is an error unless doContinue.
     */
    public String addBoardColumn(String board, String column, String status, String statusCategory, boolean doContinue)
            throws ClientException, RemoteRestException {

        RemoteBoard found = findBoard(board, null, true);
        JSONObject config = getListConfig(found);
        JSONArray columns = getArray(config, "mappedColumns");
        if (find(columns, column) != null) {
            String message = "Column " + CliUtils.quoteString(column) + " already exists on board " + CliUtils.quoteString(found.getName()) + ".";
            if (!doContinue) {
                throw new ClientException(message);
            }
            return message + client.getText(I18n.segment_misc_ignore);
        }
        JSONArray statuses = takeStatuses(columns, config, status);
        if (StringUtils.isNotBlank(statusCategory)) {
            for (Object entry : jira(RequestType.GET, "/status", null).getResponseJsonArray()) {
                JSONObject category = JsonUtils.getJson((JSONObject) entry, "statusCategory");
                String id = JsonUtils.getString((JSONObject) entry, Constants.ID);
                if ((statusCategory.equalsIgnoreCase(JsonUtils.getString(category, Constants.KEY)) || statusCategory.equalsIgnoreCase(JsonUtils.getString(category, Constants.NAME)))
                        && find(getArray(config, "unmappedStatuses"), id) != null && find(statuses, id) == null) {
                    statuses.add(JsonUtils.getElementJson(Constants.ID, id));
                }
            }
        }
        JSONObject newColumn = new JSONObject();
        newColumn.put(Constants.NAME, column);
        newColumn.put("mappedStatuses", statuses);
        columns.add(newColumn);
        saveColumns(found, config, columns);
        return "Column " + CliUtils.quoteString(column) + " with " + statuses.size() + " statuses added to board " + CliUtils.quoteString(found.getName()) + ".";
    }

    /**
     * Rename a column and, with statuses, map those statuses (comma separated names or ids) to it instead of its
     * current ones.
     */
    public String updateBoardColumn(String board, String column, String name, String status) throws ClientException, RemoteRestException {

        RemoteBoard found = findBoard(board, null, true);
        JSONObject config = getListConfig(found);
        JSONArray columns = getArray(config, "mappedColumns");
        JSONObject current = getColumn(columns, column, found);
        if (StringUtils.isNotBlank(name)) {
            current.put(Constants.NAME, name);
        }
        if (StringUtils.isNotBlank(status)) {
            current.put("mappedStatuses", takeStatuses(columns, config, status));
        }
        saveColumns(found, config, columns);
        return "Column " + CliUtils.quoteString(column) + " updated on board " + CliUtils.quoteString(found.getName()) + ".";
    }

    /**
     * Remove a column; its statuses become unmapped. A missing column is an error unless doContinue.
     */
    public String removeBoardColumn(String board, String column, boolean doContinue) throws ClientException, RemoteRestException {

        RemoteBoard found = findBoard(board, null, true);
        JSONObject config = getListConfig(found);
        JSONArray columns = getArray(config, "mappedColumns");
        JSONObject current = find(columns, column);
        if (current == null) {
            String message = "Column " + CliUtils.quoteString(column) + " not found on board " + CliUtils.quoteString(found.getName()) + ".";
            if (!doContinue) {
                throw new NotDefinedException(message);
            }
            return message + client.getText(I18n.segment_misc_ignore);
        }
        columns.remove(current);
        saveColumns(found, config, columns);
        return "Column " + CliUtils.quoteString(column) + " removed from board " + CliUtils.quoteString(found.getName()) + ".";
    }

    /**
     * List the columns of a board, from its configuration.
     */
    public String getBoardColumnList(String board, int limit, Pattern regex) throws ClientException, RemoteRestException {

        RemoteBoard found = findBoard(board, null, true);
        List<JSONObject> list = new ArrayList<>();
        for (Object column : getArray(JsonUtils.getJson(agile(RequestType.GET, "/board/" + found.getIdString() + "/configuration", null), "columnConfig"), Constants.COLUMNS)) {
            if (list.size() < limit && (regex == null || regex.matcher(JsonUtils.getString((JSONObject) column, Constants.NAME)).matches())) {
                list.add((JSONObject) column);
            }
        }
        return finishList("columns", "\"Name\",\"Statuses\",\"Min\",\"Max\"", list, (builder, column) -> {
            List<String> statuses = new ArrayList<>();
            for (Object entry : getArray(column, "statuses")) {
                statuses.add(JsonUtils.getString((JSONObject) entry, Constants.ID));
            }
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(column, Constants.NAME));
            CliUtils.appendDoubleQuoteStringWithComma(builder, statuses);
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(column, "min"));
            CliUtils.appendDoubleQuoteString(builder, JsonUtils.getString(column, "max"));
        });
    }

    /**
     * The column configuration of a board's model.
     */
    protected JSONObject getListConfig(RemoteBoard board) throws ClientException, RemoteRestException {

        JSONObject config = JsonUtils.getJson(getEditModel(board), "rapidListConfig");
        return config == null ? new JSONObject() : config;
    }

    /**
     * Find an entry (column or status) by name (ignoring case) or id, or null.
     */
    protected JSONObject find(JSONArray entries, String value) {

        for (Object entry : entries) {
            if (value.equalsIgnoreCase(JsonUtils.getString((JSONObject) entry, Constants.NAME)) || value.equals(JsonUtils.getString((JSONObject) entry, Constants.ID))) {
                return (JSONObject) entry;
            }
        }
        return null;
    }

    /**
     * Find a column by name or id.
     *
     * @throws ClientException NotDefinedException when none matches
     */
    protected JSONObject getColumn(JSONArray columns, String column, RemoteBoard board) throws ClientException {

        JSONObject found = find(columns, column);
        if (found == null) {
            throw new NotDefinedException("Column " + CliUtils.quoteString(column) + " not found on board " + CliUtils.quoteString(board.getName()) + ".");
        }
        return found;
    }

    /**
     * The statuses of a comma separated list (names or ids) of the board, taken out of the columns they are mapped
     * to now.
     */
    protected JSONArray takeStatuses(JSONArray columns, JSONObject config, String list) throws ClientException {

        JSONArray result = new JSONArray();
        for (String status : StringUtils.isBlank(list) ? new ArrayList<String>() : CsvUtilities.csvDataAsListWithSingleQuote(list)) {
            JSONObject found = find(getArray(config, "unmappedStatuses"), status.trim());
            for (Object column : columns) {
                JSONObject mapped = find(getArray((JSONObject) column, "mappedStatuses"), status.trim());
                if (mapped != null) {
                    getArray((JSONObject) column, "mappedStatuses").remove(mapped);
                    found = mapped;
                }
            }
            if (found == null) {
                throw new NotDefinedException("Status " + CliUtils.quoteString(status) + " not found for the board.");
            }
            result.add(JsonUtils.getElementJson(Constants.ID, JsonUtils.getString(found, Constants.ID)));
        }
        return result;
    }

    /**
     * Save the columns of a board.
     */
    protected void saveColumns(RemoteBoard board, JSONObject config, JSONArray columns) throws ClientException, RemoteRestException {

        JSONObject data = new JSONObject();
        data.put(Constants.RAPID_VIEW_ID, board.getId());
        data.put("currentStatisticsField", config.get("currentStatisticsField"));
        data.put("mappedColumns", columns);
        greenhopper(RequestType.PUT, "/rapidviewconfig/columns", data);
    }
}
