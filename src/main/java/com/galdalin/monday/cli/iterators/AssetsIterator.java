package com.galdalin.monday.cli.iterators;

import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.objects.RemoteAsset;
import com.galdalin.monday.cli.objects.RemoteNone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Note slight complication when iterating over the assets of item vs updates, to know if asset is
 * attached to item or update
 */

public class AssetsIterator extends BaseIterator<RemoteAsset , RemoteNone> {

	public static AssetsIterator forItems(MondayClient client, Set<Long> itemIds ) {
		// Items are read with "none" as the update key, so updateId is expected to stay null and
		// their assets are tagged "item". The item id comes from "id".
		return new AssetsIterator(client, itemIds, Query.assets_by_items, "items", "none", "id");
	}
	public static AssetsIterator forUpdates(MondayClient client, Set<Long> updateIds )  {
		// For updates, the update id comes from "id" and the owning item from "item_id", so these
		// assets are tagged "update".
		return new AssetsIterator(client, updateIds, Query.assets_by_updates, "updates", "id", "item_id");
	}
	public AssetsIterator(MondayClient client, Set<Long> ids, Query query, String itemsOrUpdates, String updateIdKey, String itemIdKey) {
		// There is no parent, limit, pattern or row filtering, so every asset returned for the
		// given ids is kept.
		super(client, null, Integer.MAX_VALUE, null, false, query(client, ids, itemsOrUpdates, updateIdKey, itemIdKey, query));
	}

	private static SinglePageQuery query(MondayClient client, Set<Long> ids, String itemsOrUpdates,
			String updateIdKey, String itemIdKey, Query query) {
		// A single request covers all ids. The post-processor flattens the assets of each item or
		// update into one array before entities are created.
		return SinglePageQuery.basicBuilder(client)
				.query(query)
				.baseVariables(Map.of("ids", ids))
				.jsonArrayPath(itemsOrUpdates)
				.postProcessor(json -> extractAssets(json, updateIdKey, itemIdKey))
				.build();
	}

	private static JSONArray extractAssets(JSONArray updatesRoot, String updateIdKey, String itemIdKey) {
		JSONArray allAssets = new JSONArray();
		for (Object obj : updatesRoot) {
			// Elements that are not JSON objects are skipped.
			if (obj instanceof JSONObject) {
				JSONObject updateJson = (JSONObject)obj;
				Long updateId = JsonUtils.getLongOrNull(updateJson, updateIdKey);
				Long itemId = JsonUtils.getLongOrNull(updateJson, itemIdKey);
				allAssets.addAll(extractAssetsFromSingleElement(updateJson, itemId, updateId));
			}
		}
		return allAssets;
	}
	/**
	 * This is tricky and is applied either from items or from updates when creating an instance from json,
	 * to associate assets with items or update - users needs to know if an asset is associated with an
	 * item or an update.
	 * 
	 * The assets for items are in key json assets, inserted. So we add some items the asset json before
	 * creating the regular entity instance.
	 * 
	 */
	static List<JSONObject> extractAssetsFromSingleElement(JSONObject itemOrUpdateJson, Long itemId, @Nullable Long updateId) {
		List<JSONObject> assetJsons = new ArrayList<>();
		// An element without an "assets" key contributes nothing.
		if (itemOrUpdateJson.containsKey("assets")) {
			JSONArray assets = JsonUtils.getJsonArray(itemOrUpdateJson, "assets");
			assert assets != null;
			for (Object assetObj : assets) {
				if (assetObj instanceof JSONObject) {
					JSONObject assetJson = (JSONObject) assetObj;
					// The asset JSON is changed in place. "type", "update_id" and "item_id"
					// overwrite any keys of the same name. A non-null updateId always gives
					// "update".
					assetJson.put("type", updateId == null ? "item" : "update");
					assetJson.put("update_id", updateId);
					assetJson.put("item_id", itemId);
					assetJsons.add(assetJson);
				}
			}
		}

		return assetJsons;
	}

	@Override
	protected RemoteAsset getNewInstance(JSONObject json, RemoteNone none) {
		return new RemoteAsset(json);
	}
}
