/*
 * Lists, shows, reconfigures, enables and disables the hooks of a Bitbucket project or of one of
 * its repositories. Each public operation first resolves the scope with getScope, appends
 * "/settings/hooks" to the scope's request path in getRequestBase, and sends the call through
 * request, which uses a request helper obtained from the client. Each hook's JSON is wrapped in
 * the nested RemoteHook, which reads its fields and writes them as CSV rows or as formatted lines.
 * Listing pages through PagedRequestHandler and filters on enabled state, limit and pattern, and
 * runFromHookList passes that same filtered list to RunTrackingHelper.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.objects.RemoteProject;
import com.galdalin.bitbucket.cli.objects.RemoteRepository;
import com.galdalin.bitbucket.cli.requesthelpers.PagedRequestHandler;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Hooks of a project, or of a repository when one is given.
 */
public class HookHelper extends Helper {

    /**
     * A hook: {details:{key, name, type, description, version}, enabled, configured}.
     */
    protected static class RemoteHook extends AbstractEntity {

        /**
         * The project or repository that owns the hook; setReplacementVariables asks it for its
         * own variables before the hook's are added.
         */
        protected final AbstractEntity parent;
        /**
         * The hook JSON exactly as the server returned it; every getter reads a nested path from
         * it, such as details then key.
         */
        protected final JSONObject json;

        public RemoteHook(AbstractEntity parent, JSONObject json) {
            this.parent = parent;
            this.json = json;
        }

        public String getKey() {
            return JsonUtils.getString(json, "details", "key");
        }

        public String getName() {
            return JsonUtils.getString(json, "details", "name");
        }

        public boolean isEnabled() {
            return JsonUtils.getBoolean(json, "enabled");
        }

        /**
         * Column order must match appendCsv: five base columns, plus Version and Description only
         * when details is true.
         */
        public static void appendCsvHeader(StringBuilder msg, boolean details) {
            msg.append("\"Key\",\"Name\",\"Type\",\"Enabled\",\"Configured\"").append(details ? ",\"Version\",\"Description\"" : "");
        }

        /**
         * Writes one row with no trailing newline; the caller adds the newline.
         */
        public void appendCsv(StringBuilder msg, boolean details) {
            CliUtils.appendDoubleQuoteStringWithComma(msg, getKey());
            CliUtils.appendDoubleQuoteStringWithComma(msg, getName());
            CliUtils.appendDoubleQuoteStringWithComma(msg, JsonUtils.getString(json, "details", "type"));
            CliUtils.appendDoubleQuoteStringWithComma(msg, CliUtils.getYesNo(isEnabled()));
            // Configured is written without a trailing comma because it ends the row when details
            // is false.
            CliUtils.appendDoubleQuoteString(msg, CliUtils.getYesNo(JsonUtils.getBoolean(json, "configured")));
            if (details) {
                // The comma is added by hand here, since the Configured column above did not write
                // one.
                msg.append(',');
                CliUtils.appendDoubleQuoteStringWithComma(msg, JsonUtils.getString(json, "details", "version"));
                CliUtils.appendDoubleQuoteString(msg, JsonUtils.getString(json, "details", "description"));
            }
        }

        @Override
        public void appendFormattedOutput(StringBuilder msg) {
            // Unlike the CSV output, the formatted view always includes Description and Version.
            PrettyUtils.appendLine(msg, "Key", getKey());
            PrettyUtils.appendLine(msg, "Name", getName());
            PrettyUtils.appendLine(msg, "Type", JsonUtils.getString(json, "details", "type"));
            PrettyUtils.appendLine(msg, "Description", JsonUtils.getString(json, "details", "description"));
            PrettyUtils.appendLine(msg, "Version", JsonUtils.getString(json, "details", "version"));
            PrettyUtils.appendLine(msg, "Enabled", CliUtils.getYesNo(isEnabled()));
            PrettyUtils.appendLine(msg, "Configured", CliUtils.getYesNo(JsonUtils.getBoolean(json, "configured")));
        }

        @Override
        public void setReplacementVariables(Map<String, String> replace) {
            // The parent's variables go in first and "hook" is put last, so the hook key replaces
            // any "hook" value the parent may have set.
            parent.setReplacementVariables(replace);
            replace.put("hook", getKey());
        }
    }

    public HookHelper(BitbucketClient client) {
        super(client);
    }

    /**
     * A blank repository gives the project itself; otherwise the repository is looked up inside
     * that project. The result is therefore a RemoteProject or a RemoteRepository, which is what
     * getRequestBase expects.
     */
    protected AbstractEntity getScope(String project, String repository) throws ClientException, RemoteRestException {
        RemoteProject remoteProject = client.getProjectHelper().getRemoteProject(project, true);
        return StringUtils.isBlank(repository) ? remoteProject
                : client.getRepositoryHelper().getRemoteRepositoryInternal(remoteProject, repository, true);
    }

    protected String getRequestBase(AbstractEntity scope) {
        // Any scope that is not a RemoteRepository is cast to RemoteProject. For example, a
        // repository whose request path is R gives R + "/settings/hooks".
        return (scope instanceof RemoteRepository ? ((RemoteRepository) scope).getRequest() : ((RemoteProject) scope).getRequest())
                + "/settings/hooks";
    }

