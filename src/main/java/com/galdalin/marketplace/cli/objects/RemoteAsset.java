/*
 * Models an asset entry parsed from JSON, with links to its binary and images, a file name, a size
 * and, when present, the app it belongs to. The constructor draws these from the _links, fileInfo
 * and details objects, choosing a fallback where two sources exist. The parsed values feed three
 * outputs: replacement variables for templates, a CSV row and labelled text lines. The nested
 * RemoteApp adds its own variables and its key, name and data center flag to the text output.
 */
package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.entities.NameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class RemoteAsset extends NameEntity
{
    protected String artifactUrl;
    protected String imageUrl;
    protected String unscaledImageUrl;
    protected String imageType;
    protected String fileName;
    protected RemoteApp app;
    protected boolean licensingEnabled;
    protected Long size;

    public RemoteAsset(final JSONObject json)
    {
        // The logical file name is only a starting name; it is replaced below whenever a self link
        // is present.
        super(JsonUtils.getString(json, "logicalFileName"));

        final JSONObject linksJson = JsonUtils.getJson(json, "_links");

        if (linksJson != null)
        {
            String self = JsonUtils.getString(linksJson, "self", "href");

            if (self != null)
            {
                // The name becomes the text after the last slash of the self href, so an href
                // ending in a/b/42 gives 42.
                name = StringUtils.substringAfterLast(self, "/");
            }

            imageUrl = JsonUtils.getStringOrNull(linksJson, "image", "href");
            unscaledImageUrl = JsonUtils.getStringOrNull(linksJson, "unscaled", "href");
            imageType = JsonUtils.getString(linksJson, "image", "type");
            artifactUrl = JsonUtils.getStringOrNull(linksJson, "binary", "href");
        }

        size = JsonUtils.getLongOrNull(json, "size");
        final JSONObject infoJson = JsonUtils.getJson(json, "fileInfo");
        
        if (infoJson != null)
        {
            fileName = JsonUtils.getString(infoJson, "logicalFileName");
            
            // A top-level size wins; the fileInfo size is read only when the top-level one is
            // missing.
            if (size == null)
            {
                size = JsonUtils.getLongOrNull(infoJson, "size");
            }
        }      
        final JSONObject detailsJson = JsonUtils.getJson(json, "details");
        
        if (detailsJson != null)
        {
            app = new RemoteApp(detailsJson);
            licensingEnabled = JsonUtils.getBoolean(detailsJson, "licensingEnabled");
        }
    }

    @Override
    public void setReplacementVariables(final Map<String, String> replaceMap)
    {
        // Entries go into the caller's map under fixed keys, and the app's variables are put
        // afterwards, so any key the app also sets ends up with the app's value.
        replaceMap.put("asset", getName());
        replaceMap.put("assetUrl", getUrl());
        replaceMap.put("assetSize", getSizeAsString());

        if (app != null)
        {
            app.setReplacementVariables(replaceMap);
        }
    }

    public static void appendCsvHeader(final StringBuilder str)
    {
        IdNameEntity.appendCsvHeader(str);
        str.append("\"Link\",\"Size\"");
    }

    @Override
    public void appendCsv(final StringBuilder str)
    {
        CliUtils.appendDoubleQuoteStringWithComma(str, getName());
        CliUtils.appendDoubleQuoteStringWithComma(str, getUrl());
        // The size is the last column, so it has no trailing comma; a missing size writes an empty
        // quoted value.
        CliUtils.appendDoubleQuoteString(str, getSizeAsString());
    }

    @Override
    public void appendFormattedOutput(final StringBuilder str)
    {
        super.appendFormattedOutput(str);
        PrettyUtils.appendLineNotNull(str, "File name", getFileName());
        PrettyUtils.appendLineNotBlank(str, "Image type", getImageType());
        PrettyUtils.appendLineNotBlank(str, "Artifact URL", getArtifactUrl());
        PrettyUtils.appendLineNotBlank(str, "Image URL", getImageUrl());
        PrettyUtils.appendLineNotBlank(str, "Unscaled image URL", getUnscaledImageUrl());
        PrettyUtils.appendLineNotBlank(str, "Size", getSizeAsString());

        if (app != null)
        {
            PrettyUtils.appendLine(str, "App", app.getKey());
            PrettyUtils.appendLine(str, "App name", app.getName());
            PrettyUtils.appendLine(str, "App datacenter capable", app.isDataCenter());
            PrettyUtils.appendLine(str, "App licensing enabled", isLicensingEnabled());
        }
    }

    /**
     * Prefers the binary link and falls back to the image link when the asset has no binary link.
     */
    public String getUrl()
    {
        final String url = getArtifactUrl();
        return url == null ? getImageUrl() : url;
    }

    public String getFileName()
    {
        return fileName;
    }

    public Long getSize()
    {
        return size;
    }

    public String getSizeAsString()
    {
        // An empty string rather than null keeps the CSV cell and the assetSize variable blank
        // when no size was found.
        return size == null ? "" : size.toString();
    }

    public String getArtifactUrl()
    {
        return artifactUrl;
    }

    /**
     * Returns the URL unchanged when it already begins with the asset prefix, otherwise prepends
     * the prefix, so a bare name such as x.jar becomes the prefix followed by x.jar; the argument
     * must not be null because startsWith is called on it.
     */
    public static String getArtifactUrlForAdd(final String artifactUrl)
    {
        return artifactUrl.startsWith(getAssetPrefix()) ? artifactUrl : getAssetPrefix() + artifactUrl;
    }

    public static String getAssetPrefix()
    {
        return "https://marketplace-cdn.atlassian.com/files/";
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getUnscaledImageUrl() 
    {
    	return unscaledImageUrl;
    }

    public String getImageType()
    {
        return imageType;
    }

    public RemoteApp getApp()
    {
        return app;
    }

    public boolean isLicensingEnabled()
    {
        return licensingEnabled;
    }
}
