/*
 * Builds iterators over docs in three ways: all docs, optionally limited to one workspace; one doc
 * by object id; or one doc by doc id. Each way is a page-number query that reads the "docs" array.
 * When the iterator has no workspace parent, each doc's workspace is taken from its own JSON.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.objects.RemoteDoc;
import com.galdalin.monday.cli.objects.RemoteWorkspace;

import java.util.Optional;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class DocIterator extends BaseIterator<RemoteDoc, RemoteWorkspace> {
    /**
     * These two names are the only difference between the by-object-id and by-id lookups, which
     * share the docs_by_ids query.
     */
    private static final String VARIABLE_OBJECT_IDS = "object_ids";
    private static final String VARIABLE_IDS = "ids";

    public DocIterator(MondayClient client, RemoteWorkspace workspace, int limit,
                       Pattern namePattern, boolean allowRowFiltering) {
        // The public constructor always lists docs with a page limit. The id lookups pass their
        // own query through the private constructor instead.
        this(client, workspace, limit, namePattern, allowRowFiltering, allQuery(client, workspace));
    }

    private DocIterator(MondayClient client, RemoteWorkspace workspace, int limit,
                        Pattern namePattern, boolean allowRowFiltering, PagedQuery query) {
        super(client, workspace, limit, namePattern, allowRowFiltering, query);
    }

    public static DocIterator all(MondayClient client, RemoteWorkspace workspace) {
        return new DocIterator(client, workspace, Integer.MAX_VALUE, null, false);
    }

    public static DocIterator byObjectId(MondayClient client, long objectId) {
        // The limit is 1 and there is no workspace parent, so getNewInstance reads the workspace
        // from the returned doc's JSON.
        return new DocIterator(client, null, 1, null, false, byObjectIdQuery(client, objectId));
    }

    public static DocIterator byId(MondayClient client, long id) {
        return new DocIterator(client, null, 1, null, false, byIdQuery(client, id));
    }

    private static PageNumberBasedQuery byObjectIdQuery(MondayClient client, long objectId) {
        return idQuery(client, VARIABLE_OBJECT_IDS, objectId);
    }

    private static PageNumberBasedQuery byIdQuery(MondayClient client, long id) {
        return idQuery(client, VARIABLE_IDS, id);
    }

    private static PageNumberBasedQuery idQuery(MondayClient client, String varName, long id) {
        return PageNumberBasedQuery.pageNumberBuilder(client)
                .query(Query.docs_by_ids)
                .baseVariable(varName, id)
                .jsonArrayPath("docs")
                .build();
    }

    private static PageNumberBasedQuery allQuery(MondayClient client, RemoteWorkspace workspace) {
        SinglePageQuery.Builder<PageNumberBasedQuery, PageNumberBasedQuery.BuilderImpl> builder =
                PageNumberBasedQuery.pageNumberBuilder(client)
                        .query(Query.docs).jsonArrayPath("docs");
        // With a null workspace, no workspace_ids variable is added at all.
        if (workspace != null) {
            //An empty value is used for the default workspace, which has no workspace ID of its own.
            builder.baseVariable("workspace_ids",
                    workspace.isDefault() ? Optional.empty() : Optional.of(workspace.getId()));
        }
        return builder.build();
    }

    @Override
    protected RemoteDoc getNewInstance(JSONObject json, RemoteWorkspace parent) {
        // The parent is null for the id lookups and for a null workspace. In those cases the
        // "workspace" object in the doc JSON decides, falling back to the default workspace.
        if (parent == null) {
            parent = RemoteWorkspace.getWorkspaceOrDefault(JsonUtils.getJson(json,"workspace"));
        }
        return new RemoteDoc(json, parent);
    }
}
