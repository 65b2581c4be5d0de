/*
 * Handles requests under /rest/questions and overrides how error messages are read from a failed
 * response body.
 */
package com.galdalin.confluence.cli.requesthelpers;

import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * A request for the question REST calls, requiring unique error handling.
 */
public class QuestionRequestHelper extends DefaultRequestHelper {
    protected final ConfluenceClient client;
    public static final String DEFAULT_SERVICE = "/rest/questions";

    public QuestionRequestHelper(ConfluenceClient client) {
        super(client, DEFAULT_SERVICE);
        this.client = client;
    }

    public String getErrorKey() {
        return "errMsg";
    }

    @Override
    protected void setErrorMessages(String errorData) {
        try {
            // Each "messages" entry is added, then the "errors" string, then "message". Any
            // exception thrown here is swallowed, such as a "messages" value that is not a list.
            // Bad error data therefore yields fewer messages instead of a failure, with a stack
            // trace only in debug mode.
            JSONObject json = client.getJsonWithVerboseLogging(errorData);
            List<String> list = (List<String>) json.get("messages");
            if (list != null) {
                for (String entry : list) {
                    addError(entry);
                }
            }
            addError(JsonUtils.getString(json, "errors"));
            addError(json, "message");
        } catch (Exception ignore) {
            if (client.getDebug()) {
                ignore.printStackTrace();
            }
        }
    }
}
