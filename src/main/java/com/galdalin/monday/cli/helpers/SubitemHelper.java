/*
 * Turns subitem commands (list, fetch one, add, update, remove, add a column) into CLI exit
 * results. Remote calls go to SubitemService and ColumnService, and raw column parameters are
 * parsed by ColumnValuesParser. Most operations first obtain the subitems board of the parent
 * item's board, because subitem columns and typed output belong to that board rather than to the
 * parent board. Lookups by id or name drop inactive subitems, so an inactive subitem is treated
 * like a missing one. Before output or update, a subitem whose board reference does not exist gets
 * it replaced.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.model.Typed;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FunctionUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.entities.MondayEntity;
import com.galdalin.monday.cli.enums.ColumnType;
import com.galdalin.monday.cli.objects.BoardItemEntityType;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteColumn;
import com.galdalin.monday.cli.objects.RemoteItem;
import com.galdalin.monday.cli.objects.RemoteSubitem;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subitem helper to perform subitem commands.
 * <p>
 * Subitems live on a separate subitems board of the parent board. When a subitem's board does not exist,
 * it is resolved from the parent {@link RemoteItem}'s {@link RemoteBoard}.
 */
public class SubitemHelper extends Helper {

    private final ColumnService columnService;
    private final SubitemService subitemService;
    private final ColumnValuesParser columnValuesParser;
    private final HelperMessages messages;

    public SubitemHelper(
            MondayClient client,
            ColumnService columnService,
            SubitemService subitemService,
            ColumnValuesParser columnValuesParser
    ) {
        super(client);
        this.columnService = columnService;
        this.subitemService = subitemService;
        this.columnValuesParser = columnValuesParser;

        // Messages are built for the RemoteSubitem class, so list and not-found texts name
        // subitems.
        this.messages = new HelperMessages(RemoteSubitem.class);
    }

    /**
     * Passing false means listing never creates a subitems board. The board is used only to build
     * the entity type, so output columns follow the subitems board; the service looks the board up
     * again on its own when listing.
     */
    public ExitResult2 getSubitemList(RemoteItem parentItem, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // this will start out as just a reference
        RemoteBoard subItemsBoard = subitemService.getSubItemsBoard(parentItem.getParent(), false);
        List<RemoteSubitem> subItems = subitemService.getSubitemList(parentItem, limit, pattern);
        String message = messages.entityList(subItems.size());
        var typed = Typed.entities(boardSpecificItemType(subItemsBoard), subItems);
        return new FinishHelper(client).finishList(typed, message);
    }

    @Nonnull
    private BoardItemEntityType<RemoteSubitem> boardSpecificItemType(RemoteBoard board) throws RemoteRestException, ClientException {
        return new BoardItemEntityType<>(board, RemoteSubitem.SUBITEM_TYPE, columnService);
    }

    /**
     * The board is looked up without being created, and values are parsed against it so column ids
     * and labels resolve on the subitems board. createLabelsIfMissing goes to both the parser and
     * the service.
     */
    public ExitResult2 addSubitem(RemoteItem parentItem, String name, Map<String, String> fieldParameters, boolean doWait, boolean createLabelsIfMissing)
            throws ClientException, RemoteRestException {
        // this will start out as just a reference
        RemoteBoard subItemsBoard = subitemService.getSubItemsBoard(parentItem.getParent(), false);
        Map<String, Object> userProvidedFieldValues = columnValuesParser.parse(subItemsBoard, fieldParameters, createLabelsIfMissing);
        RemoteSubitem createdSubItem = subitemService.addSubitem(
                parentItem,
                name,
                userProvidedFieldValues,
                subItemsBoard,
                doWait,
                createLabelsIfMissing
        );
        // Set on the created subitem before getMessageAdd builds the message from it.
        createdSubItem.setReplacementVariables(client);
        return client.getResultHelper().getResult(createdSubItem.getMessageAdd(parentItem));
    }

    /**
     * Passing true makes SubitemService create a subitems board if the parent board has none, so
     * the column always lands on the subitems board. The message names that board, not the parent
     * board.
     */
    public ExitResult2 addSubitemColumn(RemoteBoard parentBoard, String columnName, String columnDescr, ColumnType columnType) throws RemoteRestException, ClientException {
        // this will create the board for the subitems if needed
        RemoteBoard subItemsBoard = subitemService.getSubItemsBoard(parentBoard, true);
        // this will add the column to the board for the subitems
        RemoteColumn column = columnService.addColumn(subItemsBoard, columnName, columnDescr, columnType);
        column.setReplacementVariables(client);
        return client.getResultHelper().getResult(column.getMessageAdd(subItemsBoard));
    }

