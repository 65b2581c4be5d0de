package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteInvalidRequestException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.fields.FieldMeta;
import com.galdalin.jira.cli.objects.CopyParameters;
import com.galdalin.jira.cli.objects.RemoteApplication;
import com.galdalin.jira.cli.objects.RemoteMyPermission;
import com.galdalin.jira.cli.objects.RemotePermission;
import com.galdalin.jira.cli.objects.RemotePermissionEntry;
import com.galdalin.jira.cli.objects.RemotePermissionHolderType;
import com.galdalin.jira.cli.objects.RemotePermissionScheme;
import com.galdalin.jira.cli.objects.RemoteProjectRole;
import com.galdalin.jira.cli.objects.RemoteUser;
import com.galdalin.jira.cli.requesthelpers.InternalRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The type Permission helper.
 */
public class PermissionHelper extends Helper {

    /**
     * The instance permission map.
     */
    protected Map<String, RemotePermission> instancePermissionMap = null;

    /**
     * The instance holder type map.
     */
    protected Map<String, RemotePermissionHolderType> instanceHolderTypeMap = null;

    /**
     * Instantiates a new Permission helper.
     *
     * @param client JiraClient - entry point to the helper
     */
    public PermissionHelper(JiraClient client) {
        super(client);
    }

    /**
     * Gets internal request helper.
     *
     * @return the internal request helper
     */
    public InternalRequestHelper getInternalRequestHelper() {
        // A new helper is created on every call instead of reusing the client's shared request
        // helper.
        return new InternalRequestHelper(client);
    }

    /**
     * Retrieves the list of all permissions in Jira. Caches the results.
     *
     * @return the permissions
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public Map<String, RemotePermission> getInstancePermissionMap() throws ClientException, RemoteRestException {
        // Lazy cache: the first call fetches all permissions and later calls return the same map.
        // TreeMap keeps keys sorted for listings and for the "Valid permissions" message.
        if (instancePermissionMap == null) {
            client.doWebSudoLogin();
            instancePermissionMap = new TreeMap<>();
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.makeStandardRequest("/permissions");
            JSONObject json = JsonUtils.getJson(requestHelper.getResponseJson(), "permissions");
            // The keys of the "permissions" object are permission keys. Anything that is not a
            // String key is ignored.
            for (Object key : json.keySet()) {
                if (key instanceof String) {
                    instancePermissionMap.put((String) key,
                            new RemotePermission(JsonUtils.getJson(json, (String) key)));
                }
            }
        }
        return instancePermissionMap;
    }

    /**
     * Returns the list of all permission holder types in Jira. Caches the results.
     *
     * @return the instance holder type map
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public Map<String, RemotePermissionHolderType> getInstanceHolderTypeMap() throws ClientException, RemoteRestException {
        // Cached for the life of this helper. Subclasses can call getInstanceHolderTypeMapInternal
        // for a fresh, uncached copy.
        if (instanceHolderTypeMap == null) {
            instanceHolderTypeMap = getInstanceHolderTypeMapInternal();
        }
        return instanceHolderTypeMap;
    }

    /**
     * Gets instance holder type map internal - does not cache the results.
     *
     * @return the instance holder type map internal
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    protected final Map<String, RemotePermissionHolderType> getInstanceHolderTypeMapInternal() throws ClientException, RemoteRestException {
        client.doWebSudoLogin();
        DefaultRequestHelper requestHelper = getInternalRequestHelper();
        requestHelper.makeStandardRequest("/managedpermissionscheme/securitytypes");
        Map<String, RemotePermissionHolderType> holderTypeMap = new TreeMap<>();
        // "anyone" is added locally as a secondary type with no values. It goes in before the
        // response is read, so a server type with the same key replaces it.
        holderTypeMap.put("anyone", new RemotePermissionHolderType("anyone", "secondary"));
        JSONArray primaryHolderArray = JsonUtils.getJsonArray(requestHelper.getResponseJson(), "primarySecurityType");
        JSONArray secondaryHolderArray = JsonUtils.getJsonArray(requestHelper.getResponseJson(), "secondarySecurityType");
        if (primaryHolderArray != null) {
            for (Object element : primaryHolderArray) {
                if (element instanceof JSONObject) {
                    RemotePermissionHolderType holderType = new RemotePermissionHolderType(client, (JSONObject) element, "primary");
                    holderTypeMap.put(holderType.getKey(), holderType);
                    // applicationRole gets an extra value "any" appended to its values, so
                    // listings show "Any logged in user". getPermissionEntry treats a blank or
                    // "any" value for this type the same way.
                    if (holderType.getKey().equals("applicationRole")) {
                        holderType.getValues().add(getApplicationRoleAnyone());
                    }
                }
            }
        }
        // Secondary types are read after primary ones, so a secondary type with the same key as a
        // primary one replaces it in the map.
        if (secondaryHolderArray != null) {
            for (Object element : secondaryHolderArray) {
                if (element instanceof JSONObject) {
                    RemotePermissionHolderType holderType = new RemotePermissionHolderType(client, (JSONObject) element, "secondary");
                    holderTypeMap.put(holderType.getKey(), holderType);
                }
            }
        }
        return holderTypeMap;
    }

    /**
     * Gets any logged in user json object.
     *
     * @return the any logged in user json object
     */
    protected JSONObject getApplicationRoleAnyone() {
        // This is the value used for "Any logged in user": value "any" with a display text.
        JSONObject valueJson = JsonUtils.getElementJson("value", "any");
        valueJson.put("displayValue", "Any logged in user");
        return valueJson;
    }

