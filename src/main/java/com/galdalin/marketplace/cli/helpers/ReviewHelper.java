/*
 * Gets one review or a filtered list of reviews for a marketplace app and renders them as
 * formatted text or CSV, or hands the list to a run tracker. Each public method first resolves the
 * app through the client's app helper, then uses the protected fetchers. These fetchers make REST
 * calls through the client's request helper. The list fetcher pages through the reviews endpoint
 * and keeps reviews whose author, review text or response fully matches the pattern. For any kept
 * review that has a flagged URL, it makes one extra call to read the flag state.
 */
package com.galdalin.marketplace.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.marketplace.cli.Constants;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.RemoteApp;
import com.galdalin.marketplace.cli.objects.RemoteReview;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ReviewHelper extends Helper {
    public ReviewHelper(MarketplaceClient client) {
        super(client);
    }

    /**
     * Resolves the app, fetches the review by id and, when it has a flag link, asks for its flag
     * state before formatting it with the client's date format.
     */
    public String getReview(String vendor, String app, String id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteApp remoteApp = client.getAppHelper().getRemoteApp(vendor, app, false);
        RemoteReview review = getReview(remoteApp, id);
        // The flag lookup is made only when the review carries a non-blank flagged URL, so
        // unflagged reviews cost a single request.
        if (StringUtils.isNotBlank(review.getFlaggedUrl()) ) {
            review.setFlagged(getFlagged(remoteApp, review.getFlaggedUrl()));
        }
        StringBuilder sb = new StringBuilder();
        review.appendFormattedOutput(sb, client.getDateFormatHelper());
        String msg = "Review data";
        return client.standardFinishNew(msg, sb);
    }

    protected RemoteReview getReview(RemoteApp app, String id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // Retry is turned off for this lookup, and a not-found response becomes a ClientException
        // that names the id rather than the remote error.
        requestHelper.setNoRetry();
        try {
            requestHelper.makeRequest("/addons/" + app.getKey() + "/reviews/id/" + id);
        } catch (Exceptions.RemoteResourceNotFoundException ignore) {
            throw new Exceptions.ClientException("Review with id " + id + " not found.");
        }
        return new RemoteReview(app, requestHelper.getResponseJson());
    }

    public String getReviewList(String vendor, String app, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteApp remoteApp = client.getAppHelper().getRemoteApp(vendor, app, false);
        List<RemoteReview> results = getReviewList(remoteApp, limit, pattern);
        StringBuilder sb = new StringBuilder();
        // The header row is written only when output is not appended to an existing file, so
        // appended runs do not repeat it.
        if (!client.isExistingFileWithAppend()) {    // add header
            sb.append(client.getOutputFormatHeaderString(1, null));
            sb.append("\n");
        }
        for (RemoteReview review : results) {
            review.appendCsv(sb, client.getDateFormatHelper());
            sb.append("\n");
        }
        String msg = results.size() + " reviews in list";
        // The second argument is true only when at least one review was listed.
        return client.standardFinishNew(msg, results.size() > 0, sb);
    }

    // returns the list up to limit number of reviews.
    protected List<RemoteReview> getReviewList(RemoteApp app, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Pages through the reviews endpoint with offsets 0, P, 2P and so on, where P is the
        // maximum request size, until the limit is reached or a short or missing page shows there
        // are no more.
        List<RemoteReview> fullList = new ArrayList<>();
        String urlCall = "/addons/" + app.getKey() + "/reviews";
        int maxSize = Constants.MAX_REST_REQUEST_SIZE;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("limit", Integer.toString(maxSize));
        String sort = client.getOptionValue("sort");
        // Any sort value other than "helpful" in any case, including a missing option, becomes
        // "recent".
        if (!"helpful".equalsIgnoreCase(sort)) {sort = "recent";}
        parameters.put("sort", sort);
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // The loop has no condition and ends only through the break below.
        for (int offset = 0; ; offset += maxSize) {
            parameters.put("offset", Integer.toString(offset));
            requestHelper.setParameters(parameters);
            requestHelper.makeRequest(urlCall);

            // convert reviews list into json objects and add to larger lists
            JSONObject json = requestHelper.getResponseJson();
            // Reviews sit under "_embedded" then "reviews"; a missing array ends paging after this
            // page.
            JSONArray jsonListReviews = JsonUtils.getJsonArray(json, "_embedded", "reviews");
            if (null != jsonListReviews) {
                for (Object jsonObj : jsonListReviews) {
                    if (jsonObj instanceof JSONObject) {
                        RemoteReview rr = new RemoteReview(app, (JSONObject) jsonObj);
                        // Pattern.matches needs the whole field to match, so "bug" does not keep
                        // "a bug here" but ".*bug.*" does; any one of the three fields is enough.
                        if (pattern == null ||
                                pattern.matcher(rr.getAuthor()).matches() ||
                                pattern.matcher(rr.getReview()).matches() ||
                                pattern.matcher(rr.getResponse()).matches()) {
                            if (StringUtils.isNotBlank(rr.getFlaggedUrl())) { // check if review was flagged
                                rr.setFlagged(getFlagged(app, rr.getFlaggedUrl()));
                            }
                            fullList.add(rr);
                            // This break leaves only the inner loop; the check after it then stops
                            // paging as well.
                            if (fullList.size() >= limit) {break;}
                        }
                    }
                }
            }

            // determine whether to continue
            if (fullList.size() >= limit || null == jsonListReviews || jsonListReviews.size() < maxSize) {
                break;
            }
        }

        return fullList;
    }

    /**
     * Reads the boolean "state" from the flag URL; any RemoteRestException is swallowed and yields
     * false, so a failed flag lookup never stops a listing.
     */
    protected boolean getFlagged(RemoteApp app, String flaggedUrl) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String urlCall = flaggedUrl;
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setNoRetry();
        try {
            // The flag URL is used as given from the review rather than built from a service path.
            requestHelper.makeRequestNoService(urlCall);
            return JsonUtils.getBoolean(requestHelper.getResponseJson(), "state");
        } catch (Exceptions.RemoteRestException ignore) {
            // ignore errors for this case
        }
        return false;
    }

    /**
     * Builds the same filtered list as the CSV listing but passes it to a run tracker instead of
     * writing it.
     */
    public String runFromReviewList(String vendor, String app, int limit, Pattern search) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteApp remoteApp = client.getAppHelper().getRemoteApp(vendor, app, false);
        List<RemoteReview> results = getReviewList(remoteApp, limit, search);
        RunTrackingHelper runTrackerHelper = new RunTrackingHelper(client, true);
        return runTrackerHelper.run(results);
    }
}
