/*
 * Iterates the views of boards from one request that reads the boards/views array, giving each
 * RemoteBoardView the iterator's board as parent. Name pattern, limit and duplicate checks come
 * from BaseIterator.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteBoardView;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class BoardViewIterator extends BaseIterator<RemoteBoardView, RemoteBoard> {

    public BoardViewIterator(MondayClient client, RemoteBoard board, int limit, Pattern pattern,
                             boolean allowRowFiltering) {
        super(client, board, limit, pattern, allowRowFiltering, query(client, board));
    }

    private static SinglePageQuery query(MondayClient client, RemoteBoard board) {
        // A single request with no page-number paging. A null board sends no ids variable.
        return SinglePageQuery.basicBuilder(client).query(Query.boardviews_by_boards)
            .jsonArrayPath("boards", "views")
            .baseVariables(board != null ? Map.of("ids", board.getId()) : Map.of())
            .build();
    }

    /**
     * When the iterator was built without a board, the parent passed here is null for every view.
     */
    @Override
    protected RemoteBoardView getNewInstance(JSONObject json, RemoteBoard board) {
        return new RemoteBoardView(json, board);
    }
}
