package com.galdalin.monday.cli.objects;

import com.galdalin.monday.cli.entities.MondayEntity;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The type representing Board View resource of Monday.com REST API.
 */
public class RemoteBoardView extends MondayEntity<RemoteBoard> {
    public static final String ENTITY_NAME = "Board view";
    public static final String ENTITY_NAME_PLURAL = "board views";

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
     * Constructor.
     *
     * @param json JSON object representing monday Board View
     */
    public RemoteBoardView(JSONObject json, RemoteBoard board) {
        // The given board becomes the parent unchanged, even when null, and is what getBoard
        // returns.
        super(json);
        setParent(board);
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {
        // Board variables go in first. With no parent, only the view's own two entries are set.
        if (getParent() != null) {
            getParent().setReplacementVariables(replaceMap);
        }
        replaceMap.put("boardView", getIdString());
        replaceMap.put("boardViewName", getName());
    }


    /**
     *
     * @return the parent board to which this board view belongs to
     */
    public RemoteBoard getBoard() {
        return getParent();
    }
}
