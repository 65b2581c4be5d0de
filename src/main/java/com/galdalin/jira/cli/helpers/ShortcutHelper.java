package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Adds, lists and removes project shortcuts through the projects REST service.
 */
public class ShortcutHelper extends RestHelper {

    public ShortcutHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: the shortcuts of a project as CSV.
     */
    public String getShortcutList(String project, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> list = getShortcuts(project, limit, pattern);
        return finishCsv(list.size() + " shortcuts in list for project " + project, list, new String[] {"Id", "Name", "URL", "Icon"}, "id", "name", "url", "icon");
    }

    /**
     * Action: add a shortcut to a project.
     */
    public String addShortcut(String project, String name, String url) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("url", url);
        DefaultRequestHelper helper = request(RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest(getRequest(project, ""), "1.0");
        JSONObject shortcut = helper.getResponseJson();
        setReplacementVariables(shortcut, "shortcut", "name", "shortcutId", "id");
        return "Shortcut " + CliUtils.quoteString(name) + " with id " + value(shortcut, "id") + " added to project " + project + ".";
    }

    /**
     * Action: remove a shortcut by id, or else by name. A missing one is an error, or with continue an ignored request.
     */
    public String removeShortcut(String project, String name, Long id, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String shortcutId = id == null ? null : id.toString();
        if (shortcutId == null) {
            JSONObject shortcut = find(getShortcuts(project, Integer.MAX_VALUE, null), name);
            shortcutId = shortcut == null ? null : value(shortcut, "id");
        }
        if (shortcutId == null) {
            return failOrIgnore("Shortcut " + CliUtils.quoteString(name) + " not found in project " + project + ".", doContinue);
        }
        request(RequestType.DELETE).makeStandardRequest(getRequest(project, "/" + shortcutId), "1.0");
        return "Shortcut " + (name == null ? shortcutId : CliUtils.quoteString(name)) + " removed from project " + project + ".";
    }

    /**
     * Action: run the action lines for each shortcut.
     */
    public String runFromShortcutList(String project, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RunTrackingHelper(client, true).run(entries(getShortcuts(project, limit, pattern), "shortcut", "name", "shortcutId", "id", "shortcutUrl", "url"));
    }

    /**
     * The shortcuts of a project whose names match the pattern, up to the limit.
     */
    private List<JSONObject> getShortcuts(String project, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper helper = request(RequestType.GET);
        helper.makeStandardRequest(getRequest(project, ""), "1.0");
        JSONArray array = helper.getResponseJsonArrayOrNull();
        return select(array == null ? new JSONArray() : array, "name", limit, pattern);
    }

    /**
     * A request helper of the projects service.
     */
    private DefaultRequestHelper request(RequestType type) {
        DefaultRequestHelper helper = client.getRequestHelper("/rest/projects");
        helper.setRequestType(type);
        return helper;
    }

    /**
     * The shortcut request of a project.
     */
    private static String getRequest(String project, String suffix) {
        return "/project/" + project + "/shortcut" + suffix;
    }
}
