/*
 * Manages Jira issue type schemes through the client's request helpers: listing them, finding one
 * by name or id, creating, updating and deleting them, and linking them to projects. Most
 * operations branch on client.isCloud(). Cloud calls are paged 50 at a time, while server calls
 * first do a websudo login and get the whole list in one response. getIssueTypeSchemeListInternal
 * is the shared fetch path behind lookups, listings and association code. A static cache filled by
 * runFromIssueTypeSchemeList lets later getIssueTypeScheme calls skip the remote call, and the
 * shared request helper has its type, parameters and post data set before each request.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteConfigEntity;
import com.galdalin.jira.cli.objects.RemoteIssueType;
import com.galdalin.jira.cli.objects.RemoteIssueTypeScheme;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Extends Helper, which supplies the client field that every method here uses for options, the
 * replace map and requests.
 */
public class IssueTypeSchemeHelper extends Helper {
    /**
     * Page size sent as maxResults to cloud endpoints, and also the step added to startAt after
     * each page, so the two must stay equal.
     */
    protected static final int MAX_RESULTS = 50;
    protected static final String DEFAULT_ISSUE_TYPE_SCHEME_ID = "10000";
    /**
     * Static, so every helper instance shares it. Only runFromIssueTypeSchemeList assigns it, and
     * it stays until the next such run replaces it.
     */
    private static List<RemoteIssueTypeScheme> cachedIssueTypeSchemeList;

    public IssueTypeSchemeHelper(JiraClient jiraClient) {
        super(jiraClient);
    }

    /**
     * Fetches the schemes with details off, keeping only delete-enabled ones when the
     * deleteEnabled option is set. It caches the result and passes the list to RunTrackingHelper
     * for per-item processing.
     */
    public String runFromIssueTypeSchemeList(int maxResults, Pattern filterPattern) throws ClientException, RemoteRestException {
        boolean onlyDeleteEnabled = client.hasOption("deleteEnabled");
        List<RemoteIssueTypeScheme> issueTypeSchemeList = getIssueTypeSchemeListInternal(onlyDeleteEnabled, false, maxResults, filterPattern);
        // Replaces any earlier cache, including one that carried issue types, so later lookups see
        // only this run's filtered list.
        IssueTypeSchemeHelper.cachedIssueTypeSchemeList = issueTypeSchemeList;

        return new RunTrackingHelper(client, true).run(issueTypeSchemeList);
    }

    /**
     * Resolves the scheme with its issue types, throwing if it is not found, adds server-side
     * project associations, and prints the formatted details.
     */
    public String getIssueTypeScheme(String nameOrId) throws ClientException, RemoteRestException {
        RemoteIssueTypeScheme issueTypeScheme = getIssueTypeScheme(nameOrId, true, true);

        // for server the associated projects are retrieved separately
        if (!client.isCloud()) {
            issueTypeScheme.setProjectList(getAssociationsServer(issueTypeScheme));
        }

        // Used to store scheme name for templates
        client.getReplaceMap().put("scheme", issueTypeScheme.getName());
        client.getReplaceMap().put("schemeId", issueTypeScheme.getIdString());

        StringBuilder sb = new StringBuilder();
        issueTypeScheme.appendFormattedOutput(sb, 0);

        return client.standardFinishNew("Issue type scheme details for " + issueTypeScheme.getName(), sb);
    }

