/*
 * Lists a board's views, narrowed by a limit and a pattern, and returns them in one of two ways.
 * The list can come back as a standard result that carries the list and a count message. It can
 * also be handed to a run-tracking helper, whose text is wrapped as a result. Both public methods
 * fetch through the same protected method and pass true for row filtering.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.iterators.BoardViewIterator;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteBoardView;

import java.util.List;
import java.util.regex.Pattern;

public class BoardViewHelper extends Helper {
    public BoardViewHelper(MondayClient client) {
        super(client);
    }

    public ExitResult2 getBoardViewList(final RemoteBoard board, final int limit, final Pattern pattern) throws ClientException, RemoteRestException {

        List<RemoteBoardView> list = getBoardViewListInternal(board, limit, pattern, true);

        String message = RemoteBoardView.getMessageGetList(list.size());
        return standardFinish(message, list);
    }

    /**
     * Builds a new iterator on each call and drains it to a list, so two calls make two separate
     * remote reads.
     */
    protected List<RemoteBoardView> getBoardViewListInternal(RemoteBoard board, int limit, Pattern pattern, boolean allowRowFiltering) throws ClientException, RemoteRestException {
        return new BoardViewIterator(client, board, limit, pattern, allowRowFiltering).toList();
    }

    public ExitResult2 runFromBoardViewList(RemoteBoard board, final int limit, final Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteBoardView> list = getBoardViewListInternal(board, limit, pattern, true);

        // The run helper gets the whole fetched list at once. Only its returned message reaches
        // the caller, not the views themselves.
        String message = new RunTrackingHelper(client, true).run(list);
        return client.getResultHelper().getResult(message);
    }
}
