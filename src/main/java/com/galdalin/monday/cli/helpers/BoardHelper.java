/*
 * Implements the board commands: finding a board by id or name, and adding, copying, updating,
 * archiving, removing, listing and running boards. getBoard is the central lookup, used directly,
 * by getRequiredBoard and by removeBoard. It resolves a numeric id through BoardService; otherwise
 * it searches by name and can create a missing board when auto is set. Changes go through
 * BoardService, which gets the client's wait flag for add and copy. Add, copy, update and archive
 * then set the board's replacement variables on the client before building the result message.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.AnnotatedPair;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.BoardAttribute;
import com.galdalin.monday.cli.enums.BoardType;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteWorkspace;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class BoardHelper extends Helper {
  private final BoardService boardService;
  private final HelperMessages messages;

  public BoardHelper(MondayClient client, BoardService boardService) {
    super(client);
    this.boardService = boardService;
    messages = new HelperMessages(RemoteBoard.class);
  }

  /**
   * Finishes with the board's own get message as the standard single-entity result.
   */
  public ExitResult2 asExitResult2(RemoteBoard board) throws Exceptions.ClientException {
    return standardFinish(board.getMessageGet(), board);
  }

  @Nonnull
  public RemoteBoard getRequiredBoard(RemoteWorkspace workspace, String idOrName, boolean auto)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {
    // Delegates to getBoard and turns a null result into a NotDefinedException naming the
    // workspace and the searched text.
    var board = getBoard(workspace, idOrName, auto);
    if (board == null) {
      throw new Exceptions.NotDefinedException(messages.notFound(workspace, idOrName));
    }
    return board;
  }

  /**
   * Get a board.
   */
  @Nullable
  public RemoteBoard getBoard(@Nullable RemoteWorkspace workspace, @Nonnull String idOrName, boolean auto)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {
    AnnotatedPair idNamePair = new AnnotatedPair(idOrName, AnnotatedPair.LONG_PATTERN);
    // A plain number is taken as the id; otherwise the id comes from the right part matched by
    // AnnotatedPair's long pattern, and stays null if neither yields one.
    Long id = Optional.ofNullable(CliUtils.getLong(idOrName, null)).orElse(idNamePair.getRightAsLong());

    // With an id, the workspace and auto flag are ignored; without one, the name search may create
    // the board.
    Optional<RemoteBoard> board = (id != null)
        ? boardService.getById(id)
        : getBoardByName(workspace, idOrName, auto);

    // When the input carried an id part, the found board's name is checked against the input
    // through verifyNameMatch.
    if (board.isPresent() && idNamePair.hasRight()) {
      idNamePair.verifyNameMatch(client, board.orElseThrow().getName());
    }

    board.ifPresent(b -> b.setReplacementVariables(client));

    return board.orElse(null);
  }

  private Optional<RemoteBoard> getBoardByName(@Nullable RemoteWorkspace workspace, @Nonnull String name, boolean auto)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {
    Optional<RemoteBoard> foundBoard = boardService.getByName(workspace, name);
    // A missing board is created only when auto is set, as a public board with no description;
    // creation needs a workspace, so a null one is a parameter error.
    if (foundBoard.isEmpty() && auto) {
      if (workspace == null) {
        throw new Exceptions.ParameterClientException("Workspace must be set to add a board.");
      }
      RemoteBoard createdBoard = boardService.add(workspace, name, BoardType.PUBLIC, null, waitFlag());
      getOut().println(createdBoard.getMessageAdd());
      return Optional.of(createdBoard);
    }

    return foundBoard;
  }

  /**
   * Add a new board.
   */
  public ExitResult2 addBoard(@Nonnull RemoteWorkspace workspace, @Nonnull String name, BoardType type, String description)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {

    RemoteBoard board = boardService.add(workspace, name, type, description, waitFlag());
    board.setReplacementVariables(client);
    return client.getResultHelper().getResult(messages.added(board, workspace));
  }

  /**
   * Copy a board.
   *
   * @param fromBoard    template
   * @param toWorkspace  target
   * @param name         new name
   * @param copyItems    whether to copy items
   * @param copyUpdates  whether to copy updates
   */
  public ExitResult2 copyBoard(RemoteBoard fromBoard, RemoteWorkspace toWorkspace, String name, boolean copyItems, boolean copyUpdates)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {

    RemoteBoard board = boardService.copy(fromBoard, toWorkspace, name, copyItems, copyUpdates, waitFlag());
    board.setReplacementVariables(client);
    return client.getResultHelper().getResult(messages.added(board, toWorkspace));
  }

  /**
   * Update a board.
   *
   * @param board         current
   * @param name          new name
   * @param description   new description
   * @param communication new communication setting
   */
  public ExitResult2 updateBoard(RemoteBoard board, String name, String description, String communication)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {

    // A blank name counts as unset, but description and communication are unset only when null, so
    // an empty string is sent as a new value.
    if (StringUtils.isBlank(name) && description == null && communication == null) {
      throw new Exceptions.ParameterClientException("At least one of name, description, or communication must be set.");
    }

    // Each attribute is a separate update in the order name, description, communication; if a
    // later one fails, the earlier ones stay applied.
    if (StringUtils.isNotBlank(name)) {
      boardService.updateAttribute(board, BoardAttribute.NAME, name);
    }

    if (description != null) {
      boardService.updateAttribute(board, BoardAttribute.DESCRIPTION, description);
    }

    if (communication != null) {
      boardService.updateAttribute(board, BoardAttribute.COMMUNICATION, communication);
    }

    board.setReplacementVariables(client);

    return client.getResultHelper().getResult(messages.updated(board));
  }

  /**
   * Archive a board.
   */
  public ExitResult2 archiveBoard(@Nonnull RemoteBoard board) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    boardService.archiveById(board.getId());
    board.setReplacementVariables(client);
    return client.getResultHelper().getResult(messages.updated(board));
  }

  /**
   * Delete a board.
   *
   * @param idOrName board identifier (ID/name) to match
   * @param doContinue whether to continue if a board was not found
   */
  public ExitResult2 removeBoard(String idOrName, boolean doContinue)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {

    // Numeric input such as "123" gives id 123 and a null workspace, so the lookup is by id alone;
    // non-numeric input gives 0 and searches by name in the client's current workspace.
    long id = CliUtils.getLong(idOrName, 0L);
    RemoteWorkspace workspace = (id > 0L) ? null : client.getWorkspace();
    // With doContinue, a missing board gives null and a message ending in "Ignore."; otherwise
    // getRequiredBoard throws.
    RemoteBoard board = doContinue
        ? getBoard(workspace, idOrName, false)
        : getRequiredBoard(workspace, idOrName, false);

    String message;
    if (board == null) {
      message = messages.notFound(workspace, idOrName) + " Ignore.";
    } else {
      boardService.removeById(board.getId());
      // The message names the board's own parent rather than the workspace used for the lookup.
      message = messages.removed(board, board.getParent());
    }

    return client.getResultHelper().getResult(message);
  }

  /**
   * Display a list of boards.
   *
   * @return the result with the list of boards
   */
  public ExitResult2 getBoardList(RemoteWorkspace workspace, int limit, Pattern pattern, boolean showHidden)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {

    // The trailing true is passed to the service together with the hidden-board switch, the same
    // as in runFromBoardList.
    List<RemoteBoard> list = boardService.getBoardList(workspace, limit, pattern, showHidden, true);
    String message = messages.entityList(list.size());
    return standardFinish(message, list);
  }

  /**
   * Select and run a number of boards.
   *
   * @return the result of the run
   */
  public ExitResult2 runFromBoardList(RemoteWorkspace workspace, int limit, Pattern pattern, boolean showHidden)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {

    List<RemoteBoard> list = boardService.getBoardList(workspace, limit, pattern, showHidden, true);
    // Takes the same selection as getBoardList and hands it to RunTrackingHelper, whose returned
    // text becomes the result message.
    String message = new RunTrackingHelper(client, true).run(list);
    return client.getResultHelper().getResult(message);
  }

  /**
   * Reads the client's "wait" flag, which is passed to the service for add, copy and auto-created
   * boards.
   */
  private boolean waitFlag() {
    return client.getFlag("wait");
  }
}
