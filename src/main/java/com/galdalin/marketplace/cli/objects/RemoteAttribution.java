/*
 * Holds six attribution strings read from JSON: channel, campaign name, source, medium, content
 * and referrer domain. It writes them as six CSV columns or as an indented block of labelled
 * lines. The header starts with a comma while the row does not, so a caller appends this header
 * after other columns and writes its own separator before the row. When a record has no
 * attribution, appendEmptyFields fills the same six columns instead.
 */
package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.json.simple.JSONObject;

public class RemoteAttribution extends AbstractEntity
{
    protected String channel;
    protected String campaignName;
    protected String campaignSource;
    protected String campaignMedium;
    protected String campaignContent;
    protected String referrerDomain;

    public RemoteAttribution(final JSONObject json)
    {
        channel = JsonUtils.getString(json, "channel");
        campaignName = JsonUtils.getString(json, "campaignName");
        campaignSource = JsonUtils.getString(json, "campaignSource");
        campaignMedium = JsonUtils.getString(json, "campaignMedium");
        campaignContent = JsonUtils.getString(json, "campaignContent");
        referrerDomain = JsonUtils.getString(json, "referrerDomain");
    }

    public static void appendCsvHeader(final StringBuilder str)
    {
        str.append(",\"Channel\",\"Campaign Name\",\"Campaign Source\",\"Campaign Medium\",\"Campaign Content\",\"Referrer Domain\"");
    }

    /**
     * The count of six must stay equal to the number of columns in the header and in appendCsv, or
     * rows without attribution would shift every later column.
     */
    public static void appendEmptyFields(final StringBuilder str)
    {
        CliUtils.appendEmptyFields(str, 6);
    }

    @Override
    public void appendCsv(final StringBuilder str)
    {
        CliUtils.appendDoubleQuoteStringWithComma(str, getChannel());
        CliUtils.appendDoubleQuoteStringWithComma(str, getCampaignName());
        CliUtils.appendDoubleQuoteStringWithComma(str, getCampaignSource());
        CliUtils.appendDoubleQuoteStringWithComma(str, getCampaignMedium());
        CliUtils.appendDoubleQuoteStringWithComma(str, getCampaignContent());
        // The referrer domain is the final column, so it gets no trailing comma.
        CliUtils.appendDoubleQuoteString(str, getReferrerDomain());
    }

    @Override
    public void appendFormattedOutput(final StringBuilder str)
    {
        // Uses level 0, so the heading sits at the base indent.
        appendFormattedOutput(str, 0);
    }

    public void appendFormattedOutput(final StringBuilder str, final int level)
    {
        // Writes a heading line with an empty value at the given level and the six values one
        // level deeper, so at level 1 the fields appear at level 2.
        PrettyUtils.appendLine(str, "Attribution", "", level);
        PrettyUtils.appendLine(str, "Channel", getChannel(), level + 1);
        PrettyUtils.appendLine(str, "Campaign name", getCampaignName(), level + 1);
        PrettyUtils.appendLine(str, "Campaign source", getCampaignSource(), level + 1);
        PrettyUtils.appendLine(str, "Campaign medium", getCampaignMedium(), level + 1);
        PrettyUtils.appendLine(str, "Campaign content", getCampaignContent(), level + 1);
        PrettyUtils.appendLine(str, "Referrer domain", getReferrerDomain(), level + 1);
    }

    public String getChannel()
    {
        return channel;
    }

    public void setChannel(final String channel)
    {
        this.channel = channel;
    }

    public String getCampaignName()
    {
        return campaignName;
    }

    public void setCampaignName(final String campaignName)
    {
        this.campaignName = campaignName;
    }

    public String getCampaignSource()
    {
        return campaignSource;
    }

    public void setCampaignSource(final String campaignSource)
    {
        this.campaignSource = campaignSource;
    }

    public String getCampaignMedium()
    {
        return campaignMedium;
    }

    public void setCampaignMedium(final String campaignMedium)
    {
        this.campaignMedium = campaignMedium;
    }

    public String getCampaignContent()
    {
        return campaignContent;
    }

    public void setCampaignContent(final String campaignContent)
    {
        this.campaignContent = campaignContent;
    }

    public String getReferrerDomain()
    {
        return referrerDomain;
    }

    public void setReferrerDomain(final String referrerDomain)
    {
        this.referrerDomain = referrerDomain;
    }

}
