/*
 * Holds an approval flag, an issue key and approval and expiry dates read from JSON. The dates are
 * stored as the raw JSON strings and are only formatted on output through a DateFormatHelper,
 * which is why the CSV and text writers take a helper. The CSV header and appendCsvEmpty both
 * cover four columns with no leading comma.
 */
package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.json.simple.JSONObject;

public class RemoteCloudSecurity extends AbstractEntity
{
    protected boolean isApproved;
    protected String issue;
    protected String approvedDate;
    protected String expiryDate;

    public RemoteCloudSecurity(final JSONObject json)
    {
        isApproved = JsonUtils.getBoolean(json, "approved");
        issue = JsonUtils.getString(json, "issueKey");
        approvedDate = JsonUtils.getString(json, "approvalDate");
        expiryDate = JsonUtils.getString(json, "expiryDate");
    }

    public static void appendCsvHeader(final StringBuilder str)
    {
        str.append("\"Cloud Security Approved\",\"Cloud Security Issue\",\"Cloud Security Approved Date\",\"Cloud Security Expiry Date\"");
    }

    public static void appendCsvEmpty(final StringBuilder str)
    {
        CliUtils.appendEmptyFields(str, 4);
    }

    /**
     * The plain variant writes nothing; rows are written by the overload that takes a
     * DateFormatHelper.
     */
    @Override
    public void appendCsv(final StringBuilder str)
    {

    }

    @Override
    public void appendCsv(final StringBuilder str, final DateFormatHelper dateFormatHelper)
    {
        // Writes four values in header order, with the expiry date last and no trailing comma.
        CliUtils.appendDoubleQuoteStringWithComma(str, isApproved());
        CliUtils.appendDoubleQuoteStringWithComma(str, getIssue());
        CliUtils.appendDoubleQuoteStringWithComma(str, getApprovedDate(dateFormatHelper));
        CliUtils.appendDoubleQuoteString(str, getExpiryDate(dateFormatHelper));
    }
    
    @Override
    public void appendFormattedOutput(final StringBuilder str)
    {
        // A new default DateFormatHelper and level 0 are used when the caller supplies neither.
        appendFormattedOutput(str, new DateFormatHelper(), 0);
    }

    public void appendFormattedOutput(final StringBuilder str, final DateFormatHelper dateFormatHelper, final int level)
    {
        // Approval always prints, as the text from CliUtils.getYesNo, while the other three lines
        // go through appendLineNotNull.
        PrettyUtils.appendLine(str, "Approved", CliUtils.getYesNo(isApproved()), level);
        PrettyUtils.appendLineNotNull(str, "Issue", getIssue(), level);
        PrettyUtils.appendLineNotNull(str, "Approved date", getApprovedDate(dateFormatHelper), level);
        PrettyUtils.appendLineNotNull(str, "Expiry date", getExpiryDate(dateFormatHelper), level);
    }

    public boolean isApproved()
    {
        return isApproved;
    }

    public void setApproved(final boolean isApproved)
    {
        this.isApproved = isApproved;
    }

    
    public String getIssue()
    {
        return issue;
    }

    public void setIssue(final String issue)
    {
        this.issue = issue;
    }
    
    /**
     * Formats the stored approval date through the helper's getJsonDateAsString with false as its
     * second argument; the unformatted value stays available from the no-argument getter.
     */
    public String getApprovedDate(final DateFormatHelper dateFormatHelper) 
    {
        return dateFormatHelper.getJsonDateAsString(getApprovedDate(), false);
    }

    public String getApprovedDate()
    {
        return approvedDate;
    }

    public void setApprovedDate(final String approvedDate)
    {
        this.approvedDate = approvedDate;
    }

    public String getExpiryDate(final DateFormatHelper dateFormatHelper)
    {
        return dateFormatHelper.getJsonDateAsString(getExpiryDate(), false);
    }
    
    public String getExpiryDate()
    {
        return expiryDate;
    }

    public void setExpiryDate(final String expiryDate)
    {
        this.expiryDate = expiryDate;
    }
}
