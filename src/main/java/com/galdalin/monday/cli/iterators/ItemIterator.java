/*
 * Iterates items either of one board or without a board. A board query uses cursor paging when the
 * client's API version is V2023_10 or later and page numbers otherwise. The query without a board
 * uses page numbers. select additionally drops entries whose board id differs from the parent's.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.ApiVersion;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteItem;

import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class ItemIterator extends BaseIterator<RemoteItem, RemoteBoard> {

    public ItemIterator(MondayClient client, RemoteBoard board, int limit, Pattern namePattern, boolean allowRowFiltering) {
        super(client, board, limit, namePattern, allowRowFiltering, pagedQuery(client, board));
    }

    private static PagedQuery pagedQuery(MondayClient client, RemoteBoard parent) {
        if (parent != null) {
            return queryByBoard(client, parent);
        } else {
            return queryWithoutBoard(client);
        }
    }

    private static PagedQuery queryByBoard(MondayClient client, RemoteBoard parent) {
        // Newer versions return the items under boards.items_page with a cursor and are ordered by
        // created_at. Older versions return them directly under boards with newest_first.
        if (client.getApiVersionToUse().isAfterOrEqual(ApiVersion.V2023_10)) {
            return CursorBasedQuery.cursorBuilder(client)
                    .query(Query.items_by_boards)
                    .baseVariable("order_by", "created_at")
                    .baseVariable("ids", parent.getId())
                    .baseVariable("page", 1)
                    .jsonArrayPath("boards", "items_page", "items")
                    .apiVersion(client.getApiVersionToUse())
                    .build();
        } else {
            return PageNumberBasedQuery.pageNumberBuilder(client)
                    .query(Query.items_by_boards)
                    .baseVariable("newest_first", true)
                    .baseVariable("ids", parent.getId())
                    .jsonArrayPath("boards", "items")
                    .build();
        }
    }

    private static PageNumberBasedQuery queryWithoutBoard(MondayClient client) {
        return PageNumberBasedQuery.pageNumberBuilder(client)
                .query(Query.items)
                .baseVariable("newest_first", true)
                .jsonArrayPath("items")
                .build();
    }

    @Override
    protected boolean select() {
        // The base select runs first and short-circuits. The board check runs only when a parent
        // board is set.
        return super.select() && (parent == null || verifyBoard());
    }

    //Checks that the current entry belongs to the parent board.
    public boolean verifyBoard() {
        // Reads board.id from the entry currently being considered, which the base iterator holds
        // in nextEntry. It must only be called while that entry is set.
        long boardId = JsonUtils.getLong(JsonUtils.getJson(nextEntry.getJson(), "board"), "id");
        return boardId == parent.getId();
    }

    @Override
    protected RemoteItem getNewInstance(JSONObject json, RemoteBoard parent) {
        return new RemoteItem(json, parent);
    }
}