    /**
     * Returns the list of Jira Permission Holder Types in CSV Format.
     *
     * @param limit   the limit
     * @param pattern the pattern
     * @return the permission holder type list
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public String getPermissionHolderTypeList(int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // The header is skipped when appending to an existing file, so the file gets only one
        // header row.
        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemotePermissionHolderType.appendCsvHeader(sb);
            sb.append("\n");
        }
        int count = 0;
        Map<String, RemotePermissionHolderType> holderTypeMap = getInstanceHolderTypeMap();
        for (Map.Entry<String, RemotePermissionHolderType> entry : holderTypeMap.entrySet()) {
            if (pattern == null || pattern.matcher(entry.getKey()).matches() || pattern.matcher(entry.getValue().getName()).matches()) {
                // A type without values gets one row, padded with two empty fields so its column
                // count matches the rows that carry value and displayValue. A type with values
                // gets one row per JSON object value.
                if (entry.getValue().getValues().isEmpty()) {
                    count++;
                    entry.getValue().appendCsv(sb);
                    CliUtils.appendEmptyFields(sb, 2);
                    sb.append("\n");
                } else {
                    for (Object object : entry.getValue().getValues()) {
                        if (object instanceof JSONObject ) {
                            count++;
                            entry.getValue().appendCsv(sb);
                            sb.append(',');
                            CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString((JSONObject) object, "value"));
                            CliUtils.appendDoubleQuoteString(sb, JsonUtils.getString((JSONObject) object, "displayValue"));
                            sb.append("\n");
                        }
                    }
                }
            }
            // The limit is checked only after a whole holder type has been written. A type with
            // several values can therefore push the count past the limit. For example, limit 1 and
            // a first type with 3 values gives 3 rows.
            if (count >= limit) {
                break;
            }
        }
        String resultMessage = count + " permission holder types in list";
        // Success is reported only when at least one row was written.
        return client.standardFinishNew(resultMessage, count > 0, sb);
    }

    /**
     * Returns the list of my Jira Permissions in CSV Format.
     *
     * @param issue   the issue
     * @param project the project
     * @param limit   the limit
     * @param pattern the pattern
     * @return the my permission list
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public String getMyPermissionList(String issue, String project, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // An issue takes precedence: when one is given, the project is ignored. Both arguments are
        // resolved to canonical keys, which fails if either cannot be found.
        String issueKey = StringUtils.isBlank(issue) ? null : client.getIssueHelper().getRemoteIssueRest(issue).getKey();
        String projectKey = (issueKey == null && !StringUtils.isBlank(project)) ? client.getProjectHelper().getRemoteProject(project).getKey() : null;
        // "@all" asks for every permission. Deprecated ones are included only with the
        // includeDeprecated option.
        List<RemoteMyPermission> myPermissionList = getMyPermissionList(issueKey, projectKey, "@all",
                client.hasOption("includeDeprecated"), limit, pattern);
        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteMyPermission.appendCsvHeader(sb);
            sb.append("\n");
        }
        for (RemoteMyPermission remoteMyPermission : myPermissionList) {
            remoteMyPermission.appendCsv(sb);
            sb.append("\n");
        }
        String resultMessage = myPermissionList.size() + " permissions in list";
        return client.standardFinishNew(resultMessage, myPermissionList.size() > 0, sb);
    }

    /**
     * Retrieves the list of my permissions as a list of RemoteMyPermission objects.
     *
     * @param issueKey               the issue key
     * @param projectKey             the project key
     * @param permKey                the perm key
     * @param includeDeprecatedPerms the include deprecated perms
     * @param limit                  the limit
     * @param pattern                the pattern
     * @return the my permission list
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public List<RemoteMyPermission> getMyPermissionList(String issueKey, String projectKey, String permKey,
                                                        boolean includeDeprecatedPerms, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        String keys = permKey;
        // On Cloud the "@all" marker becomes an explicit comma list. Users with ADMINISTER get
        // every key from the instance permission map, and everyone else gets the fixed list below.
        // On server the keys pass through unchanged. There is no recursion here, because
        // hasPermission asks for "ADMINISTER", not "@all".
        if (client.isCloud() && "@all".equals(keys)) {
            if (client.getPermissionHelper().hasPermission("ADMINISTER", null)) {
                Collection<String> keysList = getInstancePermissionMap().keySet();
                keys = CliUtils.listToSeparatedString(keysList, ",");
            } else {
                keys = "ADD_COMMENTS,ADMINISTER,ADMINISTER_PROJECTS,ASSIGNABLE_USER,ASSIGN_ISSUES,BROWSE_PROJECTS,BULK_CHANGE,CLOSE_ISSUES,CREATE_ATTACHMENTS,CREATE_ISSUES,CREATE_PROJECT,CREATE_SHARED_OBJECTS,DELETE_ALL_ATTACHMENTS,DELETE_ALL_COMMENTS,DELETE_ALL_WORKLOGS,DELETE_ISSUES,DELETE_OWN_ATTACHMENTS,DELETE_OWN_COMMENTS,DELETE_OWN_WORKLOGS,EDIT_ALL_COMMENTS,EDIT_ALL_WORKLOGS,EDIT_ISSUES,EDIT_OWN_COMMENTS,EDIT_OWN_WORKLOGS,LINK_ISSUES,MANAGE_GROUP_FILTER_SUBSCRIPTIONS,MANAGE_SPRINTS_PERMISSION,MANAGE_WATCHERS,MODIFY_REPORTER,MOVE_ISSUES,RESOLVE_ISSUES,SCHEDULE_ISSUES,SERVICEDESK_AGENT,SET_ISSUE_SECURITY,SYSTEM_ADMIN,TRANSITION_ISSUES,USER_PICKER,VIEW_DEV_TOOLS,VIEW_READONLY_WORKFLOW,VIEW_VOTERS_AND_WATCHERS,WORK_ON_ISSUES";
            }
        }
        JSONObject myPermissionJson;
        try {
            myPermissionJson = getMyPermissionJson(issueKey, projectKey, keys);
        } catch (RemoteResourceNotFoundException e) {
            if (client.isCloud() && projectKey != null) {
                throw new ClientException(client.getText(I18n.error_projects_permissionsNotAvailable, projectKey));
            }
            throw e;
        }
        // Key verification runs only on server, with a real limit and non-blank keys, as in
        // hasPermission with limit 1. Entries are then kept only if their key occurs in the
        // requested keys string.
        boolean verifyMyPerms = !client.isCloud() && limit < Integer.MAX_VALUE && StringUtils.isNotBlank(keys);
        List<RemoteMyPermission> myPermissionList = new ArrayList<>();
        if (myPermissionJson != null) {
            for (Object key : myPermissionJson.keySet()) {
                if (!(key instanceof String)) {
                    continue;
                }
                Object value = myPermissionJson.get(key);
                if (!(value instanceof JSONObject)) {
                    continue;
                }
                RemoteMyPermission remoteMyPermission = new RemoteMyPermission((String) key, (JSONObject) value);
                // Deprecated permissions are dropped unless requested. The pattern must fully
                // match the name or the key.
                if (!remoteMyPermission.isDeprecated() || includeDeprecatedPerms) {
                    if (pattern == null || pattern.matcher(remoteMyPermission.getName()).matches() ||
                            pattern.matcher(remoteMyPermission.getKey()).matches()) {
                        if (verifyMyPerms) {
                            if (Arrays.asList(StringUtils.stripAll(StringUtils.split(keys, ","))).contains(remoteMyPermission.getKey())) {
                                myPermissionList.add(remoteMyPermission);
                            } else {
                                continue;
                            }
                        } else {
                            myPermissionList.add(remoteMyPermission);
                        }
                        // Stops as soon as the limit is reached, so limit 1 keeps only the first
                        // qualifying entry.
                        if (myPermissionList.size() >= limit) {
                            break;
                        }
                    }
                }
            }
            // The list is sorted only after the limit is applied, so the limit picks entries in
            // the iteration order of the response object, which json-simple keeps in a HashMap,
            // not in sorted order.
            Collections.sort(myPermissionList);
            return myPermissionList;
        }
        // A missing permissions object gives an empty list.
        return myPermissionList;
    }

    /**
     * Gets my permission json.
     *
     * @param issueKey the issue key
     * @param projectKey the project key
     * @param keys the keys
     * @return the my permission json
     * @throws ClientException the client exception
     * @throws RemoteRestException the remote rest exception
     */
    protected JSONObject getMyPermissionJson(String issueKey, String projectKey, String keys) throws ClientException, RemoteRestException {
        JSONObject myPermissionJson = null;
        Pair<String, String> cacheKey = null;
        // Only project-level or global lookups are cached, never issue lookups. The key pairs the
        // current user with the project, with the requested keys appended after a colon. For
        // example, project ABC and keys CREATE_ISSUES give (user, "ABC:CREATE_ISSUES"), and a null
        // project gives (user, "null:CREATE_ISSUES").
        if (issueKey == null) {
            if (keys == null) {
                cacheKey = new ImmutablePair<>(client.getUser(), projectKey);
                myPermissionJson = (JSONObject) client.getCacheHelper().getMyPermissionMap().get(cacheKey);
            } else {
                cacheKey = new ImmutablePair<>(client.getUser(), projectKey + ":" + keys);
                myPermissionJson = (JSONObject) client.getCacheHelper().getMyPermissionMap().get(cacheKey);
            }
        }
        // On a cache miss, only the non-null arguments become request parameters. The result is
        // stored under the cache key when there is one.
        if (myPermissionJson == null) {
            Map<String, String> parameters = new HashMap<>();
            if (issueKey != null) {
                parameters.put("issueKey", issueKey);
            }
            if (projectKey != null) {
                parameters.put("projectKey", projectKey);
            }
            if (keys != null) {
                parameters.put("permissions", keys);
            }
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setParameters(parameters);
            requestHelper.makeStandardRequest("/mypermissions");
            myPermissionJson = JsonUtils.getJson(requestHelper.getResponseJson(), "permissions");
            if (cacheKey != null) {
                client.getCacheHelper().addMyPermissionJson(cacheKey, myPermissionJson);
            }
        }
        return myPermissionJson;
    }

