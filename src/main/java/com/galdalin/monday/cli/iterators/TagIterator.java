/*
 * Iterates tags with one request. Board-private tags are read from data.boards.tags when a board
 * id is given. Otherwise public tags are read from data.tags, optionally filtered by ids. The tags
 * have no parent.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.objects.RemoteTag;

import java.util.Collection;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.simple.JSONObject;

public class TagIterator extends NoParentBaseIterator<RemoteTag> {

    public static TagIterator publicWithoutIds(MondayClient client, int limit,
                                               Pattern namePattern, boolean allowRowFiltering) {
        // The ids are null, so the public query sends a null ids variable.
        return new TagIterator(client, null, null, limit, namePattern, allowRowFiltering);
    }

    public static TagIterator allPublic(MondayClient client) {
        return new TagIterator(client, null, null, Integer.MAX_VALUE, null, false);
    }

    public static TagIterator boardPrivate(MondayClient client, @Nonnull Long boardId, int limit,
                                           Pattern namePattern, boolean allowRowFiltering) {
        return new TagIterator(client, boardId, null, limit, namePattern, allowRowFiltering);
    }

    private TagIterator(MondayClient client, Long boardId, Collection<Long> ids, int limit,
                        Pattern namePattern, boolean allowRowFiltering) {
        super(client, limit, namePattern, allowRowFiltering, query(client, boardId, ids));
    }

    private static SinglePageQuery query(MondayClient client, Long boardId, Collection<Long> ids) {
        // A board id alone decides the query. The ids are used only for public tags.
        return boardId != null ? privateTagsQuery(client, boardId) : publicTagsQuery(client, ids);
    }

    private static SinglePageQuery publicTagsQuery(MondayClient client, @Nullable Collection<Long> ids) {
        return SinglePageQuery.basicBuilder(client)
                .query(Query.tags_by_ids)
                .jsonArrayPath("tags")
                .baseVariable("ids", ids)
                .build();
    }

    private static SinglePageQuery privateTagsQuery(MondayClient client, @Nonnull Long boardId) {
        return SinglePageQuery.basicBuilder(client)
                .query(Query.tags_by_boards)
                .jsonArrayPath("boards", "tags")
                .baseVariable("board_ids", boardId)
                .build();
    }

    @Override
    protected RemoteTag getNewInstance(JSONObject json) {
        return new RemoteTag(json);
    }

    @Override
    protected int getMaxPageSize() {
        return Integer.MAX_VALUE;
    }
}
