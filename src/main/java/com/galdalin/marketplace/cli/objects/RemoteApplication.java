/*
 * Models an application record read from a JSON response and writes it as CSV rows or as labelled
 * text lines. The JSON constructor lets the parent read the shared fields, then reads an
 * introduction, two URLs from a details object and three hosting flags from a hostingSupport
 * object. The static appendCsvHeader and the instance appendCsv extend the parent's header and row
 * in the same column order, so the two must change together. Setters allow any value to be
 * replaced after parsing.
 */
package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.marketplace.cli.entities.NameKeyDescriptionEntity;

import org.json.simple.JSONObject;

public class RemoteApplication extends NameKeyDescriptionEntity
{
    protected String introduction;
    protected String learnMoreUrl;
    protected String downloadPageUrl;

    protected boolean availableForCloud;
    protected boolean availableForServer;
    protected boolean availableForDataCenter;

    /**
     * Builds an entry without JSON; the arguments reach the parent in the order key, name, then an
     * empty string, and the other fields keep their Java defaults of null strings and false flags.
     */
    public RemoteApplication(String name, String key)
    {
        super(key, name, "");
    }

    public RemoteApplication(final JSONObject json)
    {
        super(json);
        
        introduction = JsonUtils.getString(json, "introduction");
        
        // The details member is fetched as a string and then turned into a JSON object by
        // JsonUtils.getJson, so both URLs come from that nested object rather than from the top
        // level.
        final JSONObject details = JsonUtils.getJson(JsonUtils.getString(json, "details"));
        learnMoreUrl = JsonUtils.getString(details, "learnMore");
        downloadPageUrl = JsonUtils.getString(details, "downloadPage");
        
        final JSONObject hosting = JsonUtils.getJson(JsonUtils.getString(json, "hostingSupport"));
        // Each hosting entry is itself an object whose enabled member gives the flag; for example,
        // hostingSupport.server.enabled set to true makes availableForServer true.
        availableForServer = JsonUtils.getBoolean(JsonUtils.getJson(JsonUtils.getString(hosting, "server")), "enabled");
        availableForDataCenter = JsonUtils.getBoolean(JsonUtils.getJson(JsonUtils.getString(hosting, "dataCenter")), "enabled");
        availableForCloud = JsonUtils.getBoolean(JsonUtils.getJson(JsonUtils.getString(hosting, "cloud")), "enabled");
    }

    public static void appendCsvHeader(final StringBuilder str)
    {
        NameKeyDescriptionEntity.appendCsvHeader(str);
        // The leading comma joins these six columns onto the parent's header, and appendCsv writes
        // its values in this same order.
        str.append(",\"Introduction\",\"Learn More\",\"Download Page\",\"Server\",\"Data Center\",\"Cloud\"");
    }

    @Override
    public void appendCsv(final StringBuilder str)
    {
        super.appendCsv(str);

        // This comma separates the parent's last value from the introduction column, matching the
        // leading comma in the header.
        str.append(",");
        CliUtils.appendDoubleQuoteStringWithComma(str, getIntroduction());
        CliUtils.appendDoubleQuoteStringWithComma(str, getLearnMoreUrl());
        CliUtils.appendDoubleQuoteStringWithComma(str, getDownloadPageUrl());
        CliUtils.appendDoubleQuoteStringWithComma(str, isAvailableForServer());
        CliUtils.appendDoubleQuoteStringWithComma(str, isAvailableForDataCenter());
        CliUtils.appendDoubleQuoteStringWithComma(str, isAvailableForCloud());
    }

    @Override
    public void appendFormattedOutput(final StringBuilder str)
    {
        super.appendFormattedOutput(str);
        PrettyUtils.appendLine(str, "Introduction", getIntroduction());
        PrettyUtils.appendLine(str, "Learn more", getLearnMoreUrl());
        PrettyUtils.appendLine(str, "Download page", getDownloadPageUrl());
        PrettyUtils.appendLine(str, "Available for Server", isAvailableForServer());
        PrettyUtils.appendLine(str, "Available for Data Center", isAvailableForDataCenter());
        PrettyUtils.appendLine(str, "Available for Cloud", isAvailableForCloud());
    }

    public String getIntroduction()
    {
        return introduction;
    }

    public void setIntroduction(final String introduction)
    {
        this.introduction = introduction;
    }

    public String getLearnMoreUrl()
    {
        return learnMoreUrl;
    }

    public void setLearnMoreUrl(final String learnMoreUrl)
    {
        this.learnMoreUrl = learnMoreUrl;
    }

    public String getDownloadPageUrl()
    {
        return downloadPageUrl;
    }

    public void setDownloadPageUrl(final String downloadPageUrl)
    {
        this.downloadPageUrl = downloadPageUrl;
    }

    public boolean isAvailableForCloud()
    {
        return availableForCloud;
    }

    public void setAvailableForCloud(final boolean availableForCloud)
    {
        this.availableForCloud = availableForCloud;
    }

    public boolean isAvailableForServer()
    {
        return availableForServer;
    }

    public void setAvailableForServer(final boolean availableForServer)
    {
        this.availableForServer = availableForServer;
    }

    public boolean isAvailableForDataCenter()
    {
        return availableForDataCenter;
    }

    public void setAvailableForDataCenter(final boolean availableForDataCenter)
    {
        this.availableForDataCenter = availableForDataCenter;
    }
}
