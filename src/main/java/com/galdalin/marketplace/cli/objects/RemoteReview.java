/*
 * Maps one review JSON object, linked to its app, to fields used for CSV rows, labelled text and
 * template substitution. The constructor reads plain values from the top level, the author and
 * response from the _embedded section, and the id and flag link from _links. It derives the id
 * from the path of the self link. CSV rows begin with the app's summary columns and end with the
 * review and response text, while the labelled output leaves the app out.
 */
package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.entities.StringIdEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.json.simple.JSONObject;

public class RemoteReview extends StringIdEntity {

    /**
     * Supplies the CSV prefix and the vendor and app replacement values, so it must be non-null
     * before those methods run.
     */
    protected RemoteApp app;
    protected String author;
    protected String authorUrl;
    protected String review;
    protected String date;
    protected String hosting;
    protected Integer stars;
    protected Integer votes;
    protected Integer helpfulVotes;
    protected String flaggedUrl;
    /**
     * Starts false and changes only through setFlagged; the constructor does not set it from the
     * JSON.
     */
    protected boolean flagged = false;
    protected String response;

    public RemoteReview(RemoteApp app, JSONObject obj) {
        // Starts with an empty id because the real one is known only once the self link has been
        // read further down.
        super("");
        this.app = app;
        review = JsonUtils.getString(obj, "review");
        hosting = JsonUtils.getString(obj, "hosting");
        date = JsonUtils.getString(obj, "date");
        stars = JsonUtils.getInteger(obj, "stars");
        votes = JsonUtils.getInteger(obj, "votes");
        helpfulVotes = JsonUtils.getInteger(obj, "helpfulVotes");

        JSONObject authorObj = JsonUtils.getJson(obj, "_embedded", "author");
        author = JsonUtils.getString(authorObj, "name");
        // Builds an absolute link by putting a fixed site address in front of the author's
        // alternate href.
        authorUrl = "https://marketplace.atlassian.com" +
            JsonUtils.getString(authorObj, "_links", "alternate", "href");
        String id = JsonUtils.getString(obj,"_links", "self", "href");
        // Keeps everything after the first "/id/" and then turns the first "%3A" back into a
        // colon. For example, ".../reviews/id/abc%3A12" becomes "abc%3A12" and then "abc:12". A
        // path without "/id/" is kept whole.
        setId(id.replaceFirst(".*?/id/(.*)", "$1").replaceFirst("%3A", ":"));
        flaggedUrl = JsonUtils.getString(obj,"_links", "flag", "href");
        JSONObject responseObj = JsonUtils.getJson(obj, "_embedded", "response");
        response = JsonUtils.getString(responseObj, "text");
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {
        replaceMap.put("reviewId", getId());
        replaceMap.put("vendor", app.getVendor());
        replaceMap.put("vendorName", app.getVendorName());
        replaceMap.put("app", app.getKey());
        replaceMap.put("appName", app.getName());
    }

    @Override
    public void appendCsv(StringBuilder sb, DateFormatHelper dateFormatHelper) {
        // Append the prefix
        app.appendAppSummaryInfoCsv(sb);
        // Append the main section with extra quote separators
        CliUtils.appendDoubleQuoteStringWithComma(sb, getId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getAuthor());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getAuthorUrl());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getHosting());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getDate(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(sb, getStars());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getVotes());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getHelpfulVotes());
        CliUtils.appendDoubleQuoteStringWithComma(sb, isFlagged());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getReview());
        // Last field without a comma
        CliUtils.appendDoubleQuoteString(sb, getResponse());
    }

    /**
     * This overload appends nothing; CSV rows come only from the version that takes a
     * DateFormatHelper.
     */
    @Override
    public void appendCsv(StringBuilder sb) {
    }

    @Override
    public void appendFormattedOutput(StringBuilder sb) {
        // Uses a fresh default DateFormatHelper when none is given.
        appendFormattedOutput(sb, new DateFormatHelper());
    }

    @Override
    public void appendFormattedOutput(StringBuilder sb, DateFormatHelper dateFormatHelper) {
        // Uses the same fields and order as the CSV row but without the app columns.
        PrettyUtils.appendLine(sb, "Id", getId());
        PrettyUtils.appendLine(sb, "Author", getAuthor());
        PrettyUtils.appendLine(sb, "Author URL", getAuthorUrl());
        PrettyUtils.appendLine(sb, "Hosting", getHosting());
        PrettyUtils.appendLine(sb, "Date", getDate(dateFormatHelper));
        PrettyUtils.appendLine(sb, "Stars", getStars());
        PrettyUtils.appendLine(sb, "Votes", getVotes());
        PrettyUtils.appendLine(sb, "Helpful votes", getHelpfulVotes());
        PrettyUtils.appendLine(sb, "Flagged", isFlagged());
        PrettyUtils.appendLine(sb, "Review", getReview());
        PrettyUtils.appendLine(sb, "Response", getResponse());
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorUrl() {
        return authorUrl;
    }

    public void setAuthorUrl(String authorUrl) {
        this.authorUrl = authorUrl;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public String getDate() {
        return date;
    }

    public String getDate(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getDate(), true);
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHosting() {
        return hosting;
    }

    public void setHosting(String hosting) {
        this.hosting = hosting;
    }

    public Integer getStars() {
        return stars;
    }

    public void setStars(Integer stars) {
        this.stars = stars;
    }

    public Integer getVotes() {
        return votes;
    }

    public void setVotes(Integer votes) {
        this.votes = votes;
    }

    public Integer getHelpfulVotes() {
        return helpfulVotes;
    }

    public void setHelpfulVotes(Integer helpfulVotes) {
        this.helpfulVotes = helpfulVotes;
    }

    /**
     * Reads the same date field as getDate but passes false to the helper instead of true.
     */
    public String getApprovedDate(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(getDate(), false);
    }

    public String getFlaggedUrl() {
        return flaggedUrl;
    }

    public void setFlaggedUrl(String flaggedUrl) {
        this.flaggedUrl = flaggedUrl;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
