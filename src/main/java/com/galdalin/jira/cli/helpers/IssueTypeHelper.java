/*
 * Looks up, lists, creates, updates and deletes issue types through REST requests made with the
 * client's request helper. A lookup first tries the text as a numeric ID on the server. Failing
 * that, it matches by name or ID, ignoring case, in the project's issue types or in a global list
 * that is fetched once and cached in globalList. The listing methods filter by a full-match name
 * pattern and a limit, then render CSV or hand the list to run tracking. Delete can resolve a
 * replacement type from the server's alternatives for the deleted type before sending the request.
 */
package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.CsvUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteIssueType;
import com.galdalin.jira.cli.objects.RemoteProject;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class IssueTypeHelper extends Helper {
    private static final String ISSUE_TYPE_STANDARD = "standard";
    private static final String ISSUE_TYPE_SUBTASK = "subtask";

    /**
     * Cache of all issue types, filled by the first project-less listing call and reused
     * afterwards. The includeTeamManaged flag of that first call decides what the cache holds for
     * all later callers.
     */
    protected List<RemoteIssueType> globalList;

    public IssueTypeHelper(JiraClient client) {
        super(client);
    }

    public RemoteIssueType getIssueType(final String issueType, final RemoteProject remoteProject) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return getIssueType(issueType, remoteProject, true);
    }

    public RemoteIssueType getIssueType(final String issueType, final RemoteProject remoteProject, final boolean throwNotFoundException) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteIssueType remoteIssueType = null;

        //  Check for issue type ID first
        if (CliUtils.getLong(issueType, -1L) > 0L) {
            // Only positive numeric text is tried as an ID: "10002" goes to the server, while
            // "Bug" or "0" goes straight to the name search. A not-found response is swallowed so
            // that the name search still runs.
            try {
                remoteIssueType = getIssueTypeById(issueType);
            } catch (Exceptions.RemoteResourceNotFoundException ignore) {
            }
        }

        //  Check for issue type name
        if (null == remoteIssueType) {
            // Passing false here means a null project reads, or first fills, the cached global
            // list.
            List<RemoteIssueType> list = this.getIssueTypeList(remoteProject, false);
            remoteIssueType = RemoteIssueType.findByNameOrIdIgnoreCase(issueType, list);
            // When throwNotFoundException is false, an unknown type comes back as null and the
            // caller must handle it.
            if (remoteIssueType == null && throwNotFoundException) {
                throw new Exceptions.ClientException(getIssueTypeNotFoundMessage(CliUtils.quoteString(issueType)));
            }
        }

        return remoteIssueType;
    }

    public String getIssueTypeNotFoundMessage(String issueType) {
        return client.getText(I18n.error_issueTypes_notFound, issueType);
    }

    public RemoteIssueType getIssueTypeById(String id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest(RemoteIssueType.getRequestBase() + "/" + id);

        RemoteIssueType issueType = new RemoteIssueType(helper.getResponseJson());
        return issueType;
    }

    public String getIssueTypeList(String project, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // A blank project or "@all" in any case selects the global list and drops the Project
        // column from the CSV.
        boolean all = StringUtils.isBlank(project) || project.equalsIgnoreCase("@all");
        RemoteProject remoteProject = all ? null : client.getProjectHelper().getProjectInternal(project, true);
        // Team-managed types are included when the named project is next-gen or when either
        // includeNextgen or includeTeamManaged is given.
        List<RemoteIssueType> list = getIssueTypeList(remoteProject, (remoteProject != null && remoteProject.isNextGen()) || client.hasOption("includeNextgen") || client.hasOption("includeTeamManaged"), limit, pattern);
        StringBuilder builder = new StringBuilder();

        // The header is left out when appending to an existing file, so the new rows continue the
        // earlier output.
        if(!client.isExistingFileWithAppend()) {
            if(!all) builder.append("\"Project\",");
            builder.append("\"Id\",\"Subtask\",\"Name\",\"Description\",\"Icon\"");
            builder.append('\n');
        }

        for(RemoteIssueType entry : list) {
            if (!all) CliUtils.appendDoubleQuoteStringWithComma(builder, project);
            CliUtils.appendDoubleQuoteStringWithComma(builder, entry.getId());
            CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getYesNo(entry.isSubtask()));
            CliUtils.appendDoubleQuoteStringWithComma(builder, entry.getName());
            CliUtils.appendDoubleQuoteStringWithComma(builder, entry.getDescription());
            CliUtils.appendDoubleQuoteString(builder, entry.getIconUrl());
            builder.append('\n');
        }

        // For example, project "ABC" adds the suffix " for project: ABC" to the count, while the
        // all-projects case adds nothing.
        String message = client.getText(I18n.completion_issueTypes_list, list.size(), all ? "": " for project: " + project);

        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    public List<RemoteIssueType> getIssueTypeList(RemoteProject project, boolean includeTeamManaged, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteIssueType> result = new ArrayList<>();
        List<RemoteIssueType> list = getIssueTypeList(project, includeTeamManaged);

        if(list != null && list.size() > 0) {
            //  Process list
            for(RemoteIssueType remoteIssueType : list) {
                // The whole name must match the pattern, because matches() is used rather than
                // find().
                if(pattern == null || pattern.matcher(remoteIssueType.getName()).matches()) {
                    result.add(remoteIssueType);
                    // The limit is checked after adding, so a limit of 0 or less still returns the
                    // first match. A limit of 2 stops at the second match.
                    if(result.size() >= limit) { break; }
                }
            }
        }

        return result;
    }

    public List<RemoteIssueType> getIssueTypeList(RemoteProject project, boolean includeTeamManaged) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Only project-less calls use the cache; a project's own list is read from the project
        // every time.
        if(project == null && globalList != null) { return globalList; }
        List<RemoteIssueType> list = new ArrayList<>();

        if(project == null) {
            //  Just get all of them
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.makeStandardRequest(RemoteIssueType.getRequestBase());
            // The set from getSet is copied into a list so that it can be sorted.
            list = new ArrayList<>(RemoteIssueType.getSet(JsonUtils.getJsonArray(helper.getResponseData()), includeTeamManaged));
        } else {
            list = project.getIssueTypes();
        }

        // Sorts by numeric ID in ascending order; the project's list is sorted in place as well.
        Collections.sort(list, new Comparator<RemoteIssueType>() {
            @Override
            public int compare(RemoteIssueType x, RemoteIssueType y) {
                return x.getId() < y.getId() ? -1 : ((x.getId() == y.getId()) ? 0 : 1);
            }
        });

        if(project == null) { globalList = list; }
        return list;
    }

    protected Set<RemoteIssueType> getIssueTypeSetFromString(String issueTypes) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Set<RemoteIssueType> set;

        if(issueTypes.equalsIgnoreCase("@all")) {
            // "@all" takes every type from the global list, excluding team-managed types when that
            // list is fetched here.
            set = new HashSet<RemoteIssueType>(getIssueTypeList((RemoteProject)null, false));
        } else {
            set = new HashSet<RemoteIssueType>();
            // Entries are split as CSV with single-quote handling. Each one is resolved against
            // all issue types, so the first unknown entry throws a ClientException.
            for(String entry : CsvUtilities.csvDataAsListWithSingleQuote(issueTypes)) {
                set.add(getIssueType(entry, null));
            }
        }

        return set;
    }

    protected final Set<RemoteIssueType> getIssueTypeSet(Set<String> idList) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Set<RemoteIssueType> set = new HashSet<RemoteIssueType>();
        for(String entry : idList) {
            // No project is given, so every ID is resolved against the global list, and an unknown
            // one throws.
            set.add(getIssueType(entry, null));
        }
        return set;
    }

    public String createIssueType(String name, String description, String type, boolean doContinue) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        JSONObject json = new JSONObject();
        String message;
        RemoteIssueType remoteIssueType;

        json.put("name", name);
        if (StringUtils.isNotBlank(description)) {
            json.put("description", description);
        }
        if (StringUtils.isNotBlank(type)) {
            // Only "standard" and "subtask" are accepted, in any case, and anything else is
            // rejected before a request is made. Standard adds nothing to the body. Subtask sends
            // hierarchyLevel -1 on Cloud and type "subtask" elsewhere.
            if (ISSUE_TYPE_STANDARD.equalsIgnoreCase(type) || ISSUE_TYPE_SUBTASK.equalsIgnoreCase(type)) {
                if (ISSUE_TYPE_SUBTASK.equalsIgnoreCase(type)) {
                    if (client.isCloud()) {
                        json.put("hierarchyLevel", -1);
                    } else {
                        json.put("type", ISSUE_TYPE_SUBTASK);
                    }
                }
            } else {
                throw new Exceptions.ParameterClientException(client.getText(I18n.error_issueTypes_invalidType, CliUtils.quoteString(type)));
            }
        }

        try {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setRequestType(DefaultRequestHelper.RequestType.POST);
            helper.setPostData(json);
            helper.makeStandardRequest("/issuetype");
            remoteIssueType = new RemoteIssueType(helper.getResponseJson());
            remoteIssueType.setReplacementVariables(client.getReplaceMap());
            message = client.getText(I18n.completion_issueTypes_create, CliUtils.quoteString(name), remoteIssueType.getIdString());
        } catch (Exceptions.RemoteConflictException ignore) {
            message = client.getText(I18n.error_issueTypes_alreadyExists, CliUtils.quoteString(name));
            if (!doContinue) { throw new Exceptions.ClientException(message); }
            message = message + client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
        }

        return message;
    }

    public String updateIssueType(String issueType, String name, String description) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // The type is resolved first, so an unknown type throws before any PUT is sent.
        RemoteIssueType remoteIssueType = getIssueType(issueType, null);
        String message;

        JSONObject json = new JSONObject();

        // Blank fields are omitted, so blank name and description send an empty JSON object.
        if (StringUtils.isNoneBlank(name)) {
            json.put("name", name);
        }
        if (StringUtils.isNotBlank(description)) {
            json.put("description", description);
        }

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setPostData(json);
        helper.makeStandardRequest("/issuetype/" + remoteIssueType.getIdString());

        message = client.getText(I18n.completion_issueTypes_update, remoteIssueType.getIdString());

        return message;
    }

    public String deleteIssueType(String issueType, String alternativeIssueType, boolean doContinue) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // Lookup without throwing, so a missing type can be skipped when doContinue is set.
        RemoteIssueType remoteIssueType = getIssueType(issueType, null, false);

        String message;

        if (remoteIssueType == null) {
            message = getIssueTypeNotFoundMessage(CliUtils.quoteString(issueType));

            if (!doContinue) {
                throw new Exceptions.ClientException(message);
            }
            message = message + client.getText(com.galdalin.cli.cli.I18n.segment_misc_ignore);
        } else {
            //Make delete request
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
            message = client.getText(I18n.completion_issueTypes_delete, remoteIssueType.getIdString());

            //check for alternative issue type
            RemoteIssueType alternativeRemoteIssueType = null;
            // The replacement must be found by name or ID among the server's alternatives for this
            // type. If it is not found, the error lists the available names, for example
            // "Task,Story", or says that none exist.
            if (StringUtils.isNotBlank(alternativeIssueType)) {
                List<RemoteIssueType> list = getAlternativeIssueTypes(remoteIssueType.getId());
                alternativeRemoteIssueType = RemoteIssueType.findByNameOrIdIgnoreCase(alternativeIssueType, list);
                if (alternativeRemoteIssueType == null) {
                    if (list != null && list.size() != 0) {
                        String avlItems = list.stream().map(n -> n.getName()).collect(Collectors.joining(","));
                        message = client.getText(I18n.error_issueTypes_alterInvalidWithAvl, CliUtils.quoteString(alternativeIssueType), avlItems);
                    } else {
                        message = client.getText(I18n.error_issueTypes_alterInvalidNoAvl, CliUtils.quoteString(alternativeIssueType));
                    }
                    throw new Exceptions.ClientException(message);
                }
                JSONObject json = new JSONObject();
                // The replacement goes in the DELETE body as its ID string, whatever form the user
                // gave it in.
                json.put("alternativeIssueTypeId", alternativeRemoteIssueType.getIdString());
                helper.setPostData(json);
                message = message + " " + client.getText(I18n.completion_issueTypes_alternative, CliUtils.quoteString(alternativeIssueType));
            }

            try {
                // A not-found response on delete is reported as an alternative type being
                // required, and the error lists the candidates when there are any.
                helper.makeStandardRequest("/issuetype/" + remoteIssueType.getIdString());
            } catch (Exceptions.RemoteResourceNotFoundException e) {
                List<RemoteIssueType> list = getAlternativeIssueTypes(remoteIssueType.getId());
                if (list != null && list.size() != 0) {
                    String avlItems = list.stream().map(n -> n.getName()).collect(Collectors.joining(","));
                    message = client.getText(I18n.error_issueTypes_alterRequiredWithAvl, avlItems);
                } else {
                    message = client.getText(I18n.error_issueTypes_alterRequiredNoAvl);
                }
                throw new Exceptions.ClientException(message);

            }
        }

        return message;
    }

    /**
     * Builds one RemoteIssueType per element of the returned array; a missing array gives an empty
     * list.
     */
    public List<RemoteIssueType> getAlternativeIssueTypes(Long id) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        List<RemoteIssueType> list = new ArrayList<>();

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("/issuetype/" + id.toString() + "/alternatives");

        JSONArray response = helper.getResponseJsonArray();
        if (response != null) {
            for (Object json : response) {
                RemoteIssueType remoteIssueType = new RemoteIssueType((JSONObject) json);
                list.add(remoteIssueType);
            }
        }
        return list;
    }

    public String runFromIssueTypeList(String project, int limit, Pattern pattern) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        boolean all = StringUtils.isBlank(project) || project.equalsIgnoreCase("@all");
        RemoteProject remoteProject = all ? null : client.getProjectHelper().getProjectInternal(project, true);
        // Selects issue types exactly as the CSV listing does, then runs tracking over that list
        // instead of printing it.
        List<RemoteIssueType> list = getIssueTypeList(remoteProject, (remoteProject != null && remoteProject.isNextGen()) || client.hasOption("includeNextgen") || client.hasOption("includeTeamManaged"), limit, pattern);
        String message = new RunTrackingHelper(client, true).run(list);

        return message;
    }

    protected boolean isDefaultIssueType(String issueType) {
        // True only for the literal ID "10000" or the name "Epic", ignoring case.
        return ("10000".equalsIgnoreCase(issueType) || "Epic".equalsIgnoreCase(issueType));
    }
}
