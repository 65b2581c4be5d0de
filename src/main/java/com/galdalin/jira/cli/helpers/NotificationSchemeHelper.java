/*
 * Lists, reads, creates, updates and deletes Jira notification schemes, and adds, lists and
 * removes the notifications inside them, returning a user-facing message or CSV text for each
 * command. Commands that act on one scheme first resolve it through getNotificationScheme, which
 * accepts "@default", a numeric id or an exact name. Where behavior depends on the deployment, the
 * code branches on client.isCloud(): cloud requests are JSON REST calls under /notificationscheme,
 * while other deployments post HTML admin forms through the pseudo request helper and scan the
 * returned page for error text. Scheme lists with project keys come from the
 * configuration-management entity list, and a static cache filled by runFromNotificationSchemeList
 * lets addProjectsForNotificationScheme skip a second listing. With doContinue set, several
 * commands return a not-found or duplicate-name result as a message with an ignore note instead of
 * throwing.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteInvalidRequestException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.fields.FieldMeta;
import com.galdalin.jira.cli.objects.RemoteConfigEntity;
import com.galdalin.jira.cli.objects.RemoteEvent;
import com.galdalin.jira.cli.objects.RemoteGroup;
import com.galdalin.jira.cli.objects.RemoteNotification;
import com.galdalin.jira.cli.objects.RemoteNotificationScheme;
import com.galdalin.jira.cli.objects.RemoteProjectRole;
import com.galdalin.jira.cli.objects.RemoteScheme;
import com.galdalin.jira.cli.objects.RemoteUser;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Every remote call goes through the JiraClient given to the constructor, which supplies the
 * request helpers, message texts and the helpers for users, groups, project roles, custom fields,
 * events and configuration entities.
 */
public class NotificationSchemeHelper extends Helper
{
    /**
     * Static, so one value is shared by every instance in the process; only
     * runFromNotificationSchemeList assigns it and nothing here clears it.
     * addProjectsForNotificationScheme reads it to copy project keys without another listing.
     */
    private static List<RemoteNotificationScheme> cachedListWithProjects;

    public NotificationSchemeHelper(JiraClient client)
    {
        super(client);
    }

    /**
     * Builds CSV output, one row per scheme from getNotificationSchemeListServer, and passes it
     * with a count message to standardFinishNew.
     */
    public String getNotificationSchemeList(int limit, Pattern pattern) throws ClientException, RemoteRestException
    {
        List<RemoteNotificationScheme> list = getNotificationSchemeListServer(limit, pattern);
        StringBuilder builder = new StringBuilder();
        // The header row is written only when the client isn't appending to an existing file, so
        // an appended file doesn't get a second header.
        if (!client.isExistingFileWithAppend())
        {
            builder.append(client.getOutputFormatHeaderString(1, null));
            builder.append("\n");
        }
        for (RemoteNotificationScheme entry : list)
        {
            entry.appendCsv(builder);
            builder.append("\n");
        }
        // Finished
        String message = client.getText(I18n.completion_notificationSchemes_list, list.size());
        // The boolean tells standardFinishNew whether any rows were produced; an empty list still
        // yields the completion message with a count of 0.
        return client.standardFinishNew(message, (list.size() > 0), builder);
    }

    /**
     * Builds schemes from the configuration-management entity list rather than the
     * /notificationscheme REST resource, because each entity carries a related list that is copied
     * into the scheme's projects; limit and pattern are passed straight to that entity listing.
     */
    public List<RemoteNotificationScheme> getNotificationSchemeListServer(int limit, Pattern pattern)
        throws ClientException, RemoteRestException
    {
        List<RemoteConfigEntity> remoteConfigEntities =
            client.getConfigManagementHelper().getEntityList(ConfigManagementHelper.TYPE.NOTIFICATION_SCHEME, limit,
                pattern);
        List<RemoteNotificationScheme> list = new ArrayList<RemoteNotificationScheme>();
        for (RemoteConfigEntity entity : remoteConfigEntities)
        {
            RemoteNotificationScheme scheme =
                new RemoteNotificationScheme(entity.getId(), entity.getName(), entity.getDescription());
            scheme.setDeleteEnabled(entity.isDeleteEnabled());
            // Each related entry is added as a project key in the order the entity returns them.
            for (String key : entity.getRelatedList())
            {
                scheme.getProjects().add(key);
            }
            list.add(scheme);
        }

        return list;
    }

