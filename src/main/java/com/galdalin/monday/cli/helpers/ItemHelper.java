/*
 * Resolves items on a board and runs the item commands (get, add, update, move, remove, list,
 * clone and run over a list), turning each outcome into an ExitResult2 for the command line.
 * Remote calls go through ItemService, raw column arguments are parsed by ColumnValuesParser
 * before add and update, group arguments are resolved by GroupService, and cloning is handed to
 * ItemCopier. Before a message is built for an item that was just fetched, created, updated or
 * cloned, setReplacementVariables is called on it. Single items and lists are printed through
 * FinishHelper, using an entity type tied to the item's board and built with ColumnService.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.AnnotatedPair;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.model.Typed;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.objects.BoardItemEntityType;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteGroup;
import com.galdalin.monday.cli.objects.RemoteItem;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ItemHelper extends Helper {

    public static final String DEFAULT_COPIED_ITEM_NAME = "@itemName@ (copy)";

    private final ColumnService columnService;
    private final GroupService groupService;
    private final ItemService itemService;
    private final ColumnValuesParser columnValuesParser;
    private final ItemCopier itemCopier;
    private final HelperMessages messages;

    public ItemHelper(MondayClient client, ColumnService columnService, GroupService groupService, ColumnValuesParser columnValuesParser, ItemService itemService, ItemCopier itemCopier) {
        super(client);
        this.columnService = columnService;
        this.groupService = groupService;
        this.itemService = itemService;
        this.columnValuesParser = columnValuesParser;
        this.itemCopier = itemCopier;
        // Bound to RemoteItem so that the not-found and list-count texts below name items.
        this.messages = new HelperMessages(RemoteItem.class);
    }

    /**
     * The entity type is built from the item's parent board, so the parent must be set; the item
     * and its get message then go to FinishHelper.
     */
    public ExitResult2 asExitResult2(RemoteItem item) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteBoard board = item.getParent();
        Typed.Entity<RemoteItem> typed = Typed.entity(boardSpecificItemType(board), item);
        return new FinishHelper(client).finishOne(typed, item.getMessageGet());
    }

    /**
     * Takes one of two lookup paths: a positive number from CliUtils.getLong is fetched directly
     * by id and needs no board, while anything else needs a board and tries an id embedded in the
     * text before scanning the whole board. With throwException false, a miss returns null, so
     * callers must check for it.
     */
    public RemoteItem getItem(RemoteBoard board, String idOrName, boolean throwException) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteItem item = null;
        long id = CliUtils.getLong(idOrName, 0L);
        if (id > 0) {
            item = itemService.getItemById(id);
            if (item != null && item.getParent() != null && !item.getParent().isActive()) {
                if (client.getVerbose()) {
                    client.getOut().println("Board " + item.getParent().getIdString() + " is not active with state " + item.getParent().getState() + ". Therefore item is not active either.");
                }
                // An item whose board is inactive is dropped here, so it reaches the not-found
                // handling below exactly like a missing id.
                item = null;
            }
        } else {
            // The board is only required on this path, because a name can only be searched within
            // one board.
            MondayClient.verifyRequiredParent(board, "Board".toLowerCase());
            // Regular expression match, then lookup by id is faster. Even if the parsed long
            // does not exist, it will get a null anyway, then pass on to lookup by name
            AnnotatedPair pair = new AnnotatedPair(idOrName, AnnotatedPair.LONG_PATTERN);
            if (pair.hasRight()) {
                item = itemService.getItemById(pair.getRightAsLong());
                // Further, optional, validate given name against retrieved item
                if (item != null) {
                    pair.verifyNameMatch(client, item.getName());
                }
            }
            // This fallback loads every item of the board (no limit and no pattern) and then
            // matches by name or id, so it costs one full listing.
            if (item == null) {
                item = itemService.getItemByIdOrName(board, idOrName);
            }
        }
        if (item == null) {
            if (throwException) {
                throw new Exceptions.NotDefinedException(messages.notFound(board, idOrName));
            }
        } else {
            // Only a found item gets replacement variables; on a miss, null is returned untouched.
            item.setReplacementVariables(client);
        }
        return item;
    }

    public ExitResult2 addItem(RemoteBoard board, String name, @Nullable String groupIdOrName, Map<String, String> fieldParameters, boolean createLabelsIfMissing) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // A blank group argument sends no group id, while a named group must exist, because the
        // lookup is called with true and throws otherwise.
        RemoteGroup group = StringUtils.isBlank(groupIdOrName) ? null : groupService.getGroup(board, groupIdOrName, true);
        Map<String, Object> parsedColumnValues = columnValuesParser.parse(board, fieldParameters, createLabelsIfMissing);
        // The client's "wait" flag makes the service poll until the new item can be fetched by id
        // before returning.
        RemoteItem item = itemService.addItem(board, name, group, parsedColumnValues, client.getFlag("wait"), createLabelsIfMissing);
        item.setReplacementVariables(client);
        return client.getResultHelper().getResult(item.getMessageAdd(board));
    }

    /**
     * A null or blank name leaves the name unchanged, because ItemService only adds "name" to the
     * column values when it is not blank.
     */
    public ExitResult2 updateItem(RemoteItem item, @Nullable String name, Map<String, String> fieldParameters, boolean createLabelsIfMissing) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteBoard board = item.getParent();
        Map<String, Object> parsedColumnValues = columnValuesParser.parse(board, fieldParameters, createLabelsIfMissing);
        itemService.updateItem(item, name, parsedColumnValues, createLabelsIfMissing);
        item.setReplacementVariables(client);
        return client.getResultHelper().getResult(item.getMessageUpdate());
    }

    public ExitResult2 moveItem(RemoteItem item, RemoteGroup group) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        itemService.moveItemToGroup(item, group);
        return client.getResultHelper().getResult(item.getMessageMove(group));
    }

    public ExitResult2 removeItem(RemoteBoard board, String name, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        long id = CliUtils.getLong(name, 0L);
        // Passing !doContinue makes getItem itself throw on a miss in strict mode; in continue
        // mode it returns null instead.
        RemoteItem item = getItem(board, name, !doContinue);
        String message;
        if (item == null) {
            message = messages.notFound(board, name);
            if (!doContinue) {
                throw new Exceptions.NotDefinedException(message);
            }
            // In continue mode a missing item is not an error: the not-found text plus " Ignore."
            // becomes a normal result.
            message += " Ignore.";
        } else {
            itemService.removeItemById(item.getId());
            // The board appears in the message only when the item was found by name; for example
            // "42" gives id 42 and the message without a board, and "Task A" with a board gives
            // the message with it.
            message = (id <= 0 && board != null) ? item.getMessageRemove(board) : item.getMessageRemove();
        }
        return client.getResultHelper().getResult(message);
    }

    public ExitResult2 getItemList(RemoteBoard board, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Row filtering is allowed here (true), unlike the full scan used for name lookup.
        List<RemoteItem> list = itemService.getItemList(board, limit, pattern, true);
        String message = messages.entityList(list.size());

        Typed.Entities<RemoteItem> typed = Typed.entities(boardSpecificItemType(board), list);
        return new FinishHelper(client).finishList(typed, message);
    }

    // entity type is never null
    private @Nonnull BoardItemEntityType<RemoteItem> boardSpecificItemType(RemoteBoard board) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // A new entity type is built on every call, with nothing cached between calls.
        return new BoardItemEntityType<>(board, RemoteItem.ITEM_TYPE, columnService);
    }

    public ExitResult2 runFromItemList(RemoteBoard board, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteItem> list = itemService.getItemList(board, limit, pattern, true);
        // The items matching the limit and pattern are handed to RunTrackingHelper, and its
        // returned text becomes the result message.
        String message = new RunTrackingHelper(client, true).run(list);
        return client.getResultHelper().getResult(message);
    }

    public ExitResult2 cloneItem(RemoteItem fromItem, RemoteBoard toBoard, @Nullable String toGroup, @Nullable String newItemName, boolean copySubitems, boolean copyUpdates, boolean copyAssets) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        RemoteItem clonedItem = itemCopier.copyItem(fromItem, toBoard, toGroup, newItemName, copySubitems, copyUpdates, copyAssets);

        // The message uses the target board, because the copy lives there rather than on the
        // source item's board.
        clonedItem.setReplacementVariables(client);

        return client.getResultHelper()
                .getResult(clonedItem.getMessageAdd(toBoard));
    }
}