    protected DefaultRequestHelper request(DefaultRequestHelper.RequestType type, String request, String data)
            throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(type);
        // Post data is set only when a body is given, so GET, DELETE and enable calls pass null.
        if (data != null) {
            helper.setPostData(data);
        }
        helper.makeStandardRequest(request);
        // The helper is returned so that callers can read the response from it.
        return helper;
    }

    /**
     * Get a hook of a project or repository.
     */
    public String getHook(String project, String repository, String hookKey, String encoding) throws ClientException, RemoteRestException {
        AbstractEntity scope = getScope(project, repository);
        // The hook key is encoded before it is appended as a path segment under the scope's hooks
        // path.
        RemoteHook hook = new RemoteHook(scope, request(DefaultRequestHelper.RequestType.GET,
                getRequestBase(scope) + "/" + CliUtils.encode(hookKey), null).getResponseJson());
        // Replacement variables are filled before finishing, so later substitutions can use the
        // hook key and the scope's values.
        hook.setReplacementVariables(client.getReplaceMap());
        StringBuilder builder = new StringBuilder();
        hook.appendFormattedOutput(builder);
        return client.standardFinishNew("Hook " + CliUtils.quoteString(hook.getKey()) + " found.", builder);
    }

    /**
     * Replace the settings of a hook with a JSON object.
     */
    public String updateHook(String project, String repository, String hookKey, String config) throws ClientException, RemoteRestException {
        // The JSON check runs before the project or repository lookup, so a malformed config fails
        // without any remote call.
        if (JsonUtils.getJsonObjectOrNullAsObject(config) == null) {
            throw new ClientException("The config parameter must be a JSON object.");
        }
        // The config text is sent unchanged as the PUT body to the hook's settings resource.
        request(DefaultRequestHelper.RequestType.PUT, getRequestBase(getScope(project, repository)) + "/" + CliUtils.encode(hookKey)
                + "/settings", config);
        return "Hook " + CliUtils.quoteString(hookKey) + " updated.";
    }

    public String enableOrDisableHook(String project, String repository, String hookKey, boolean enable)
            throws ClientException, RemoteRestException {
        // The same "/enabled" resource serves both actions: PUT enables the hook and DELETE
        // disables it, and neither sends a body.
        request(enable ? DefaultRequestHelper.RequestType.PUT : DefaultRequestHelper.RequestType.DELETE,
                getRequestBase(getScope(project, repository)) + "/" + CliUtils.encode(hookKey) + "/enabled", null);
        return "Hook " + CliUtils.quoteString(hookKey) + (enable ? " enabled." : " disabled.");
    }

    /**
     * Hooks whose key or name matches, only enabled ones when asked.
     */
    protected List<RemoteHook> getHookListInternal(AbstractEntity scope, boolean enabledOnly, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        List<RemoteHook> list = new ArrayList<>();
        PagedRequestHandler handler = new PagedRequestHandler(this, getRequestBase(scope), null);
        // The limit is checked here to stop fetching pages and again for each entry, because one
        // page can hold more matches than the slots left. With limit 3 and a first page of 5
        // matching hooks, 3 are added and no second page is requested. A limit of 0 or less
        // fetches nothing.
        while (handler.hasNext() && list.size() < limit) {
            // The page's "values" field is read as a string and then parsed into a JSON array.
            for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(handler.getNext(), "values"))) {
                RemoteHook hook = new RemoteHook(scope, (JSONObject) object);
                // The pattern must match the whole key or the whole name, because matches() is
                // used rather than find().
                if (list.size() < limit && (!enabledOnly || hook.isEnabled())
                        && (pattern == null || pattern.matcher(hook.getKey()).matches() || pattern.matcher(hook.getName()).matches())) {
                    list.add(hook);
                }
            }
        }
        return list;
    }

    /**
     * Output format 2 and above adds version and description.
     */
    public String getHookList(String project, String repository, boolean enabledOnly, int outputFormat, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        List<RemoteHook> list = getHookListInternal(getScope(project, repository), enabledOnly, limit, pattern);
        StringBuilder builder = new StringBuilder();
        // The header is skipped when output is appended to an existing file, so the file does not
        // get a second header.
        if (!client.isExistingFileWithAppend()) {
            // An output format above 1 switches on the Version and Description columns in both the
            // header and the rows.
            RemoteHook.appendCsvHeader(builder, outputFormat > 1);
            builder.append('\n');
        }
        for (RemoteHook hook : list) {
            hook.appendCsv(builder, outputFormat > 1);
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " hooks in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each hook of a project or repository.
     */
    public String runFromHookList(RemoteProject project, RemoteRepository repository, boolean enabledOnly, int outputFormat, int limit,
            Pattern pattern) throws ClientException, RemoteRestException {
        // Here the scope is already resolved; a null repository makes the project the scope.
        return new RunTrackingHelper(client, true).run(getHookListInternal(repository == null ? project : repository, enabledOnly, limit,
                pattern));
    }
}
