package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.BoardAttribute;
import com.galdalin.monday.cli.enums.BoardType;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.iterators.BoardIterator;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteWorkspace;
import com.galdalin.monday.cli.requesthelpers.Request;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class BoardService {

    private final WaitService waitService;
    private final MondayClient client;

    public BoardService(MondayClient client, WaitService waitService) {
        this.client = client;
        this.waitService = waitService;
    }

    /**
     * Method that is responsible for getting a board by name.
     *
     * @return the board with matching name, empty if none.
     */
    public Optional<RemoteBoard> getByName(@Nullable final RemoteWorkspace workspace, @Nonnull final String name) {
        // Null workspace is accepted and passed on to the iterator. The name match is exact and
        // case-sensitive, and the first of several boards with the same name wins.
        return BoardIterator.all(client, workspace).toStream()
                .filter(b -> StringUtils.equals(b.getName(), name))
                .findFirst();
    }

    /**
     * Method that is responsible for getting a board by id.
     *
     * @return the board with matching id
     */
    public Optional<RemoteBoard> getById(final long id) {
        return BoardIterator.byId(client, id).toStream().findFirst();
    }

    public List<RemoteBoard> getBoardList(@Nullable RemoteWorkspace workspace, final int limit, @Nullable final Pattern pattern,
                                          final boolean showHiddenBoards, boolean allowRowFiltering) throws ClientException, RemoteRestException {

        // Hidden boards are dropped after the iterator has applied the limit, so the result can
        // hold fewer than limit boards.
        return BoardIterator.byPattern(client, workspace, limit, pattern, allowRowFiltering)
                .toStream()
                // hidden boards are filtered here, not by the iterator above
                .filter(board -> showHiddenBoards || !board.isHiddenBoard())
                .collect(Collectors.toList());
    }

    /**
     * Create a new board.
     */
    @Nonnull
    public RemoteBoard add(@Nonnull final RemoteWorkspace workspace,
                           @Nonnull final String name, @Nullable final BoardType type, @Nullable final String description, boolean wait) throws ClientException, RemoteRestException {

        JSONObject json = requestBuilder()
                .queryId(Query.boards_add)
                .variable("name", name)
                .variable("kind", type != null ? type.toString() : BoardType.PUBLIC.toString())
                .variable("workspace_id", workspace.isDefault() ? null : workspace.getId())
                .variable("description", description)
                .execute();

        RemoteBoard board = RemoteBoard.getInstanceFromAddOrCopy(json, workspace, true);

        board.setParent(workspace);

        // The returned board is built from the create response; waiting does not replace it with a
        // refreshed copy.
        return waitForBoardIfRequested(board, wait);
    }

    /**
     * Copies a board from one location to a new location, optionally including items and updates
     */
    public RemoteBoard copy(final RemoteBoard fromBoard, final RemoteWorkspace toWorkspace,
                            final @Nullable String name, final boolean copyItems, final boolean copyUpdates, boolean wait) throws ClientException, RemoteRestException {

        JSONObject json = requestBuilder()
                .queryId(Query.boards_copy)
                .variable("board_id", fromBoard.getId())
                .variable("board_name", StringUtils.isBlank(name) ? fromBoard.getName() : name)
                .variable("duplicate_type", copyUpdates ? "duplicate_board_with_pulses_and_updates" : copyItems ? "duplicate_board_with_pulses" : "duplicate_board_with_structure")
                .variable("workspace_id", toWorkspace.isDefault() ? null : toWorkspace.getId())
                .execute();

        var board =  RemoteBoard.getInstanceFromAddOrCopy(json, toWorkspace, false);

        board.setParent(toWorkspace);

        return waitForBoardIfRequested(board, wait);
    }

    /**
     * Waits for a board to be available, if requested
     * @return the argument
     */
    private RemoteBoard waitForBoardIfRequested(RemoteBoard board, boolean wait) throws RemoteRestException, ClientException {
        if (wait) {
            // Polls by id, using getById as the lookup for availability.
            waitService.doWaitToBeAvailable(board, () -> getById(board.getId()));
        }

        return board;
    }

    /**
     * Update a board attribute in remote monday.com workspace and in local object
     */
    public void updateAttribute(RemoteBoard board, BoardAttribute attribute, String value) throws ClientException, RemoteRestException {
        requestBuilder()
                .queryId(Query.boards_update)
                .variable("board_id", board.getId())
                .variable("board_attribute", attribute.getValue())
                .variable("new_value", value)
                .execute();

        // update local item
        board.setField(attribute.getValue(), value);
    }

    /**
     * Remove a board.
     *
     * @param id of the board to remove
     */
    public void removeById(final long id) throws ClientException, RemoteRestException {
        requestBuilder()
                .queryId(Query.boards_remove)
                .variable("id", id)
                .execute();
    }

    /**
     * Archive a board.
     *
     * @param id of the board to archive
     */
    public void archiveById(final long id) throws ClientException, RemoteRestException {
        requestBuilder()
                .queryId(Query.boards_archive)
                .variable("id", id)
                .execute();
    }

    private Request.Builder requestBuilder() {
        return Request.builder(client);
    }
}