    /**
     * Lookup order: normalise default aliases, try the static cache, then ask the remote by id
     * when the value is all digits, and fall back to an exact name match. Returns null only when
     * nothing matched and throwExceptionIfNotFound is false.
     */
    public RemoteIssueTypeScheme getIssueTypeScheme(String nameOrId, boolean includeIssueTypes, boolean throwExceptionIfNotFound) throws ClientException, RemoteRestException {
        RemoteIssueTypeScheme issueTypeScheme = null;

        // For example, blank, "@DEFAULT" and any value whose CliUtils.getLong result prints as
        // "10000" all become "10000". Other text stays as given.
        if (StringUtils.isBlank(nameOrId) || nameOrId.equalsIgnoreCase("@default") || CliUtils.getLong(nameOrId, 0L).toString().equals(DEFAULT_ISSUE_TYPE_SCHEME_ID)) {
            nameOrId = DEFAULT_ISSUE_TYPE_SCHEME_ID;
        }

        // The cache is used only when it is non-empty and, if issue types are wanted, its first
        // entry has an issue type set. That first entry stands for the whole list.
        if (CollectionUtils.isNotEmpty(cachedIssueTypeSchemeList) && (!includeIssueTypes || cachedIssueTypeSchemeList.get(0).getIssueTypeSet() != null)) {
            issueTypeScheme = IdNameEntity.findByNameIgnoreCase(nameOrId, cachedIssueTypeSchemeList);
        }

        if (issueTypeScheme == null) {
            if (client.isCloud()) {
                List<RemoteIssueTypeScheme> remoteIssueTypeSchemeList = null;

                // NumberUtils.isDigits is false for empty or signed input, so "-5" or "ABC" skips
                // the id query and goes straight to the name search.
                if (NumberUtils.isDigits(nameOrId)) {
                    // Asks for at most one result filtered by this id. No pattern is applied, so
                    // whatever the id-filtered page returns first is taken.
                    remoteIssueTypeSchemeList = getIssueTypeSchemeListInternal(Arrays.asList(nameOrId), null, false, includeIssueTypes, 1, null);

                    if (remoteIssueTypeSchemeList != null && remoteIssueTypeSchemeList.size() > 0) {
                        issueTypeScheme = remoteIssueTypeSchemeList.get(0);
                    }
                }

                // The name fallback runs even after a failed id query, so a scheme whose name is
                // all digits can still be found.
                if (issueTypeScheme == null) {
                    // queryString narrows the search on the remote side. The LITERAL pattern then
                    // needs a full, case-sensitive match on the name, so "Bug" does not match "Bug
                    // scheme". With maxResults 1, the search stops at the first hit.
                    remoteIssueTypeSchemeList = getIssueTypeSchemeListInternal(null, nameOrId,
                            false, includeIssueTypes, 1, Pattern.compile(nameOrId, Pattern.LITERAL));

                    if (remoteIssueTypeSchemeList != null && remoteIssueTypeSchemeList.size() > 0) {
                        issueTypeScheme = remoteIssueTypeSchemeList.get(0);
                    }
                }
            } else {
                // A numeric value is first tried as a server id. If that fails, the name search
                // below runs.
                if (NumberUtils.isDigits(nameOrId)) {
                    issueTypeScheme = getIssueTypeSchemeByIdServer(nameOrId, includeIssueTypes);
                }

                if (issueTypeScheme == null) {
                    // The server returns every scheme in one response, so the literal pattern
                    // alone picks the exact name from the full list.
                    List<RemoteIssueTypeScheme> remoteIssueTypeSchemeList = getIssueTypeSchemeListInternal(null, null,
                            false, includeIssueTypes, 1, Pattern.compile(nameOrId, Pattern.LITERAL));

                    if (remoteIssueTypeSchemeList != null && remoteIssueTypeSchemeList.size() > 0) {
                        issueTypeScheme = remoteIssueTypeSchemeList.get(0);
                    }
                }
            }
        }

        // The message quotes the normalised value, so a blank input reports scheme "10000".
        if (issueTypeScheme == null && throwExceptionIfNotFound) {
            throw new NotDefinedException(getSchemeNotFoundMessage(nameOrId));
        }

        return issueTypeScheme;
    }

    /**
     * Unlike getIssueTypeScheme, this skips the cache and the default-alias mapping and never
     * falls back to a name search.
     */
    public RemoteIssueTypeScheme getIssueTypeSchemeById(String id, boolean includeIssueTypes) throws ClientException, RemoteRestException {
        RemoteIssueTypeScheme issueTypeScheme = null;

        if (client.isCloud()) {
            List<String> ids = Arrays.asList(id.toString());
            // Integer.MAX_VALUE lets the paged fetch run until the cloud reports its last page.
            List<RemoteIssueTypeScheme> remoteIssueTypeSchemeList = getIssueTypeSchemeListInternal(ids, null,
                    false, includeIssueTypes, Integer.MAX_VALUE, null);

            if (remoteIssueTypeSchemeList != null && remoteIssueTypeSchemeList.size() > 0) {
                issueTypeScheme = remoteIssueTypeSchemeList.get(0);
            }
        } else {
            issueTypeScheme = getIssueTypeSchemeByIdServer(id, includeIssueTypes);
        }

        return issueTypeScheme;
    }

    /**
     * Reads one scheme from /issuetypescheme/{id}. The default issue type and issue types are
     * expanded only for server requests that ask for them.
     */
    public RemoteIssueTypeScheme getIssueTypeSchemeByIdServer(String id, boolean includeIssueTypes) throws ClientException, RemoteRestException {
        RemoteIssueTypeScheme remoteIssueTypeScheme = null;
        Map<String, String> parameters = new HashMap<>();

        if (!client.isCloud() && includeIssueTypes) {
            parameters.put("expand", "defaultIssueType,issueTypes");
        }

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // Parameters are always set, even when empty, so values left on the shared helper by an
        // earlier call do not leak into this request.
        requestHelper.setParameters(parameters);
        requestHelper.makeStandardRequest("/issuetypescheme/" + id);
        remoteIssueTypeScheme = new RemoteIssueTypeScheme(requestHelper.getResponseJson());

        return remoteIssueTypeScheme;
    }

