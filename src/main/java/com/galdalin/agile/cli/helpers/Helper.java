package com.galdalin.agile.cli.helpers;

import com.galdalin.agile.cli.AgileClient;
import com.galdalin.agile.cli.Constants;
import com.galdalin.agile.cli.objects.RemoteBoard;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Shared parts of the agile helpers: requests to the agile REST API (/rest/agile/1.0), to the board configuration
 * service (/rest/greenhopper/1.0) and to Jira, paged lists, boards and list output.
 */
public class Helper extends com.galdalin.remote.cli.helpers.Helper {

    protected static final String API_VERSION = "1.0";
    protected static final int PAGE_SIZE = 50;

    protected AgileClient client = (AgileClient) super.client;

    /**
     * Constructor
     */
    public Helper(AgileClient client) {

        super(client);
    }

    /**
     * A request to the agile REST API.
     */
    protected JSONObject agile(RequestType type, String api, JSONObject data) throws ClientException, RemoteRestException {

        return request(client.getRequestHelper(), type, api, API_VERSION, data);
    }

    /**
     * A request to the board configuration service.
     */
    protected JSONObject greenhopper(RequestType type, String api, JSONObject data) throws ClientException, RemoteRestException {

        return request(client.getRequestHelper(Constants.GREENHOPPER_SERVICE), type, api, API_VERSION, data);
    }

    /**
     * A request to the Jira REST API.
     */
    protected DefaultRequestHelper jira(RequestType type, String api, JSONObject data) throws ClientException, RemoteRestException {

        DefaultRequestHelper helper = client.getJiraClient().getRequestHelper();
        helper.setRequestType(type);
        if (data != null) {
            helper.setPostData(data);
        }
        helper.makeStandardRequest(api);
        return helper;
    }

    /**
     * Get the entries of a paged agile list (startAt, maxResults, values, isLast), up to the limit, that the filter
     * keeps.
     */
    protected <T> List<T> getValues(String api, int limit, Function<JSONObject, T> make, Function<T, Boolean> keep)
            throws ClientException, RemoteRestException {

        List<T> list = new ArrayList<>();
        int start = 0;
        while (list.size() < limit) {
            JSONObject json = agile(RequestType.GET, api + (api.contains("?") ? "&" : "?") + Constants.START_AT + "=" + start
                    + "&" + Constants.MAX_RESULTS + "=" + PAGE_SIZE, null);
            JSONArray values = JsonUtils.getJsonArray(json, Constants.VALUES);
            for (Object value : values == null ? new JSONArray() : values) {
                T entry = make.apply((JSONObject) value);
                if (list.size() < limit && (keep == null || keep.apply(entry))) {
                    list.add(entry);
                }
            }
            if (values == null || values.isEmpty() || JsonUtils.getBoolean(json, Constants.IS_LAST, true)) {
                break;
            }
            start += values.size();
        }
        return list;
    }

    /**
     * Get the boards whose name the regex matches.
     */
    protected List<RemoteBoard> getBoards(int limit, Pattern regex) throws ClientException, RemoteRestException {

        return getValues("/board", limit, RemoteBoard::new, board -> regex == null || regex.matcher(board.getName()).matches());
    }

    /**
     * Find a board by id or name (ignoring case); with a type, a board of that type wins a name tie.
     *
     * @param doThrow throw NotDefinedException when none matches, else return null
     */
    protected RemoteBoard findBoard(String board, String type, boolean doThrow) throws ClientException, RemoteRestException {

        RemoteBoard found = null;
        for (RemoteBoard entry : getBoards(Integer.MAX_VALUE, null)) {
            if (board.equals(entry.getIdString())) {
                return entry;
            }
            if (board.equalsIgnoreCase(entry.getName()) && (found == null || (type != null && type.equalsIgnoreCase(entry.getType())))) {
                found = entry;
            }
        }
        if (found == null && doThrow) {
            throw new NotDefinedException("Board " + CliUtils.quoteString(board) + " not found.");
        }
        return found;
    }

    /**
     * The board configuration model of a board (columns, quick filters, card layout, administrators).
     */
    protected JSONObject getEditModel(RemoteBoard board) throws ClientException, RemoteRestException {

        return greenhopper(RequestType.GET, "/rapidviewconfig/editmodel.json?" + Constants.RAPID_VIEW_ID + "=" + board.getIdString(), null);
    }
}