    /**
     * Pages through the /notificationscheme REST resource, keeping schemes whose name fully
     * matches pattern until limit schemes are collected. The schemeIds, forProjects and
     * defaultSchemeOnly filters are sent only on cloud; elsewhere they are ignored and just
     * paging, expand, pattern and limit apply.
     */
    public List<RemoteNotificationScheme> getNotificationSchemeList(List<String> schemeIds, List<String> forProjects,
        boolean defaultSchemeOnly, boolean populateNotifications, int limit, Pattern pattern)
        throws ClientException, RemoteRestException
    {
        List<RemoteNotificationScheme> screenList = new ArrayList<RemoteNotificationScheme>();
        // Page size sent as maxResults and also used to advance startAt after each page.
        int maxResults = 50;
        int startAt = 0;
        boolean isLast = false;
        DefaultRequestHelper helper = client.getRequestHelper();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("maxResults", Integer.toString(maxResults));
        String request = "/notificationscheme";
        // Cloud use a different approach to restrict the listing
        if (client.isCloud())
        {
            // Id and project filters are appended to the request path itself, since the parameters
            // map holds only the paging, onlyDefault and expand values; the ? or & test lets the
            // project part follow the id part correctly.
            if (schemeIds != null && schemeIds.size() > 0)
            {
                String targetSchemeIds = CliUtils.generateAmpersandStringFromCollection(schemeIds, "id");
                request = request + (request.contains("?") ? "&" : "?") + targetSchemeIds;
            }
            if (forProjects != null && forProjects.size() > 0)
            {
                String targetProjectIds = CliUtils.generateAmpersandStringFromCollection(forProjects, "projectId");
                request = request + (request.contains("?") ? "&" : "?") + targetProjectIds;
            }
            if (defaultSchemeOnly)
            {
                parameters.put("onlyDefault", "true");
            }
        }
        // expand=all asks for each scheme's notifications to be included, so the parsed schemes
        // carry their event and notification data.
        if (populateNotifications)
        {
            parameters.put("expand", "all");
        }
        // Each pass requests one page; the loop ends either when limit is reached or when the page
        // just read started at or past the reported total.
        while (!isLast)
        {
            // startAt is overwritten and the whole map is set on the helper again before every
            // request, so each page reuses the same filters with a new offset.
            parameters.put("startAt", Integer.toString(startAt));
            helper.setParameters(parameters);
            helper.makeStandardRequest(request);
            // Parse the notification schemes of the current page
            JSONObject response = JsonUtils.getJson(helper.getResponseData());
            JSONArray jsonArray = JsonUtils.getJsonArray(response, "values");
            if (jsonArray != null)
            {
                for (Object object : jsonArray)
                {
                    RemoteNotificationScheme remoteScheme = new RemoteNotificationScheme((JSONObject) object);
                    // matches() needs the whole name to match, not a substring; a null pattern
                    // keeps every scheme.
                    if (pattern == null || pattern.matcher(remoteScheme.getName()).matches())
                    {
                        screenList.add(remoteScheme);
                    }
                    if (screenList.size() >= limit)
                    {
                        break;
                    }
                }
            }
            // Repeats the limit test so reaching it inside the inner loop also stops paging.
            if (screenList.size() >= limit)
            {
                break;
            }
            // Check for last page
            int total = JsonUtils.getInteger(response, "total");
            isLast = startAt >= total;
            startAt += maxResults;
        }

        return screenList;
    }