    /**
     * Shared not-found text, also used by deleteIssueTypeScheme when it suppresses the error and
     * appends " Ignore.".
     */
    protected String getSchemeNotFoundMessage(String name) {
        return "Issue type scheme " + CliUtils.quoteString(name) + " not found.";
    }

    /**
     * Resolves the default issue type and issue type list from user input, then creates the scheme
     * or updates it by name. Returns a summary message rather than the scheme.
     */
    public String createOrUpdateIssueTypeScheme(String name, String newName, String description, String defaultIssueTypeNameOrId
            , String issueTypeNameOrIds, boolean createMode) throws ClientException, RemoteRestException {
        RemoteIssueTypeScheme remoteIssueTypeScheme;
        RemoteIssueType defaultIssueType = StringUtils.isBlank(defaultIssueTypeNameOrId) ? null : client.getIssueTypeHelper().getIssueType(defaultIssueTypeNameOrId, null);
        // A null list string keeps issueTypeSet null, which on update means the scheme's current
        // issue types are kept.
        Set<RemoteIssueType> issueTypeSet = issueTypeNameOrIds == null ? null : client.getIssueTypeHelper().getIssueTypeSetFromString(issueTypeNameOrIds);

        if (createMode) {
            remoteIssueTypeScheme = createOrUpdateIssueTypeScheme(null, name, description, defaultIssueType, issueTypeSet);
        } else {
            // Update mode needs the existing scheme with issue types, both for its id and for its
            // current list.
            remoteIssueTypeScheme = getIssueTypeScheme(name, true, true);

            if (issueTypeSet == null) {
                issueTypeSet = remoteIssueTypeScheme.getIssueTypeSet();
            }

            // A blank newName keeps the current name, because the PUT body always carries a name.
            remoteIssueTypeScheme = createOrUpdateIssueTypeScheme(remoteIssueTypeScheme.getIdString(),
                    StringUtils.isBlank(newName) ? remoteIssueTypeScheme.getName() : newName,
                    description, defaultIssueType, issueTypeSet);
        }

        // Exposes the resulting scheme's values through the client's replace map for later
        // template substitution.
        remoteIssueTypeScheme.setReplacementVariables(client.getReplaceMap());

        // The server message includes the issue type count from the returned scheme. The cloud
        // message leaves it out.
        String updateMessage = "Issue type scheme " + CliUtils.quoteString(remoteIssueTypeScheme.getName())
                + (createMode ? " created with id " + remoteIssueTypeScheme.getIdString() : " updated")
                + (client.isCloud() ? "." : " and " + remoteIssueTypeScheme.getIssueTypeSet().size() + " issue types.");

        return updateMessage;
    }

    /**
     * A null id means create (POST to /issuetypescheme), otherwise update (PUT to
     * /issuetypescheme/{id}). The same body carries name, description, the optional default issue
     * type id and, where allowed, the issue type ids.
     */
    protected RemoteIssueTypeScheme createOrUpdateIssueTypeScheme(String id, String name, String description
            , RemoteIssueType defaultIssueType, Set<RemoteIssueType> issueTypeSet) throws ClientException, RemoteRestException {
        RemoteIssueTypeScheme remoteIssueTypeScheme;

        // Admin endpoints need a websudo session before the write request.
        client.doWebSudoLogin();

        boolean createMode = id == null;

        JSONObject postData = new JSONObject();
        postData.put("name", name);
        postData.put("description", description);

        if (defaultIssueType != null) {
            postData.put("defaultIssueTypeId", defaultIssueType.getIdString());
            // Adding the default to the set ensures it is among the submitted issue type ids. For
            // example, default Bug with set {Task} sends ids for Task and Bug.
            issueTypeSet.add(defaultIssueType); // the default issue type is always part of the list
        }

        // on cloud the issue type list is only sent on create
        if (!client.isCloud() || createMode) {
            postData.put("issueTypeIds", RemoteIssueTypeScheme.getIdList(issueTypeSet));
        }

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(createMode ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.PUT);
        requestHelper.setPostData(postData);
        requestHelper.makeStandardRequest("/issuetypescheme" + (createMode ? "" : "/" + id));

        // On cloud the scheme is fetched again by id, taken from the issueTypeSchemeId field of a
        // create response or the given id for an update. On server the response body itself is
        // parsed.
        if (client.isCloud()) {
            remoteIssueTypeScheme = getIssueTypeScheme(createMode ? JsonUtils.getString(requestHelper.getResponseJson(), "issueTypeSchemeId") : id, false, true);
        } else {
            remoteIssueTypeScheme = new RemoteIssueTypeScheme(requestHelper.getResponseJson());
        }

        return remoteIssueTypeScheme;
    }

