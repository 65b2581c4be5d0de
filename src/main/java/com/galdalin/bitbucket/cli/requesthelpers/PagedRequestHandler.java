package com.galdalin.bitbucket.cli.requesthelpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.helpers.Helper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Walks a paged Bitbucket collection: each page is {values, isLastPage, nextPageStart}.
 */
public class PagedRequestHandler {

    protected static final int PAGE_SIZE = 100;

    protected final BitbucketClient client;
    protected final String service;
    protected final String version;
    protected final String request;
    protected final Map<String, String> parameters;
    protected boolean hasNext = true;
    protected long start = 0;

    public PagedRequestHandler(BitbucketClient client, String request, Map<String, String> parameters) {
        this(client, null, null, request, parameters);
    }

    /**
     * Walk a collection of another REST service of the server, such as /rest/ssh in version 1.0.
     */
    public PagedRequestHandler(BitbucketClient client, String service, String version, String request, Map<String, String> parameters) {
        this.client = client;
        this.service = service;
        this.version = version;
        this.request = request;
        this.parameters = parameters == null ? new HashMap<>() : new HashMap<>(parameters);
    }

    public PagedRequestHandler(Helper helper, String request, Map<String, String> parameters) {
        this(helper.client, request, parameters);
    }

    /**
     * True until a page says it is the last one.
     */
    public boolean hasNext() {
        return hasNext;
    }

    /**
     * Get the next page. A page without a next start ends the walk.
     */
    public JSONObject getNext() throws ClientException, RemoteRestException {
        parameters.put("start", Long.toString(start));
        parameters.put("limit", Integer.toString(PAGE_SIZE));
        DefaultRequestHelper helper = service == null ? client.getRequestHelper() : new RequestHelper(client, service);
        helper.setParameters(parameters);
        helper.makeStandardRequest(request, version);
        JSONObject page = helper.getResponseJson();
        hasNext = Boolean.FALSE.equals(page.get("isLastPage")) && page.get("nextPageStart") instanceof Number;
        if (hasNext) {
            start = JsonUtils.getLong(page, "nextPageStart");
        }
        return page;
    }
}
