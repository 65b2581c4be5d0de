/*
 * Lists the subitems of one item with a single request. It reads data.items.subitems and ties each
 * subitem to both the parent item and the board supplied to the iterator.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteItem;
import com.galdalin.monday.cli.objects.RemoteSubitem;

import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class SubitemIterator extends BaseIterator<RemoteSubitem, RemoteBoard> {
    /**
     * Kept because every created subitem needs it, while the base class only tracks the board.
     */
    private final RemoteItem parentItem;

    public SubitemIterator(MondayClient client, RemoteItem parentItem, RemoteBoard board, int limit,
                           Pattern namePattern, boolean allowRowFiltering) {
        super(client, board, limit, namePattern, allowRowFiltering, query(client, parentItem));
        this.parentItem = parentItem;
    }

    private static SinglePageQuery query(MondayClient client, RemoteItem parent) {
        // The parent item must not be null because its id is read here. The request asks for
        // exactly that one item.
        return SinglePageQuery.basicBuilder(client)
                .query(Query.subitems)
                .baseVariable("newest_first", true)
                .baseVariable("ids", parent.getId())
                .baseVariable("page", 1)
                .baseVariable("limit", 1) //Limit 1 base item.
                .jsonArrayPath("items", "subitems")
                .build();
    }

    @Override
    protected RemoteSubitem getNewInstance(JSONObject json, RemoteBoard subItemsBoard) {
        //The board comes from the iterator rather than from the subitem JSON.
        return new RemoteSubitem(json, parentItem, subItemsBoard);
    }
}
