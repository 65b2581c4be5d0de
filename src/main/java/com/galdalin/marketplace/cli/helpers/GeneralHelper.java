/*
 * Fetches the marketplace's application list in one request and keeps the entries that match an
 * optional pattern, up to a limit. It renders the kept entries as CSV through the client's
 * standard finish. The header is skipped when appending to an existing file, so an appended file
 * keeps a single header.
 */
package com.galdalin.marketplace.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.RemoteApplication;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Marketplace-wide lists: the applications apps are made for.
 */
public class GeneralHelper extends Helper {

    public GeneralHelper(MarketplaceClient client) {

        super(client);
    }

    /**
     * CSV list of the applications whose name or key wholly matches the pattern.
     */
    public String getApplicationList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.makeRequest("/applications");
        // A null array is treated as empty by the loop below.
        JSONArray array = JsonUtils.getJsonArray(JsonUtils.getJson(requestHelper.getResponseJsonLegacy(), "_embedded"), "applications");
        List<RemoteApplication> list = new ArrayList<>();
        for (Object entry : array == null ? new JSONArray() : array) {
            RemoteApplication application = new RemoteApplication((JSONObject) entry);
            // The limit is checked per entry, so later entries are still read but dropped once it
            // is reached; a null pattern accepts every application.
            if (list.size() < limit && (pattern == null || pattern.matcher(application.getName()).matches()
                    || pattern.matcher(application.getKey()).matches())) {
                list.add(application);
            }
        }
        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteApplication.appendCsvHeader(sb);
            sb.append('\n');
        }
        // The last character of each row is replaced by the line break rather than having one
        // appended.
        for (RemoteApplication application : list) {
            application.appendCsv(sb);
            sb.setCharAt(sb.length() - 1, '\n'); // the application ends with a comma
        }
        return client.standardFinishNew(list.size() + " applications in list", list.size() > 0, sb);
    }
}
