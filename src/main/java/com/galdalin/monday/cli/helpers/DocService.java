/*
 * Makes the remote calls for docs. Lookups and listings page through DocIterator and return plain
 * lists or the first match, and creations send a named query through Request.Builder. toRemoteDoc
 * turns a creation response into a RemoteDoc, together with the account id taken from the same
 * response.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.BoardType;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.iterators.DocIterator;
import com.galdalin.monday.cli.objects.RemoteColumn;
import com.galdalin.monday.cli.objects.RemoteDoc;
import com.galdalin.monday.cli.objects.RemoteItem;
import com.galdalin.monday.cli.objects.RemoteWorkspace;
import com.galdalin.monday.cli.requesthelpers.Request;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.simple.JSONObject;

public class DocService {
    private final MondayClient client;

    public DocService(MondayClient client) {
        this.client = client;
    }

    /**
     * The first result is returned, so an empty iteration gives an empty Optional rather than an
     * error.
     */
    public Optional<RemoteDoc> getDocByObjectId(long id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return DocIterator.byObjectId(client, id).toList().stream().findFirst();
    }

    public Optional<RemoteDoc> getDocById(long id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return DocIterator.byId(client, id).toList().stream().findFirst();
    }

    /**
     * All docs for the workspace are loaded and searched in memory, so the cost grows with the
     * number of docs. A null result from findByNameOrId becomes an empty Optional.
     */
    public Optional<RemoteDoc> getDocByName(@Nullable RemoteWorkspace workspace, String idOrName) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteDoc> list = DocIterator.all(client, workspace).toList();
        return Optional.ofNullable(RemoteDoc.findByNameOrId(idOrName, list));
    }

    public List<RemoteDoc> getDocList(@Nullable RemoteWorkspace workspace, int limit, @Nullable Pattern pattern, boolean allowRowFiltering)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new DocIterator(client, workspace, limit, pattern, allowRowFiltering).toList();
    }

    public RemoteDoc addDocToItem(RemoteItem item, RemoteColumn column) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        JSONObject json = requestBuilder()
                .queryId(Query.docs_add_to_item_column)
                .variable("item_id", item.getId())
                .variable("column_id", column.getIdString())
                .execute();
        return toRemoteDoc(json);
    }

    public RemoteDoc addWorkspaceDoc(RemoteWorkspace workspace, String docName, @Nullable BoardType boardType)
            throws Exceptions.RemoteRestException, Exceptions.ClientException {
        JSONObject json = requestBuilder()
                .queryId(Query.docs_add_to_workspace)
                .variable("workspace_id", workspace.getId())
                .variable("name", docName)
                .variable("kind", Optional.ofNullable(boardType).map(Objects::toString).orElse(null))
                .execute();
        return toRemoteDoc(json);
    }

    @Nonnull
    private static RemoteDoc toRemoteDoc(JSONObject json) {
        // The created doc is read from data.create_doc. If either level is missing, orElseThrow
        // throws NoSuchElementException. The account id is read from the top level of the same
        // response.
        JSONObject responseJson = Optional.ofNullable(JsonUtils.getJson(json,"data"))
                .map(data -> JsonUtils.getJson(data, "create_doc"))
                .orElseThrow();
        long accountId = JsonUtils.getLong(json, "account_id");
        return new RemoteDoc(responseJson, accountId);
    }

    private Request.Builder requestBuilder() {
        return Request.builder(client);
    }
}
