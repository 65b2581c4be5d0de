/*
 * Makes the remote API calls for subitems: listing through SubitemIterator, creating with the
 * subitems_add query, and fetching by id. Updating and removing are delegated to ItemService,
 * since subitems are handled as items. getSubItemsBoard reads the subitems-board id from the
 * parent board's subitems column. When that id is missing, it either creates the board or returns
 * a reference with id 0 and the default subitem columns. Account ids taken from responses are
 * copied onto the objects built from them.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.MondayUtils;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.iterators.SubitemIterator;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteColumn;
import com.galdalin.monday.cli.objects.RemoteItem;
import com.galdalin.monday.cli.objects.RemoteSubitem;
import com.galdalin.monday.cli.objects.RemoteWorkspace;
import com.galdalin.monday.cli.requesthelpers.Request;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SubitemService {

	/**
	 * Key under "data" in the create response that holds the created subitem.
	 */
	public static final String JSON_KEY_CREATE_SUBITEM = "create_subitem";

	private final MondayClient client;
	private final ItemService itemService;
	private final ColumnService columnService;
	private final WaitService waitService;

	public SubitemService(MondayClient client, ItemService itemService, ColumnService columnService, WaitService waitService) {
		this.client = client;
		this.itemService = itemService;
		this.columnService = columnService;
		this.waitService = waitService;
	}

	public List<RemoteSubitem> getSubitemList(RemoteItem parentItem, int limit, Pattern pattern) throws ClientException, RemoteRestException {
		// The board is resolved without creating it, so listing a board that has no subitems board
		// works against the id-0 reference.
		RemoteBoard subItemsBoard = getExistingSubItemsBoard(parentItem);
		return new SubitemIterator(client, parentItem, subItemsBoard, limit, pattern, true).toList();
	}

	/**
	 * No limit and no pattern.
	 */
	public List<RemoteSubitem> getSubitemList(RemoteItem parentItem) throws ClientException, RemoteRestException {
		return getSubitemList(parentItem, Integer.MAX_VALUE, null);
	}

	private RemoteBoard getExistingSubItemsBoard(RemoteItem parentItem) throws RemoteRestException, ClientException {
		return getSubItemsBoard(parentItem.getParent(), false);
	}

	public RemoteSubitem addSubitem(RemoteItem parentItem,
	                                String name,
	                                Map<String, ?> fieldValues,
	                                RemoteBoard subItemsBoard,
	                                boolean doWait,
	                                boolean createLabelsIfMissing) throws ClientException, RemoteRestException {
		// column_values is sent as JSON text. A JSONObject is reused as it is; any other map is
		// wrapped so toString yields JSON.
		Map<String, ?> jsonFieldValues = (fieldValues instanceof JSONObject) ? fieldValues : new JSONObject(fieldValues);

		JSONObject jsonResponse = requestBuilder().queryId(Query.subitems_add)
		  .variable("name", name)
		  .variable("parent_item_id", parentItem.getId())
		  .variable("column_values", jsonFieldValues.toString())
		  .variable("create_labels_if_missing", createLabelsIfMissing)
		  .execute();
		RemoteSubitem subitem = newInstanceFromCreate(parentItem, jsonResponse, subItemsBoard);
		// The field descriptor comes from the client's current action metadata.
		subitem.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());
		if (doWait) {
			// Blocks through WaitService until ItemService can load the new subitem by id.
			// Subitems are fetched with the item lookup here.
			waitService.doWaitToBeAvailable(subItemsBoard, () -> itemService.getItemById(subitem.getId()));
		}
		return subitem;
	}

	/**
	 * Builds the created subitem from a create response, placed on the given subitems board.
	 */
	private static RemoteSubitem newInstanceFromCreate(RemoteItem parentItem, JSONObject json, RemoteBoard subItemsBoard) {
		// The subitem comes from data.create_subitem, but the account id is read from the whole
		// response.
		JSONObject createJson = JsonUtils.getJson(json, "data", JSON_KEY_CREATE_SUBITEM);
		RemoteSubitem subitem = new RemoteSubitem(createJson, parentItem, subItemsBoard);
		subitem.setAccountId(MondayUtils.getAccountId(json));
		return subitem;
	}

	/**
	 * @return a reference to the subitems board of the parent board, created first if requested and missing
	 */
	public RemoteBoard getSubItemsBoard(RemoteBoard parentBoard, boolean createIfNotExists) throws RemoteRestException, ClientException {
		// For example, a parent board named "Roadmap" gives "Subitems of Roadmap".
		String subBoardName = subBoardName(parentBoard);
		long accountId = parentBoard.getAccountId();
		// Takes the first column flagged as a subitems column and its board id. The result is
		// empty when there is no such column or when that column has no board.
		Optional<Long> subItemsBoardId = parentBoard.getColumnList(columnService).stream()
		  .filter(RemoteColumn::isSubItemsColumn)
		  .findFirst()
		  .flatMap(RemoteColumn::getSubItemsBoard);
		if (subItemsBoardId.isPresent()) {
			// isPresent was checked, so orElseThrow only unwraps the value here.
			return withAccountId(RemoteBoard.newBoardReference(subItemsBoardId.orElseThrow(), subBoardName, null), accountId);
		}
		if (createIfNotExists) {
			Long newSubItemBoardId = createSubItemBoard(parentBoard);
			return withAccountId(RemoteBoard.newBoardReference(newSubItemBoardId, subBoardName, null), accountId);
		}
		// Neither found nor requested: the result is a reference with id 0 and the default subitem
		// columns, and nothing is created remotely.
		return withAccountId(subitemsBoardReference(parentBoard), accountId);
	}

	/**
	 * Copies only a positive account id, so an unknown (0) id from the parent leaves the board's
	 * own value unchanged.
	 */
	private RemoteBoard withAccountId(RemoteBoard board, long accountId) {
		if (accountId > 0) {
			board.setAccountId(accountId);
		}
		return board;
	}

	private static String subBoardName(RemoteBoard parentBoard) {
		return "Subitems of " + parentBoard.getName();
	}

	/**
	 * Constructed subitems board reference based on the parent, without a known id and with the
	 * default subitem columns.
	 */
	private static RemoteBoard subitemsBoardReference(RemoteBoard parentBoard) {
		String subBoardName = subBoardName(parentBoard);
		return RemoteBoard.newBoardReference(0, subBoardName, null, RemoteColumn.defaultSubItemColumns());
	}

	private Long createSubItemBoard(RemoteBoard parentBoard) throws RemoteRestException, ClientException {
		// creates a temp item on the board we need so it can be used to create a subItems board
		// creates a temp subitem under it so the subItems board gets created
		// removes the temp item
		// retrieves the subtasks id from the column
		RemoteItem tempItem = itemService.addItem(parentBoard, "tempItem", null, Map.of(), false, false);
		// doWait is false, and the id-0 reference only serves to build the throwaway subitem that
		// makes the board exist.
		addSubitem(tempItem, "tempSubItem", Map.of(), subitemsBoardReference(parentBoard), false, false);
		itemService.removeItemById(tempItem.getId());
		// Re-reads the "subitems" column after the board was created, so its subitems-board id is
		// filled in.
		RemoteColumn subtasks = columnService.getColumn(parentBoard, "subitems", true);
		// Appends the fresh column to the parent board's column list.
		parentBoard.getColumnList(columnService).add(subtasks);
		// Throws IllegalStateException if the fetched column still has no subitems board id.
		return subtasks.getSubItemsBoard()
		  .orElseThrow(() -> new IllegalStateException("Subitems column does not have a subitems board"));
	}

	/**
	 * A subitem is deleted with the same call as an item.
	 */
	public void removeSubitemById(Long id) throws RemoteRestException, ClientException {
		itemService.removeItemById(id);
	}

	private Request.Builder requestBuilder() {
		return Request.builder(client);
	}

	/**
	 * @return the subitem with the given id, or null if there is none
	 */
	@Nullable
	public RemoteSubitem getSubitemById(long id) throws RemoteRestException, ClientException {
		// A missing data.items array is treated as a malformed response and raises
		// ClientException. An empty array means no such id and returns null; otherwise the first
		// entry is used.
		var json = requestBuilder()
		  .queryId(Query.subitems_by_ids)
		  .variable("ids", id)
		  .execute();
		var array = JsonUtils.getJsonArray(json, "data", "items");
		if (array == null) {
			throw new ClientException(MondayUtils.getUnexpectedResponseDataMessage());
		}
		return array.isEmpty() ? null : toSubitem(json, (JSONObject) array.get(0));
	}

	@Nonnull
	private static RemoteSubitem toSubitem(JSONObject json, JSONObject subitemJson) {
		JSONObject parentItemJson = JsonUtils.getJson(subitemJson, "parent_item");
		JSONObject boardJson = JsonUtils.getJson(parentItemJson, "board");
		JSONObject workspaceJson = JsonUtils.getJson(boardJson, "workspace");
		RemoteWorkspace workspace = new RemoteWorkspace(workspaceJson);
		RemoteBoard board = new RemoteBoard(boardJson, workspace);
		RemoteItem parentItem = new RemoteItem(parentItemJson, board);
		RemoteSubitem subitem = new RemoteSubitem(subitemJson, parentItem, subitemsBoardReference(board));
		long accountId = MondayUtils.getAccountId(json);
		subitem.setAccountId(accountId);
		parentItem.setAccountId(accountId);
		board.setAccountId(accountId);
		workspace.setAccountId(accountId);
		return subitem;
	}

	public void updateSubitem(RemoteSubitem subitem,
	                          @Nullable String name,
	                          Map<String, ?> fieldValues,
	                          boolean createLabelsIfMissing) throws ClientException, RemoteRestException {
		// subitems are updated the same way as items
		itemService.updateItem(subitem, name, fieldValues, createLabelsIfMissing);
	}
}
