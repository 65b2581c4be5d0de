/*
 * Reads, creates, updates and deletes issue type screen schemes and their
 * issue-type-to-screen-scheme mappings, choosing between two back ends with client.isCloud(). The
 * cloud side talks to the /issuetypescreenscheme REST endpoints, paging 50 results at a time with
 * startAt until the response reports isLast. The server side gets lists through the config
 * management helper and looks up or creates single schemes by posting to or scraping the HTML
 * admin pages after a web sudo login. Public commands such as list, create, delete and association
 * changes first resolve a user-given id, name or "@default" to a numeric scheme id, then send one
 * request and return a localized completion or error message.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteConfigEntity;
import com.galdalin.jira.cli.objects.RemoteIssueType;
import com.galdalin.jira.cli.objects.RemoteIssueTypeScreenScheme;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.jira.cli.objects.RemoteScreenScheme;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class IssueTypeScreenSchemeHelper extends Helper {
    public IssueTypeScreenSchemeHelper(JiraClient client) {
        super(client);
    }

    public String getIssueTypeScreenSchemeList(int limit, Pattern pattern, int outputFormat) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The deleteEnabled option limits the output to schemes the server reports as deletable;
        // filtering happens after fetching, so the fetch below is not capped by the limit in that
        // case.
        boolean onlyDeleteEnabled = client.hasOption("deleteEnabled");
        // An output format above 1 is the only case that asks for the issue type to screen scheme
        // mappings, which costs three extra full listings on cloud.
        List<RemoteIssueTypeScreenScheme> list = getIssueTypeScreenSchemeList(onlyDeleteEnabled, true, outputFormat > 1, limit, pattern);
        StringBuilder b = new StringBuilder();
        // When appending to an existing file the header row is skipped so the file keeps a single
        // header at its top.
        if (!client.isExistingFileWithAppend()) {
            RemoteIssueTypeScreenScheme.appendCsvHeader(b, outputFormat);
            b.append("\n");
        }
        for (RemoteIssueTypeScreenScheme item : list) {
            item.appendCsv(b, outputFormat);
            b.append("\n");
        }
        String message = client.getText(I18n.completion_issueTypeScrnSchms_list, list.size());
        // The second argument tells the finisher whether any rows were produced, so an empty
        // result can be reported differently from a filled one.
        return client.standardFinishNew(message, list.size() > 0, b);
    }

    protected List<RemoteIssueTypeScreenScheme> getIssueTypeScreenSchemeList(boolean onlyDeleteEnabled, boolean populateProjects, boolean populateAssociation, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The server path ignores both populate flags, so server entries never carry associations.
        if (client.isCloud()) {
            return getIssueTypeScreenSchemeListCloud(onlyDeleteEnabled, populateProjects, populateAssociation, limit, pattern);
        }
        // With onlyDeleteEnabled the full list is fetched first, because capping it early could
        // cut out every deletable scheme: with limit 5 and the first five schemes not deletable, a
        // capped fetch would yield nothing.
        List<RemoteIssueTypeScreenScheme> list = getIssueTypeScreenSchemeListServer(onlyDeleteEnabled ? Integer.MAX_VALUE : limit, pattern);
        // Math.max guards Stream.limit, which throws IllegalArgumentException on a negative size;
        // a negative limit therefore gives an empty list here.
        return onlyDeleteEnabled ? list.stream().filter(RemoteIssueTypeScreenScheme::isDeleteEnabled).limit(Math.max(limit, 0)).collect(Collectors.toList()) : list;
    }

    protected List<RemoteIssueTypeScreenScheme> getIssueTypeScreenSchemeListCloud(boolean onlyDeleteEnabled, boolean populateProjects, boolean populateAssociation, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteIssueTypeScreenScheme> list = new ArrayList<>();

        // Fetch everything when filtering for deletable schemes, otherwise fetch only up to the
        // limit so no extra pages are requested.
        List<RemoteIssueTypeScreenScheme> schemeList = getIssueTypeScreenSchemeListCloud(onlyDeleteEnabled ? Integer.MAX_VALUE : limit, pattern);
        // if not only get the deletable then just get the limit
        if (onlyDeleteEnabled) {
            for (RemoteIssueTypeScreenScheme scheme : schemeList) {
                if (scheme.isDeleteEnabled()) {
                    list.add(scheme);
                    // Counting only kept entries means the limit applies to deletable schemes, not
                    // to scanned ones.
                    if (list.size() >= limit) {
                        break;
                    }
                }
            }
        } else {
            list.addAll(schemeList);
        }

        // Associations are filled in after the limit is applied, so only the returned schemes get
        // mapping lookups.
        if (populateAssociation) {
            populateIssueTypeScreenSchemeAssociation(list);
        }
        return list;
    }

    protected List<RemoteIssueTypeScreenScheme> getIssueTypeScreenSchemeListServer(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteIssueTypeScreenScheme> list = new ArrayList<>();
        // Limit and pattern are passed through unchanged; the config management helper does the
        // filtering for the server path.
        List<RemoteConfigEntity> remoteConfigEntities = client.getConfigManagementHelper().getIssueTypeScreenSchemeList(limit, pattern);
        for (RemoteConfigEntity remoteConfigEntity : remoteConfigEntities) {
            RemoteIssueTypeScreenScheme entry = new RemoteIssueTypeScreenScheme(remoteConfigEntity.getId(), remoteConfigEntity.getName(), remoteConfigEntity.getDescription());
            List<String> related = remoteConfigEntity.getRelatedList();
            // Each related value is treated as a project key and wrapped in a RemoteProject built
            // from that key alone, so only the key is known on these project objects.
            if (related != null && related.size() > 0) {
                List<RemoteProject> relatedProjects = related.stream().map(key -> new RemoteProject(key)).collect(Collectors.toList());
                entry.getProjects().addAll(relatedProjects);
            }
            list.add(entry);
        }
        return list;
    }

    protected RemoteIssueTypeScreenScheme getIssueTypeScreenSchemeServer(String idOrName, boolean needProjects) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteIssueTypeScreenScheme remoteIssueTypeScreenScheme = null;
        // The admin page needs an elevated web session, so web sudo login must happen before the
        // request.
        client.doWebSudoLogin();
        String request = "/secure/admin/ViewIssueTypeScreenSchemes.jspa";
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.makeRequest(request);
        String responseData = helper.getResponseData();
        // scrape scheme names and ids from the table rows of the admin page
        String regExString = "(?s)<tr.*?issue-type-screen-scheme-name=\"(.*?)\">.*?</tr>";
        String regExSubString = "(?s)ConfigureIssueTypeScreenScheme.*?id=(\\d+).*?>";
        String name = null;
        Long id = null;
        Matcher matcher = Pattern.compile(regExString).matcher(responseData);
        // Rows are scanned in page order and the loop stops at the first row whose name or id
        // matches, so an earlier row wins if two match.
        while (matcher.find()) {
            String detail = matcher.group(0).trim();
            name = matcher.group(1).trim();
            if (StringUtils.isNotBlank(name)) {
                Matcher subMatch = Pattern.compile(regExSubString).matcher(detail);
                if (subMatch.find()) {
                    // A non-numeric id group turns into null here rather than an exception.
                    id = CliUtils.getLong(subMatch.group(1), null);
                }
            }

            // The name comparison and the id comparison are both case-insensitive, so an input of
            // "10000" matches a row whose id is 10000 and "my scheme" matches "My Scheme".
            if (name != null && idOrName.equalsIgnoreCase(name) || (id != null && idOrName.equalsIgnoreCase(id.toString()))) {
                // The admin page gives no description, so the returned scheme carries null for it.
                remoteIssueTypeScreenScheme = new RemoteIssueTypeScreenScheme(id, name, null);
                break;
            }
        }

        return remoteIssueTypeScreenScheme;
    }

    protected List<RemoteIssueTypeScreenScheme> getIssueTypeScreenSchemeListCloud(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Without an id list or query string this lists every scheme, leaving filtering to the
        // pattern and limit.
        return getIssueTypeScreenSchemeListCloud(null, null, limit, pattern);
    }

    protected List<RemoteIssueTypeScreenScheme> getIssueTypeScreenSchemeListCloud(List<String> schemeIds, String partialSchemeName, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteIssueTypeScreenScheme> schemeList = new ArrayList<>();

        // Page size and step size share one value, so startAt runs 0, 50, 100 and so on.
        int maxResults = 50;
        int startAt = 0;
        boolean isLast = false;

        DefaultRequestHelper helper = client.getRequestHelper();
        String request = "/issuetypescreenscheme";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("maxResults", Integer.toString(maxResults));
        // Projects are expanded in each entry and results are sorted by name, so the limit keeps
        // the alphabetically first matches.
        parameters.put("expand", "projects");
        parameters.put("orderBy", "name");
        // Ids go straight into the request path as a query string built from the ids under the key
        // id, since the parameters map holds only one value per key.
        if (schemeIds != null && schemeIds.size() > 0) {
            String targetSchemeIds = CliUtils.generateAmpersandStringFromCollection(schemeIds, "id");
            request += "?" + targetSchemeIds;
        }
        // The queryString parameter lets the server narrow results by part of the name; the
        // pattern below still decides the exact match.
        if (StringUtils.isNotBlank(partialSchemeName)) {
            parameters.put("queryString", partialSchemeName);
        }
        // page through the results until the last page or the limit is reached
        while (!isLast) {
            // The same parameters map is reused each round, so only startAt changes between page
            // requests.
            parameters.put("startAt", Integer.toString(startAt));
            helper.setParameters(parameters);
            helper.makeStandardRequest(request);
            JSONObject json = JsonUtils.getJson(helper.getResponseData());
            isLast = JsonUtils.getBoolean(json, "isLast");
            JSONArray schemeArray = JsonUtils.getJsonArray(json, "values");
            if (schemeArray != null) {
                for (Object entry : schemeArray) {
                    RemoteIssueTypeScreenScheme scheme = new RemoteIssueTypeScreenScheme((JSONObject) entry);

                    // Pattern.matches needs the whole name to match, not just part of it.
                    if (pattern == null || pattern.matcher(scheme.getName()).matches()) {
                        schemeList.add(scheme);
                        // This break only leaves the entry loop; the check after it is what stops
                        // paging.
                        if (schemeList.size() >= limit) {
                            break;
                        }
                    }
                }
            }
            if (schemeList.size() >= limit) {
                break;
            }
            startAt += maxResults;
        }
        return schemeList;
    }

    public RemoteIssueTypeScreenScheme getIssueTypeScreenScheme(String scheme, boolean throwNotFoundException) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // A blank or "@default" argument stands for the default scheme and is looked up by the
        // DEFAULT_ISSUE_TYPE_SCREEN_SCHEME_ID constant.
        String idOrName = StringUtils.isBlank(scheme) || "@default".equalsIgnoreCase(scheme) ? RemoteIssueTypeScreenScheme.DEFAULT_ISSUE_TYPE_SCREEN_SCHEME_ID.toString() : scheme;
        RemoteIssueTypeScreenScheme remoteIssueTypeScreenScheme = null;
        if (client.isCloud()) {
            // An all-digit value is tried as an id first with a limit of one; a name made only of
            // digits still gets the name search below if no scheme has that id.
            if (NumberUtils.isDigits(idOrName)) {
                List<RemoteIssueTypeScreenScheme> schemeList = getIssueTypeScreenSchemeListCloud(Arrays.asList(idOrName), null,1, null);
                if (CollectionUtils.isNotEmpty(schemeList)) {
                    remoteIssueTypeScreenScheme = schemeList.get(0);
                }
            }
            // id is not a number or above did not find by id then
            if (remoteIssueTypeScreenScheme == null) {
                // The query string narrows the server result by name and the literal pattern then
                // demands an exact, case-sensitive full-name match: a query of "Scheme" may return
                // "Scheme A" and "Scheme", but only "Scheme" is kept.
                List<RemoteIssueTypeScreenScheme> schemeList = getIssueTypeScreenSchemeListCloud(null, idOrName, 1, Pattern.compile(idOrName, Pattern.LITERAL));
                if (CollectionUtils.isNotEmpty(schemeList)) {
                    remoteIssueTypeScreenScheme = schemeList.get(0);
                }
            }
        } else {
            // Server lookup scrapes the admin page; the needProjects flag is not used by that
            // method, so no project data comes back.
            remoteIssueTypeScreenScheme = getIssueTypeScreenSchemeServer(idOrName, false);
        }

        if (throwNotFoundException && remoteIssueTypeScreenScheme == null) {
            // The message quotes the caller's original argument, so a blank input shows as blank
            // rather than as the default id.
            throw new Exceptions.ClientException(client.getText(I18n.error_issueTypeScrnSchms_notFound, CliUtils.quoteString(scheme)));
        }
        return remoteIssueTypeScreenScheme;
    }

    public RemoteIssueTypeScreenScheme getIssueTypeScreenScheme(RemoteProject project) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteIssueTypeScreenScheme remoteIssueTypeScreenScheme = null;
        if (!client.isCloud()) {
            // Server lookup loads every scheme with its related project keys and returns the first
            // scheme that lists the given project.
            List<RemoteIssueTypeScreenScheme> schemes = getIssueTypeScreenSchemeListServer(Integer.MAX_VALUE, null);
            for (RemoteIssueTypeScreenScheme scheme : schemes) {
                List<RemoteProject> projects = scheme.getProjects();
                if (RemoteProject.exist(project, projects)) {
                    remoteIssueTypeScreenScheme = scheme;
                    break;
                }
            }
        } else {
            List<String> projectIds = Arrays.asList(project.getIdString());
            // Cloud lookup asks the association endpoint for the one project id and takes the
            // scheme of the first returned association.
            List<SchemeProjectAssociation> associations = getSchemeProjectAssociation(projectIds);
            if (associations.size() > 0) {
                remoteIssueTypeScreenScheme = associations.get(0).getScheme();
            }
        }
        return remoteIssueTypeScreenScheme;
    }

    protected List<SchemeProjectAssociation> getSchemeProjectAssociation(List<String> projectIds) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<SchemeProjectAssociation> list = new ArrayList<>();
        int maxResults = 50;

        DefaultRequestHelper helper = client.getRequestHelper();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("maxResults", Integer.toString(maxResults));
        String baseUrl = "/issuetypescreenscheme/project";

        // Project ids are sent in chunks of 50 per request to keep each request small; each chunk
        // is paged on its own.
        List<List<String>> chunkList = CliUtils.splitList(projectIds, maxResults);
        for (List<String> chunk : chunkList) {
            String url = baseUrl;
            if (chunk != null && chunk.size() > 0) {
                String appendix = CliUtils.generateAmpersandStringFromCollection(chunk, "projectId");
                if (appendix != null && appendix.length() > 0) {
                    url += "?" + appendix;
                }
            }

            // startAt is reset for every chunk, while the shared parameters map keeps maxResults
            // across all of them.
            int startAt = 0;
            boolean isLast = false;
            while (!isLast) {
                parameters.put("startAt", Integer.toString(startAt));
                helper.setParameters(parameters);
                helper.makeStandardRequest(url);
                JSONObject json = JsonUtils.getJson(helper.getResponseData());
                isLast = JsonUtils.getBoolean(json, "isLast");
                JSONArray objectList = JsonUtils.getJsonArray(json, "values");
                if (objectList != null) {
                    for (Object object : objectList) {
                        // Entries from all chunks and pages are collected into one list in the
                        // order they arrive.
                        SchemeProjectAssociation item = new SchemeProjectAssociation((JSONObject) object);
                        list.add(item);
                    }
                }
                startAt += maxResults;
            }
        }
        return list;
    }

    public String createIssueTypeScreenScheme(String name, String description, String screenScheme, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (client.isCloud()) {
            // Both create paths return a message and treat an "already exists" reply the same way,
            // ignoring it only when doContinue is set.
            return createIssueTypeScreenSchemeCloud(name, description, screenScheme, doContinue);
        } else {
            return createIssueTypeScreenSchemeServer(name, description, screenScheme, doContinue);
        }
    }

    public String createIssueTypeScreenSchemeCloud(String name, String description, String screenScheme, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String message;
        /*
        {
          "description": "some description",
          "issueTypeMappings": [
            {
              "issueTypeId": "default",
              "screenSchemeId": "10000"
            }
          ],
          "name": "Issue Type Screen Scheme 1"
        }
        */
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("description", description);

        // The screen scheme is resolved to its id before anything is sent, so an unknown screen
        // scheme stops the create before the POST.
        RemoteScreenScheme remoteScreenScheme = client.getScreenSchemeHelper().getRemoteScreenScheme(null, screenScheme, true);
        JSONObject issueTypeMapping = new JSONObject();
        // A new scheme is created with one mapping from the "default" issue type to the given
        // screen scheme; per-type mappings are added later through addAssociation.
        issueTypeMapping.put("issueTypeId", "default");
        issueTypeMapping.put("screenSchemeId", remoteScreenScheme.getIdString());
        JSONArray mappingArray = new JSONArray();
        mappingArray.add(issueTypeMapping);
        json.put("issueTypeMappings", mappingArray);

        try {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setRequestType(DefaultRequestHelper.RequestType.POST);
            helper.setPostData(json);
            helper.makeStandardRequest("/issuetypescreenscheme");
            // The new scheme's id is read from the "id" field of the POST response.
            Long schemeId = JsonUtils.getLong(helper.getResponseJson(), "id");
            RemoteIssueTypeScreenScheme remoteIssueTypeScreenScheme = new RemoteIssueTypeScreenScheme(schemeId, name, description);
            remoteIssueTypeScreenScheme.setReplacementVariables(client.getReplaceMap());
            message = client.getText(I18n.completion_issueTypeScrnSchms_create, CliUtils.quoteString(name), schemeId.toString());
        } catch (Exceptions.RemoteInvalidRequestException e) {
            // an invalid request that says so is treated as the scheme already existing
            if (!StringUtils.contains(e.getMessage(), "already exists")) {
                throw e;
            }
            message = client.getText(I18n.error_issueTypeScrnSchms_alreadyExists, CliUtils.quoteString(name));
            if (!doContinue) {
                throw new Exceptions.ClientException(message);
            }
            // With doContinue the duplicate is reported as ignored and the command goes on instead
            // of failing.
            message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
        }
        return message;
    }

    public String createIssueTypeScreenSchemeServer(String name, String description, String screenScheme, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String message = null;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("schemeName", name);
        // The description field is left out of the form entirely when blank.
        if (StringUtils.isNotBlank(description)) {
            parameters.put("schemeDescription", description);
        }
        RemoteScreenScheme remoteScreenScheme = client.getScreenSchemeHelper().getRemoteScreenScheme(null, screenScheme, true);
        parameters.put("fieldScreenSchemeId", remoteScreenScheme.getIdString());
        // The Add parameter carries the same name and value the admin form's submit button would
        // send.
        parameters.put("Add", "Add");

        client.doWebSudoLogin();
        String request = "/secure/admin/AddIssueTypeScreenScheme.jspa";
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setParameters(parameters);
        helper.makeRequest(request);
        String response = helper.getResponseData();

        // Failures come back as an error block in the returned HTML page rather than as an HTTP
        // error, so the page is checked for that block.
        String errorData = CliUtils.getAuiErrorMessage(response);
        if (errorData != null) {
            if (errorData.contains("already exists")) {
                message = client.getText(I18n.error_issueTypeScrnSchms_alreadyExists, CliUtils.quoteString(name));
                if (!doContinue) {
                    throw new Exceptions.ClientException(message);
                }
                message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
            } else {
                // Any error other than a duplicate name is raised as a remote error carrying the
                // page's message text.
                throw new Exceptions.RemoteRestException(errorData);
            }
        } else {
            // After a successful add the final response URL holds the new id as a query parameter,
            // for example "...?id=10100" gives 10100; a missing or non-numeric value becomes 0.
            String idString = CliUtils.getQueryParam(helper.getResponseUrl(), "id");
            Long schemeId = CliUtils.getLong(idString, 0L);
            RemoteIssueTypeScreenScheme remoteIssueTypeScreenScheme = new RemoteIssueTypeScreenScheme(schemeId, name, description);
            remoteIssueTypeScreenScheme.setReplacementVariables(client.getReplaceMap());
            message = client.getText(I18n.completion_issueTypeScrnSchms_create, CliUtils.quoteString(name), schemeId.toString());
        }
        return message;
    }

    public String updateIssueTypeScreenScheme(Long id, String issueTypeScreenScheme, String name, String description) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Passing true makes an unknown scheme fail here, before any update request is sent.
        Long schemeId = getIssueTypeScreenSchemeId(id, issueTypeScreenScheme, true);

        JSONObject json = new JSONObject();
        // Only a non-blank name is sent, so the name is kept when none is given.
        if (StringUtils.isNotBlank(name)) {
            json.put("name", name);
        }
        // The description is sent whenever it is non-null, so an empty string clears it while null
        // leaves it alone.
        if (description != null) {
            json.put("description", description);
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setPostData(json);
        helper.makeStandardRequest("/issuetypescreenscheme/" + schemeId);
        return client.getText(I18n.completion_issueTypeScrnSchms_update, schemeId.toString());
    }

    public String deleteIssueTypeScreenScheme(Long id, String issueTypeScreenScheme, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String message;
        // Passing false lets a missing scheme come back as null so doContinue can decide below
        // whether to fail.
        Long schemeId = getIssueTypeScreenSchemeId(id, issueTypeScreenScheme, false);
        if (schemeId == null) {
            // The message names whatever the caller gave: the numeric id if present, otherwise the
            // name text.
            message = client.getText(I18n.error_issueTypeScrnSchms_notFound, id == null ? issueTypeScreenScheme : id.toString());
            if (!doContinue) {
                throw new Exceptions.ClientException(message);
            }
            message += client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
        } else {
            if (client.isCloud()) {
                message = deleteIssueTypeScreenSchemeCloud(schemeId, doContinue);
            } else {
                // Server deletes go through the config management helper with this helper's entity
                // type and the resolved id.
                message = client.getConfigManagementHelper().deleteEntity(ConfigManagementHelper.TYPE.ISSUE_TYPE_SCREEN_SCHEME, schemeId, doContinue, false);
            }
        }
        return message;
    }

    protected String deleteIssueTypeScreenSchemeCloud(Long id, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        String message = null;
        try {
            helper.makeStandardRequest("/issuetypescreenscheme/" + id);
            message = client.getText(I18n.completion_issueTypeScrnSchms_delete, id.toString());
        } catch (Exceptions.RemoteResourceNotFoundException e) {
            if (!doContinue) {
                throw e;
            }
            message = e.getMessage() + client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
        }
        return message;
    }

    public String runFromIssueTypeScreenSchemeList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        boolean onlyDeleteEnabled = client.hasOption("deleteEnabled");
        // Schemes are fetched without projects or mappings, since the run tracker only needs the
        // listed entries.
        List<RemoteIssueTypeScreenScheme> list = getIssueTypeScreenSchemeList(onlyDeleteEnabled, false, false, limit, pattern);
        String message = new RunTrackingHelper(client, true).run(list);
        return message;
    }

    public String addAssociation(String issueTypeScreenScheme, String screenScheme, String issueType) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Both ids must resolve; the true flags make an unknown issue type screen scheme or screen
        // scheme stop the command before the request.
        Long schemeId = getIssueTypeScreenSchemeId(null, issueTypeScreenScheme, true);
        Long screenSchemeId = client.getScreenSchemeHelper().getScreenSchemeId(null, screenScheme, true);

        JSONObject payload = new JSONObject();

        boolean isDefault = false;
        // With a blank issue type the payload holds only screenSchemeId and is sent to the
        // mapping/default path, so for scheme 10001 the request is
        // "/issuetypescreenscheme/10001/mapping/default".
        if (StringUtils.isBlank(issueType)) {
            // no issue type means the default mapping is set
            payload.put("screenSchemeId", screenSchemeId.toString());
            isDefault = true;
        } else {
            // A named issue type becomes a single entry in issueTypeMappings and is sent to the
            // plain mapping path.
            RemoteIssueType remoteIssueType = client.getIssueTypeHelper().getIssueType(issueType, null);
            JSONObject issueTypeMapping = new JSONObject();
            issueTypeMapping.put("issueTypeId", remoteIssueType.getIdString());
            issueTypeMapping.put("screenSchemeId", screenSchemeId.toString());
            JSONArray mappingArray = new JSONArray();
            mappingArray.add(issueTypeMapping);
            payload.put("issueTypeMappings", mappingArray);
        }

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setPostData(payload);
        helper.makeStandardRequest("/issuetypescreenscheme/" + schemeId + "/mapping" + (isDefault ? "/default" : ""));

        // The message quotes the scheme argument as given, not the resolved id.
        String message = client.getText(I18n.completion_issueTypeScrnSchms_addMap, CliUtils.quoteString(issueTypeScreenScheme));
        return message;
    }

    public String removeAssociation(String issueTypeScreenScheme, String issueType) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Long schemeId = getIssueTypeScreenSchemeId(null, issueTypeScreenScheme, true);
        // The issue type argument is a comma separated list that may use single quotes, so several
        // mappings can be removed in one request.
        List<String> issueTypeList = CsvUtilities.csvDataAsListWithSingleQuote(issueType);
        Set<String> issueTypeIdList = new HashSet<>();
        // All issue types are loaded once and each entry is matched against them by name or id
        // ignoring case.
        List<RemoteIssueType> remoteIssueTypes = client.getIssueTypeHelper().getIssueTypeList(null, false);
        for (String entry : issueTypeList) {
            RemoteIssueType remoteIssueType = RemoteIssueType.findByNameOrIdIgnoreCase(entry, remoteIssueTypes);
            if (remoteIssueType == null) {
                // Any unknown entry aborts the whole removal before any request is made.
                throw new Exceptions.ClientException(client.getIssueTypeHelper().getIssueTypeNotFoundMessage(CliUtils.quoteString(entry)));
            }
            // A set keeps ids unique, so "Bug,bug" sends the Bug id only once.
            issueTypeIdList.add(remoteIssueType.getIdString());
        }

        JSONObject payload = new JSONObject();
        payload.put("issueTypeIds", issueTypeIdList);

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(payload);
        helper.makeStandardRequest("/issuetypescreenscheme/" + schemeId + "/mapping/remove");

        String message = client.getText(I18n.completion_issueTypeScrnSchms_removeMap, CliUtils.quoteString(issueTypeScreenScheme));
        return message;
    }

    protected Long getIssueTypeScreenSchemeId(Long id, String issueTypeScreenScheme, boolean throwException) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Long schemeId = null;
        // An explicit id is trusted as given and not checked against the server.
        if (id != null) {
            schemeId = id;
        } else if ("@default".equalsIgnoreCase(issueTypeScreenScheme)) {
            schemeId = RemoteIssueTypeScreenScheme.DEFAULT_ISSUE_TYPE_SCREEN_SCHEME_ID;
        } else {
            // Any other value needs a full scheme listing to resolve by name or id.
            RemoteIssueTypeScreenScheme remoteIssueTypeScreenScheme = getRemoteIssueTypeScreenScheme(id, issueTypeScreenScheme, throwException);
            if (remoteIssueTypeScreenScheme != null) {
                schemeId = remoteIssueTypeScreenScheme.getId();
            }
        }
        return schemeId;
    }

    protected RemoteIssueTypeScreenScheme getRemoteIssueTypeScreenScheme(Long id, String issueTypeScreenScheme, boolean throwException) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Every scheme is fetched without projects or mappings, so this costs one full listing per
        // lookup.
        List<RemoteIssueTypeScreenScheme> list = getIssueTypeScreenSchemeList(false, false, false, Integer.MAX_VALUE, null);
        // A non-null id overrides the text argument, and "@default" is then turned into the
        // default id before matching.
        issueTypeScreenScheme = id != null ? id.toString() : issueTypeScreenScheme;
        if ("@default".equalsIgnoreCase(issueTypeScreenScheme)) {
            issueTypeScreenScheme = RemoteIssueTypeScreenScheme.DEFAULT_ISSUE_TYPE_SCREEN_SCHEME_ID.toString();
        }
        RemoteIssueTypeScreenScheme remoteIssueTypeScreenScheme = RemoteIssueTypeScreenScheme.findByNameOrId(issueTypeScreenScheme, list);
        if (remoteIssueTypeScreenScheme == null && throwException) {
            throw new Exceptions.ClientException(client.getText(I18n.error_issueTypeScrnSchms_notFound, issueTypeScreenScheme));
        }
        return remoteIssueTypeScreenScheme;
    }

    protected void populateIssueTypeScreenSchemeAssociation(List<RemoteIssueTypeScreenScheme> schemes) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // All mappings, screen schemes and issue types are fetched in full, then indexed by their
        // id strings so each mapping is resolved with map lookups.
        List<SchemeAssociation> mappings = getIssueTypeScreenSchemeAssociation();
        List<RemoteScreenScheme> screenSchemes = client.getScreenSchemeHelper().getScreenSchemeList(false, false, Integer.MAX_VALUE, null);
        List<RemoteIssueType> issueTypes = client.getIssueTypeHelper().getIssueTypeList(null, false);

        Map<String, RemoteIssueTypeScreenScheme> schemeMapping = new HashMap<>();
        schemes.forEach(s -> schemeMapping.put(s.getIdString(), s));
        Map<String, RemoteScreenScheme> screenSchemeMapping = new HashMap<>();
        screenSchemes.forEach(ss -> screenSchemeMapping.put(ss.getIdString(), ss));
        Map<String, RemoteIssueType> issueTypeMapping = new HashMap<>();
        issueTypes.forEach(i -> issueTypeMapping.put(i.getIdString(), i));

        for (SchemeAssociation association : mappings) {
            // Mappings for schemes outside the given list are skipped, so only the passed schemes
            // are changed.
            if (schemeMapping.containsKey(association.getIssueTypeScreenSchemeId())) {
                RemoteIssueTypeScreenScheme scheme = schemeMapping.get(association.getIssueTypeScreenSchemeId());
                RemoteIssueType issueTypeEntry = issueTypeMapping.get(association.getIssueTypeId());
                RemoteScreenScheme screenSchemeEntry = screenSchemeMapping.get(association.getScreenSchemeId());
                // A mapping whose screen scheme id is unknown is dropped.
                if (screenSchemeEntry != null) {
                    if (issueTypeEntry != null) {
                        // Associations are stored by issue type name with the screen scheme name
                        // as value; a later mapping for the same issue type name overwrites an
                        // earlier one.
                        scheme.getAssociations().put(issueTypeEntry.getName(), screenSchemeEntry.getName());
                    } else {
                        // it can be default as well
                        if ("default".equalsIgnoreCase(association.getIssueTypeId())) {
                            scheme.getAssociations().put("default", screenSchemeEntry.getName());
                        }
                    }

                }
            }
        }
    }

    protected List<SchemeAssociation> getIssueTypeScreenSchemeAssociation() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<SchemeAssociation> list = new ArrayList<>();
        int maxResults = 50;
        int startAt = 0;
        boolean isLast = false;

        DefaultRequestHelper helper = client.getRequestHelper();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("maxResults", Integer.toString(maxResults));
        // This endpoint returns the mappings of every scheme, and the loop pages until isLast is
        // reported.
        String url = "issuetypescreenscheme/mapping";

        while (!isLast) {
            parameters.put("startAt", Integer.toString(startAt));
            helper.setParameters(parameters);
            helper.makeStandardRequest(url);
            JSONObject json = JsonUtils.getJson(helper.getResponseData());
            isLast = JsonUtils.getBoolean(json, "isLast");
            JSONArray objectList = JsonUtils.getJsonArray(json, "values");
            if (objectList != null) {
                for (Object object : objectList) {
                    SchemeAssociation mapping = new SchemeAssociation((JSONObject) object);
                    list.add(mapping);
                }
            }
            startAt += maxResults;
        }
        return list;
    }

    /**
     * Wraps one row from the project association endpoint: the scheme assigned to one or more
     * projects and those project ids.
     */
    class SchemeProjectAssociation {
        private RemoteIssueTypeScreenScheme scheme;
        private List<String> projectIds;

        public SchemeProjectAssociation(JSONObject json) {
            JSONObject schemeJson = JsonUtils.getJson(json, "issueTypeScreenScheme");
            // The scheme stays null if the row has no issueTypeScreenScheme object.
            if (schemeJson != null) {
                scheme = new RemoteIssueTypeScreenScheme(schemeJson);
            }
            JSONArray ids = JsonUtils.getJsonArray(json, "projectIds");
            projectIds = new ArrayList<>();
            // Each project id is cast to String, so the projectIds array is expected to hold
            // strings.
            for (Object id : ids) {
                projectIds.add((String) id);
            }
        }

        public RemoteIssueTypeScreenScheme getScheme() {
            return scheme;
        }

        public List<String> getProjectIds() {
            return projectIds;
        }
    }

    /**
     * Wraps one mapping row: which screen scheme an issue type uses within one issue type screen
     * scheme, with every id held as a string.
     */
    class SchemeAssociation {
        private String issueTypeScreenSchemeId;
        private String issueTypeId;
        private String screenSchemeId;

        public SchemeAssociation(JSONObject json) {
            // Missing keys leave the fields null, which the lookups in
            // populateIssueTypeScreenSchemeAssociation then treat as no match.
            issueTypeScreenSchemeId = JsonUtils.getStringOrNull(json, "issueTypeScreenSchemeId");
            issueTypeId = JsonUtils.getStringOrNull(json, "issueTypeId");
            screenSchemeId = JsonUtils.getStringOrNull(json, "screenSchemeId");
        }

        public String getIssueTypeScreenSchemeId() {
            return issueTypeScreenSchemeId;
        }

        public String getScreenSchemeId() {
            return screenSchemeId;
        }

        public String getIssueTypeId() {
            return issueTypeId;
        }
    }
}
