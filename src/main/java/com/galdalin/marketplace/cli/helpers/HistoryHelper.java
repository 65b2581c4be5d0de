package com.galdalin.marketplace.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.marketplace.cli.objects.RemoteApp;
import com.galdalin.marketplace.cli.objects.RemoteVendor;

import org.apache.commons.lang3.StringUtils;

/**
 * Install history of an app: its licence records of the vendor reports in a date range.
 */
public class HistoryHelper extends Helper {

    public HistoryHelper(MarketplaceClient client) {

        super(client);
    }

    /**
     * CSV list of the app's licence records, started in the date range; type selects a licence type. The vendor
     * defaults to the app's vendor.
     */
    public String getInstallHistoryList(String vendor, String app, String type, String startDate, String endDate, int limit,
            DateFormatHelper dfh) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        RemoteApp remoteApp = client.getAppHelper().getRemoteApp(vendor, app, false);
        RemoteVendor remoteVendor = client.getVendorHelper().getRemoteVendor(StringUtils.isBlank(vendor) ? remoteApp.getVendor() : vendor, true);
        LicenseHelper licenseHelper = client.getLicenseHelper();
        return licenseHelper.getLicenseList(licenseHelper.getRemoteLicenseList(remoteVendor, null, remoteApp.getKey(), null, null, startDate, endDate,
                limit, null).stream().filter(license -> StringUtils.isBlank(type)
                        || type.equalsIgnoreCase(JsonUtils.getString(license.getJson(), "licenseType"))).toList(), dfh);
    }
}
