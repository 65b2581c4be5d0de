/*
 * Adds, removes and lists the contacts of a marketplace vendor. Each public method first resolves
 * the vendor with the vendor helper. Adding posts a JSON body to the vendor's contacts endpoint.
 * Removing first finds the contact by name or id in the full contact list and then sends a DELETE
 * to that contact's URL. Listing pages through the contacts endpoint and follows the response's
 * next link, keeping contacts whose name or display name fully matches the search.
 */
package com.galdalin.marketplace.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.marketplace.cli.Constants;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.RemoteVendor;
import com.galdalin.marketplace.cli.objects.RemoteVendorContact;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class VendorContactHelper extends Helper {
    public VendorContactHelper(MarketplaceClient client) {
        super(client);
    }

    /**
     * A conflict response from the server, such as an existing contact, becomes a ClientException
     * saying the contact already exists.
     */
    public String addVendorContact(String vendor, String contactName, Set<String> roles, Set<String> permissions) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemoteVendor remoteVendor  = client.getVendorHelper().getRemoteVendor(vendor, true);

        // add contact
        try {
            addVendorContact(remoteVendor, contactName, roles, permissions);
        } catch (Exceptions.RemoteConflictException ignore) {
            throw new Exceptions.ClientException("Vendor contact " + contactName + " already exists.");
        }
        return "Vendor contact " + contactName + " added.";
    }

    /**
     * Posts the username, the roles only when there are any, and the permissions even when that
     * set is empty.
     */
    public void addVendorContact(RemoteVendor remoteVendor, String contactName, Set<String> roles, Set<String> permissions) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // create json post data
        JSONObject jsonData = new JSONObject();
        jsonData.put("username", contactName);
        if (!roles.isEmpty()) {
            jsonData.put("roles", new ArrayList(roles));
        }
        jsonData.put("permissions", new ArrayList(permissions));

        // perform request passing json data into request
        String urlCall = "/vendors/" + remoteVendor.getId() + "/contacts";
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // The request type and post data are set on the helper before the request is made.
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        requestHelper.setPostData(jsonData);
        requestHelper.makeRequest(urlCall);
    }

    /**
     * Looks up the contact and deletes it. With ignoreIfContactNotFound set, a missing contact
     * returns the not-found message with " Ignore." appended instead of throwing. Other exceptions
     * always propagate.
     */
    public String removeVendorContact(String vendor, String contactName, boolean ignoreIfContactNotFound) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String msg = null;

        RemoteVendor remoteVendor  = client.getVendorHelper().getRemoteVendor(vendor, true);
        try {
            // get remote contact object
            RemoteVendorContact vendorContact = getVendorContact(remoteVendor, contactName, true);

            //  remove contact and then calculate message to display
            removeVendorContact(vendorContact);
            msg = "Vendor contact " + vendorContact.getName() + " removed.";
        } catch (Exceptions.NotDefinedException rtne) {
            if (!ignoreIfContactNotFound) {
                throw rtne;
            }
            msg = rtne.getMessage() +  " Ignore.";
        }
        return msg;
    }

    public void removeVendorContact(RemoteVendorContact vendorContact) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The delete URL takes the vendor id from the contact itself, not from the vendor
        // argument.
        String url = "/vendors/" + vendorContact.getVendor().getId() + "/contacts/" + vendorContact.getId();
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        requestHelper.makeRequest(url);
    }

    /**
     * Loads every contact of the vendor with no search filter and matches the second argument by
     * name or id. It returns null on no match only when throwExceptionIfNotMatched is false.
     */
    protected RemoteVendorContact getVendorContact(RemoteVendor remoteVendor, String vendor, boolean throwExceptionIfNotMatched) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteVendorContact target = (RemoteVendorContact) RemoteVendorContact.findByNameOrId(vendor, getVendorContactList(remoteVendor, Integer.MAX_VALUE, null));
        if (target == null && throwExceptionIfNotMatched) {
            throw new Exceptions.NotDefinedException("Vendor contact " + CliUtils.quoteString(vendor) + " not found.");
        }
        return target;
    }

    /**
     * Writes matching contacts as CSV rows, with the header only when not appending to an existing
     * file.
     */
    public String getVendorContactList(String vendor, int limit, Pattern search) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        // get remote vendor object
        RemoteVendor remoteVendor  = client.getVendorHelper().getRemoteVendor(vendor, true);

        // get list of vendor contacts and loop through display each one
        List<RemoteVendorContact> results = getVendorContactList(remoteVendor, limit, search);
        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {    // add header
            RemoteVendorContact.appendCsvHeader(sb);
            sb.append("\n");
        }
        for (RemoteVendorContact contact : results) {
            contact.appendCsv(sb);
            sb.append("\n");
        }
        String msg = results.size() + " vendor contacts in list";
        // The second argument is true only when at least one contact was listed.
        return client.standardFinishNew(msg, results.size() > 0, sb);
    }

    /**
     * Pages with offsets 0, P, 2P and so on, where P is the maximum request size, keeping contacts
     * until the limit is reached or the response has no next link.
     */
    protected List<RemoteVendorContact> getVendorContactList(RemoteVendor remoteVendor, int limit, Pattern search) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteVendorContact> contactList = new ArrayList<>();
        int maxSize = Constants.MAX_REST_REQUEST_SIZE;
        String urlCall = "/vendors/" + remoteVendor.getId() + "/contacts";
        Map<String, String>   parameters = new HashMap<>();
        parameters.put("limit", Integer.toString(maxSize));
        DefaultRequestHelper requestHelper = client.getRequestHelper();
        // A limit of zero or less skips the loop, so no request is made and the list is empty.
        for (int offset = 0; limit > 0; offset = offset + maxSize) {
            parameters.put("offset", Integer.toString(offset));
            requestHelper.setParameters(parameters);
            requestHelper.makeRequest(urlCall);
            JSONObject json = requestHelper.getResponseJson();
            JSONArray jsonArray = JsonUtils.getJsonArray(json, "contacts");
            for (Object object : jsonArray) {
                if (object instanceof JSONObject) {
                    RemoteVendorContact contact = new RemoteVendorContact(remoteVendor, (JSONObject) object);
                    // A contact is kept when the pattern fully matches either its name or its
                    // display name.
                    if (search != null &&
                            !(search.matcher(contact.getName()).matches() ||
                            (search.matcher(contact.getDisplayName()).matches()))) { // contact doesn't match search pattern
                        continue;
                    }
                    contactList.add(contact);
                    if (contactList.size() >= limit) {break;}
                }
            }

            // determine if continue
            if (contactList.size() >= limit || JsonUtils.getJson(requestHelper.getResponseJson(), "_links", "next") == null) {
                // Stopping on a missing "_links" "next" entry, rather than on a short page, means
                // a full last page does not cause an extra request.
                break;
            }
        }
        return contactList;
    }
}
