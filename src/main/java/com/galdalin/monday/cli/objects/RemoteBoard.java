package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.FieldDefinition;
import com.galdalin.common.cli.model.EntityType;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayUtils;
import com.galdalin.monday.cli.entities.MondayEntity;
import com.galdalin.monday.cli.entities.MondayFieldDefinition;
import com.galdalin.monday.cli.enums.BoardType;
import com.galdalin.monday.cli.helpers.ColumnService;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * The type representing Board resource of monday.com REST API.
 */
@SuppressWarnings("java:S1192")
public class RemoteBoard extends MondayEntity<RemoteWorkspace> {
    /**
     * Label used in the not-found messages; getMessageGetList uses ENTITY_NAME_PLURAL instead.
     */
    public static final String ENTITY_NAME = "Board";
    public static final String ENTITY_NAME_PLURAL = "boards";
    public static final String JSON_KEY_BOARD_KIND = "board_kind";
    public static final String JSON_KEY_TYPE_BOARD = "board";
    public static final String JSON_KEY_TOP_GROUP = "top_group";
    public static EntityType<RemoteBoard> TYPE;

    /**
     * Gets not found message.
     *
     * @param name the board name
     * @return the message
     */
    public static String getMessageNotFound(String name) {
        return String.format("%s %s not found.", ENTITY_NAME, CliUtils.quoteString(name));
    }

    /**
     * Gets not found message.
     *
     * @param name  the board name
     * @param workspace the enclosing entity
     * @return the message
     */
    public static String getMessageNotFound(String name, RemoteWorkspace workspace) {
        return String.format("%s %s not found%s.", ENTITY_NAME, CliUtils.quoteString(name),
                getMessageWorkspaceReference(workspace));
    }

    private static String getMessageWorkspaceReference(RemoteWorkspace workspace) {
        return workspace != null ? workspace.getMessageReference(" for") : "";
    }

    /**
     * Gets get list message.
     *
     * @param size the list size
     * @return the message
     */
    public static String getMessageGetList(int size) {
        return String.format("%d %s in list", size, ENTITY_NAME_PLURAL);
    }

    /**
     * Creates a new board reference.
     *
     * @param id id of the board
     * @param name name of the board
     * @param workspace the workspace which holds the board
     * @return a new {@link RemoteBoard} instance
     */
    public static RemoteBoard newBoardReference(long id, String name, RemoteWorkspace workspace) {
        // Map.of rejects null values, so name must be non-null. The board kind and a top group of
        // DEFAULT_TOP_GROUP_ID are filled in so getType and getTopGroup work on a reference
        // without a remote lookup.
        Map<String, Object> json = Map.of(
                "id", id,
                "name", name,
                JSON_KEY_BOARD_KIND, BoardType.PUBLIC,
                JSON_KEY_TOP_GROUP, Map.of("id", RemoteGroup.DEFAULT_TOP_GROUP_ID));
        return new RemoteBoard(new JSONObject(json), workspace);
    }

    /**
     * Creates a new board reference with a list of columns.
     *
     * @param id            id of the board
     * @param subBoardName  name of the board
     * @param workspace     the workspace which holds the board
     * @param remoteColumns list of {@link RemoteColumn}
     * @return a new {@link RemoteBoard} instance
     */

    public static RemoteBoard newBoardReference(int id, String subBoardName, RemoteWorkspace workspace,
                                                List<RemoteColumn> remoteColumns) {
        RemoteBoard ref = RemoteBoard.newBoardReference(id, subBoardName, workspace);
        // The given list becomes the column cache, so getColumnList will not query the column
        // service for this reference.
        ref.columnList = remoteColumns;
        return ref;
    }

    // used for caching the current column list
    protected List<RemoteColumn> columnList;

    /**
     * checks if board exists in monday
     *
     * @return True if board id exists else false
     */
    public boolean exists() {
        // Only a positive id counts as an existing board; a reference built with id 0 or below
        // does not.
        return getId() > 0;
    }

