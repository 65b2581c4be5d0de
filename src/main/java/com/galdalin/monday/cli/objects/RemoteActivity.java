/*
 * Represents a board activity entry whose id is read as a string from the JSON. The class also
 * builds the user-facing not-found and list-count messages, and adds the board's replacement
 * variables before its own.
 */
package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.entities.MondayEntity;

import java.util.Map;

import org.json.simple.JSONObject;

public class RemoteActivity extends MondayEntity<RemoteBoard> {

    public static final String ENTITY_NAME = "Activity";
    public static final String ENTITY_NAME_PLURAL = "activities";

    public static String getMessageNotFound(final String nameOrId) {
        // For example, "Activity "abc" not found.", where the id or name is quoted by CliUtils.
        return String.format("%s %s not found.", ENTITY_NAME, CliUtils.quoteString(nameOrId));
    }

    public static String getMessageNotFound(final String nameOrId, final RemoteBoard board) {
        // Same message as the one above, with a reference to the board inserted after " for"
        // before the closing period.
        return String.format("%s %s not found%s.", ENTITY_NAME, CliUtils.quoteString(nameOrId), RemoteBoard.getMessageReference(board, " for"));
    }

    public static String getMessageGetList(final int size) {
        return String.format("%d %s in list", size, ENTITY_NAME_PLURAL);
    }

    public RemoteActivity(final JSONObject json, final RemoteBoard remoteBoard) {
        // The id is taken from the JSON "id" string rather than being derived by the base class.
        super(json, JsonUtils.getString(json, "id"));
        setParent(remoteBoard);
    }

    @Override
    public void setReplacementVariables(final Map<String, String> replaceMap) {
        if (getParent() != null) {
            getParent().setReplacementVariables(replaceMap);
        }
        // Written after the parent board's variables, so "activity" is always this entry's own id.
        replaceMap.put("activity", getIdString());
    }
}