    /**
     * parentItem may be null when an id is given, since the id path never uses it. With
     * doContinue, a missing or inactive subitem yields a not-found message ending in " Ignore."
     * instead of a NotDefinedException.
     */
    public ExitResult removeSubitem(@Nullable RemoteItem parentItem, String subitemIdOrName, boolean doContinue) throws RemoteRestException, ClientException {
        Optional<RemoteSubitem> subitem = findActiveByIdOrName(parentItem, subitemIdOrName);
        // we expect it to be there, unless the user specified continue
        if (subitem.isEmpty()) {
            if (doContinue) {
                return client.getResultHelper().getResult(messages.notFound(parentItem, subitemIdOrName) + " Ignore.");
            }
            throw notDefinedException(parentItem, subitemIdOrName);
        }
        RemoteSubitem s = subitem.get();
        // Removal goes by id alone, through the item deletion used for ordinary items.
        subitemService.removeSubitemById(s.getId());
        // Uses the subitem's own parent item, not the argument, which may be null.
        String message = s.getMessageRemove(s.getParentItem());
        return client.getResultHelper().getResult(message);
    }

    @Nonnull
    public RemoteSubitem getRequiredSubitem(@Nullable RemoteItem parentItem, String subitemIdOrName) throws RemoteRestException, ClientException {
        return findActiveByIdOrName(parentItem, subitemIdOrName)
                .orElseThrow(FunctionUtils.sneakySupplier(() -> notDefinedException(parentItem, subitemIdOrName)));
    }

    private NotDefinedException notDefinedException(@Nullable RemoteItem parentItem, String subitemIdOrName) {
        return new NotDefinedException(messages.notFound(parentItem, subitemIdOrName));
    }

    public ExitResult2 asExitResult2(RemoteSubitem subitem) throws ClientException, RemoteRestException {
        // Must run before boardSpecificItemType reads subitem.getParent(). A subitem loaded by id
        // carries a board reference built from its parent board, and that reference is replaced if
        // it does not exist.
        resolveSubitemsHiddenBoard(subitem);
        var typed = Typed.entity(boardSpecificItemType(subitem.getParent()), subitem);
        return new FinishHelper(client).finishOne(typed, subitem.getMessageGet());
    }

    /**
     * Turns the nullable lookup into an Optional and filters on isActive, so callers see an
     * inactive subitem as absent.
     */
    private Optional<RemoteSubitem> findActiveByIdOrName(@Nullable RemoteItem parentItem, String subitemIdOrName) throws RemoteRestException, ClientException {
        return Optional.ofNullable(findByIdOrNameNullable(parentItem, subitemIdOrName))
                .filter(MondayEntity::isActive);
    }

    @Nullable
    private RemoteSubitem findByIdOrNameNullable(@Nullable RemoteItem parentItem, String subitemIdOrName) throws RemoteRestException, ClientException {
        // The argument is parsed as a long with default 0. For example, "42" gives 42 and is
        // fetched directly by id, even if a subitem is named "42". "Task A" gives 0 and falls
        // through to the name search.
        Long id = CliUtils.getLong(subitemIdOrName, 0L);
        if (id > 0L) {
            return subitemService.getSubitemById(id);
        }
        // otherwise search the parent item's subitems by name
        List<RemoteSubitem> subItems = subitemService.getSubitemList(parentItem, Integer.MAX_VALUE, null);
        return RemoteSubitem.findByNameOrId(subitemIdOrName, subItems);
    }

    public ExitResult2 updateSubitem(RemoteSubitem subitem, String name, Map<String, String> fieldParameters, boolean createLabelsIfMissing) throws ClientException, RemoteRestException {
        // Resolved first so the parser sees the real subitems board's columns. The update itself
        // is the item update.
        resolveSubitemsHiddenBoard(subitem);
        Map<String, Object> parsedColumnValues = columnValuesParser.parse(subitem.getParent(), fieldParameters, createLabelsIfMissing);
        subitemService.updateSubitem(subitem, name, parsedColumnValues, createLabelsIfMissing);
        subitem.setReplacementVariables(client);
        return client.getResultHelper().getResult(subitem.getMessageUpdate());
    }

    /**
     * Only acts when the current board does not exist. It looks the board up without creating one
     * and mutates the subitem in place.
     */
    private void resolveSubitemsHiddenBoard(RemoteSubitem subitem) throws RemoteRestException, ClientException {
        if (!subitem.getParent().exists()) {
            RemoteBoard subItemsBoard = subitemService.getSubItemsBoard(subitem.getParentItem().getParent(), false);
            subitem.setParent(subItemsBoard);
        }
    }
}