    public List<RemoteColumn> getColumnList(ColumnService columnService)
            throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // The columns are fetched at most once while the result stays non-null. Later calls return
        // the cached list until setColumnList replaces it, even if the remote board changed.
        if (columnList == null) {
            columnList = columnService.getColumnList(this);
        }
        return columnList;
    }

    /**
     * Constructor.
     *
     * @param json JSON object representing monday Board
     */
    public RemoteBoard(JSONObject json, RemoteWorkspace workspace) {
        super(json);
        // A workspace with a blank name is treated as a placeholder, and the parent is rebuilt
        // from the board's own "workspace" section. Otherwise the given workspace becomes the
        // parent, including null.
        if (workspace != null && StringUtils.isBlank(workspace.getName())) {
            JSONObject workspaceJson = JsonUtils.getJson(json, "workspace");
            if (json != null) {
                setParent(new RemoteWorkspace(workspaceJson));
            }
        } else {
            setParent(workspace);
        }
    }

    /**
     * Create remote board instance from add or copy API call response data.
     *
     * @param json json object with the API call response data
     * @param workspace workspace
     * @param add True if source json is from add operation else copy operation
     */
    public static RemoteBoard getInstanceFromAddOrCopy(JSONObject json, @Nonnull RemoteWorkspace workspace, boolean add) {
        // The account id goes onto the workspace first, so the parent carries it as well as the
        // board.
        workspace.setAccountId(MondayUtils.getAccountId(json));
        RemoteBoard board = null;
        JSONObject boardJson;
        if (add) {
            // create_board returns the board directly under "data".
            boardJson = JsonUtils.getJson(json, "data", "create_board");
        } else {
            // duplicate_board nests the board one level deeper, under a "board" key.
            boardJson = JsonUtils.getJson(JsonUtils.getJson(json, "data", "duplicate_board"), "board");
        }
        if (boardJson != null) {
            board = new RemoteBoard(boardJson, workspace);
            // The constructor may have swapped a nameless workspace for one read from the
            // response; this puts the caller's workspace back as the parent.
            board.setParent(workspace);
            board.setAccountId(MondayUtils.getAccountId(json));
        }
        // Null when the response has no board section for the chosen operation.
        return board;
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {
        // Workspace variables go in first, so any key the board also sets ends up with the board's
        // value.
        if (getParent() != null) {
            getParent().setReplacementVariables(replaceMap);
        }
        replaceMap.put("board", getIdString());
        replaceMap.put("boardName", getName());
        replaceMap.put("account", getAccountIdString());
    }

    @Override
    public String getFieldLabel(String id) {
        // Searches only the cached columns; an id that matches no column gives an empty label.
        RemoteColumn column = findById(id, columnList);
        return (column == null) ? "" : column.getName();
    }

    @Override
    public FieldDefinition generateFieldDefinition(String field) {
        return new MondayFieldDefinition(field, findById(field, columnList));
    }

    /**
     * Sets column list.
     *
     * @param remoteColumns list of remote columns
     */
    public void setColumnList(List<RemoteColumn> remoteColumns) {
        this.columnList = remoteColumns;
    }

    /**
     * Sets the default workspace into the board section of the json if it is not set already.
     *
     * @param json json object containing a board section
     */
    public static void updateJsonWithBoardWorkspace(JSONObject json) {
        JSONObject boardJson = JsonUtils.getJson(json, "board");
        // Only a missing workspace is filled in; an existing one is kept. The JSON is changed in
        // place.
        if (boardJson != null && boardJson.get("workspace") == null) {
            boardJson.put("workspace", RemoteWorkspace.getDefaultWorkspace().getJson());
        }
    }

    /**
     * @return a {@link RemoteGroup} instance representing the top group of this board
     */
    public RemoteGroup getTopGroup() {
        // Falls back to DEFAULT_TOP_GROUP_ID when top_group is absent or its id reads as null.
        String topGroupId = Optional.ofNullable(JsonUtils.getJson(getJson(), JSON_KEY_TOP_GROUP))
                .map(topGroupJson -> JsonUtils.getString(topGroupJson, "id"))
                .orElse(RemoteGroup.DEFAULT_TOP_GROUP_ID);
        // The returned group carries only its id, with this board as its parent.
        JSONObject json = new JSONObject(Map.of("id", topGroupId));
        return new RemoteGroup(json, this);
    }

    public BoardType getType() throws Exceptions.ParameterClientException {
        String kind = JsonUtils.getString(getJson(), JSON_KEY_BOARD_KIND);
        // A missing or empty board_kind is read as public. Any other value goes through
        // BoardType.to, which can throw ParameterClientException.
        if (StringUtils.isEmpty(kind)) {
            return BoardType.PUBLIC;
        }
        return BoardType.to(kind);
    }

    public boolean isHiddenBoard() {
        // Any board whose "type" is not exactly "board" counts as hidden.
        return !JsonUtils.getString(getJson(), "type").equals(JSON_KEY_TYPE_BOARD);
    }
}
