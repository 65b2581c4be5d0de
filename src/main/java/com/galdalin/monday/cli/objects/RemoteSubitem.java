package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.model.EntityType;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The type representing sub-item resource of Monday.com REST API.
 */
public class RemoteSubitem extends RemoteItem {
    public static EntityType<RemoteSubitem> SUBITEM_TYPE;

    private final RemoteItem parentItem;

    /**
     * Constructor.
     * PRE: Requires the board to be set properly, thus non-null.
     *
     * @param subItem  JSON representing Monday sub-item
     * @param parentItem parent item object
     */
    public RemoteSubitem(JSONObject subItem, RemoteItem parentItem, RemoteBoard subItemBoard) {
        super(subItem, subItemBoard);
        // Changes the subitem's own JSON by embedding the parent item's JSON under "item".
        // parentItem must be non-null.
        getJson().put("item", parentItem.getJson());
        this.parentItem = parentItem;
    }

    /**
     * Add variables for this object to the replace map.
     * PRE: Requires the board to be set properly, thus non-null.
     *
     * @param replaceMap -- existing replace map (MAY contain other objects as well)
     */
    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {
        // Variables come from the parent item and its board, not from the subitem's own board. The
        // subitem then adds only its own two entries.
        parentItem.setReplacementVariables(replaceMap);
        replaceMap.put("subitem", getIdString());
        replaceMap.put("subitemName", getName());
    }

    public RemoteItem getParentItem() {
        return parentItem;
    }
}
