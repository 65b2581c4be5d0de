/*
 * Lists workspaces through a page-numbered query, with one default-workspace page joined to it. An
 * entry is selected when the name pattern or the id matches. Each selected workspace has the
 * iterator's account id stamped onto it.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.objects.RemoteWorkspace;

import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class WorkspaceIterator extends NoParentBaseIterator<RemoteWorkspace> {

    public WorkspaceIterator(final MondayClient api, final int limit, final Pattern pattern, final boolean columnFiltering) {
        super(api, limit, pattern, columnFiltering, pagedQuery(api));
    }

    //add default workspace as a first result
    private static PagedQuery pagedQuery(final MondayClient api) {
        // The extra page is a one-element array built from the default workspace's JSON.
        return PagedQuery.augmentedQuery(realQuery(api), defaultWorkspacePage());
    }

    private static PageNumberBasedQuery realQuery(final MondayClient api) {
        return PageNumberBasedQuery.pageNumberBuilder(api)
            .query(Query.workspaces)
            .jsonArrayPath("workspaces")
            .build();
    }

    private static JSONArray defaultWorkspacePage() {
        return JsonUtils.getElementJsonArray(RemoteWorkspace.getDefaultWorkspace().getJson());
    }

    @Override
    protected RemoteWorkspace getNewInstance(final JSONObject json) {
        return new RemoteWorkspace(json);
    }

    @Override
    protected boolean select() {
        // also select when the pattern matches the id
        final boolean select = super.select() || pattern.matcher(nextEntry.getIdString()).matches();
        if (select) {
            // Only entries that pass the filter get the account id set, so rejected entries are
            // left untouched.
            nextEntry.setAccountId(accountId);
        }
        return select;
    }
}
