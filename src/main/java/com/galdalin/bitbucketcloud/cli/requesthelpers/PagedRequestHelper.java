/*
 * Walks a paged REST listing. The constructor reduces the request to a path relative to the
 * service, fixes pagelen, and hands the parameter map to the client's request helper. Each getNext
 * call sends the request, parses the JSON and sets hasNext, by default from the response's "next"
 * link or, with setUsePage(true), from page-number arithmetic. Callers loop while hasNext() is
 * true, so setUsePage and setServiceInternal take effect only for requests made after they are
 * called. The parameter map belongs to the caller and is changed in place.
 */
package com.galdalin.bitbucketcloud.cli.requesthelpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.helpers.Helper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PagedRequestHelper extends RequestHelper {
    /**
     * Fields: hasNext starts true so a caller's loop makes its first request before any response
     * is seen; parameters is the caller's own map, which the constructor and page mode modify.
     */
    protected String request;
    protected Map<String, String> parameters;
    protected String nextParameters;
    protected boolean hasNext = true;
    protected Integer totalAvailable;
    protected DefaultRequestHelper helper;
    protected boolean usePage;
    /**
     * This default is kept when a constructor passes zero or a negative length, as the
     * three-argument constructors do with -1.
     */
    protected int pageLength = 100;
    public static int PAGE_LENGTH_ALTERNATE = 50;

    public PagedRequestHelper(BitbucketCloudClient client, String request, Map<String, String> parameters, int pageLength) {
        super(client, client.getDefaultServiceExtension());
        if (request.startsWith("http")) {
            if (request.contains(client.getDefaultServiceExtension())) {
                this.request = StringUtils.substringAfter(request, client.getDefaultServiceExtension());
            } else if (request.contains("/2.0")) {
                this.request = StringUtils.substringAfter(request, "/2.0");
            } else if (request.contains(client.getServer())) {
                this.request = StringUtils.substringAfter(request, client.getServer());
            } else {
                this.request = request;
            }
        } else {
            this.request = request;
        }
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        if (pageLength > 0) {
            this.pageLength = pageLength;
        }
        // pagelen is always written, replacing any value the caller put in; requests go through
        // the client's helper rather than this object's inherited methods.
        parameters.put("pagelen", Integer.toString(this.pageLength));
        this.parameters = parameters;
        helper = client.getRequestHelper();
        helper.setParameters(parameters);
    }

    public PagedRequestHelper(Helper helper, String request, Map<String, String> parameters, int pageLength) {
        this(helper.client, request, parameters, pageLength);
    }

    public PagedRequestHelper(BitbucketCloudClient client, String request, Map<String, String> parameters) {
        this(client, request, parameters, -1);
    }

    public PagedRequestHelper(Helper helper, String request, Map<String, String> parameters) {
        this(helper.client, request, parameters, -1);
    }

    /**
     * All internal requests use the form
     *      https://bitbucket.org/!api/internal/workspaces/
     *
     * They are mostly put into "values" so use the generalized call.
     */
    public void setServiceInternal() {
        helper.setService(RequestHelper.INTERNAL_SERVICE);
    }

    public JSONArray getNextValueArray() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Each call makes one request and returns its values entry, read as a string and parsed
        // back into an array.
        return JsonUtils.getJsonArray(JsonUtils.getString(getNext(), "values"));
    }

    public JSONObject getNext() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Page mode resends the whole map, including the page number stored by the previous call;
        // link mode uses the constructor's parameters on the first call and the query copied from
        // the previous next link after that.
        if (usePage) {
            helper.setParameters(parameters);
        } else {
            if (nextParameters != null) {
                helper.setParameters(nextParameters);
            }
        }
        helper.makeRequest(request);
        JSONObject json = helper.getResponseJsonLegacy();
        // Null when the response has no size.
        setTotalAvailable(JsonUtils.getInteger(json, "size"));
        if (usePage) {
            Integer available = getTotalAvailable();
            Integer actual = JsonUtils.getInteger(json, "pagelen");
            // When the reported page length covers the whole size, everything came in one
            // response; for example, pagelen 100 and size 80 end the walk.
            if (available != null && actual != null && actual >= available) {
                hasNext = false;
            } else {
                int page = JsonUtils.getInteger(json, "page");
                // Uses the reported page length, else the configured pageLength. For example, page 2
                // with length 100 and size 250 gives 200 < 250, so page 3 is requested next. Without
                // a size, the presence of "next" decides.
                int length = actual != null ? actual : pageLength;
                hasNext = available != null ? page * length < available : json.containsKey("next");
                // Stored in the shared map so the following call asks for the next page.
                parameters.put("page", Integer.toString(page + 1));
            }
        } else {
            hasNext = json.containsKey("next");
            if (hasNext) {
                // Keeps only the query part, so a next link ending in "?page=2&pagelen=100" gives
                // "?page=2&pagelen=100".
                nextParameters = "?" + StringUtils.substringAfter((String)json.get("next"), "?");
            }
        }
        return json;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public void setUsePage(boolean usePage) {
        this.usePage = usePage;
    }

    public Integer getTotalAvailable() {
        return totalAvailable;
    }

    public void setTotalAvailable(Integer totalAvailable) {
        this.totalAvailable = totalAvailable;
    }
}