    /**
     * Deletes by id or name. When suppressExceptions is true, a missing scheme turns into a
     * message instead of an error. Other exceptions always propagate.
     */
    public String deleteIssueTypeScheme(Long id, String nameOrId, boolean suppressExceptions) throws ClientException, RemoteRestException {
        String ret;

        try {
            // The cloud id path deletes directly without a lookup, so the message cannot include
            // the scheme name.
            if (id != null && client.isCloud()) {
                deleteIssueTypeScheme(id);
                ret = "Issue type scheme  with id " + id + " successfully deleted.";
            } else {
                // The lookup throws NotDefinedException when the scheme is missing, which the
                // catch below handles.
                RemoteIssueTypeScheme remoteIssueTypeScheme = getIssueTypeScheme(id == null ? nameOrId : id.toString(), false, true);

                if (!client.isCloud()) {
                    // On server, a scheme still linked to projects is only deleted when the
                    // disassociate option is given. Otherwise the error lists the linked project
                    // keys.
                    List<RemoteProject> projectList = getAssociationsServer(remoteIssueTypeScheme);

                    if (!projectList.isEmpty()) {
                        if (!client.hasOption("disassociate")) {
                            throw new ClientException("Issue type scheme cannot be deleted as it has associated projects. Consider using" +
                                    " '--options disassociate'. Associated project keys are " + RemoteProject.getKeyListAsStringWithCommaBlank(projectList));
                        }

                        // Passing a null project makes disassociateProject send DELETE to the bare
                        // associations path, which removes every link for the scheme.
                        disassociateProject(remoteIssueTypeScheme.getIdString(), null);
                    }
                }

                deleteIssueTypeScheme(remoteIssueTypeScheme.getId());
                ret = "Issue type scheme " + remoteIssueTypeScheme.getName() + " with id " + remoteIssueTypeScheme.getIdString() + " successfully deleted.";
            }
        } catch (NotDefinedException e) {
            if (!suppressExceptions) {
                throw e;
            }

            ret = e.getMessage() + " Ignore.";
        }

        return ret;
    }

    /**
     * Sends DELETE to /issuetypescheme/{id} after the websudo login. Callers build the returned
     * message.
     */
    protected void deleteIssueTypeScheme(long id) throws ClientException, RemoteRestException {
        client.doWebSudoLogin();
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        requestHelper.makeStandardRequest("/issuetypescheme/" + id);
    }

    /**
     * Fills project lists for cloud schemes by parsing the Manage Issue Type Schemes admin HTML
     * through the pseudo request helper. Each table row carries the scheme id in data-id and links
     * to its projects' config pages.
     */
    protected void addProjectAssociationsCloud(List<RemoteIssueTypeScheme> remoteIssueTypeSchemeList) throws ClientException, RemoteRestException {
        DefaultRequestHelper requestHelper = client.getPseudoRequestHelper();
        String manageSchemesUrl = "/secure/admin/ManageIssueTypeSchemes!default.jspa";

        requestHelper.makeRequest(manageSchemesUrl);

        // Parse the scheme table of the admin page: each row carries the scheme id in data-id
        // and links to the configuration pages of the associated projects

        Document doc = Jsoup.parse(requestHelper.getResponseData());
        Elements trs = doc.select("tbody > tr");

        if (trs != null) {
            for (Element tr : trs) {
                String id = tr.attr("data-id");
                List<RemoteProject> remoteProjectList = new ArrayList<>();

                // Only links whose href contains /project-config/ count as project links. Other
                // links in the row are ignored.
                for (Element link : tr.select("a[href*=/project-config/]")) {
                    String href = link.attr("href"); // expect /plugins/servlet/project-config/PUN/summary

                    // For example, "/plugins/servlet/project-config/PUN/summary" yields ["PUN"].
                    // An href without "/summary" gives null and is skipped, and so is any href
                    // with several matches.
                    String[] values = StringUtils.substringsBetween(href, "/project-config/", "/summary");

                    if (values != null && values.length == 1) {
                        RemoteProject remoteProject = new RemoteProject(values[0]);
                        remoteProject.setName(link.text());
                        remoteProjectList.add(remoteProject);
                    }
                }

                // Rows are matched to schemes by id string. Schemes with no matching row keep
                // their current project list, and a matching row with no links sets an empty list.
                for (RemoteIssueTypeScheme remoteIssueTypeScheme : remoteIssueTypeSchemeList) {
                    if (remoteIssueTypeScheme.getIdString().equals(id)) {
                        remoteIssueTypeScheme.setProjectList(remoteProjectList);
                    }
                }
            }
        }
    }

