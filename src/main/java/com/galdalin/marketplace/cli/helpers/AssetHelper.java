/*
 * Adds, shows and removes marketplace assets through the client's REST request helpers. An asset
 * is added in one of two ways: the server fetches it from a URL, or a local file is uploaded as a
 * multipart POST to either an artifact endpoint or a typed image endpoint. An invalid-request
 * failure during an add leads to one more attempt. Lookups and deletes go to an asset path keyed
 * by name, and removal can report a missing asset as a message instead of an error.
 */
package com.galdalin.marketplace.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.ImageType;
import com.galdalin.marketplace.cli.objects.RemoteAsset;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.HttpMultipartRequestHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AssetHelper extends Helper {
    public AssetHelper(MarketplaceClient client) {
        super(client);
    }

    public String addAsset(String url, String file, String name, ImageType imageType) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteAsset remoteAsset = addAssetHandleDelay(url, file, name, imageType);
        // The client's replacement variables are attached to the returned asset before its name
        // and URL are read into the result message.
        remoteAsset.setReplacementVariables(client.getReplaceMap());
        return "Asset added with name " + remoteAsset.getName() + " and public URL " + remoteAsset.getUrl();
    }

    // Retry once, after a pause if the server reports the request came too soon.
    protected RemoteAsset addAssetHandleDelay(String url, String file, String name, ImageType imageType) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteAsset remoteAsset = null;


        try {
            // A null file selects the URL route; otherwise the file path is uploaded under the
            // given name and type.
            remoteAsset = file == null ? addAssetFromUrl(url) : addAsset(new File(file), name, imageType);
        } catch (Exceptions.RemoteInvalidRequestException re) {
            // Any invalid-request error gets a second attempt, but only one whose text contains
            // Too soon waits 10 seconds first. If the second attempt fails, that error propagates.
            if (re.toString().contains("Too soon")) {
                CliUtils.sleep(10000);
            }


            remoteAsset = file == null ? addAssetFromUrl(url) : addAsset(new File(file), name, imageType);
        }

        return remoteAsset;
    }



    /**
     * The server fetches the URL itself, so only the uri parameter is posted, with the request
     * helper's own retries turned off.
     */
    protected RemoteAsset addAssetFromUrl(String url) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<String, String> map = new HashMap<>();
        map.put("uri", url);

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setNoRetry();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        requestHelper.setParameters(map);
        requestHelper.makeRequest("/assets/artifact/fetch");

        return new RemoteAsset(requestHelper.getResponseJson());
    }

    protected RemoteAsset addAsset(File file, String filename,ImageType imageType) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // With no name given, the file's own name is used both as the form field value and as the
        // part's file name.
        if (StringUtils.isBlank(filename))
            filename = file.getName();

        // Make sure that image assets have a specified type.
        String mimeType = FileUtilities.getMimeType(file, null);
        // A file whose MIME type contains image must come with an image type, because that type
        // selects the image endpoint path.
        if (imageType == null && mimeType.contains("image"))
            throw new Exceptions.ParameterClientException("Image assets require the type parameter be specified.");

        // The file is read into memory once, before the retry loop, so every attempt sends the
        // same bytes.
        byte[] bytes = FileUtilities.getFileAsBytes(file);

        // Form the parameters map for the request, including the file.
        Map<String, String> parametersMap = new HashMap<>();

        parametersMap.put("file", filename);

        HttpMultipartRequestHelper multipartHelper = new HttpMultipartRequestHelper(client);
        multipartHelper.setRequestType(DefaultRequestHelper.RequestType.POST);


        // The multipart helper opens its own connection, so a full URL is built from the server
        // and the REST base. Example: with an image type the path ends in image/ plus that type;
        // with no type it ends in artifact.
        String request = client.getServer() + "/rest/2" + multipartHelper.getStandardRequest("/assets/" + ((imageType == null) ?    "artifact" : "image/" + imageType.toString()), "");

        // Retry in case of API rate limit error.
        for (int rateLoopCount = 0; rateLoopCount <= client.getSettings().getRateLimitLoopCount(); rateLoopCount++) {
            try {
                multipartHelper.initialize(request);

                // Add additional headers from the cli  call.
                for (String header : client.getStringArray("header")) {
                    // Each header option is split at its first equals sign into a trimmed name and
                    // value. Example: X-A = 1 sets header X-A to 1.
                    multipartHelper.getConnection().setRequestProperty(StringUtils.substringBefore(header, "=").trim(), StringUtils.substringAfter(header, "=").trim());
                }

                // Set headers from the class, which can be customized.
                client.getRequestHelper().setConnectionProperties(multipartHelper.getConnection());
                multipartHelper.setCommonRequestProperties(multipartHelper.getConnection());

                // Start the multipart request.
                multipartHelper.start();

                // The part's content type comes from a second MIME lookup on the same file.
                multipartHelper.addFilePart("file", file, filename, bytes, null, FileUtilities.getMimeType(file, null));

                if (parametersMap != null) {
                    for (String parameterName : parametersMap.keySet()) {
                        multipartHelper.addFormField(parameterName, parametersMap.get(parameterName));
                    }
                }

                multipartHelper.finish();
            } catch (Exceptions.RemoteRateLimitException e) {
                multipartHelper.sleepForRateLimit(rateLoopCount, e);
                continue;
            }
            break;
        }


        return new RemoteAsset(multipartHelper.getResponseJson());
    }

    /**
     * doContinue turns only a missing asset (not defined, or not found by the server) into a
     * message. Every other error still propagates.
     */
    public String removeAsset(String name, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String result;

        try {
            // Passing true makes any REST error from the lookup propagate, so a missing asset
            // arrives here as an exception, which the catch below handles.
            RemoteAsset remoteAsset = getAsset(name, true);
            removeAsset(remoteAsset);
            result = "Asset " + remoteAsset.getName() + " removed.";
        } catch (Exceptions.NotDefinedException | Exceptions.RemoteResourceNotFoundException e) {
            if (doContinue)
                result = getAssetNotFoundMessage(name) + " Ignore.";
            else
                throw e;
        }

       return result;
    }

    public void removeAsset(RemoteAsset remoteAsset) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        requestHelper.setNoRetry();
        requestHelper.makeRequest("/assets/" + remoteAsset.getName());
    }

    public String getAsset(String name) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteAsset remoteAsset = getAsset(name, true);
        if (remoteAsset == null)
            throw new Exceptions.NotDefinedException(getAssetNotFoundMessage(name));

        StringBuilder sb = new StringBuilder();
        // The asset's fields are formatted and handed with a heading message to the client's
        // standard finish, which produces the returned text.
        remoteAsset.appendFormattedOutput(sb);
        String message = "Data for asset " + CliUtils.quoteString(remoteAsset.getName());
        return client.standardFinishNew(message, sb);
    }

    protected String getAssetNotFoundMessage(String name) {
        return "Asset " + CliUtils.quoteString(name) + " not found.";
    }

    /**
     * With throwException false, every REST error is swallowed and null is returned, so a caller
     * using false must check for null.
     */
    protected RemoteAsset getAsset(String name, boolean throwException) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteAsset remoteAsset = null;

        try {
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setNoRetry();
            requestHelper.makeRequest("/assets/" + name);
            remoteAsset = new RemoteAsset(requestHelper.getResponseJson());
        } catch (Exceptions.RemoteRestException re) {
            if (throwException)
                throw re;
        }

        return remoteAsset;
    }
}
