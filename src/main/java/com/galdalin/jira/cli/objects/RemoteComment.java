/*
 * Wraps the JSON of one issue comment and keeps it, so appendFormatted can read nested values the
 * id base class does not hold, such as the author's display name and the visibility value. The
 * dates are passed through the given date helper, so their format is set by the caller rather than
 * taken from the raw JSON text.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.IdEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import org.json.simple.JSONObject;

/**
 * An issue comment: author, body, dates and visibility.
 */
public class RemoteComment extends IdEntity {

    protected final JSONObject json;

    public RemoteComment(JSONObject json) {

        super(json);
        // The same JSON is kept here after the base class reads the id, because the formatted
        // output reads fields the base class does not keep.
        this.json = json;

    }

    /**
     * The comment as labelled lines.
     *
     * @param builder The output.
     * @param dateFormatHelper Formats the dates.
     */
    public void appendFormatted(StringBuilder builder, DateFormatHelper dateFormatHelper) {

        PrettyUtils.appendLine(builder, "Id", getIdString());
        PrettyUtils.appendLine(builder, "Author", JsonUtils.getString(json, "author", "displayName"));
        PrettyUtils.appendLine(builder, "Created", dateFormatHelper.getJsonDateAsString(JsonUtils.getString(json, "created"), true));
        PrettyUtils.appendLine(builder, "Updated", dateFormatHelper.getJsonDateAsString(JsonUtils.getString(json, "updated"), true));
        PrettyUtils.appendLineNotBlank(builder, "Visibility", JsonUtils.getString(json, "visibility", "value"), 0);
        PrettyUtils.appendLine(builder, "Body", JsonUtils.getString(json, "body"));

    }
}
