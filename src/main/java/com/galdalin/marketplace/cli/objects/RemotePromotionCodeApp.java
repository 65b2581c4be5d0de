/*
 * Holds one redeemed app's key, SEN and edition read from a JSON object, and prints them as a
 * three-column CSV row or as indented lines.
 */
package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.json.simple.JSONObject;

public class RemotePromotionCodeApp extends AbstractEntity {

    protected String key;
    protected String sen;
    protected String edition;

    public RemotePromotionCodeApp(JSONObject obj) {
        key = JsonUtils.getString(obj, "key");
        sen = JsonUtils.getString(obj, "sen");
        edition = JsonUtils.getString(obj, "edition");
    }

    /**
     * Three names in the same order in which appendCsv writes key, SEN and edition.
     */
    public static void appendCsvHeader(StringBuilder sb) {
        sb.append("\"App\",");
        sb.append("\"SEN\",");
        sb.append("\"Edition\"");
    }

    @Override
    public void appendCsv(StringBuilder sb) {
        // Append the main section with extra quote separators
        CliUtils.appendDoubleQuoteStringWithComma(sb, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getSen());
        // Edition is the last column, so it is written without a comma.
        CliUtils.appendDoubleQuoteString(sb, getEdition());
    }

    @Override
    public void appendFormattedOutput(StringBuilder sb) {
        appendFormattedOutput(sb, 0);
    }

    /**
     * Prints the App line at the given level and the two detail lines one level deeper. For
     * example, level 1 puts the app at 1 and SEN and Edition at 2. The overload without a level
     * starts at 0.
     */
    public void appendFormattedOutput(StringBuilder sb, int level) {
        PrettyUtils.appendLine(sb, "App", getKey(), level);
        PrettyUtils.appendLine(sb, "SEN", getSen(), level+1);
        PrettyUtils.appendLine(sb, "Edition", getEdition(), level+1);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSen() {
        return sen;
    }

    public void setSen(String sen) {
        this.sen = sen;
    }

    public String getEdition() {
        return edition;
    }

    public void setEdition(String edition) {
        this.edition = edition;
    }
}
