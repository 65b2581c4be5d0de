/*
 * Holds six evaluation values read from JSON as strings, without parsing the numbers or dates they
 * carry. The constructor stores them through the setters, and the values are written as six CSV
 * columns or as an indented block of labelled lines. Because the header begins with a comma and
 * the row does not, callers append these columns after others and write the separator before the
 * row themselves. When there is no tracking data, appendEmptyFields fills the same six columns.
 */
package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.json.simple.JSONObject;

public class RemoteEvaluationTracking extends AbstractEntity
{
    protected String opportunitySize;
    protected String license;
    protected String daysToConvert;
    protected String startDate;
    protected String endDate;
    protected String saleDate;

    public RemoteEvaluationTracking(final JSONObject json)
    {
        // Each JSON member name differs from its field name, for example daysToConvertEval fills
        // daysToConvert, so renaming a field does not change which member is read.
        setOpportunitySize(JsonUtils.getString(json, "evaluationOpportunitySize"));
        setLicense(JsonUtils.getString(json, "evaluationLicense"));
        setDaysToConvert(JsonUtils.getString(json, "daysToConvertEval"));
        setStartDate(JsonUtils.getString(json, "evaluationStartDate"));
        setEndDate(JsonUtils.getString(json, "evaluationEndDate"));
        setSaleDate(JsonUtils.getString(json, "evaluationSaleDate"));
    }

    public static void appendCsvHeader(final StringBuilder str)
    {
        str.append(",\"Evaluation Opportunity Size\",\"Evaluation License\",\"Evaluation Days To Convert\",\"Evaluation Start Date\",\"Evaluation End Date\",\"Evaluation Sale Date\"");
    }

    public static void appendEmptyFields(final StringBuilder str)
    {
        // Six empty fields match the six header columns; changing one count without the other
        // misaligns every later column.
        CliUtils.appendEmptyFields(str, 6);
    }
    
    @Override
    public void appendCsv(final StringBuilder str)
    {
        CliUtils.appendDoubleQuoteStringWithComma(str, getOpportunitySize());
        CliUtils.appendDoubleQuoteStringWithComma(str, getLicense());
        CliUtils.appendDoubleQuoteStringWithComma(str, getDaysToConvert());
        CliUtils.appendDoubleQuoteStringWithComma(str, getStartDate());
        CliUtils.appendDoubleQuoteStringWithComma(str, getEndDate());
        // The sale date is the last column, so no trailing comma follows it.
        CliUtils.appendDoubleQuoteString(str, getSaleDate());
    }

    @Override
    public void appendFormattedOutput(final StringBuilder str)
    {
        appendFormattedOutput(str, 0);
    }

    public void appendFormattedOutput(final StringBuilder str, final int level)
    {
        // The heading line carries an empty value at the given level, and each field goes one
        // level deeper.
        PrettyUtils.appendLine(str, "Evaluation tracking", "", level);
        PrettyUtils.appendLine(str, "Opportunity size", getOpportunitySize(), level + 1);
        PrettyUtils.appendLine(str, "License", getLicense(), level + 1);
        PrettyUtils.appendLine(str, "Days to convert", getDaysToConvert(), level + 1);
        PrettyUtils.appendLine(str, "Start date", getStartDate(), level + 1);
        PrettyUtils.appendLine(str, "End date", getEndDate(), level + 1);
        PrettyUtils.appendLine(str, "Sale date", getSaleDate(), level + 1);
    }

    public String getOpportunitySize()
    {
        return opportunitySize;
    }

    public void setOpportunitySize(String opportunitySize)
    {
        this.opportunitySize = opportunitySize;
    }

    public String getLicense()
    {
        return license;
    }

    public void setLicense(String license)
    {
        this.license = license;
    }

    public String getDaysToConvert()
    {
        return daysToConvert;
    }

    public void setDaysToConvert(String daysToConvert)
    {
        this.daysToConvert = daysToConvert;
    }

    public String getStartDate()
    {
        return startDate;
    }

    public void setStartDate(String startDate)
    {
        this.startDate = startDate;
    }

    public String getEndDate()
    {
        return endDate;
    }

    public void setEndDate(String endDate)
    {
        this.endDate = endDate;
    }

    public String getSaleDate()
    {
        return saleDate;
    }

    public void setSaleDate(String saleDate)
    {
        this.saleDate = saleDate;
    }
}
