package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.model.Typed;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.objects.RemoteAsset;
import com.galdalin.monday.cli.objects.RemoteColumn;
import com.galdalin.monday.cli.objects.RemoteItem;
import com.galdalin.monday.cli.objects.RemoteUpdate;
import com.galdalin.monday.cli.requesthelpers.Request;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * The assets (files) of items and updates: listing and adding.
 */
public class AssetHelper extends Helper {

    private final AssetService assetService;

    public AssetHelper(MondayClient client, AssetService assetService) {

        super(client);
        this.assetService = assetService;
    }

    /**
     * Lists the assets of an item.
     */
    public ExitResult2 getAssetListByItem(RemoteItem item) throws ClientException, RemoteRestException {

        return finishList(assetService.getAssetsByItems(Set.of(item.getId())));
    }

    /**
     * Lists the assets of an update or reply.
     */
    public ExitResult2 getAssetListByUpdate(RemoteUpdate update) throws ClientException, RemoteRestException {

        return finishList(assetService.getAssetsByUpdates(Set.of(update.getId())));
    }

    /**
     * Uploads a local file to a files column of an item.
     */
    public ExitResult2 addAssetToItem(RemoteItem item, RemoteColumn filesColumn, String file) throws ClientException, RemoteRestException {

        RemoteAsset asset = RemoteAsset.fromAddToItem(assetService.addFileToColumn(item, filesColumn, attachment(file)), item);
        asset.setReplacementVariables(client);
        return client.getResultHelper().getResult(asset.getMessageAddToColumn(filesColumn));
    }

    /**
     * Uploads a local file to an update or reply.
     */
    public ExitResult2 addAssetToUpdate(RemoteUpdate update, String file) throws ClientException, RemoteRestException {

        RemoteAsset asset = RemoteAsset.fromAddToUpdate(assetService.addFileToUpdate(update, attachment(file)), update);
        asset.setReplacementVariables(client);
        return client.getResultHelper().getResult(asset.getMessageAdd());
    }

    private ExitResult2 finishList(List<RemoteAsset> assets) throws ClientException {

        return new FinishHelper(client).finishList(Typed.entities(RemoteAsset.TYPE, assets), RemoteAsset.getMessageGetList(assets.size()));
    }

    /**
     * A local file as an attachment named like the file; it is opened when the request is sent.
     */
    private static Request.Attachment attachment(String fileName) throws ClientException {

        File file = FileUtilities.getFile(fileName);
        if (!file.isFile()) {
            throw new ClientException(FileUtilities.getFileNotFoundMessage(file));
        }
        return new Request.Attachment(file.getName(), () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new ClientException(e);
            }
        });
    }
}
