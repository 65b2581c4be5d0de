/*
 * Wraps one comment's JSON, reads its author, created and body entries through JsonUtils, and
 * renders its text through RemoteComment.
 */
package com.galdalin.jira.cli.fields;

import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.objects.RemoteComment;
import com.galdalin.jira.cli.objects.RemoteUser;

import org.json.simple.JSONObject;

/**
 * The FieldComment returns a comment in JSON format.
 *
 */
public class FieldComment extends FieldAsJson {

    public FieldComment(String name, JSONObject value) {
        super(name, value);
    }

    public RemoteUser getAuthor() {
        // The author entry is read as a string and parsed back into JSON before the RemoteUser is
        // built.
        return new RemoteUser(JsonUtils.getJson(JsonUtils.getString(getJsonValue(), "author")));
    }

    public String getCreated(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(JsonUtils.getString(getJsonValue(),"created"), true);
    }

    public String getBody() {
        return JsonUtils.getString(getJsonValue(),"body");
    }

    @Override
    public String getBaseString() {
        StringBuilder builder = new StringBuilder();

        // Empty when there is no JSON; formatting uses a new default DateFormatHelper, not one
        // supplied by the caller.
        if (getJsonValue() != null) new RemoteComment(getJsonValue()).appendFormatted(builder, new DateFormatHelper());
        return builder.toString();
    }

}