    /**
     * Makes one associations request per scheme, so cost grows with list size. Any failure
     * propagates to the caller.
     */
    protected void addProjectAssociationsServer(List<RemoteIssueTypeScheme> remoteIssueTypeSchemeList) throws ClientException, RemoteRestException {
        if (remoteIssueTypeSchemeList != null && remoteIssueTypeSchemeList.size() > 0) {
            for (RemoteIssueTypeScheme remoteIssueTypeScheme : remoteIssueTypeSchemeList) {
                remoteIssueTypeScheme.setProjectList(getAssociationsServer(remoteIssueTypeScheme));
            }
        }
    }

    /**
     * GETs /issuetypescheme/{id}/associations and converts the array into RemoteProject objects
     * with no limit.
     */
    protected List<RemoteProject> getAssociationsServer(RemoteIssueTypeScheme remoteIssueTypeScheme) throws ClientException, RemoteRestException {
        client.doWebSudoLogin();

        List<RemoteProject> associatedProjects = new ArrayList<>();
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // The request type is set explicitly because the shared helper may still hold DELETE or
        // POST from an earlier call.
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.GET);

        try {
            requestHelper.makeStandardRequest("/issuetypescheme/" + remoteIssueTypeScheme.getIdString() + "/associations");

            JSONArray jsonArray = JsonUtils.getJsonArray(requestHelper.getResponseData());
            associatedProjects = client.getProjectHelper().getProjectListByJsonArray(associatedProjects, jsonArray, null, null, Integer.MAX_VALUE, null);
        } catch (RemoteResourceNotFoundException e) {
            // no associations
        }

