package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.iterators.AssetsIterator;
import com.galdalin.monday.cli.objects.RemoteAsset;
import com.galdalin.monday.cli.objects.RemoteColumn;
import com.galdalin.monday.cli.objects.RemoteItem;
import com.galdalin.monday.cli.objects.RemoteUpdate;
import com.galdalin.monday.cli.requesthelpers.Request;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONObject;

/**
 * Lists the assets (files) of items and updates, uploads files and copies assets.
 */
public class AssetService {

    private final MondayClient client;

    public AssetService(MondayClient client) {

        this.client = client;
    }

    /**
     * The assets of the items.
     */
    public List<RemoteAsset> getAssetsByItems(Set<Long> itemIds) throws ClientException, RemoteRestException {

        return AssetsIterator.forItems(client, itemIds).toList();
    }

    /**
     * The assets of the updates.
     */
    public List<RemoteAsset> getAssetsByUpdates(Set<Long> updateIds) throws ClientException, RemoteRestException {

        return AssetsIterator.forUpdates(client, updateIds).toList();
    }

    /**
     * Uploads a file to a files column of an item; the response holds data.add_file_to_column.
     */
    public JSONObject addFileToColumn(RemoteItem item, RemoteColumn column, Request.Attachment attachment)
            throws ClientException, RemoteRestException {

        return Request.builder(client)
                .queryId(Query.assets_add_to_item_column)
                .variable("item_id", item.getId())
                .variable("column_id", column.getIdString())
                .attachment(attachment)
                .execute();
    }

    /**
     * Uploads a file to an update or reply; the response holds data.add_file_to_update.
     */
    public JSONObject addFileToUpdate(RemoteUpdate update, Request.Attachment attachment) throws ClientException, RemoteRestException {

        return Request.builder(client)
                .queryId(Query.assets_add_to_update)
                .variable("update_id", update.getId())
                .attachment(attachment)
                .execute();
    }

    /**
     * Copies an asset to a files column of another item, under the same name.
     */
    public void copyAssetToItemFilesColumn(RemoteAsset asset, RemoteItem toItem, RemoteColumn filesColumn)
            throws ClientException, RemoteRestException {

        addFileToColumn(toItem, filesColumn, download(asset));
    }

    /**
     * Copies an asset to another update, under the same name.
     */
    public void copyAssetToUpdate(RemoteAsset asset, RemoteUpdate toUpdate) throws ClientException, RemoteRestException {

        addFileToUpdate(toUpdate, download(asset));
    }

    /**
     * The asset's content, read from its public URL when the upload is sent.
     */
    private static Request.Attachment download(RemoteAsset asset) {

        String publicUrl = JsonUtils.getString(asset.getJson(), "public_url");
        return new Request.Attachment(asset.getName(), () -> {
            try {
                return new URL(publicUrl).openStream();
            } catch (IOException e) {
                throw new ClientException("Could not download asset " + asset.getIdString() + " from " + publicUrl + ": " + e.getMessage(), e);
            }
        });
    }
}