    /**
     * Fetches one scheme by id, with expand=all when needDetails is set so its notifications are
     * filled in. A not-found response either becomes a ClientException or, when
     * throwNotFoundException is false, yields null.
     */
    public RemoteNotificationScheme getNotificationSchemeById(String id, boolean needDetails,
        boolean throwNotFoundException) throws ClientException, RemoteRestException
    {
        RemoteNotificationScheme remoteNotificationScheme = null;
        Map<String, String> parameters = new HashMap<String, String>();
        if (needDetails)
        {
            parameters.put("expand", "all");
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters(parameters);
        try
        {
            helper.makeStandardRequest("/notificationscheme/" + id);
            // Only RemoteResourceNotFoundException is caught here; any other remote error
            // propagates to the caller unchanged.
            remoteNotificationScheme = new RemoteNotificationScheme(helper.getResponseJson());
        }
        catch (RemoteResourceNotFoundException e)
        {
            if (throwNotFoundException)
            {
                String message = client.getText(I18n.error_notificationSchemes_notFound, id);
                throw new ClientException(message);
            }
        }
        return remoteNotificationScheme;
    }

    public RemoteNotificationScheme getNotificationScheme(String nameOrId, boolean needDetails,
        boolean throwNotFoundException) throws ClientException, RemoteRestException
    {
        String idString = null;
        RemoteNotificationScheme remoteNotificationScheme = null;

        if ("@default".equalsIgnoreCase(nameOrId))
        {
            idString = RemoteNotificationScheme.DEFAULT_NOTIFICATION_SCHEME_ID.toString();
        }
        else if (NumberUtils.isDigits(nameOrId))
        {
            // Example: "10200" is used directly as the id with no name lookup.
            idString = nameOrId;
        }
        else
        {
            // Returns null when no scheme has this exact name, which skips the fetch below.
            idString = getNotificationSchemeIdFromName(nameOrId);
        }
        if (idString != null)
        {
            remoteNotificationScheme = getNotificationSchemeById(idString, needDetails, throwNotFoundException);
        }
        // Covers the name-not-found case; an id that isn't found has already thrown inside
        // getNotificationSchemeById when throwNotFoundException is set. Numeric input is shown
        // unquoted in the message and names are quoted.
        if (throwNotFoundException && remoteNotificationScheme == null)
        {
            String message = client.getText(I18n.error_notificationSchemes_notFound,
                (NumberUtils.isDigits(nameOrId)) ? nameOrId : CliUtils.quoteString(nameOrId));
            throw new ClientException(message);
        }

        return remoteNotificationScheme;
    }

    /**
     * Pattern.LITERAL makes regex characters in the name plain text, and with the full-match test
     * in getNotificationSchemeList the name must equal the scheme name exactly, case included. A
     * limit of 1 stops paging at the first match.
     */
    private String getNotificationSchemeIdFromName(String name) throws RemoteRestException, ClientException
    {
        RemoteNotificationScheme notificationScheme = null;
        // Match the name literally
        List<RemoteNotificationScheme> list =
            getNotificationSchemeList(null, null, false, false, 1, Pattern.compile(name, Pattern.LITERAL));
        // Returns the id of the first matching scheme, or null when the listing is empty.
        if (list != null && list.size() > 0)
        {
            notificationScheme = list.get(0);
        }

        return (notificationScheme != null) ? notificationScheme.getIdString() : null;
    }

    /**
     * Looks the scheme up without throwing so that a missing scheme is handled by doContinue here:
     * it either throws or returns the not-found text with an ignore note.
     */
    public String deleteNotificationScheme(String nameOrId, boolean doContinue) throws ClientException, RemoteRestException
    {
        RemoteNotificationScheme remoteScheme = getNotificationScheme(nameOrId, false, false);
        String message;
        if (remoteScheme == null)
        {
            message = client.getText(I18n.error_notificationSchemes_notFound,
                    (NumberUtils.isDigits(nameOrId)) ? nameOrId : CliUtils.quoteString(nameOrId));
            if (!doContinue)
            {
                throw new ClientException(message);
            }
            // The ignore segment is appended to the not-found text so the caller sees the skipped
            // item reported rather than an error.
            message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
        }
        else
        {
            if (client.isCloud())
            {
                deleteNotificationSchemeCloud(remoteScheme.getId());
            }
            else
            {
                // Outside cloud the delete goes through the configuration-management helper, which
                // is handed doContinue as well.
                client.getConfigManagementHelper().deleteEntity(ConfigManagementHelper.TYPE.NOTIFICATION_SCHEME,
                        remoteScheme.getId(), doContinue, false);
            }
            // The completion message uses the name and id read before deletion, since the scheme
            // no longer exists afterwards.
            message = client.getText(I18n.completion_notificationSchemes_delete,
                CliUtils.quoteString(remoteScheme.getName()), remoteScheme.getIdString());
        }

        return message;
    }

    /**
     * Sets the request type to DELETE before issuing the request to the scheme's REST path.
     */
    protected void deleteNotificationSchemeCloud(Long id) throws ClientException, RemoteRestException
    {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        helper.makeStandardRequest("/notificationscheme/" + id);
    }

    /**
     * Chooses the cloud REST call or the server form post; both return a completion message or,
     * for a duplicate name with doContinue, the duplicate text with an ignore note.
     */
    public String createNotificationScheme(String name, String description, boolean doContinue) throws ClientException, RemoteRestException
    {
        return client.isCloud() ? createNotificationSchemeCloud(name, description, doContinue)
                                : createNotificationSchemeServer(name, description, doContinue);
    }

    /**
     * Submits the add-scheme admin form and reads the resulting HTML page, since this path returns
     * a page rather than JSON. Success is inferred from the absence of error text, and the new id
     * is read from the URL the request ended on.
     */
    private String createNotificationSchemeServer(String name, String description, boolean doContinue) throws ClientException, RemoteRestException
    {
        String message = null;
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("name", name);
        if (StringUtils.isNotBlank(description))
        {
            parameters.put("description", description);
        }
        // The "Add" field is posted together with name and optional description as form fields of
        // the admin page.
        parameters.put("Add","Add");

        String request = "/secure/admin/AddNotificationScheme.jspa";
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setParameters(parameters);
        helper.makeRequest(request);

        String response = helper.getResponseData();
        // Takes the text of an errMsg span from the page, if any; the AUI error lookup below
        // covers the other error layout the page may use.
        final String errMsg = CliUtils.matchRegex(response, "<span class=\"errMsg\">([^<]*)</span>.*");
        final String errorData = CliUtils.getAuiErrorMessage(response);
        // Success requires both error texts to be blank.
        if (!StringUtils.isNotBlank(errMsg) && !StringUtils.isNotBlank(errorData))
        {
            // The schemeId query parameter of the response URL is the new scheme's id; it is
            // parsed with 0 as the fallback passed to CliUtils.getLong.
            String idString = CliUtils.getQueryParam(helper.getResponseUrl(), "schemeId");
            Long id = CliUtils.getLong(idString, 0L);
            message = client.getText(I18n.completion_notificationSchemes_add, CliUtils.quoteString(name), idString);
            // The scheme object is built only to register replacement variables with the client's
            // replace map.
            RemoteNotificationScheme remoteScheme = new RemoteNotificationScheme(id, name, description);
            remoteScheme.setReplacementVariables(client.getReplaceMap());
        }
        else if (StringUtils.contains(errMsg, "already exists") || StringUtils.contains(errorData, "already exists"))
        {
            // Either error text containing "already exists" is treated as a duplicate name; with
            // doContinue it is returned with an ignore note, otherwise thrown.
            message = client.getText(I18n.error_notificationSchemes_alreadyExists, CliUtils.quoteString(name));
            if (!doContinue)
            {
                throw new ClientException(message);
            }
            message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
        }
        else
        {
            // Any other page error becomes a RemoteRestException, preferring the errMsg text over
            // the AUI message.
            throw new RemoteRestException(StringUtils.isNotBlank(errMsg) ? errMsg : errorData);
        }

        return message;
    }

    /**
     * Posts a JSON body with the name and, when not blank, the description, then builds the scheme
     * from the JSON response to get its id and register replacement variables.
     */
    private String createNotificationSchemeCloud(String name, String description, boolean doContinue) throws ClientException, RemoteRestException
    {
        String message = null;

        JSONObject payload = new JSONObject();
        payload.put("name", name);
        if (StringUtils.isNotBlank(description))
        {
            payload.put("description", description);
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(payload);

        try
        {
            // A duplicate name arrives as a RemoteInvalidRequestException and is handled in the
            // catch below.
            helper.makeStandardRequest("/notificationscheme");
            RemoteNotificationScheme remoteScheme = new RemoteNotificationScheme(helper.getResponseJson());
            remoteScheme.setReplacementVariables(client.getReplaceMap());
            message = client.getText(I18n.completion_notificationSchemes_add, CliUtils.quoteString(name),
                    remoteScheme.getIdString());
        }
        catch (RemoteInvalidRequestException e)
        {
            // A RemoteInvalidRequestException that says the name already exists is reported as a
            // duplicate name. Any other reason is raised as a remote error.
            if (!StringUtils.contains(e.getMessage(), "already exists"))
            {
                throw new RemoteRestException(e.getMessage());
            }
            message = client.getText(I18n.error_notificationSchemes_alreadyExists, CliUtils.quoteString(name));
            if (!doContinue)
            {
                throw new ClientException(message);
            }
            message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
        }

        return message;
    }

    /**
     * Resolves the scheme first, throwing if it doesn't exist, then updates it through the cloud
     * REST call or the server form.
     */
    public String updateNotificationScheme(String scheme, String name, String description)
            throws ClientException, RemoteRestException
    {
        RemoteNotificationScheme remoteScheme = getNotificationScheme(scheme, false, true);
        if (client.isCloud())
        {
            updateNotificationSchemeCloud(remoteScheme, name, description);
        }
        else
        {
            updateNotificationSchemeServer(remoteScheme, name, description);
        }

        // The message uses the name read before the update, so after a rename it shows the old
        // name.
        return client.getText(I18n.completion_notificationSchemes_update,
                CliUtils.quoteString(remoteScheme.getName()), remoteScheme.getIdString());
    }

    /**
     * Only non-blank name and description are put in the PUT body; a blank value is left out of
     * the payload entirely.
     */
    private void updateNotificationSchemeCloud(RemoteNotificationScheme remoteScheme, String name, String description)
            throws ClientException, RemoteRestException
    {
        JSONObject payload = new JSONObject();
        if (StringUtils.isNotBlank(name))
        {
            payload.put("name", name);
        }
        if (StringUtils.isNotBlank(description))
        {
            payload.put("description", description);
        }

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setPostData(payload);
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.makeStandardRequest("/notificationscheme/" + remoteScheme.getIdString());
    }

    /**
     * The edit form posts name, description and schemeId together, so current values are filled in
     * for anything not supplied.
     */
    private void updateNotificationSchemeServer(RemoteNotificationScheme remoteScheme, String name, String description)
        throws ClientException, RemoteRestException
    {
        Map<String, String> parameters = new HashMap<String, String>();
        // A blank name keeps the current name.
        parameters.put("name",
            (StringUtils.isNotBlank(name)) ? name : remoteScheme.getName());
        // Only null falls back to the current description; an empty string is posted as given, so
        // passing "" sends an empty description.
        parameters.put("description", (description != null) ? description : remoteScheme.getDescription());
        parameters.put("schemeId", remoteScheme.getIdString());
        parameters.put("Update", "Update");

        String request = "/secure/admin/EditNotificationScheme.jspa";
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setParameters(parameters);
        helper.makeRequest(request);

        String response = helper.getResponseData();
        final String errMsg = CliUtils.matchRegex(response, "<span class=\"errMsg\">([^<]*)</span>.*");
        final String errorData = CliUtils.getAuiErrorMessage(response);
        // Any error text fails the update; unlike create, a duplicate name always throws here and
        // there is no doContinue path.
        if (StringUtils.isNotBlank(errMsg) || StringUtils.isNotBlank(errorData))
        {
            if (StringUtils.contains(errMsg, "already exists") || StringUtils.contains(errorData, "already exists"))
            {
                // The message quotes the requested name, which is the value that clashed.
                String message = client.getText(I18n.error_notificationSchemes_alreadyExists, CliUtils.quoteString(name));
                throw new ClientException(message);
            }
            throw new RemoteRestException(StringUtils.isNotBlank(errMsg) ? errMsg : errorData);
        }
    }

    /**
     * Fetches the scheme with its notifications, adds its project keys, and returns formatted
     * details through standardFinishNew.
     */
    public String getNotificationScheme(String nameOrId) throws ClientException, RemoteRestException
    {
        RemoteNotificationScheme remoteScheme = getNotificationScheme(nameOrId, true, true);
        addProjectsForNotificationScheme(remoteScheme);
        StringBuilder builder = new StringBuilder();
        // Formatted output is appended before the replacement variables are registered.
        remoteScheme.appendFormattedOutput(builder);
        remoteScheme.setReplacementVariables(client.getReplaceMap());

        String message = "Data for Notification Scheme: " + nameOrId;
        return client.standardFinishNew(message, builder);
    }

    /**
     * Copies project keys onto the given scheme, first from the cached list by case-insensitive id
     * match and otherwise from a fresh entity listing limited to one scheme whose name equals the
     * scheme's name exactly. If neither finds it, the scheme is left without projects.
     */
    protected void addProjectsForNotificationScheme(RemoteNotificationScheme scheme) throws ClientException, RemoteRestException
    {
        RemoteNotificationScheme matchedScheme = null;
        if (cachedListWithProjects != null)
        {
            // The stream takes the first cached scheme with the same id string, or null when none
            // matches.
            matchedScheme = cachedListWithProjects.stream()
                    .filter(s -> s.getIdString().equalsIgnoreCase(scheme.getIdString()))
                    .findFirst().orElse(null);
        }
        if (matchedScheme == null)
        {
            // LITERAL keeps regex characters in the scheme name from being read as a pattern.
            List<RemoteNotificationScheme> schemes = getNotificationSchemeListServer(1,
                    Pattern.compile(scheme.getName(), Pattern.LITERAL));
            if (schemes != null && schemes.size() > 0)
            {
                matchedScheme = schemes.get(0);
            }
        }
        if (matchedScheme != null)
        {
            // Keys are added to whatever the scheme's project list already holds.
            scheme.getProjects().addAll(matchedScheme.getProjects());
        }
    }

    /**
     * Adds one notification to an event of a scheme through the cloud REST API. The body built
     * below has the shape notificationSchemeEvents[0] = {notifications: [{notificationType,
     * parameter}], event: {id}}, and is sent as a PUT to the scheme's notification path.
     */
    public String addNotificationCloud(String scheme, String event, String recipientType, String recipient)
            throws ClientException, RemoteRestException
    {
        String message = null;
        JSONObject payload = new JSONObject();
        JSONArray notificationSchemeEventDetailsArray = new JSONArray();
        payload.put("notificationSchemeEvents", notificationSchemeEventDetailsArray);
        JSONObject notificationSchemeEventDetailJson = new JSONObject();
        notificationSchemeEventDetailsArray.add(notificationSchemeEventDetailJson);

        // The user-facing type name is mapped to its internal type; a blank result means the name
        // isn't known and the error lists the valid names.
        String originalRecipient = RemoteNotification.RecipientType.getRecipientTypeFromDisplay(recipientType);
        if (StringUtils.isBlank(originalRecipient))
        {
            message = client
                    .getText(I18n.error_notificationSchemes_invalidType, CliUtils.quoteString(recipientType),
                            RemoteNotification.RecipientType.getRecipientTypeDisplayListAsString(", ",
                                    client.isCloud()));
            throw new ParameterClientException(message);
        }
        JSONArray notificationArray = new JSONArray();
        notificationSchemeEventDetailJson.put("notifications", notificationArray);
        JSONObject notificationJson = new JSONObject();
        notificationArray.add(notificationJson);
        notificationJson.put("notificationType", originalRecipient);

        // Types that need a value fail early when recipient is blank.
        if (RemoteNotification.RecipientType.recipientTypeNeedValue(originalRecipient) &&
                StringUtils.isBlank(recipient))
        {
            message = client.getText(I18n.error_notificationSchemes_noValue,
                    CliUtils.quoteString(recipientType));
            throw new ParameterClientException(message);
        }

        // The separate if blocks are exclusive because originalRecipient holds one type; each
        // resolves the recipient to the form the API takes (user key, group name, role id, address
        // or custom field id). A type with none of these blocks gets no parameter.
        if (RemoteNotification.RecipientType.Single_User.toString().equalsIgnoreCase(originalRecipient))
        {
            RemoteUser remoteUser = client.getUserHelper().getRemoteUserInternal(recipient, false, true);
            notificationJson.put("parameter", remoteUser.getUserKey());

        }
        if (RemoteNotification.RecipientType.Group_Dropdown.toString().equalsIgnoreCase(originalRecipient))
        {
            RemoteGroup remoteGroup = client.getUserHelper().getRemoteGroup(recipient, true);
            notificationJson.put("parameter", remoteGroup.getName());
        }
        if (RemoteNotification.RecipientType.Project_Role.toString().equalsIgnoreCase(originalRecipient))
        {
            RemoteProjectRole remoteProjectRole = client.getProjectRoleHelper().getProjectRole(recipient, true);
            notificationJson.put("parameter", remoteProjectRole.getIdString());
        }
        if (RemoteNotification.RecipientType.Single_Email_Address.toString().equalsIgnoreCase(originalRecipient))
        {
            if (!Pattern.compile("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$").matcher(recipient).matches())
            {
                throw new ParameterClientException(client.getText(I18n.error_notificationSchemes_invalidEmail,
                        CliUtils.quoteString(recipient)));
            }
            notificationJson.put("parameter", recipient);
        }
        if (RemoteNotification.RecipientType.User_Custom_Field_Value.toString().equalsIgnoreCase(originalRecipient) ||
                RemoteNotification.RecipientType.Group_Custom_Field_Value.toString().equalsIgnoreCase(originalRecipient))
        {
            FieldMeta customField = client.getFieldHelper().getCustomField(recipient, false, true);
            notificationJson.put("parameter", customField.getId());
        }

        // Scheme and event are resolved after the recipient, so a bad recipient is reported before
        // any scheme lookup; both lookups throw when not found.
        RemoteNotificationScheme remoteScheme = getNotificationScheme(scheme, false, true);
        RemoteEvent remoteEvent = client.getEventHelper().getRemoteEvent(event, true);
        JSONObject eventJson = new JSONObject();
        eventJson.put("id", remoteEvent.getIdString());
        notificationSchemeEventDetailJson.put("event", eventJson);

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setPostData(payload);
        try
        {
            // An invalid-request reply is rethrown as a RemoteRestException with the server's
            // text.
            helper.makeStandardRequest("/notificationscheme/" + remoteScheme.getIdString()
                    + "/notification");
            message = client.getText(I18n.completion_notificationSchemes_addTo, CliUtils.quoteString(recipientType),
                    CliUtils.quoteString(remoteScheme.getName()), remoteScheme.getIdString());
        }
        catch (RemoteInvalidRequestException e)
        {
            // A rejected request is raised as a remote error with the server's text.
            throw new RemoteRestException(e.getMessage());
        }

        return message;
    }

    /**
     * Adds one notification through the AddNotification admin form, then confirms it by re-reading
     * the scheme and searching for the new entry. The recipient value is posted under a field
     * named after the recipient type, alongside type, schemeId and the event.
     */
    public String addNotification(String scheme, String event, String recipientType, String recipient)
            throws ClientException, RemoteRestException
    {
        String message = null;
        Map<String, String> parameters = new HashMap<String, String>();

        String originalRecipient = RemoteNotification.RecipientType.getRecipientTypeFromDisplay(recipientType);
        if (StringUtils.isBlank(originalRecipient))
        {
            message = client
                    .getText(I18n.error_notificationSchemes_invalidType, CliUtils.quoteString(recipientType),
                            RemoteNotification.RecipientType.getRecipientTypeDisplayListAsString(", ", client.isCloud()));
            throw new ParameterClientException(message);
        }
        if (RemoteNotification.RecipientType.recipientTypeNeedValue(originalRecipient) &&
                StringUtils.isBlank(recipient))
        {
            message = client.getText(I18n.error_notificationSchemes_noValue, CliUtils.quoteString(recipientType));
            throw new ParameterClientException(message);
        }
        // valueOf needs originalRecipient to equal a RecipientType constant name exactly.
        switch (RemoteNotification.RecipientType.valueOf(originalRecipient))
        {
            case Single_User:
                RemoteUser remoteUser = client.getUserHelper().getRemoteUserInternal(recipient, false, true);
                parameters.put(RemoteNotification.RecipientType.Single_User.toString(), remoteUser.getUserKey());
                break;
            case Group_Dropdown:
                RemoteGroup remoteGroup = client.getUserHelper().getRemoteGroup(recipient, true);
                parameters.put(RemoteNotification.RecipientType.Group_Dropdown.toString(), remoteGroup.getName());
                break;
            case Project_Role:
                RemoteProjectRole remoteProjectRole = client.getProjectRoleHelper().getProjectRole(recipient, true);
                parameters.put(RemoteNotification.RecipientType.Project_Role.toString(),
                    remoteProjectRole.getIdString());
                break;
            case Single_Email_Address:
                // An email address recipient is rejected on cloud with the invalid-type message.
                if (client.isCloud())
                {
                    message = client
                            .getText(I18n.error_notificationSchemes_invalidType, CliUtils.quoteString(recipientType),
                                    RemoteNotification.RecipientType
                                            .getRecipientTypeDisplayListAsString(", ", client.isCloud()));
                    throw new ParameterClientException(message);
                }
                if (Pattern.compile("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$").matcher(recipient).matches())
                {
                    parameters.put(RemoteNotification.RecipientType.Single_Email_Address.toString(), recipient);
                }
                else
                {
                    throw new ParameterClientException(client.getText(I18n.error_notificationSchemes_invalidEmail,
                        CliUtils.quoteString(recipient)));
                }
                break;
            case User_Custom_Field_Value:
                FieldMeta customFieldUser = client.getFieldHelper().getCustomField(recipient, false, true);
                parameters.put(RemoteNotification.RecipientType.User_Custom_Field_Value.toString(),
                    customFieldUser.getId());
                break;
            case Group_Custom_Field_Value:
                FieldMeta customFieldGroup = client.getFieldHelper().getCustomField(recipient, false, true);
                parameters.put(RemoteNotification.RecipientType.Group_Custom_Field_Value.toString(),
                    customFieldGroup.getId());
                break;
        }
        RemoteNotificationScheme remoteScheme = getNotificationScheme(scheme, false, true);
        RemoteEvent remoteEvent = client.getEventHelper().getRemoteEvent(event, true);

        // The event is identified by its id outside cloud and by its cloud notification label on
        // cloud.
        if (!client.isCloud())
        {
            parameters.put("eventTypeIds", remoteEvent.getIdString());
        }
        else
        {
            parameters.put("selectedNotificationTypes", remoteEvent.getEventLabelForNotificationCloud());
        }
        parameters.put("schemeId", remoteScheme.getIdString());
        parameters.put("Add", "Add");
        parameters.put("type", originalRecipient);

        String request = "/secure/admin/AddNotification.jspa";
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setParameters(parameters);
        helper.makeRequest(request);

        // Only an AUI error on the returned page counts as failure here; success is then checked
        // by finding the notification.
        String errorData = CliUtils.getAuiErrorMessage(helper.getResponseData());
        if (errorData != null)
        {
            throw new RemoteRestException(errorData);
        }
        // Re-reads the scheme by id with details so its notification list includes the one just
        // added; this lookup doesn't throw.
        remoteScheme = getNotificationScheme(remoteScheme.getIdString(), true, false);
        List<RemoteNotification> list = getNotificationListInternal(remoteScheme, event, Integer.MAX_VALUE);
        // Searches all notifications of the event for one matching the recipient type and
        // recipient.
        RemoteNotification remoteNotification =
            RemoteNotification.findByRecipient(list, null, null, recipientType, recipient);
        if (remoteNotification != null)
        {
            remoteNotification.setReplacementVariables(client.getReplaceMap());
            message = client
                .getText(I18n.completion_notificationSchemes_addTo, CliUtils.quoteString(recipientType),
                    remoteNotification.getIdString(), CliUtils.quoteString(remoteScheme.getName()),
                    remoteScheme.getIdString());
        }
        else
        {
            // When no match is found, the not-found text is wrapped in the unexpected-error
            // message, which is returned rather than thrown.
            errorData = message = client.getText(I18n.error_notificationSchemes_ntfNotFound,
                CliUtils.quoteString(recipientType), CliUtils.quoteString(remoteScheme.getName()),
                remoteScheme.getIdString());
            message = client.getText(I18n.error_misc_unexpectedError, errorData);
        }

        return message;
    }

    /**
     * Lists schemes with their project keys, stores the list in the static cache, and hands it to
     * RunTrackingHelper, returning that helper's message.
     */
    public String runFromNotificationSchemeList(int limit, Pattern pattern) throws ClientException, RemoteRestException
    {
        List<RemoteNotificationScheme> list = getNotificationSchemeListServer(limit, pattern);
        // Set before the run so addProjectsForNotificationScheme, if called later in the process,
        // can take projects from this list instead of listing again.
        cachedListWithProjects = list;
        String message = (new RunTrackingHelper(client, true)).run(list);

        return message;
    }

    /**
     * Removes one notification from a scheme, chosen by id, or, when id is null or 0, by the event
     * and the recipient type's display name. Only the first match is removed.
     */
    public String removeNotification(String scheme, String event, String recipientType,
        Long id, boolean doContinue) throws ClientException, RemoteRestException
    {
        RemoteNotificationScheme remoteScheme = getNotificationScheme(scheme, true, true);
        Long notificationId = null;
        // Without an id both event and recipient type are required and the type name must be
        // known.
        if (id == null || id == 0L)
        {
            if (StringUtils.isBlank(event) || StringUtils.isBlank(recipientType))
            {
                String message = client.getText(I18n.error_notificationSchemes_ntfRequired);
                throw new ParameterClientException(message);
            }
            String originalRecipient = RemoteNotification.RecipientType.getRecipientTypeFromDisplay(recipientType);
            if (StringUtils.isBlank(originalRecipient))
            {
                String message = client
                        .getText(I18n.error_notificationSchemes_invalidType, CliUtils.quoteString(recipientType),
                                RemoteNotification.RecipientType
                                        .getRecipientTypeDisplayListAsString(", ", client.isCloud()));
                throw new ParameterClientException(message);
            }
        }
        // Walks every event of the scheme and each of its notifications, stopping at the first
        // match.
        for (Map.Entry<RemoteEvent, List<RemoteNotification>> entry : remoteScheme.getNotificationSchemeEvents()
                                                                                  .entrySet())
        {
            for (RemoteNotification remoteNotification : entry.getValue())
            {
                // The id test runs first for each notification; the event-and-type test below also
                // runs when an id is given and recipientType is set, so the first notification
                // meeting either test is taken.
                if (id != null && remoteNotification.getId().equals(id))
                {
                    notificationId = id;
                    break;
                }
                // The event may be given by name or id string, and the type is compared to the
                // notification's display text, all case-insensitively.
                if ((entry.getKey().getName().equalsIgnoreCase(event) || entry.getKey().getIdString().equalsIgnoreCase(event)) &&
                        recipientType != null && recipientType.equalsIgnoreCase(remoteNotification.getNotificationTypeDisplay()))
                {
                    notificationId = remoteNotification.getId();
                    break;
                }
            }
            if (notificationId != null)
            {
                break;
            }
        }
        String message;
        if (notificationId == null)
        {
            // The not-found message names the id when one was given, otherwise the quoted
            // recipient type.
            message = client.getText(I18n.error_notificationSchemes_ntfNotFound,
                    (id != null) ? id.toString() : CliUtils.quoteString(recipientType),
                    CliUtils.quoteString(remoteScheme.getName()), remoteScheme.getIdString());
            if (!doContinue)
            {
                throw new ClientException(message);
            }
            message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
        }
        else
        {
            // The found id is removed through the cloud REST call or the server form, each
            // returning its own completion message.
            message = client.isCloud() ? removeNotificationCloud(remoteScheme, notificationId, doContinue)
                                       : removeNotificationServer(remoteScheme, notificationId, doContinue);
        }

        return message;
    }

    /**
     * Sends a DELETE for the notification on the scheme's REST path; a not-found reply follows the
     * doContinue rule, throwing or returning the message with an ignore note.
     */
    public String removeNotificationCloud(RemoteScheme remoteScheme, Long notificationId, boolean doContinue)
            throws ClientException, RemoteRestException
    {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        String message;

        try
        {
            helper.makeStandardRequest("/notificationscheme/" + remoteScheme.getIdString()
                    + "/notification/" + notificationId);
            message = client.getText(I18n.completion_notificationSchemes_remove, notificationId.toString(),
                    CliUtils.quoteString(remoteScheme.getName()), remoteScheme.getIdString());
        }
        catch (RemoteResourceNotFoundException e)
        {
            message = client.getText(I18n.error_notificationSchemes_ntfNotFound, String.valueOf(notificationId),
                    CliUtils.quoteString(remoteScheme.getName()), remoteScheme.getIdString());
            if (!doContinue)
            {
                throw new ClientException(message);
            }
            message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
        }

        return message;
    }

    /**
     * Posts the delete-notification admin form with confirmed=true so the delete completes in one
     * request; an AUI error on the returned page is thrown as a RemoteRestException.
     */
    public String removeNotificationServer(RemoteScheme remoteScheme, Long notificationId, boolean doContinue)
        throws ClientException, RemoteRestException
    {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("schemeId", remoteScheme.getIdString());
        parameters.put("id",notificationId.toString());
        parameters.put("Delete","Delete");
        parameters.put("confirmed","true");

        String request = "/secure/admin/DeleteNotification.jspa";
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setParameters(parameters);
        helper.makeRequest(request);

        String errorData = CliUtils.getAuiErrorMessage(helper.getResponseData());
        if (errorData != null)
        {
            throw new RemoteRestException(errorData);
        }
        String message = client.getText(I18n.completion_notificationSchemes_remove, notificationId.toString(),
            CliUtils.quoteString(remoteScheme.getName()), remoteScheme.getIdString());

        return message;
    }

    /**
     * Lists notifications of a scheme, optionally for one event, as CSV rows with an optional
     * header, finished through standardFinishNew.
     */
    public String getNotificationList(String scheme, String event, int limit)
            throws ClientException, RemoteRestException
    {
        // Details are needed because notifications are only present when the scheme is fetched
        // with expand=all.
        RemoteNotificationScheme remoteScheme = getNotificationScheme(scheme, true, true);
        List<RemoteNotification> list = getNotificationListInternal(remoteScheme, event, limit);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend())
        {
            builder.append(client.getOutputFormatHeaderString(1, null));
            builder.append("\n");
        }
        for (RemoteNotification entry : list)
        {
            entry.appendCsv(builder);
            builder.append("\n");
        }

        // Finished
        String message = client.getText(I18n.completion_notifications_list, list.size());
        return client.standardFinishNew(message, (list.size() > 0), builder);
    }

    /**
     * Collects notifications of the scheme, from every event when event is blank or from events
     * whose id or name match case-insensitively, up to limit, then sorts the result by
     * notification id. The limit is applied in event-map order before sorting: with limit 2 and
     * events A (ids 9, 3) and B (id 1), 9 and 3 are taken and sorted to 3, 9, and id 1 is left
     * out.
     */
    public List<RemoteNotification> getNotificationListInternal(RemoteNotificationScheme remoteScheme,
        String event, int limit)
    {
        List<RemoteNotification> list = new ArrayList<RemoteNotification>();
        for (Map.Entry<RemoteEvent, List<RemoteNotification>> entry : remoteScheme.getNotificationSchemeEvents()
                                                                                  .entrySet())
        {
            RemoteEvent remoteEvent = entry.getKey();
            List<RemoteNotification> remoteNotifications = entry.getValue();
            if (StringUtils.isBlank(event) ||
                    remoteEvent.getIdString().equalsIgnoreCase(event) || remoteEvent.getName().equalsIgnoreCase(event))
            {
                for (RemoteNotification remoteNotification : remoteNotifications)
                {
                    // Each collected notification gets back-references to its scheme and event, so
                    // these objects are changed in place.
                    remoteNotification.setRemoteNotificationScheme(remoteScheme);
                    remoteNotification.setRemoteEvent(remoteEvent);
                    list.add(remoteNotification);
                    // Checked in both loops so collection stops mid-event once limit is reached.
                    if (list.size() >= limit)
                    {
                        break;
                    }
                }
            }
            if (list.size() >= limit)
            {
                break;
            }
        }
        // sort
        Collections.sort(list, (n1, n2) -> Long.compare(n1.getId(), n2.getId()));

        return list;
    }

    /**
     * Lists the scheme's notifications the same way as getNotificationList and hands them to
     * RunTrackingHelper, returning that helper's message.
     */
    public String runFromNotificationList(String scheme, String event, int limit) throws ClientException, RemoteRestException
    {
        RemoteNotificationScheme remoteScheme = getNotificationScheme(scheme, true, true);
        List<RemoteNotification> list = getNotificationListInternal(remoteScheme, event, limit);
        String message = (new RunTrackingHelper(client, true)).run(list);

        return message;
    }

}