        return associatedProjects;
    }

    /**
     * Finds the scheme currently in use by a project, using the cloud REST lookup or the server
     * config listing.
     */
    protected RemoteIssueTypeScheme getIssueTypeScheme(RemoteProject remoteProject) throws ClientException, RemoteRestException {
        return client.isCloud() ? getIssueTypeSchemeCloud(remoteProject) : getIssueTypeSchemeServer(remoteProject);
    }

    protected RemoteIssueTypeScheme getIssueTypeSchemeCloud(RemoteProject remoteProject) throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("projectId", remoteProject.getIdString());

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.GET);
        requestHelper.setParameters(parameters);
        requestHelper.makeStandardRequest("/issuetypescheme/project");

        // Exactly one entry is expected for a single project id. Zero or several entries, or a
        // non-object entry, are reported as an error naming the project key.
        JSONArray jsonArray = JsonUtils.getJsonArray(requestHelper.getResponseJson(), "values");

        if (jsonArray.size() == 1 && jsonArray.get(0) instanceof JSONObject) {
            return new RemoteIssueTypeScheme(JsonUtils.getJson((JSONObject) jsonArray.get(0), "issueTypeScheme"));
        } else {
            throw new ClientException("Unexpected error retrieving issue type scheme for project " + remoteProject.getKey());
        }
    }

    protected RemoteIssueTypeScheme getIssueTypeSchemeServer(RemoteProject remoteProject) throws ClientException, RemoteRestException {
        return getIssueTypeSchemeServerJspa(remoteProject);
    }

    /**
     * Scans the config management listing, where getRelated2List holds project keys. The first
     * scheme listing the project's key, compared ignoring case, wins. Otherwise the default scheme
     * is returned, or null if none is marked default.
     */
    protected RemoteIssueTypeScheme getIssueTypeSchemeServerJspa(RemoteProject remoteProject) throws ClientException, RemoteRestException {
        RemoteIssueTypeScheme remoteIssueTypeScheme = null;
        List<RemoteConfigEntity> entityList = client.getConfigManagementHelper().getIssueTypeSchemeList(Integer.MAX_VALUE, null);
        RemoteIssueTypeScheme defaultIssueTypeScheme = null;

        for (RemoteConfigEntity entity : entityList) {
            RemoteIssueTypeScheme aRemoteIssueTypeScheme = new RemoteIssueTypeScheme(entity.getId(), entity.getName(), entity.getDescription());

            // The default is recorded on every pass, but only while the scan continues; once a
            // match breaks the loop, later entries are not examined.
            if (aRemoteIssueTypeScheme.isDefaultScheme()) {
                defaultIssueTypeScheme = aRemoteIssueTypeScheme;
            }

            List<String> relatedProjectKeys = entity.getRelated2List();

            for (String projectKey : relatedProjectKeys) {
                if (remoteProject.getKey().equalsIgnoreCase(projectKey)) {
                    remoteIssueTypeScheme = aRemoteIssueTypeScheme;
                    break;
                }
            }

            // The inner break leaves only the key loop; this check ends the outer scan once a
            // scheme is found.
            if (remoteIssueTypeScheme != null) {
                break;
            }
        }

        return remoteIssueTypeScheme != null ? remoteIssueTypeScheme : defaultIssueTypeScheme;
    }

    /**
     * REST variant of the same search: fetch all schemes with details, load each scheme's
     * associations, take the first whose project list contains the project, else the default
     * scheme.
     */
    protected RemoteIssueTypeScheme getIssueTypeSchemeServerRest(RemoteProject remoteProject) throws ClientException, RemoteRestException {
        List<RemoteIssueTypeScheme> remoteIssueTypeSchemeList = getIssueTypeSchemeListInternal(false, true, Integer.MAX_VALUE, null);
        RemoteIssueTypeScheme remoteIssueTypeScheme;

        addProjectAssociationsServer(remoteIssueTypeSchemeList);

        remoteIssueTypeScheme = remoteIssueTypeSchemeList.stream()
                .filter(s -> s.getProjectList() != null && RemoteProject.exist(remoteProject, s.getProjectList()))
                .findFirst().orElse(null);

        if (remoteIssueTypeScheme == null) {
            remoteIssueTypeScheme = remoteIssueTypeSchemeList.stream().filter(s -> s.isDefaultScheme()).findFirst().orElse(null);
        }

        return remoteIssueTypeScheme;
    }

    /**
     * Links the project to the scheme, using the cloud or server endpoint.
     */
    protected void associateProject(RemoteIssueTypeScheme remoteIssueTypeScheme, RemoteProject remoteProject) throws ClientException, RemoteRestException {
        if (client.isCloud()) {
            associateProjectCloud(remoteIssueTypeScheme, remoteProject);
        } else {
            associateProjectServer(remoteIssueTypeScheme, remoteProject);
        }
    }

    /**
     * A single PUT to /issuetypescheme/project with numeric ids; no prior membership check is made
     * on cloud.
     */
    protected void associateProjectCloud(RemoteIssueTypeScheme remoteIssueTypeScheme, RemoteProject remoteProject) throws ClientException, RemoteRestException {
        JSONObject postData = new JSONObject();
        postData.put("issueTypeSchemeId", remoteIssueTypeScheme.getId());
        postData.put("projectId", remoteProject.getId());

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        requestHelper.setPostData(postData);
        requestHelper.makeStandardRequest("/issuetypescheme/project");
    }

    protected void associateProjectServer(RemoteIssueTypeScheme remoteIssueTypeScheme, RemoteProject remoteProject) throws ClientException, RemoteRestException {
        // special case for the default scheme: the project is removed from all other schemes
        if (DEFAULT_ISSUE_TYPE_SCHEME_ID.equals(remoteIssueTypeScheme.getIdString())) {
            for (RemoteIssueTypeScheme scheme : getIssueTypeSchemeListInternal(false, Integer.MAX_VALUE, null)) {
                try {
                    // disassociateProject skips the default scheme id itself, so the loop sends no
                    // DELETE for scheme 10000.
                    disassociateProject(scheme.getIdString(), remoteProject);
                } catch (RemoteResourceNotFoundException e) {
                    // 404 means project id has no associations (so already associated with default)
                }
            }
        } else {
            // Checking first avoids a redundant POST when the project is already linked to this
            // scheme.
            if (!isSchemeAssociatedWithProject(remoteIssueTypeScheme, remoteProject)) {
                client.doWebSudoLogin();

                JSONObject postData = new JSONObject();
                // The associations endpoint takes idsOrKeys as an array; here it holds only this
                // project's key.
                postData.put("idsOrKeys", JsonUtils.getElementJsonArray(remoteProject.getKey()));

                DefaultRequestHelper requestHelper = client.getRequestHelper();
                requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
                requestHelper.setPostData(postData);
                requestHelper.makeStandardRequest("/issuetypescheme/" + remoteIssueTypeScheme.getIdString() + "/associations");
            }
        }
    }

    /**
     * Cloud compares the project's current scheme id with this scheme's id. Server scans this
     * scheme's association list for a project with the same id.
     */
    protected boolean isSchemeAssociatedWithProject(RemoteIssueTypeScheme remoteIssueTypeScheme, RemoteProject remoteProject) throws ClientException, RemoteRestException {
        boolean ret = false;

        if (client.isCloud()) {
            ret = Objects.equals(getIssueTypeScheme(remoteProject).getId(), remoteIssueTypeScheme.getId());
        } else {
            for (RemoteProject associatedProject : getAssociationsServer(remoteIssueTypeScheme)) {
                if (Objects.equals(associatedProject.getId(), remoteProject.getId())) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * DELETE on /associations/{key} removes one project. With a null project the path ends in
     * "/associations/", which targets every link. The default scheme id is never sent.
     */
    protected void disassociateProject(String idString, RemoteProject remoteProject) throws ClientException, RemoteRestException {
        if (!DEFAULT_ISSUE_TYPE_SCHEME_ID.equals(idString)) {
            client.doWebSudoLogin();
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
            requestHelper.makeStandardRequest("/issuetypescheme/" + idString + "/associations/" + (remoteProject == null ? "" : remoteProject.getKey()));
        }
    }

    /**
     * Writes schemes as CSV, where outcome sets the columns. Above 1, server project associations
     * are also loaded first.
     */
    public String getIssueTypeSchemeList(int outcome, int maxResults, Pattern filterPattern) throws ClientException, RemoteRestException {
        StringBuilder sb = new StringBuilder();
        boolean onlyDeleteEnabled = client.hasOption("deleteEnabled");
        List<RemoteIssueTypeScheme> list = getIssueTypeSchemeListInternal(onlyDeleteEnabled, true, maxResults, filterPattern);

        if (outcome > 1) {
            // An association failure of any type only prints a warning, so the list is still
            // written, possibly without project data.
            try {
                if (!client.isCloud()) {
                    this.addProjectAssociationsServer(list);
                }
            } catch (Exception e) {
                // association data is optional for the list, so only warn
                client.getOut().println("Warning: problem getting projects for scheme list.");
            }
        }

        // The header is skipped when appending to an existing file, so repeated runs do not repeat
        // it mid-file.
        if (!client.isExistingFileWithAppend()) {
            RemoteIssueTypeScheme.appendCsvHeader(sb, outcome);
            sb.append("\n");
        }

        for (RemoteIssueTypeScheme issueTypeScheme : list) {
            issueTypeScheme.appendCsv(sb, outcome);
            sb.append("\n");
        }

        // The boolean tells the client whether the list is non-empty.
        return client.standardFinishNew(list.size() + " issue type schemes in list", list.size() > 0, sb);
    }

    /**
     * Fetches all schemes with no id or name filter and no deleteEnabled filtering.
     */
    protected List<RemoteIssueTypeScheme> getIssueTypeSchemeListInternal(boolean includeDetails, int maxResults, Pattern filterPattern) throws ClientException, RemoteRestException {
        return getIssueTypeSchemeListInternal(null, null, false, includeDetails, maxResults, filterPattern);
    }

    protected List<RemoteIssueTypeScheme> getIssueTypeSchemeListInternal(boolean onlyDeleteEnabled, boolean includeDetails, int maxResults, Pattern filterPattern) throws ClientException, RemoteRestException {
        return getIssueTypeSchemeListInternal(null, null, onlyDeleteEnabled, includeDetails, maxResults, filterPattern);
    }

    /**
     * Common fetch: build query parameters, request page after page, then filter each scheme by
     * name pattern and deleteEnabled flag until maxResults is reached. Cloud results are then
     * given their default issue type objects.
     */
    protected final List<RemoteIssueTypeScheme> getIssueTypeSchemeListInternal(List<String> issueTypeSchemeIds, String nameFilter, boolean onlyDeleteEnabled
            , boolean includeDetails, int maxResults, Pattern filterPattern) throws ClientException, RemoteRestException {
        if (!client.isCloud()) {
            // Server needs a websudo login for the scheme listing.
            client.doWebSudoLogin();
        }

        List<RemoteIssueTypeScheme> remoteIssueTypeSchemeList = new ArrayList<>();
        String url = "/issuetypescheme";
        Map<String, String> parameters = new HashMap<>();

        if (client.isCloud()) {
            parameters.put("maxResults", Integer.toString(MAX_RESULTS));
            // Cloud always expands projects and issue types, regardless of includeDetails.
            parameters.put("expand", "projects,issueTypes");
            parameters.put("orderBy", "name");

            if (issueTypeSchemeIds != null && issueTypeSchemeIds.size() > 0) {
                // Ids go straight into the URL rather than the parameter map, because the map
                // holds one value per key and several id parameters may be needed.
                String ids = CliUtils.generateAmpersandStringFromCollection(issueTypeSchemeIds, "id");
                url += "?" + ids;
            }

            if (StringUtils.isNotBlank(nameFilter)) {
                parameters.put("queryString", nameFilter);
            }
        } else {
            if (includeDetails) {
                // Without this expand, server schemes carry no default issue type or issue types.
                parameters.put("expand", "schemes.defaultIssueType,schemes.issueTypes");
            }
        }

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        boolean lastPage = false;
        int start = 0;

        // server returns everything in a single response, cloud is paged
        while (!lastPage) {
            if (client.isCloud()) {
                parameters.put("startAt", Integer.toString(start));
            }

            requestHelper.setParameters(parameters);
            requestHelper.makeStandardRequest(url);

            JSONObject json = requestHelper.getResponseJson();
            // Server returns everything at once, so its first page is its last. Cloud relies on
            // the isLast flag.
            lastPage = client.isCloud() ? JsonUtils.getBoolean(json, "isLast") : true;
            JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(json, client.isCloud() ? "values" : "schemes"));

            for (Object object : jsonArray) {
                if (!(object instanceof JSONObject)) {
                    continue;
                }

                RemoteIssueTypeScheme remoteIssueTypeScheme = new RemoteIssueTypeScheme((JSONObject) object);

                // matches() needs the whole name to match, so the pattern "Bug.*" accepts "Bug
                // scheme" but ".*scheme" does not accept "Bug scheme A".
                if (filterPattern != null && !filterPattern.matcher(remoteIssueTypeScheme.getName()).matches()) {
                    continue;
                }

                if (onlyDeleteEnabled && !remoteIssueTypeScheme.isDeleteEnabled()) {
                    continue;
                }

                remoteIssueTypeSchemeList.add(remoteIssueTypeScheme);

                // The limit is checked only after an add, so a maxResults of 0 or less still
                // returns the first accepted scheme.
                if (remoteIssueTypeSchemeList.size() >= maxResults) {
                    break; // for loop
                }
            }

            if (remoteIssueTypeSchemeList.size() >= maxResults) {
                break; // while loop
            }

            // For example, pages start at 0, 50 and 100; a page whose entries are all filtered out
            // still advances the offset.
            start += MAX_RESULTS;
        }

        // Cloud schemes may carry only a default issue type id. The id is matched against the
        // cached issue type list and the full object filled in; if no match is found, the default
        // stays null.
        if (client.isCloud()) {
            List<RemoteIssueType> issueTypeList = client.getCacheHelper().getIssueTypeList();

            for (RemoteIssueTypeScheme remoteIssueTypeScheme : remoteIssueTypeSchemeList) {
                if (remoteIssueTypeScheme.getDefaultIssueType() == null && remoteIssueTypeScheme.getDefaultIssueTypeId() != null) {
                    RemoteIssueType fulfillDefaultIssueType = RemoteIssueType.findById(remoteIssueTypeScheme.getDefaultIssueTypeId(), issueTypeList);
                    remoteIssueTypeScheme.setDefaultIssueType(fulfillDefaultIssueType);
                }
            }
        }

        return remoteIssueTypeSchemeList;
    }

    /**
     * Resolves the scheme's cloud issue type ids into issue type objects through the issue type
     * helper.
     */
    protected final Set<RemoteIssueType> getIssueTypeSetCloud(String issueTypeSchemeId) throws ClientException, RemoteRestException {
        return client.getIssueTypeHelper().getIssueTypeSet(getIssueTypeIdSetCloud(issueTypeSchemeId));
    }

    /**
     * Pages through /issuetypescheme/mapping for one scheme, collecting issueTypeId values. The
     * set removes duplicates, and an empty set means no mappings were returned.
     */
    protected final Set<String> getIssueTypeIdSetCloud(String issueTypeSchemeId) throws ClientException, RemoteRestException {
        Set<String> issueTypeIdSet = new HashSet<>();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("maxResults", Integer.toString(MAX_RESULTS));
        parameters.put("issueTypeSchemeId", issueTypeSchemeId);

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        boolean lastPage = false;
        int start = 0;

        while (!lastPage) {
            parameters.put("startAt", Integer.toString(start));

            requestHelper.setParameters(parameters);
            requestHelper.makeStandardRequest("/issuetypescheme/mapping");

            JSONObject json = requestHelper.getResponseJson();
            // Outside cloud, the loop ends after the first page.
            lastPage = client.isCloud() ? JsonUtils.getBoolean(json, "isLast") : true;
            JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(json, "values"));

            for (Object object : jsonArray) {
                if (object instanceof JSONObject) {
                    issueTypeIdSet.add(JsonUtils.getString((JSONObject) object, "issueTypeId"));
                }
            }

            start += MAX_RESULTS;
        }

        return issueTypeIdSet;
    }
}
