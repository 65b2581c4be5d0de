/*
 * Moves an item to a different board after checking that the columns of both the item's board and
 * its subitems board can be mapped onto the target's. move rejects a target equal to the current
 * board, then moveInternal builds and validates both column mappings, optionally creates missing
 * target columns through BoardMapper, and finally calls ItemService.moveItemToBoard with the two
 * column-id maps. The result message is built after the local item's parent has been switched to
 * the target.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.cli.cli.helpers.ResultHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteGroup;
import com.galdalin.monday.cli.objects.RemoteItem;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

public class ItemMoveToBoardHelper {

    private final ResultHelper resultHelper;
    private final BoardMapper boardMapper;
    private final ColumnService columnService;
    private final ItemService itemService;
    private final SubitemService subitemService;


    public ItemMoveToBoardHelper(ResultHelper resultHelper, ColumnService columnService, ItemService itemService, SubitemService subitemService) {
        this.resultHelper = resultHelper;
        this.itemService = itemService;

        // BoardMapper uses the same ColumnService, so columns it adds are created through the same
        // service the mappings were read from.
        this.boardMapper = new BoardMapper(columnService);
        this.columnService = columnService;
        this.subitemService = subitemService;
    }


    public ExitResult2 move(RemoteItem item,
                            RemoteBoard toBoard,
                            RemoteGroup toGroup,
                            Map<String, String> userDeclaredItemColumnMapping,
                            Map<String, String> userDeclaredSubItemColumnMapping,
                            boolean createColumnsIfMissing) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // Objects.equals compares the two ids by value, even when they are boxed.
        if (Objects.equals(item.getParent().getId(), toBoard.getId()))
            throw new Exceptions.ParameterClientException(String.format("Item %s with id %d is already in board %s with id %d so cannot be moved to it.", item.getName(), item.getId(), toBoard.getName(), toBoard.getId()));

        moveInternal(item, toBoard, toGroup, userDeclaredItemColumnMapping, userDeclaredSubItemColumnMapping, createColumnsIfMissing);

        return asExitResult(item, toBoard);
    }

    private ExitResult2 asExitResult(RemoteItem item, RemoteBoard toBoard) {
        item.setParent(toBoard);  // should refetch item or move to return the new item, similarly to clone
        return resultHelper.getResult(item.getMessageMove(toBoard));
    }

    private void moveInternal(RemoteItem fromItem,
                              RemoteBoard toBoard,
                              RemoteGroup toGroup,
                              Map<String, String> userDeclaredColumnMapping,
                              Map<String, String> userDeclaredSubColumnMapping,
                              boolean createColumnsIfMissing) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        // The source board comes from the item's parent, so the item must carry its board.
        RemoteBoard fromBoard = fromItem.getParent();

        // check regular columns
        ColumnMappings columnsMapping = getAndCheckMapping(fromBoard, toBoard, userDeclaredColumnMapping, createColumnsIfMissing);

        // check subitem columns
        RemoteBoard fromSubBoard = subitemService.getSubItemsBoard(fromBoard, createColumnsIfMissing);
        RemoteBoard toSubBoard = subitemService.getSubItemsBoard(toBoard, createColumnsIfMissing);
        // Both mappings are validated before any column is created, so a bad mapping on either
        // level fails the call before the target board is changed.
        ColumnMappings subColumnsMapping = getAndCheckMapping(fromSubBoard, toSubBoard, userDeclaredSubColumnMapping, createColumnsIfMissing);

        // Add missing columns
        if (createColumnsIfMissing) {
            // The returned mappings replace the old ones, so the ids of newly created columns
            // reach the move request.
            columnsMapping = boardMapper.addMissingColumns(toBoard, columnsMapping);
            subColumnsMapping = boardMapper.addMissingColumns(toSubBoard, subColumnsMapping);
        }

        // Move to board
        itemService.moveItemToBoard(fromItem, toBoard, toGroup, columnsMapping.getColumnIdMappings(), subColumnsMapping.getColumnIdMappings());
    }

    @Nonnull
    private ColumnMappings getAndCheckMapping(RemoteBoard fromBoard, RemoteBoard toBoard, Map<String, String> userDeclaredColumnMapping, boolean createColumnsIfMissing) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        ColumnMappings mappings = new ColumnMappings(fromBoard.getColumnList(columnService), toBoard.getColumnList(columnService)).withMappings(userDeclaredColumnMapping);

        ColumnMappings.ValidationReport mappingReport = mappings.validate();
        if (mappingReport.getColumnMappedButTypeNotMatchingMessage().isPresent()) {
            throw new Exceptions.ParameterClientException(mappingReport.getColumnMappedButTypeNotMatchingMessage().get());  // mapping type mismatch is not an option
        }
        if (mappingReport.getUnmappedSourceColumnMessage().isPresent() && !createColumnsIfMissing) {
            throw new Exceptions.ParameterClientException(mappingReport.getUnmappedSourceColumnMessage().get());  // non-mapping columns not supported
        }
        if (mappingReport.getMappingsToMissingColumnMessage().isPresent() && !createColumnsIfMissing) {
            throw new Exceptions.ParameterClientException(mappingReport.getMappingsToMissingColumnMessage().get());
        }
        return mappings;
    }

}
