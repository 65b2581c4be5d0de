package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.Arrays;

import org.json.simple.JSONObject;

/**
 * One feedback entry of the vendor reports: why a customer disabled, uninstalled or left an app.
 */
public class RemoteAppFeedback extends AbstractEntity {

    protected final RemoteVendor vendor;
    protected final RemoteApp app;
    protected final JSONObject json;

    /**
     * @param vendor the vendor, may be null
     * @param app the app, may be null
     * @param json a feedback entry
     */
    public RemoteAppFeedback(RemoteVendor vendor, RemoteApp app, JSONObject json) {

        this.vendor = vendor;
        this.app = app;
        this.json = json;
    }

    /**
     * @return the feedback type, null when missing or unknown
     */
    public FeedbackType getType() {

        String type = JsonUtils.getString(json, "feedbackType");
        return Arrays.stream(FeedbackType.values()).filter(value -> value.name().equalsIgnoreCase(type)).findFirst().orElse(null);
    }

    /**
     * @return the message, never null
     */
    public String getFeedback() {

        return JsonUtils.getString(json, "message");
    }

    public static void appendCsvHeader(StringBuilder sb) {

        sb.append("\"Vendor\",\"App\",\"Date\",\"Type\",\"Reason\",\"Hosting\",\"Email\",\"Feedback\"");
    }

    @Override
    public void appendCsv(StringBuilder sb, DateFormatHelper dateFormatHelper) {

        CliUtils.appendDoubleQuoteStringWithComma(sb, vendor == null ? "" : vendor.getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, app == null ? JsonUtils.getString(json, "addonKey") : app.getKey());
        CliUtils.appendDoubleQuoteStringWithComma(sb, dateFormatHelper.getJsonDateAsString(JsonUtils.getString(json, "date"), false));
        CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(json, "feedbackType"));
        CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(json, "reasonKey"));
        CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(json, "hosting"));
        CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(json, "email"));
        CliUtils.appendDoubleQuoteString(sb, getFeedback());
    }
}
