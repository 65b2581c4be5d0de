/*
 * Fetches a vendor's sales transactions page by page and lists them as CSV, shows one of them in
 * detail, or passes them to a run tracker. Each public entry point resolves the vendor with the
 * vendor helper and then calls the shared list fetcher. The fetcher builds the query from the
 * optional filters, skips records without a transaction or license id, and drops repeats that
 * share a transaction id, license id and app. It then applies a search pattern against license
 * contact fields. The detail view fetches every transaction so that it can pick one out by id and
 * also pass the full list to the formatter.
 */
package com.galdalin.marketplace.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.marketplace.cli.Constants;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.Hosting;
import com.galdalin.marketplace.cli.objects.RemoteTransaction;
import com.galdalin.marketplace.cli.objects.RemoteVendor;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class TransactionHelper extends Helper {

    public TransactionHelper(MarketplaceClient client) {
        super(client);
    }

    /**
     * Loads the whole unfiltered transaction list, finds the requested id in it, and formats that
     * transaction together with the full list.
     */
    public String getTransaction(String vendor, String transactionId, DateFormatHelper dfh) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        // get remote vendor information
        RemoteVendor remoteVendor = client.getVendorHelper().getRemoteVendor(vendor,true);

        // get all transactions for vendor
        String lastUpdated = null;
        // Null filters mean none of the optional query parameters are sent, so every transaction
        // of the vendor is requested.
        String app = null;
        String hosting = null;
        String text = null;
        String startDate = null;
        String endDate = null;
        // Integer.MAX_VALUE as the limit means paging stops only when the server runs out of
        // records.
        List<RemoteTransaction> transactionList = getRemoteTransactionList(remoteVendor, lastUpdated, app, hosting, text, startDate, endDate, Integer.MAX_VALUE, null);

        // find transaction within transaction list
        RemoteTransaction trans = getRemoteTransaction(remoteVendor, transactionId, transactionList);

        // create return information with expanded summary and transaction data
        StringBuilder sb = new StringBuilder();
        trans.appendFormattedOutput(transactionList, sb, dfh);

        // set and output standard log and exit messages
        String msg = "Data for transaction " + trans.getTransactionId();
        return client.standardFinishNew(msg, sb);
    }

    /**
     * Throws NotDefinedException with the quoted id when the id is not in the list, so it never
     * returns null.
     */
    public RemoteTransaction getRemoteTransaction(RemoteVendor remoteVendor, String transactionId, List<RemoteTransaction> transactionList)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteTransaction trans = RemoteTransaction.find(transactionId, transactionList);
        if (trans == null) {
            throw new Exceptions.NotDefinedException("Transaction " + CliUtils.quoteString(transactionId) + " could not be found.");
        }
        return trans;
    }

    /**
     * Writes matching transactions as CSV rows, with the header only when not appending to an
     * existing file.
     */
    public String getTransactionList(String vendor, String lastUpdated, String app, String hosting, String text, String startDate, String endDate, int limit, Pattern search, DateFormatHelper dfh) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteVendor remoteVendor = client.getVendorHelper().getRemoteVendor(vendor,true);
        List<RemoteTransaction> results = getRemoteTransactionList(remoteVendor, lastUpdated, app, hosting, text,
                startDate, endDate, limit, search);

        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {    // add header
            RemoteTransaction.appendCsvHeader(sb);
            sb.append("\n");
        }
        for (RemoteTransaction transRecord : results) {
            transRecord.appendCsv(sb, dfh);
            sb.append("\n");
        }
        String msg = results.size() + " transactions in list";
        // The second argument is true only when at least one transaction was listed.
        return client.standardFinishNew(msg, results.size() > 0, sb);
    }

    /**
     * Returns up to limit valid, de-duplicated, search-matching transactions in the order the
     * pages return them.
     */
    protected List<RemoteTransaction> getRemoteTransactionList(RemoteVendor remoteVendor,
                                                               String lastUpdated, String app,
                                                               String hosting, String text,
                                                               String startDate, String endDate, int limit,
                                                               Pattern search)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteTransaction> transactionList = new ArrayList<>();
        int maxSize = Constants.MAX_REST_REQUEST_SIZE;
        Map<String, String>   parameters = new HashMap<>();
        parameters.put("limit", Integer.toString(maxSize));
        // Sorting by date descending means a limit keeps the most recent transactions.
        parameters.put("sortBy", "date");
        parameters.put("order", "desc");
        if (StringUtils.isNotBlank(lastUpdated)) {
            parameters.put("lastUpdated", lastUpdated);
        }
        if (StringUtils.isNotBlank(app)){
            parameters.put("addon", app);
        }
        if (StringUtils.isNotBlank(text)){
            parameters.put("text", text);
        }
        if (StringUtils.isNotBlank(hosting)){
            // The hosting value is passed through Hosting.toRequired before it is sent, rather
            // than as typed.
            parameters.put("hosting", Hosting.toRequired(hosting).toString());
        }
        if (StringUtils.isNotBlank(startDate)){
            // Start and end dates are converted by the client's date format helper into the short
            // JSON date form the request uses.
            parameters.put("startDate", client.getDateFormatHelper().getStringAsJsonShortDate(startDate, null));
        }
        if (StringUtils.isNotBlank(endDate)){
            parameters.put("endDate", client.getDateFormatHelper().getStringAsJsonShortDate(endDate, null));
        }
        Set<String> uniqueRecords = new HashSet<>();    // used to check for duplicate concurrent transactions
        String urlCall = "/vendors/" + remoteVendor.getId() + "/reporting/sales/transactions";
        // A limit of zero or less skips the loop, so no request is made and the list is empty.
        for (int offset = 0; limit > 0; offset = offset + maxSize) {
            parameters.put("offset", Integer.toString(offset));
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setParameters(parameters);
            requestHelper.makeRequest(urlCall);

            // convert to transaction list in json
            List<JSONObject> transactions = JsonUtils.getJsonArray(requestHelper.getResponseJsonLegacy(), "transactions");
            // A response with no "transactions" array ends paging.
            if (null == transactions) {break;}

            // convert each item to actual objects and add to full list if it can be added
            for (JSONObject jsonObject : transactions) {
                RemoteTransaction transaction = new RemoteTransaction(jsonObject);

                // ignore transaction items that are not valid records
                if (!(StringUtils.isNotBlank(transaction.getTransactionId()) && StringUtils.isNotBlank(transaction.getRemoteLicense().getLicenseId()))) {
                    // Records missing a transaction id or license id are reported on the client
                    // output and skipped. They neither count toward the limit nor enter the
                    // duplicate set.
                    client.getOut().println("Invalid transaction record ignored. Transaction or license id was empty. Record had maintenance start date of " + transaction.getSaleDate() + ".");
                    continue;
                }

                // check for duplicates
                String uniqueKey = transaction.getTransactionId() + ":" + transaction.getRemoteLicense().getLicenseId() + ":" + transaction.getRemoteLicense().getApp();
                // For example the key "T1:L1:appA" is recorded once; a later record with the same
                // three parts is skipped, but "T1:L1:appB" is kept.
                if (uniqueRecords.contains(uniqueKey)) { // duplicate transaction id
                    client.getOut().println("Ignore duplicate transaction " + uniqueKey + ". Possibly due to concurrent activity adding new transactions.");
                    continue;
                }
                // The key is recorded before the search filter, so a repeat of a record the search
                // rejected is still reported as a duplicate.
                uniqueRecords.add(uniqueKey);

                // if non-matching with specified search, skip to next one.
                if (search != null &&
                        !(search.matcher(transaction.getRemoteLicense().getCompany()).matches() ||
                                search.matcher(transaction.getRemoteLicense().getTechnicalContactEmail()).matches() ||
                                search.matcher(transaction.getRemoteLicense().getTechnicalContactName()).matches() ||
                                search.matcher(transaction.getRemoteLicense().getBillingContactEmail()).matches() ||
                                search.matcher(transaction.getRemoteLicense().getBillingContactName()).matches())) {
                    // A record is kept when any of the company, technical contact email or name,
                    // or billing contact email or name fully matches the pattern.
                    continue;
                }

                transactionList.add(transaction);
                // This break leaves only the inner loop; the size check below then ends paging.
                if (transactionList.size() >= limit) {break;} // don't add anymore items to list
            }

            // determine if continue
            if (transactionList.size() >= limit || transactions.size() < maxSize) {     // ends when the last page has less than a max size.  May have extra calls if an exact multiple
                break;
            }
        }
        return transactionList;
    }

    /**
     * Builds the same filtered transaction list as the CSV listing and hands it to a run tracker
     * instead.
     */
    public String runFromTransactionList(String vendor, String lastUpdated, String app,
                                         String hosting, String text, String startDate, String endDate,
                                         int limit, Pattern search) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteVendor remoteVendor = client.getVendorHelper().getRemoteVendor(vendor,true);
        List<RemoteTransaction> results = getRemoteTransactionList(remoteVendor, lastUpdated, app, hosting, text,
                startDate, endDate, limit, search);

        RunTrackingHelper runTrackerHelper = new RunTrackingHelper(client, true);
        return runTrackerHelper.run(results);
    }
}