    /**
     * Retrieves the list of Permissions Assigned in a scheme.
     *
     * @param scheme  the scheme
     * @param project the project
     * @param key     the key
     * @param limit   the limit
     * @param pattern the pattern
     * @return the permission list
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public String getPermissionList(String scheme, String project, String key, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // The key may be given as a permission key or a name. It is resolved to the key, and an
        // unknown value throws with the list of valid keys.
        String permKey = StringUtils.isBlank(key) ? null : getPermission(key).getKey();
        // A blank scheme means the instance-wide permission list rather than the entries of a
        // scheme.
        RemotePermissionScheme permScheme = (StringUtils.isNotBlank(scheme)) ?
                client.getPermissionSchemeHelper().getPermissionSchemeInternal(scheme, project, true) : null;
        return getPermissionList(permScheme, permKey, limit, pattern);
    }

    /**
     * Retrieves the list of Permissions Assigned in a scheme.
     *
     * @param permissionScheme the permission scheme
     * @param permKey          the perm key
     * @param limit            the limit
     * @param pattern          the pattern
     * @return the permission list
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public String getPermissionList(RemotePermissionScheme permissionScheme, String permKey, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // Holds RemotePermission objects for the instance list, or RemotePermissionEntry objects
        // for a scheme. The header chosen below must match which one it is.
        List<?> permissionList;
        if (permissionScheme == null) {
            permissionList = getPermissionListForInstanceInternal(permKey, limit, pattern);
        } else {
            permissionList = getPermissionEntryList(permissionScheme, permKey, limit, pattern);
        }
        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            if (permissionScheme == null) {
                RemotePermission.appendCsvHeader(sb);
            } else {
                RemotePermissionEntry.appendCsvHeader(sb);
            }
            sb.append("\n");
        }
        for (Object object : permissionList) {
            // Only these two types come from the two sources, so anything that is not a
            // RemotePermission is an entry.
            if (object instanceof RemotePermission) {
                ((RemotePermission)object).appendCsv(sb);
            } else {
                ((RemotePermissionEntry)object).appendCsv(sb);
            }
            sb.append("\n");
        }
        String resultMessage = permissionList.size() + " permissions in list";
        return client.standardFinishNew(resultMessage, permissionList.size() > 0, sb);
    }

    /**
     * Retrieves the list of global Permissions. Doesn't retrieve from a Permission Scheme.
     *
     * @param permKey the perm key
     * @param limit   the limit
     * @param pattern the pattern
     * @return the permission list for instance internal
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public List<RemotePermission> getPermissionListForInstanceInternal(String permKey, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemotePermission> permissionList = new ArrayList<>();
        Map<String, RemotePermission> permissionMap = getInstancePermissionMap();
        for (Map.Entry<String, RemotePermission> entry : permissionMap.entrySet()) {
            // permKey must match the key exactly. The pattern must fully match the key or the
            // name.
            if ((permKey == null || permKey.equals(entry.getKey())) &&
                    (pattern == null || pattern.matcher(entry.getKey()).matches() ||
                    pattern.matcher(entry.getValue().getName()).matches())) {
                permissionList.add(entry.getValue());
                if (permissionList.size() >= limit) {
                    break;
                }
            }
        }
        return permissionList;
    }

    /**
     * Runs an action from the list of Permissions.
     *
     * @param permissionSchemeName the permission scheme name
     * @param project     the project
     * @param key         the key
     * @param limit       the limit
     * @param pattern     the pattern
     * @return the from permission list
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public String runFromPermissionList(String permissionSchemeName, String project, String key, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        String permKey = StringUtils.isBlank(key) ? null : getPermission(key).getKey();
        // Both sources yield AbstractEntity subtypes, which are handed to RunTrackingHelper as one
        // list.
        List<? extends AbstractEntity> permissionList = new ArrayList<>();
        if (StringUtils.isBlank(permissionSchemeName)) {
            permissionList = getPermissionListForInstanceInternal(permKey, limit, pattern);
        } else {
            RemotePermissionScheme permissionScheme =
                    client.getPermissionSchemeHelper().getPermissionSchemeInternal(permissionSchemeName, project, true);
            permissionList = getPermissionEntryList(permissionScheme, permKey, limit, pattern);
        }
        String resultMessage = new RunTrackingHelper(client, true).run(permissionList);
        return resultMessage;
    }

    /**
     * Retrieves a CLI wrapper for a Permission Entry.
     *
     * @param permissionScheme the permission scheme
     * @param key              the key
     * @param type             the type
     * @param role             the role
     * @param group            the group
     * @param user             the user
     * @param value            the value
     * @return the permission entry
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    protected RemotePermissionEntry getPermissionEntry(RemotePermissionScheme permissionScheme, String key, String type, String role, String group, String user, String value)
            throws ClientException, RemoteRestException {
        RemotePermission permission = getPermission(key);
        RemotePermissionEntry permissionEntry = null;
        RemotePermissionHolderType holderType = null;
        // A holder type, when given, takes precedence over the role, group and user arguments. It
        // may be given by key or by name.
        if (StringUtils.isNotBlank(type)) {
            holderType = getHolderType(type);
            if (client.getVerbose()) {
                client.getOut().println("Holder type key: " + holderType.getKey());
            }
            switch (holderType.getKey()) {
                case "anyone":
                    permissionEntry = new RemotePermissionEntry(client, permissionScheme, permission.getKey(), holderType, "", "");
                    break;
                case "applicationRole":
                    // A blank value or "any" (in any case) means any logged-in user. This gives an
                    // entry with empty holder name and value.
                    if (!StringUtils.isBlank(value) && !value.equalsIgnoreCase("any")) {
                        RemoteApplication application = client.getApplicationHelper().findApplication(value, true);
                        permissionEntry = new RemotePermissionEntry(client, permissionScheme, permission.getKey(), holderType,
                                application.getName(), application.getKey());
                    } else {
                        permissionEntry= new RemotePermissionEntry(client, permissionScheme, permission.getKey(), holderType,
                        "", "");
                    }
                    break;
                case "groupCustomField":
                case "userCustomField":
                    // Here the value names the custom field. The entry stores the field name and
                    // id.
                    FieldMeta fieldMeta = client.getFieldHelper().getCustomField(value, false, true);
                    if (client.getDebug()) {
                        fieldMeta.debug();
                    }
                    permissionEntry = new RemotePermissionEntry(client, permissionScheme, permission.getKey(), holderType,
                            fieldMeta.getName(), fieldMeta.getId());
                    break;
                case "projectRole":
                    // For role, group and user types, the specific argument wins over the generic
                    // value.
                    value = StringUtils.isNotBlank(role) ? role : value;
                    permissionEntry = getPermissionEntryForRole(permissionScheme, permission.getKey(), value);
                    break;
                case "group":
                    value = StringUtils.isNotBlank(group) ? group : value;
                    permissionEntry = getPermissionEntryForGroup(permissionScheme, permission.getKey(), value);
                    break;
                case "user":
                    value = StringUtils.isNotBlank(user) ? user : value;
                    permissionEntry = getPermissionEntryForUser(permissionScheme, permission.getKey(), value);
                    break;
                // Any other holder type keeps the raw value with an empty holder name.
                default:
                    permissionEntry = new RemotePermissionEntry(client, permissionScheme, permission.getKey(), holderType,
                            "", value);
                    break;
            }
        } else if (StringUtils.isNotBlank(role)) {
            permissionEntry = getPermissionEntryForRole(permissionScheme, permission.getKey(), role);
        } else if (StringUtils.isNotBlank(group)) {
            permissionEntry = getPermissionEntryForGroup(permissionScheme, permission.getKey(), group);
        } else if (StringUtils.isNotBlank(user)) {
            permissionEntry = getPermissionEntryForUser(permissionScheme, permission.getKey(), user);
        }
        // If no type, role, group or user is given, the entry stays null and a ClientException
        // is thrown.
        if (permissionEntry == null) {
            throw new ClientException("A permission holder type, role, group or user is required.");
        }
        assert permissionEntry != null;
        return permissionEntry;
    }

    /**
     * Gets permission entry for a Role.
     *
     * @param permissionScheme the permission scheme
     * @param key              the key
     * @param role             the role
     * @return the permission entry for role
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    protected RemotePermissionEntry getPermissionEntryForRole(RemotePermissionScheme permissionScheme, String key, String role)
            throws ClientException, RemoteRestException {
        RemoteProjectRole projectRole = client.getProjectRoleHelper().getProjectRole(role, true);
        // The holder type is taken by its fixed key. The entry holds the role name and the role id
        // as a string.
        return new RemotePermissionEntry(client, permissionScheme, key, getInstanceHolderTypeMap().get("projectRole"),
                projectRole.getName(), projectRole.getIdString());
    }

    /**
     * Gets permission entry for Group.
     *
     * @param permissionScheme the permission scheme
     * @param key              the key
     * @param group            the group
     * @return the permission entry for group
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    protected RemotePermissionEntry getPermissionEntryForGroup(RemotePermissionScheme permissionScheme, String key, String group)
            throws ClientException, RemoteRestException {
        // The group name is kept as the display name, and the validated identity becomes the
        // holder value.
        String groupId = client.getUserHelper().getValidatedGroupIdentity(group, true);
        return new RemotePermissionEntry(client, permissionScheme, key, getInstanceHolderTypeMap().get("group"),
                group, groupId);
    }

    /**
     * Gets permission entry for User.
     *
     * @param permissionScheme the permission scheme
     * @param key              the key
     * @param user             the user
     * @return the permission entry for user
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    protected RemotePermissionEntry getPermissionEntryForUser(RemotePermissionScheme permissionScheme, String key, String user)
            throws ClientException, RemoteRestException {
        RemoteUser remoteUser = client.getUserHelper().getRemoteUser(null, user, null, client.includeDisabledUsers());
        // The holder value is the user key on Cloud and the user id on server. Disabled users
        // count only if the client option allows them.
        return new RemotePermissionEntry(client, permissionScheme, key, getInstanceHolderTypeMap().get("user"),
                remoteUser.getDisplayName(), (client.isCloud()) ? remoteUser.getUserKey() : remoteUser.getUserId());
    }

    /**
     * Retrieves a CLI wrapper for a Permission.
     *
     * @param key the key
     * @return the permission
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    protected RemotePermission getPermission(String key) throws ClientException, RemoteRestException {
        // Lookup is by key first, then by name. The error lists every valid key in sorted order.
        RemotePermission permission = getInstancePermissionMap().get(key);
        if (permission == null) {
            permission = (RemotePermission) RemotePermission.findByName(key, getInstancePermissionMap().values(), true);
            if (permission == null) {
                throw new ClientException("Permission " + CliUtils.quoteString(key) + " not found. Valid permissions are: " +
                        CliUtils.listToSeparatedString(getInstancePermissionMap().keySet()) + ".");
            }
        }
        return permission;
    }

    /**
     * Retrieves the name of a Permission Name given a key.
     *
     * @param key the key
     * @return the permission name
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public String getPermissionName(String key) throws ClientException, RemoteRestException {
        return getPermission(key).getName();
    }

    /**
     * Retrieves a CLI wrapper for a Permission Holder Type.
     *
     * @param key the key
     * @return the holder type
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    protected RemotePermissionHolderType getHolderType(String key) throws ClientException, RemoteRestException {
        // Lookup is by key first, then by name. The error lists every valid holder type key in
        // sorted order.
        RemotePermissionHolderType holderType = getInstanceHolderTypeMap().get(key);
        if (holderType == null) {
            holderType = (RemotePermissionHolderType) RemotePermissionHolderType.findByName(key, getInstanceHolderTypeMap().values(), true);
            if (holderType == null) {
                Set<String> keys = new TreeSet<>(getInstanceHolderTypeMap().keySet());
                throw new ClientException("Holder type " + CliUtils.quoteString(key) + " not found. " +
                        "Valid holder types are: " + CliUtils.listToSeparatedString(keys) + ".");
            }
        }
        return holderType;
    }

    /**
     * Add a Permission to a Permission Scheme.
     *
     * @param scheme     the scheme
     * @param project    the project
     * @param permission the permission
     * @param holderType the holder type
     * @param role       the role
     * @param group      the group
     * @param user       the user
     * @param value      the value
     * @param doContinue      the do continue
     * @return the string
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public String addPermission(String scheme, String project, String permission, String holderType, String role, String group, String user, String value, boolean doContinue)
            throws ClientException, RemoteRestException {
        RemotePermissionScheme permissionScheme = client.getPermissionSchemeHelper().
                getPermissionSchemeInternal(scheme, project, true);
        RemotePermissionEntry permissionEntry = getPermissionEntry(permissionScheme, permission, holderType,
                role, group, user, value);
        String resultMessage;
        try {
            // The holder name resolved locally is copied onto the entry built from the response
            // before the completion message is composed.
            RemotePermissionEntry addedEntry = addPermissionInternal(permissionScheme, permissionEntry);
            addedEntry.setHolderName(permissionEntry.getHolderName());
            resultMessage = addedEntry.getCompletionMessage("added to", " with id " + addedEntry.getIdString());
            addedEntry.setReplacementVariables(client.getReplaceMap());
        } catch (RemoteInvalidRequestException e) {
            // With doContinue, an invalid-request error whose message mentions the permission key
            // is reported with " Ignore." instead of thrown. Any other error is rethrown.
            if (doContinue && e.getMessage().contains(permissionEntry.getPermission())) {
                resultMessage = CliUtils.endWithPeriod(e.getMessage()) + " Ignore.";
            } else {
                throw e;
            }
        }
        return resultMessage;
    }

    /**
     * Add a Permission to a Permission Scheme.
     *
     * @param permissionScheme the permission scheme
     * @param permissionEntry    the permission entry
     * @return the remote permission entry
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public RemotePermissionEntry addPermissionInternal(RemotePermissionScheme permissionScheme, RemotePermissionEntry permissionEntry)
            throws ClientException, RemoteRestException {
        client.doWebSudoLogin();
        JSONObject json = new JSONObject();
        // The body pairs the holder JSON with the permission key. The target scheme id comes from
        // the entry's scheme.
        json.put("holder", permissionEntry.getAddJson());
        json.put("permission", permissionEntry.getPermission());
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        requestHelper.setPostData(json);
        requestHelper.makeStandardRequest("/permissionscheme/" + permissionEntry.getScheme().getIdString() + "/permission" );
        return new RemotePermissionEntry(client, permissionScheme, requestHelper.getResponseJson());
    }

    /**
     * Remove a Permission from a Permission Scheme.
     *
     * @param scheme  the scheme
     * @param project the project
     * @param key     the key
     * @param type    the type
     * @param role    the role
     * @param group   the group
     * @param user    the user
     * @param value   the value
     * @param doContinue   the do continue
     * @return the string
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public String removePermission(String scheme, String project, String key, String type, String role, String group, String user, String value, boolean doContinue)
            throws ClientException, RemoteRestException {
        RemotePermissionScheme permissionScheme = client.getPermissionSchemeHelper().
                getPermissionSchemeInternal(scheme, project, true);
        RemotePermissionEntry permissionEntry = getPermissionEntry(permissionScheme, key, type, role, group, user, value);
        // An entry built from the arguments has no id. Looking it up among the scheme's entries
        // supplies the id that the DELETE needs.
        RemotePermissionEntry entryWithDetails = findPermissionEntry(permissionScheme, permissionEntry.getPermission(), permissionEntry.getHolderType(), permissionEntry.getHolderValue());
        String resultMessage;
        if (entryWithDetails == null) {
            resultMessage = permissionEntry.getCompletionMessage("not found for", "");
            // When the entry is not found, doContinue appends " Ignore." to the message. Otherwise
            // the same message is thrown.
            if (doContinue) {
                resultMessage += " Ignore.";
            } else {
                throw new ClientException(resultMessage);
            }
        } else {
            removePermissionInternal(entryWithDetails);
            resultMessage = permissionEntry.getCompletionMessage("removed from", " for permission scheme " +
                    CliUtils.quoteString(permissionScheme.getName()));
        }
        return resultMessage;
    }

    /**
     * Removes a Permission Entry from a Permission Scheme.
     *
     * @param permissionEntry the permission entry
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    protected final void removePermissionInternal(RemotePermissionEntry permissionEntry)
            throws ClientException, RemoteRestException {
        // The entry is deleted by scheme id and entry id, so the entry must come from a lookup
        // that carries its id.
        client.doWebSudoLogin();
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        requestHelper.makeStandardRequest("/permissionscheme/" + permissionEntry.getScheme().getIdString() +
                "/permission/" + permissionEntry.getIdString());
    }

    /**
     * Retrieves a list of Permission Scheme Entries for a given Scheme.
     *
     * @param remotePermissionScheme the remote permission scheme
     * @param permissionKey                 the key
     * @param limit                  the limit
     * @param pattern                the pattern
     * @return the permission entry list
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    protected final List<RemotePermissionEntry> getPermissionEntryList(
            RemotePermissionScheme remotePermissionScheme, String permissionKey, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        client.doWebSudoLogin();
        Map<String, String> parameters = new HashMap<>();
        // Requests expanded entries.
        parameters.put("expand", "all");
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setParameters(parameters);
        requestHelper.makeStandardRequest("/permissionscheme/" + remotePermissionScheme.getIdString() + "/permission");
        // The "permissions" value is read as a string and then parsed into an array.
        JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(requestHelper.getResponseJson(), "permissions"));
        return getPermissionEntryList(remotePermissionScheme, jsonArray, permissionKey, limit, pattern);
    }

    /**
     * Retrieves a list of Permission Scheme Entries for a given Scheme.
     *
     * @param remotePermissionScheme the remote permission scheme
     * @param array                         the array
     * @param permissionKey                 the key
     * @param limit                  the limit
     * @param pattern                the pattern
     * @return the permission entry list
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    protected final List<RemotePermissionEntry> getPermissionEntryList(
            RemotePermissionScheme remotePermissionScheme, JSONArray array, String permissionKey, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        // System-managed entries are skipped unless the includeSystemManaged option is set.
        boolean includeSystemManaged = client.hasOption("includeSystemManaged");
        List<RemotePermissionEntry> permissionEntryList = new ArrayList<>();
        for (Object object : array) {
            if (!(object instanceof JSONObject)) {
                continue;
            }
            RemotePermissionEntry entry = new RemotePermissionEntry(client, remotePermissionScheme, (JSONObject) object);
            if (!includeSystemManaged && (!includeSystemManaged && entry.isSystemManaged())) {
                continue;
            }
            if (((permissionKey == null) || permissionKey.equals(entry.getPermission())) &&
                    ((pattern == null) || pattern.matcher(entry.getHolderName()).matches()
                            || pattern.matcher(entry.getHolderValue()).matches()
                            || pattern.matcher(entry.getPermission()).matches())) {
                // On Cloud, VIEW_PROJECTS and VIEW_ISSUES entries are left out of the list.
                if (!client.isCloud() || (
                        !entry.getPermission().equals("VIEW_PROJECTS") &&
                                !entry.getPermission().equals("VIEW_ISSUES"))) {
                    permissionEntryList.add(entry);
                }
                if (permissionEntryList.size() >= limit) {
                    break;
                }
            }
        }
        // Sorting happens after the limit, so the limit applies in response order.
        Collections.sort(permissionEntryList, RemotePermissionEntry.comparator);
        return permissionEntryList;
    }

    /**
     * Gets permission entry.
     *
     * @param permissionScheme the scheme
     * @param permission       the permission
     * @param holderType       the holder type
     * @param holderValue      the holder value
     * @return the permission entry
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public final RemotePermissionEntry findPermissionEntry(RemotePermissionScheme permissionScheme, String permission, String holderType, String holderValue)
            throws ClientException, RemoteRestException {
        RemotePermissionEntry permissionEntry = null;
        // The entry list is fetched once, filtered only by the given permission with no limit or
        // pattern, and stored on the scheme object. Later lookups on the same scheme object reuse
        // it.
        if (permissionScheme.getPermissionEntryList() == null) {
            permissionScheme.setPermissionEntryList(getPermissionEntryList(permissionScheme, permission, Integer.MAX_VALUE, null));
        }
        for (RemotePermissionEntry entry : permissionScheme.getPermissionEntryList()) {
            // The first matching entry wins.
            if (entry.matches(permission, holderType, holderValue)) {
                permissionEntry = entry;
                break;
            }
        }
        return permissionEntry;
    }

    /**
     * Does the user have the specified permission.
     *
     * @param permission the permission
     * @param project    the project
     * @return the user has permission boolean
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public boolean hasPermission(String permission, String project) throws ClientException, RemoteRestException {
        try {
            // Only the single permission is requested, with limit 1. A null project checks the
            // global grant. A ClientException, such as an unknown or unavailable project, yields
            // false, but a RemoteRestException still propagates.
            List<RemoteMyPermission> permList = getMyPermissionList(null, project, permission, false, 1, null);
            // No entry, or more than one, means the permission could not be confirmed.
            if (permList.size() != 1) {
                return false;
            }
            return permList.get(0).hasPermission();
        } catch (ClientException e) {
            return false;
        }
    }

    /**
     *  Does the user have permission to create an issue in the specified project.
     *
     * @param projectKey the project key
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public void verifyCreateIssuePermission(String projectKey) throws ClientException, RemoteRestException {
        if (!hasPermission("CREATE_ISSUES", projectKey)) {
            throw new ClientException(client.getText(I18n.error_users_noCreateIssuePermission, projectKey));
        }
    }

    /**
     * Verify permissions.
     *
     * @param copyParameters the copy parameters
     * @param projectKey     the project key
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public void verifyPermissions(CopyParameters copyParameters, String projectKey) throws ClientException, RemoteRestException {
        // Each check runs only when its copy option is on. The first missing permission throws and
        // stops the remaining checks.
        verifyPermission("copyAttachments", copyParameters.copyAttachments(), "CREATE_ATTACHMENTS", projectKey);
        verifyPermission("copyComments", copyParameters.copyComments(), "ADD_COMMENTS", projectKey);
        verifyPermission("link", copyParameters.getLink() != null, "LINK_ISSUES", projectKey);
        verifyPermission("copyWatchers", copyParameters.copyWatchers(), "MANAGE_WATCHERS", projectKey);
        verifyPermission("copyWork", copyParameters.copyWork(), "WORK_ON_ISSUES", projectKey);
    }

    /**
     * Verify permission.
     *
     * @param testString     the test string
     * @param doAction       the do action
     * @param requiredPermission   the required permission
     * @param projectKey     the project key
     * @throws ClientException     the client exception
     * @throws RemoteRestException the remote rest exception
     */
    public void verifyPermission(String testString, boolean doAction, String requiredPermission, String projectKey)
            throws ClientException, RemoteRestException {
        if (client.getDebug()) {
            client.getOut().println("verify permission with parameter: " + testString + ", condition: " + doAction +
                    ", permission: " + requiredPermission + ", project: " + projectKey);
        }
        if (doAction && !hasPermission(requiredPermission, projectKey)) {
            throw new ClientException("Parameter " + testString + " is not allowed as user does not have " +
                    requiredPermission + " permission in project " + projectKey + ".");
        }
    }

    /**
     * Is my permission an admin level permission.
     *
     * @return true if the user has an admin level global permission
     */
    public boolean hasAdminPermission() {
        // Never throws: any failure prints a message and returns false.
        boolean doAction = false;
        JSONArray globalArray = new JSONArray();
        globalArray.add("SYSTEM_ADMIN");
        globalArray.add("ADMINISTER");
        JSONObject data = new JSONObject();
        data.put("globalPermissions", globalArray);
        try {
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
            requestHelper.setPostData(data);
            requestHelper.makeStandardRequest("/permissions/check");
            JSONArray jsonArray = JsonUtils.getJsonArray(requestHelper.getResponseJson(), "globalPermissions");
            for (Object object : jsonArray) {
                // The flag is overwritten on every element. Breaking at the first admin permission
                // keeps it true.
                doAction = "ADMINISTER".equals(object) || "SYSTEM_ADMIN".equals(object);
                if (doAction) {
                    break;
                }
            }
        } catch (Exception e) {
            client.getOut().println("Ignore. My permission check failed. " + e.getMessage());
        }
        return doAction;
    }
}
