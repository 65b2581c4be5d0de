package com.galdalin.confluence.cli.helpers;

import com.galdalin.cli.cli.helpers.Helper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.requesthelpers.RequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * Base of the Confluence helpers: gives them the client with its Confluence type and the common REST calls.
 */
public class ConfluenceHelper extends Helper {

    /**
     * Results asked for per page of a list request.
     */
    protected static final int PAGE_SIZE = 50;

    protected ConfluenceClient client = (ConfluenceClient) super.client;

    /**
     * Helper bound to one client.
     */
    public ConfluenceHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * Query parameters from key and value pairs; pairs with a null value are left out.
     */
    protected static Map<String, String> params(String... keysAndValues) {

        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                map.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return map;
    }

    /**
     * Make a REST API request and give its JSON object ({} for an empty answer).
     */
    protected JSONObject request(RequestType type, String api, Map<String, String> params, JSONAware body)
            throws ClientException, RemoteRestException {

        RequestHelper helper = client.getRequestHelper();
        helper.setRequestType(type);
        helper.setParameters(params);
        if (body != null) {
            helper.setPostData(body.toJSONString());
        }
        helper.makeStandardRequest(api);
        return helper.getResponseJsonLegacy();
    }

    /**
     * GET a REST API resource.
     */
    protected JSONObject get(String api, Map<String, String> params) throws ClientException, RemoteRestException {

        return request(RequestType.GET, api, params, null);
    }

    /**
     * The results of a paged list request, up to the limit.
     */
    protected List<JSONObject> getResults(String api, Map<String, String> params, int limit) throws ClientException, RemoteRestException {

        List<JSONObject> list = new ArrayList<>();
        Map<String, String> map = new LinkedHashMap<>(params);
        int start = 0;
        while (list.size() < limit) {
            map.put("start", Integer.toString(start));
            map.put("limit", Integer.toString(PAGE_SIZE));
            JSONObject answer = get(api, map);
            JSONArray results = JsonUtils.getJsonArray(answer, "results");
            for (int i = 0; results != null && i < results.size() && list.size() < limit; i++) {
                list.add(withLinkBase((JSONObject) results.get(i), answer));
            }
            if (results == null || results.size() < PAGE_SIZE) {
                break;
            }
            start += results.size();
        }
        return list;
    }

    /**
     * The item of a list answer, given the answer's link base when it has no base of its own, else the server, so
     * its links resolve to full addresses.
     */
    @SuppressWarnings("unchecked")
    protected JSONObject withLinkBase(JSONObject item, JSONObject answer) {

        JSONObject links = JsonUtils.getJson(item, "_links");
        if (links == null) {
            links = new JSONObject();
            item.put("_links", links);
        }
        if (StringUtils.isBlank(JsonUtils.getStringOrNull(links, "base"))) {
            String base = JsonUtils.getStringOrNull(answer, "_links", "base");
            links.put("base", StringUtils.isNotBlank(base) ? base : client.getServer());
        }
        return item;
    }

    /**
     * Finish a CSV list of entities: the header (left out when appending to a file), then one row per entity.
     */
    protected String finishCsvList(List<? extends AbstractEntity> list, Consumer<StringBuilder> header, String message) throws ClientException {

        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            header.accept(sb);
            sb.append('\n');
        }
        for (AbstractEntity entity : list) {
            entity.appendCsv(sb);
            sb.append('\n');
        }
        return client.standardFinishNew(message, !list.isEmpty(), sb);
    }

    /**
     * Whether a name passes the filter (whole match) and not the omit pattern; null patterns pass everything.
     */
    protected static boolean matches(String name, Pattern filter, Pattern omit) {

        String text = name == null ? "" : name;
        return (filter == null || filter.matcher(text).matches()) && (omit == null || !omit.matcher(text).matches());
    }
}
