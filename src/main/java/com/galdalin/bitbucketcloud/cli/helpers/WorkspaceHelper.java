/*
 * Looks up Bitbucket Cloud workspaces and renders them for CLI commands. A single workspace is
 * resolved in order: "@self" maps to the current user's name, a key or bracketed UUID goes through
 * one direct request, and anything else falls back to a literal name match over the paged,
 * slug-sorted workspace list. That same paged listing backs the CSV list command, the "@all"
 * expansion and the run-tracking command. Members are read by following the workspace's members
 * link through the paged request helper, and display output ends in the client's
 * standardFinishNew.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.UuidUtilities;
import com.galdalin.bitbucketcloud.cli.objects.RemoteUser;
import com.galdalin.bitbucketcloud.cli.objects.RemoteWorkspace;
import com.galdalin.bitbucketcloud.cli.requesthelpers.PagedRequestHelper;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class WorkspaceHelper extends Helper
{
    public WorkspaceHelper(BitbucketCloudClient client) { super(client); }

    // Helper-specific methods
    public String getWorkspace(String workspaceKeyOrUuid, int outputDepth) throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        // Public workspaces are allowed and throwException is true, so an unresolved name raises
        // NotDefinedException before any output is built.
        RemoteWorkspace        w = getWorkspace(workspaceKeyOrUuid, true);
        StringBuilder   builder;
        String                 s;

        // get members too
        if (outputDepth > 1)
        {
            // Members are fetched only when outputDepth is above 1, with no count limit and no
            // filter; a disallowed or missing members resource is swallowed so the workspace
            // itself is still output, just without members.
            try { w.setMemberList(getMemberListInternal(w, Integer.MAX_VALUE, null)); }
            catch (Exceptions.RemoteDisallowedException | Exceptions.RemoteResourceNotFoundException e) { }
        }

        // output
        s          = "Data for workspace " + w.getKey();
        builder    = new StringBuilder();
        w.appendFormattedOutput(builder, client.getDateFormatHelper(), 0);
        w.setReplacementVariables(client.getReplaceMap());
        return(client.standardFinishNew(s, builder));
    }

    public RemoteWorkspace getWorkspace(String workspaceName, boolean throwException) throws Exceptions.RemoteRestException, Exceptions.ClientException { return(getWorkspace(workspaceName, true, throwException)); }
    public RemoteWorkspace getWorkspace(String workspaceName, boolean allowPublicWorkspaceRequestByKeyOrUuid, boolean throwException) throws Exceptions.RemoteRestException, Exceptions.ClientException
    {
        RemoteWorkspace        w    = null;
        List<RemoteWorkspace>  wl;

        // get as self user?
        if ("@self".equals(workspaceName)) w = getWorkspaceByKeyOrUuidOrNull(client.getUserHelper().getCurrentUser().getName(), true);

        // get by key or UUID?
        else if (RemoteWorkspace.isValidWorkspaceKey(workspaceName) || UuidUtilities.isValidWithBrackets(workspaceName)) w = getWorkspaceByKeyOrUuidOrNull(workspaceName, allowPublicWorkspaceRequestByKeyOrUuid);

        // get one by name
        if (w == null)
        {
            // LITERAL makes regex characters in the name match as plain text, and matches() needs
            // the whole name or key to be equal, so partial names find nothing.
            wl = getWorkspaceListInternal(2, Pattern.compile(workspaceName, Pattern.LITERAL));
            if (wl.size() == 1) w = wl.get(0);
            else
            {
                if (wl.size() > 1) throw new Exceptions.ClientException("More than one workspace found matching name " + CliUtils.quoteString(workspaceName) + ". Use the workspace key or UUID to uniquely identify the workspace.");
                else if (throwException) throw new Exceptions.NotDefinedException(getWorkspaceNotFoundMessage(workspaceName));
            }
        }

        return(w);
    }

    // helper to get consistent workspace name in error message
    protected String getWorkspaceNotFoundMessage(String workspaceName) { return("Workspace " + CliUtils.quoteString(workspaceName) + " not found."); }

    // treat a not found workspace as null
        public RemoteWorkspace getWorkspaceByKeyOrUuidOrNull(String workspaceKeyOrUuid, boolean allowPublicWorkspaceRequestByKeyOrUuid) throws Exceptions.ClientException, Exceptions.RemoteRestException
        {
            // Only the not-defined and not-found cases become null; every other remote or client
            // error still propagates.
            try { return (getWorkspaceByKeyOrUuid(workspaceKeyOrUuid, allowPublicWorkspaceRequestByKeyOrUuid)); }
            catch (Exceptions.NotDefinedException | Exceptions.RemoteResourceNotFoundException e) { return (null); }
        }

        /**
         * Uses the client's shared request helper, so the response JSON must be read before
         * anything else issues a request. When public workspaces are not allowed and the response
         * has is_private false, it throws the same not-found message, which the OrNull wrapper
         * turns into null.
         */
        public RemoteWorkspace getWorkspaceByKeyOrUuid(String workspaceKeyOrUuid, boolean allowPublicWorkspaceRequestByKeyOrUuid) throws Exceptions.ClientException, Exceptions.RemoteRestException
        {
            DefaultRequestHelper helper = client.getRequestHelper();

            // get
            helper.makeRequest(RemoteWorkspace.getRequest(workspaceKeyOrUuid));

            // requested private only but returned a public workspace
            if (!allowPublicWorkspaceRequestByKeyOrUuid && !JsonUtils.getBoolean(helper.getResponseJson(), "is_private"))
                throw new Exceptions.NotDefinedException(getWorkspaceNotFoundMessage(workspaceKeyOrUuid));

            return (new RemoteWorkspace(helper.getResponseJson()));
        }

    // create list of RemoteWorkspace either from a name, key, or if name == @all gets all workspaces
    public List<RemoteWorkspace> getWorkspaceListSupportAll(String workspaceNameKeyOrUuid) throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        List<RemoteWorkspace>      wl        = new ArrayList<>();

        // "@all" is compared case-insensitively and returns every workspace; any other value
        // yields exactly one workspace or an exception, because getWorkspace is called with
        // throwException true.
        if (workspaceNameKeyOrUuid.equalsIgnoreCase("@all")) wl = getWorkspaceListInternal(Integer.MAX_VALUE, null);
        else wl.add(getWorkspace(workspaceNameKeyOrUuid, true));

        return(wl);
    }

    // command
    public String getWorkspaceList(int requestedCount, Pattern tester) throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        List<RemoteWorkspace>   wl = getWorkspaceListInternal(requestedCount, tester);
        StringBuilder    builder = new StringBuilder();
        String                  s;

        // CSV format
        if (!client.isExistingFileWithAppend())
        {
            // The header is skipped when appending to an existing file, so repeated runs don't
            // insert header rows mid-file.
            RemoteWorkspace.appendCsvHeader(builder);
            builder.append('\n');
        }
        for (RemoteWorkspace w : wl)
        {
            w.appendCsv(builder, client.getDateFormatHelper());
            builder.append('\n');
        }

        // finish standard
        s = wl.size() + " workspaces in list";
        // The boolean tells standardFinishNew whether any rows were produced.
        return(client.standardFinishNew(s, (wl.size() > 0), builder));
    }

    // internal helper to get workspaces with a limit to count
    protected List<RemoteWorkspace> getWorkspaceListInternal(int requestedCount, Pattern tester) throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        PagedRequestHelper      helper;
        RemoteWorkspace                w;
        Map<String, String>     params;
        List<RemoteWorkspace>          wl = new ArrayList<>();

        params    = new HashMap<>();
        params.put("sort", "slug");
        // The workspace list is sorted by slug on the server side, so results and any count
        // cut-off follow slug order.
        helper = new PagedRequestHelper(this, "/workspaces", params);
        while (helper.hasNext())
        {
            for (Object o : helper.getNextValueArray())
            {
                // Non-object entries in a page are ignored rather than failing the listing.
                if (!(o instanceof JSONObject)) continue;

                // workspace specific data and save (possibly) if it matches specifications
                w = new RemoteWorkspace((JSONObject) o);
                // A workspace is kept when there is no tester or when either its name or its key
                // fully matches.
                if (tester != null && !tester.matcher(w.getName()).matches() && !tester.matcher(w.getKey()).matches()) continue;
                wl.add(w);
                // The count is checked after adding, so a requestedCount of 0 or less still
                // returns the first match. Both loops must break, or the outer loop would fetch
                // more pages.
                if (wl.size() >= requestedCount) break;
            }
            if (wl.size() >= requestedCount) break;
        }
        return(wl);
    }

    // command
    public String runFromWorkspaceList(int requestedCount, Pattern tester) throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        List<RemoteWorkspace>  wl = getWorkspaceListInternal(requestedCount, tester);

        return(new RunTrackingHelper(client, true).run(wl));
    }

    protected List<RemoteUser> getMemberListInternal(RemoteWorkspace w, int requestedCount, Pattern tester) throws Exceptions.ClientException, Exceptions.RemoteRestException
    {
        PagedRequestHelper      helper;
        RemoteUser              u;
        int                     index;
        String                  baseUrl;
        List<RemoteUser>        ul = new ArrayList<>();

        // The members link is a full URL. Cutting it at "/workspace" leaves the relative path the
        // paged helper expects, e.g. ".../2.0/workspaces/team/members" becomes
        // "/workspaces/team/members". A blank link, or one where "/workspace" is missing or at
        // position 0, gives an empty list.
        baseUrl = w.getLinkToMembers();
        if (!StringUtils.isBlank(baseUrl))
        {
            index = baseUrl.indexOf("/workspace");
            if (index > 0)
            {
                baseUrl = baseUrl.substring(index);
                helper  = new PagedRequestHelper(this, baseUrl, null);
                while (helper.hasNext())
                {
                    for (Object o : helper.getNextValueArray())
                    {
                        if (!(o instanceof JSONObject)) continue;

                        // member user data and save (possibly) if it matches specifications
                        u = new RemoteUser(JsonUtils.getJson((JSONObject) o, "user"));
                        // Each entry is a membership wrapper, so the user comes from its nested
                        // "user" object; the filter accepts a full match on either name or key.
                        if (tester != null && !tester.matcher(u.getName()).matches() && !tester.matcher(u.getKey()).matches()) continue;
                        ul.add(u);
                        if (ul.size() >= requestedCount) break;
                    }
                    if (ul.size() >= requestedCount) break;
                }
                // Sorting happens after the count limit, so a limited list holds the first N
                // members in server order, sorted afterwards, not the N smallest.
                Collections.sort(ul);
            }
        }
        return(ul);
    }
}
