/*
 * Builds app subscription entities from three response shapes. A get reads an array under
 * data.app_subscription and keeps its first element, while a mock set or remove reads an object
 * under the matching mutation key. An empty get array is an error, whereas a missing object from a
 * set or remove yields null.
 */
package com.galdalin.monday.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.entities.MondayEntity;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RemoteAppSubscription extends MondayEntity<RemoteNone> {

    public RemoteAppSubscription(final JSONObject json) {
        super(json);
    }

    public static RemoteAppSubscription getInstanceFromGet(final JSONObject json) throws Exceptions.RemoteRestException {
        // The get response wraps subscriptions in an array.
        return getInstanceFromResponse(json, "app_subscription", true);
    }

    public static RemoteAppSubscription getInstanceFromSet(final JSONObject json) throws Exceptions.RemoteRestException {
        // Mock mutations return a single object rather than an array.
        return getInstanceFromResponse(json, "set_mock_app_subscription", false);
    }

    public static RemoteAppSubscription getInstanceFromRemove(final JSONObject json) throws Exceptions.RemoteRestException {
        return getInstanceFromResponse(json, "remove_mock_app_subscription", false);
    }

    private static RemoteAppSubscription getInstanceFromResponse(final JSONObject json, final String key,
                                                                 final boolean expectArray)
        throws Exceptions.RemoteRestException {
        RemoteAppSubscription subscription = null;
        final JSONObject subscriptionJson;
        if (expectArray) {
            final JSONArray subscriptionJsonArray = JsonUtils.getJsonArray(json, "data", key);
            // An empty array means the app has no subscription; this is reported as a remote error
            // instead of returning null.
            if (subscriptionJsonArray.size() <= 0) {
                throw new Exceptions.RemoteRestException("No app subscription found for app_id.");
            }
            // Only the first subscription is used; any further elements are ignored.
            subscriptionJson = (JSONObject) subscriptionJsonArray.get(0);
        } else {
            subscriptionJson = JsonUtils.getJson(json, "data", key);
        }
        if (subscriptionJson != null) {
            subscription = new RemoteAppSubscription(subscriptionJson);
        }
        // null when the mutation key held no object.
        return subscription;
    }
}
