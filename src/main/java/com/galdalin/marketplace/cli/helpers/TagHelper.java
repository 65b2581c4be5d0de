/*
 * Lists product tags from a single API request and filters them in memory. Each tag is kept when
 * its name fully matches the optional search pattern and it passes the optional select helper.
 * Scanning stops as soon as the limit is reached. The result goes to the helper's standard finish.
 */
package com.galdalin.marketplace.cli.helpers;

import com.galdalin.cli.cli.helpers.SelectHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.RemoteTag;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TagHelper extends Helper {
    public TagHelper(MarketplaceClient contextMarketplace) {
        super(contextMarketplace);
    }

    public ExitResult2 getTagList(int limit, Pattern search, SelectHelper selectHelper) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteTag> tagList = getTagListInternal(limit, search, selectHelper);
        String msg = RemoteTag.getMessageGetList(tagList.size());
        return standardFinish(msg, tagList);
    }

    protected List<RemoteTag> getTagListInternal(int limit, Pattern search, SelectHelper selectHelper) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        ArrayList<RemoteTag> tagList = new ArrayList<>();
        // This uses the API request helper, not the plain request helper, and sends one request
        // with no paging, so the limit only trims that one response.
        DefaultRequestHelper requestHelper = client.getApiRequestHelper();
        String urlCall = "/rest/1/product-tags";
        requestHelper.makeRequest(urlCall);
        JSONArray values = JsonUtils.getJsonArray(JsonUtils.getString(requestHelper.getResponseJson(), "values"));

        // The filters run in order: search on the full name, then the select helper, then the
        // limit. A tag that fails either filter does not count toward the limit.
        for (Object jsonObjectObj : values) {
            if (jsonObjectObj instanceof JSONObject) {
                // convert to actual object
                RemoteTag tag = new RemoteTag((JSONObject) jsonObjectObj);

                // set to include all fields
                tag.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());

                // check if exclude
                if (search != null && !search.matcher(tag.getName()).matches()) {
                    continue;
                }

                // check if passes select logic
                if (selectHelper != null && !selectHelper.select(tag)) {
                    continue;
                }
                tagList.add(tag);
                // Once the limit is reached the remaining entries are not converted.
                if (tagList.size() >= limit) {break;}
            }
        }
        return tagList;
    }
}
