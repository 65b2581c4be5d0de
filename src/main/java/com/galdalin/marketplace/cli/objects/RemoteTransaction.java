/*
 * Wraps one sale entry and keeps its purchaseDetails apart from the top-level fields. The
 * constructor also builds a RemoteLicense from a merge of the two, which lets the sale reuse the
 * licence's columns and replacement variables. The CSV output writes six sale columns and then the
 * licence row. The formatted output writes the sale lines, then the licence lines, then one line
 * for each other transaction in the given list that shares this licence id.
 */
package com.galdalin.marketplace.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * A sale of the vendor reports: its purchase details and the licence (with customer) it is for.
 */
public class RemoteTransaction extends AbstractEntity {

    protected final JSONObject json;
    protected final JSONObject purchase;
    protected final RemoteLicense license;

    public RemoteTransaction(JSONObject json) {

        this.json = json;
        JSONObject details = JsonUtils.getJson(json, "purchaseDetails");
        // Falls back to an empty object so that the purchase getters and the licence merge below
        // never get a null parent.
        purchase = details == null ? new JSONObject() : details;
        // The licence fields a transaction carries in its purchase details (hosting, licence type,
        // tier, maintenance dates) fill in those the top level lacks.
        JSONObject licenseJson = new JSONObject(purchase);
        // Top-level values overwrite purchase-detail values under the same key, but null values
        // are skipped so they cannot blank one out. For example, purchase hosting "cloud" with a
        // null top-level hosting leaves "cloud" for the licence. The copy made just above keeps
        // purchase itself unchanged.
        json.forEach((key, value) -> {
            if (value != null) {
                licenseJson.put(key, value);
            }
        });
        license = new RemoteLicense(licenseJson);
    }

    public String getTransactionId() {

        return JsonUtils.getString(json, "transactionId");
    }

    public String getSaleDate() {

        return JsonUtils.getString(purchase, "saleDate");
    }

    public RemoteLicense getRemoteLicense() {

        return license;
    }

    /**
     * The transaction of the list with the id.
     */
    public static RemoteTransaction find(String id, List<RemoteTransaction> list) {

        return list.stream().filter(transaction -> id.equals(transaction.getTransactionId())).findFirst().orElse(null);
    }

    public static void appendCsvHeader(StringBuilder sb) {

        // Ends with a comma because the licence header follows directly; its six names match the
        // six comma-terminated values that appendCsv writes before the licence row.
        sb.append("\"Transaction Id\",\"Sale Date\",\"Sale Type\",\"Billing Period\",\"Purchase Price\",\"Vendor Amount\",");
        RemoteLicense.appendCsvHeader(sb);
    }

    @Override
    public void appendCsv(StringBuilder sb, DateFormatHelper dfh) {

        CliUtils.appendDoubleQuoteStringWithComma(sb, getTransactionId());
        CliUtils.appendDoubleQuoteStringWithComma(sb, dfh.getJsonDateAsString(getSaleDate(), false));
        // The key order must match the header's Sale Type, Billing Period, Purchase Price and
        // Vendor Amount columns.
        for (String key : new String[] {"saleType", "billingPeriod", "purchasePrice", "vendorAmount"}) {
            CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(purchase, key));
        }
        license.appendCsv(sb, dfh);
    }

    /**
     * This transaction, then the other transactions of the same licence.
     */
    public void appendFormattedOutput(List<RemoteTransaction> all, StringBuilder sb, DateFormatHelper dfh) {

        PrettyUtils.appendLine(sb, "Transaction Id", getTransactionId());
        PrettyUtils.appendLine(sb, "Sale date", dfh.getJsonDateAsString(getSaleDate(), false));
        PrettyUtils.appendLine(sb, "Sale type", JsonUtils.getString(purchase, "saleType"));
        PrettyUtils.appendLine(sb, "Purchase price", JsonUtils.getString(purchase, "purchasePrice"));
        PrettyUtils.appendLine(sb, "Vendor amount", JsonUtils.getString(purchase, "vendorAmount"));
        license.appendFormattedOutput(sb, dfh);
        for (RemoteTransaction other : all) {
            // Skips this instance by identity and matches the others by licence id, so a list
            // holding several sales of one licence lists each of the others here.
            if (other != this && other.license.getLicenseId().equals(license.getLicenseId())) {
                PrettyUtils.appendLine(sb, "Related transaction", other.getTransactionId() + " " + dfh.getJsonDateAsString(other.getSaleDate(), false)
                        + " " + JsonUtils.getString(other.purchase, "saleType"));
            }
        }
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        // The licence variables are set first, then transactionId is added alongside them.
        license.setReplacementVariables(replaceMap);
        replaceMap.put("transactionId", getTransactionId());
    }
}
