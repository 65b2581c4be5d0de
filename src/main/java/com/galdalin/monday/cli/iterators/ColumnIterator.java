/*
 * Iterates board columns from a single request over the boards/columns array, with the board id as
 * "ids" when a board is given. Each RemoteColumn gets the iterator's board, possibly null, as
 * parent.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteColumn;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class ColumnIterator extends BaseIterator<RemoteColumn, RemoteBoard> {
    public ColumnIterator(final MondayClient client, RemoteBoard board, final int limit,
                          final Pattern pattern,
                          final boolean allowRowFiltering) {
        super(client, board, limit, pattern, allowRowFiltering, query(client, board));
    }

    /**
     * The ternary guards against a null board, whose getId() call would otherwise throw before the
     * query is built.
     */
    private static SinglePageQuery query(MondayClient client, RemoteBoard board) {
        return SinglePageQuery.basicBuilder(client)
                .query(Query.columns_by_boards)
                .baseVariables(board != null ? Map.of("ids", board.getId()) : Map.of())
                .jsonArrayPath("boards", "columns")
                .build();
    }

    @Override
    protected RemoteColumn getNewInstance(JSONObject json, RemoteBoard board) {
        return new RemoteColumn(json, board);
    }
}
