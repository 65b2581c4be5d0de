package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Base of the Bamboo helpers: typed access to the client and the result checks of the UI
 * actions.
 */
public class Helper extends com.galdalin.cli.cli.helpers.Helper {

    protected static final Pattern WARNING = Pattern.compile("(?s)<div [^>]*class=\"[^\"]*aui-message[^\"]*warning[^\"]*\"[^>]*>.*?<p>(.*?)</p>");

    protected BambooClient client;

    public Helper(BambooClient client) {
        super(client);
        this.client = client;
    }

    /**
     * The error of a UI action response: the first JSON error or field error, else the error
     * block of the page; blank for none.
     */
    protected String checkForError(String output) throws ClientException {
        JSONObject json = JsonUtils.getJsonOrNull(output);
        if (json != null) {
            String message = getFirstMessage(json.get("errors"));
            return message.isEmpty() ? getFirstMessage(json.get("fieldErrors")) : message;
        }
        String message = client.getPseudoRequestHelper().getAjaxTypeErrorMessage(output);
        return message == null ? "" : message;
    }

    /**
     * The warning block of a UI action response, or the JSON warnings; blank for none.
     */
    protected String checkForWarning(String output) {
        JSONObject json = JsonUtils.getJsonOrNull(output);
        if (json != null) {
            return getFirstMessage(json.get("warnings"));
        }
        Matcher matcher = WARNING.matcher(output);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    /**
     * The first text of a message list, or of a map of field names to message lists.
     */
    protected String getFirstMessage(Object messages) {
        List<Object> values = new ArrayList<>();
        if (messages instanceof JSONArray) {
            values.addAll((JSONArray) messages);
        } else if (messages instanceof JSONObject) {
            values.addAll(((JSONObject) messages).values());
        }
        for (Object value : values) {
            String message = value instanceof JSONArray ? getFirstMessage(value) : String.valueOf(value);
            if (!message.isEmpty()) {
                return message;
            }
        }
        return "";
    }

    protected String getStandard500ErrorMessage() {
        return "Bamboo reported an internal server error (HTTP 500) for the request. ";
    }

    /**
     * Post the parameters and a file's content (the entry's value) as multipart form data to a
     * UI action.
     */
    protected String addOrUpdateWithFileData(String request, Map.Entry<String, String> fileEntry, String file,
            Map<String, String> parameters) throws ClientException, RemoteRestException {
        List<DefaultRequestHelper.MultiPart> parts = new ArrayList<>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            parts.add(new DefaultRequestHelper.MultiPart(entry.getKey(), entry.getValue()));
        }
        byte[] content = fileEntry.getValue().getBytes(StandardCharsets.UTF_8);
        parts.add(new DefaultRequestHelper.MultiPartFile(fileEntry.getKey(), new File(file).getName(), () -> new ByteArrayInputStream(content)));
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setMultipartFormData(parts);
        helper.makeRequest(request);
        return helper.getResponseData();
    }
}
