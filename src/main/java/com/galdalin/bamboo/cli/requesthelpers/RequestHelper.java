package com.galdalin.bamboo.cli.requesthelpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import org.json.simple.JSONObject;

/**
 * Extensions for the default request helper dispatch mechanism.
 */
public class RequestHelper extends DefaultRequestHelper {

    protected final BambooClient client;

    public RequestHelper(BambooClient client) {
        super(client);
        this.client = client;
        // JSON is requested so that error bodies can be parsed for the keys below.
        setAcceptContentType(DefaultRequestHelper.RequestContentType.JSON);
    }

    /**
     * Attempts to parse a raw JSON text message and add each message to the error messages.
     *
     * All non-specific error modes get processed here.
     *
     * @param errorData full response error text from a request
     */
    @Override
    public void setErrorMessages(final String errorData) {

        // default error object handling
        setErrorMessages(errorData, "messages", "", "");
        // Both "messages" and "errors" are collected before the fallback is considered.
        setErrorMessages(errorData, "errors", "", "");

        // if we don't have any other messages for this input, try to pull message
        // from an object with a message key
        try {
            // The "message" fallback runs only when neither key produced anything. A body that
            // fails to parse as JSON is ignored here and adds nothing.
            if (getErrorMessages().size() == 0) {
                JSONObject json = client.getJsonWithVerboseLogging(errorData);
                String message = JsonUtils.getString(json, "message");
                addError(message);
            }
        } catch (Exceptions.RemoteRestException rest) {
            // noop
        }

        // field errors are handled separately
        setFieldErrorMessages(errorData, "fieldErrors");
    }
}
