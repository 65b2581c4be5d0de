package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.model.EntityType;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.SimpleJsonPath;
import com.galdalin.monday.cli.entities.MondayEntity;

import java.util.Map;

import org.json.simple.JSONObject;

public class RemoteAsset extends MondayEntity<RemoteNone> {

    public static final String ENTITY_NAME = "Asset";
    public static final String ENTITY_NAME_PLURAL = "assets";
    public static final String JSON_KEY_ASSETS = "assets";

    public static final SimpleJsonPath PATH_ADD_FILE_TO_UPDATE = new SimpleJsonPath("data", "add_file_to_update");
    public static final SimpleJsonPath PATH_ADD_FILE_TO_COLUMN = new SimpleJsonPath("data", "add_file_to_column");

    public static final String UPDATE_ID = "update_id";
    public static final String ITEM_ID = "item_id";
    public static final String COLUMN_ID = "column_id";
    public static final String JSON_FIELD_UPDATE_ID = "update_id";
    public static final String JSON_FIELD_TYPE = "type";
    public static final String JSON_FIELD_ITEM_ID = "item_id";

    /**
     * Must be assigned before getMessageAdd is called, because that method reads fields through
     * it.
     */
    public static EntityType<RemoteAsset> TYPE;

    public static String getMessageGetList(final int size) {
        return String.format("%d %s in list", size, ENTITY_NAME_PLURAL);
    }

    public String getMessageAddToColumn(final RemoteColumn column) {
        return String.format("%s to column %s", getMessageAdd(), CliUtils.quoteString(column.getName()));
    }

    @Override
    public String getMessageAdd() {
        // The "type" value is "update" or "item", as set by the from* factories below.
        Object type = TYPE.getField("type").getRawValue(this);
        // Update assets name their update id. Any other asset names its item id.
        final String parentId = type.equals("update") ? "updateid" : "itemid";
        return String.format("%s %s with id %s added to %s with id %s", getEntityName(), CliUtils.quoteString(getName()),
                             getIdString(),
                             type, TYPE.getField(parentId).getRawValue(this)
                            );
    }

    public RemoteAsset(final JSONObject json) {
        super(json);
    }

    /**
     * <p>The request is only allowed when the asset is associated with internal file URL (for the public file url schema action is not allowed).
     * The response contains the asset object (url field is Null) and the new created add_file_to_update object as seen below.</p>
     *
     * <pre>
     *     {
     *   "data": {
     *     "assets": [
     *       {
     *         "id": "10",
     *         "name": "SampleImage.png",
     *         "url": null,
     *         "public_url": "https://cloudfront.mondaystaging.com/monday.com/file/preview.png",
     *         "file_extension": ".png",
     *         "file_size": 54941,
     *         "url_thumbnail": null,
     *         "created_at": "2023-11-02T07:32:27Z"
     *       }
     *     ],
     *     "add_file_to_update": {
     *       "id": "11"
     *     }
     *   }
     * }
     * </pre>
     */
    public static RemoteAsset fromAddToUpdate(final JSONObject json, final RemoteUpdate updateOrReply) {
        // The entity is built from the add_file_to_update object, not from the assets array. If
        // that object is absent, this throws NoSuchElementException.
        final JSONObject newAssetJson = PATH_ADD_FILE_TO_UPDATE.get(json, JSONObject.class).orElseThrow();
        // These keys are tagged on so that getMessageAdd can name the parent update and item.
        newAssetJson.put(JSON_FIELD_TYPE, "update");
        newAssetJson.put(JSON_FIELD_UPDATE_ID, updateOrReply.getId());
        newAssetJson.put(JSON_FIELD_ITEM_ID, updateOrReply.getItemId());
        return new RemoteAsset(newAssetJson);
    }

    /**
     * <p>The response contains the asset object (url field is Null) and the new created add_file_to_column object as seen below.</p>
     *
     * <pre>
     *     {
     *   "data": {
     *     "assets": [
     *       {
     *         "id": "10",
     *         "name": "filename",
     *         "url": null,
     *         "public_url": "https://cloudfront.mondaystaging.com/monday.com/file/preview.png",
     *         "file_extension": ".png",
     *         "file_size": 54941,
     *         "url_thumbnail": null,
     *         "created_at": "2023-11-02T07:32:27Z"
     *       }
     *     ],
     *     "add_file_to_column": {
     *       "id": "item_id",
     *       "column_values": [
     *         {
     *           "id": "column_id",
     *           "value": {
     *             "files": [
     *               {
     *                 "assetId": "10"
     *               }
     *             ]
     *           }
     *         }
     *       ]
     *     }
     *   }
     * }
     * </pre>
     */
    public static RemoteAsset fromAddToItem(final JSONObject json, final RemoteItem item) {
        // The entity is built from the add_file_to_column object. If that object is absent, this
        // throws NoSuchElementException.
        final JSONObject newAssetJson = PATH_ADD_FILE_TO_COLUMN.get(json, JSONObject.class).orElseThrow();
        // Column assets get no update_id, only the item id.
        newAssetJson.put(JSON_FIELD_TYPE, "item");
        newAssetJson.put(JSON_FIELD_ITEM_ID, item.getId());
        return new RemoteAsset(newAssetJson);
    }

    @Override
    public void setReplacementVariables(final Map<String, String> replaceMap) {
        // Parent variables are added first, so "asset" and "assetName" replace any same-named
        // entries.
        if (getParent() != null) {
            getParent().setReplacementVariables(replaceMap);
        }
        replaceMap.put("asset", getIdString());
        replaceMap.put("assetName", getName());
    }

}
