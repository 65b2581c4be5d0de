package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteScreen;
import com.galdalin.jira.cli.objects.RemoteScreenScheme;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Creates, updates, lists and deletes screen schemes: through the REST API on Cloud, through the administration pages
 * on server. A scheme maps the default, create, edit and view operations to screens.
 */
public class ScreenSchemeHelper extends RestHelper {
    private static final String REQUEST = "/screenscheme";
    private static final int MAX_RESULTS = 100;
    private static final List<String> SCREEN_TYPES = List.of("default", "create", "edit", "view");
    /**
     * A scheme row of the server page: its configure link with id and name, up to the end of the row.
     */
    private static final Pattern SERVER_ROW = Pattern.compile("(?s)ConfigureFieldScreenScheme\\.jspa\\?id=(\\d+)[^>]*>([^<]*)<.*?</tr>");

    public ScreenSchemeHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: the screen schemes as CSV.
     */
    public String getScreenSchemeList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteScreenScheme> list = getScreenSchemeList(false, false, limit, pattern);
        return finishEntities(client.getText(I18n.completion_screenSchemes_list, list.size()), RemoteScreenScheme::appendCsvHeader, list);
    }

    /**
     * The screen schemes whose names match the pattern, up to the limit.
     *
     * @param onlyDeleteEnabled Only the schemes that no issue type screen scheme uses.
     * @param withUse Read which issue type screen schemes use each scheme (always done for onlyDeleteEnabled).
     */
    public List<RemoteScreenScheme> getScreenSchemeList(boolean onlyDeleteEnabled, boolean withUse, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteScreenScheme> list = new ArrayList<>();
        if (!client.isCloud()) {
            client.doWebSudoLogin();
            DefaultRequestHelper helper = client.getPseudoRequestHelper();
            helper.makeRequest("/secure/admin/ViewFieldScreenSchemes.jspa");
            for (Matcher row = SERVER_ROW.matcher(helper.getResponseData()); row.find() && list.size() < limit; ) {
                String name = StringEscapeUtils.unescapeHtml4(row.group(2)).trim();
                if ((pattern == null || pattern.matcher(name).matches()) && (!onlyDeleteEnabled || row.group().contains("DeleteFieldScreenScheme"))) {
                    list.add(new RemoteScreenScheme(getJson(row.group(1), name)));
                }
            }
            return list;
        }
        Map<String, String> parameters = onlyDeleteEnabled || withUse ? Map.of("expand", "issueTypeScreenSchemes") : Map.of();
        for (JSONObject scheme : pages(REQUEST, parameters, "values", Integer.MAX_VALUE, pattern, "name", MAX_RESULTS)) {
            if (list.size() < limit && (!onlyDeleteEnabled || StringUtils.isBlank(value(scheme, "issueTypeScreenSchemes.values")))) {
                list.add(new RemoteScreenScheme(scheme));
            }
        }
        return list;
    }

    /**
     * Action: create a screen scheme with a default screen. One with the name already is an error, or with continue an
     * ignored request.
     */
    public String createScreenScheme(String name, String description, String screen, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteScreenScheme existing = getRemoteScreenScheme(null, name, false);
        if (existing != null) {
            existing.setReplacementVariables(client.getReplaceMap());
            return failOrIgnore(client.getText(I18n.error_screenSchemes_alreadyExists, CliUtils.quoteString(name)), doContinue);
        }
        String screenId = getScreenId(screen);
        String id;
        if (client.isCloud()) {
            JSONObject json = getJson(null, name);
            json.put("description", StringUtils.defaultString(description));
            JSONObject screens = new JSONObject();
            screens.put("default", Long.valueOf(screenId));
            json.put("screens", screens);
            id = value(send(RequestType.POST, REQUEST, json), "id");
        } else {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("fieldScreenSchemeName", name);
            parameters.put("fieldScreenSchemeDescription", StringUtils.defaultString(description));
            parameters.put("fieldScreenId", screenId);
            parameters.put("Add", "Add");
            postForm("/secure/admin/AddFieldScreenScheme.jspa", parameters);
            id = getRemoteScreenScheme(null, name, true).getIdString();
        }
        client.getReplaceMap().put("screenScheme", name);
        client.getReplaceMap().put("screenSchemeId", id);
        client.setReferenceReplacement(id);
        return client.getText(I18n.completion_screenSchemes_create, CliUtils.quoteString(name), id);
    }

    /**
     * Action (Cloud): update the name, description, or the screen of one operation (default when no type is given).
     */
    public String updateScreenScheme(Long id, String scheme, String name, String description, String screenType, String screen)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteScreenScheme remoteScheme = getRemoteScreenScheme(id, scheme, true);
        JSONObject json = new JSONObject();
        if (StringUtils.isNotBlank(name)) {
            json.put("name", name);
        }
        if (StringUtils.isNotBlank(description)) {
            json.put("description", description);
        }
        if (StringUtils.isNotBlank(screen)) {
            String type = StringUtils.defaultIfBlank(screenType, "default").toLowerCase();
            if (!SCREEN_TYPES.contains(type)) {
                throw new Exceptions.ClientException(client.getText(I18n.error_screenSchemes_invalidScreenType, CliUtils.quoteString(screenType)));
            }
            JSONObject screens = new JSONObject();
            screens.put(type, Long.valueOf(getScreenId(screen)));
            json.put("screens", screens);
        }
        send(RequestType.PUT, REQUEST + "/" + remoteScheme.getId(), json);
        return client.getText(I18n.completion_screenSchemes_update, CliUtils.quoteString(remoteScheme.getName()));
    }

    /**
     * Action: delete a screen scheme by id, or else by name. A missing one is an error, or with continue an ignored
     * request.
     */
    public String deleteScreenScheme(Long id, String scheme, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteScreenScheme remoteScheme = getRemoteScreenScheme(id, scheme, false);
        if (remoteScheme == null) {
            return failOrIgnore(client.getText(I18n.error_screenSchemes_notFound, CliUtils.quoteString(id != null ? id.toString() : scheme)), doContinue);
        }
        if (client.isCloud()) {
            send(RequestType.DELETE, REQUEST + "/" + remoteScheme.getId(), null);
        } else {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("id", remoteScheme.getIdString());
            parameters.put("confirm", "true");
            parameters.put("Delete", "Delete");
            postForm("/secure/admin/DeleteFieldScreenScheme.jspa", parameters);
        }
        return client.getText(I18n.completion_screenSchemes_delete, CliUtils.quoteString(remoteScheme.getName()));
    }

    /**
     * Action: run the action lines for each screen scheme.
     */
    public String runFromScreenSchemeList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RunTrackingHelper(client, true).run(getScreenSchemeList(false, false, limit, pattern));
    }

    /**
     * The screen scheme with the id, or else with the name (ignoring case) or id.
     */
    public RemoteScreenScheme getRemoteScreenScheme(Long id, String scheme, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String nameOrId = id != null ? id.toString() : scheme;
        RemoteScreenScheme remoteScheme = RemoteScreenScheme.findByNameOrIdIgnoreCase(nameOrId, getScreenSchemeList(false, false, Integer.MAX_VALUE, null));
        if (remoteScheme == null && throwIfNotFound) {
            throw new Exceptions.ClientException(client.getText(I18n.error_screenSchemes_notFound, CliUtils.quoteString(nameOrId)));
        }
        return remoteScheme;
    }

    /**
     * The id of the screen scheme with the id, or else with the name or id.
     */
    public Long getScreenSchemeId(Long id, String scheme, boolean throwIfNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteScreenScheme remoteScheme = getRemoteScreenScheme(id, scheme, throwIfNotFound);
        return remoteScheme == null ? null : remoteScheme.getId();
    }

    /**
     * The id of the screen with the name (ignoring case) or id.
     */
    private String getScreenId(String screen) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteScreen remoteScreen = RemoteScreen.findByNameOrIdIgnoreCase(screen, client.getScreenHelper().getScreenListInternal(false, Integer.MAX_VALUE, null));
        if (remoteScreen == null) {
            throw new Exceptions.ClientException("Screen " + CliUtils.quoteString(screen) + " not found.");
        }
        return remoteScreen.getIdString();
    }

    /**
     * Scheme JSON with an id (or none) and a name.
     */
    private static JSONObject getJson(String id, String name) {
        JSONObject json = new JSONObject();
        if (id != null) {
            json.put("id", id);
        }
        json.put("name", name);
        return json;
    }
}
