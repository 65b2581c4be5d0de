/*
 * Drives the marketplace command end to end and checks its printed text for expected fragments.
 * Metadata and argument-check cases go through Run.of. The data jobs go through HostedRuns.start
 * with the JUnit temporary directory. Most cases stand alone. The contact, version and pricing
 * scenario must run its steps in order, because later listings depend on earlier adds, updates and
 * removals. The asset test likewise chains add, read, remove, read again and remove again on the
 * one asset it created.
 */
package com.galdalin.marketplace.cli;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Run;
import com.galdalin.remote.cli.HostedRuns;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The marketplace client's jobs from the program's start, against the stand-in serving marketplace.atlassian.com.
 * Vendor reports (licences, sales) are report data; they need the user and the API token.
 */
public class MarketplaceClientTest {

    /**
     * The trailing space lets the constant go straight before more arguments or before the '|' of
     * a CSV row. CsvSource trims unquoted values by default, so that extra space never reaches the
     * arguments.
     */
    static final String APP = "--app org.swift.atlassian.cli ";
    /**
     * Vendor and credential options for the report actions. Like APP, it ends in a space so it can
     * be prefixed to other arguments.
     */
    static final String REPORT = "--vendor 123 --user vendor@example.com --token secret ";

    /**
     * A fresh directory for each test method, passed to every HostedRuns.start call. The asset
     * test also writes its upload file here and names it on the command line as TMP/app.jar.
     */
    @TempDir
    Path dir;

    @Test
    void metadataListsEveryAction() {
        // The output must name every Action enum constant, so adding an action without exposing it
        // in the metadata fails this test.
        Run run = Run.of(null, "marketplace -a getClientInfo --outputFormat 11");
        assertTrue(run.success(), run.text());
        for (Action action : Action.values()) {
            // Quotes around the name keep a short action from matching inside a longer one. For
            // example, "getversion" cannot be satisfied by the text "getversionlist". Lower-casing
            // both sides makes the check ignore case.
            assertTrue(run.text().toLowerCase().contains('"' + action.name().toLowerCase() + '"'), action.name());
        }
    }

    /**
     * Each row is arguments '|' expected substring; '|' is the delimiter because the expected
     * texts are full of commas. CsvSource's default quote character is the single quote, so the
     * escaped double quotes stay as literal characters in both columns.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-a getVendorList | \"123\",\"Vendor A\",\"verified\"",
        "-a getVendor --vendor 123 | App . . . . . . . . . . . . . : org.swift.atlassian.cli (Command Line Interface (CLI))",
        "-a getApplicationList --regex J.* | 1 applications in list",
        "-a getAppList --vendor 123 --lastUpdated 2024-05-01 | 1 apps in list",
        "-a getAppList --vendor 123 --includeArchived | \"Old Reports\",\"org.example.old\",\"\",\"123\",\"Vendor A\"",
        "-a getVersionList " + APP + "| \"org.swift.atlassian.cli\",\"1.0.0\",\"100000\",\"2024-01-15\",\"public\",\"free\",\"No\",\"Yes\",\"Yes\",\"jira 8.0.0 - 9.4.0\"",
        "-a getVersionList --hosting cloud " + APP + "| 0 versions in list",
        "-a getVersion --hosting server --outputFormat 2 " + APP + "| Version supported . . . . . . : Yes",
        "-a getLicense --licenseId SEN-1001 " + REPORT + "| Technical Contact Email . . . : tech@example.com",
        "-a getLicense --licenseId SEN-9 " + REPORT + "| License \"SEN-9\" could not be found.",
        "-a getInstallHistoryList --type EVALUATION " + APP + REPORT + "| 0 licenses in list",
        "-a getTransaction --transactionId AT-1 " + REPORT + "| Vendor amount . . . . . . . . : 75.0",
        "-a getPricingInfo --hosting server " + APP + "| Edition user25  . . . . . . . : 1200.50",
        "-a getPrice --hosting server --edition \"25 Users\" " + APP + "| Price for edition 25 Users of app org.swift.atlassian.cli is 1200.50.",
        "-a getPriceList --hosting server --regex 10.* " + APP + "| \"org.swift.atlassian.cli\",\"server\",\"live\",\"user10\",\"10 Users\",\"commercial\",\"10.00\",\"5.00\",\"10\"",
        "-a getTransactionList " + REPORT + "| \"AT-1\",\"2024-01-01\",\"New\",\"Annual\",\"100.0\",\"75.0\",\"SEN-1001\",\"1001\",\"org.swift.atlassian.cli\",\"Command Line Interface (CLI)\",\"Server\",\"COMMERCIAL\",\"\",\"10 Users\"",
        "-a getPromotionCodeList --promotion P1 " + REPORT + "| \"SPRING20\"",
        "-a getPromotionCodeList --promotion P2 " + REPORT + "| 0 promotion codes in list",
        "-a getPromotionCodeAppList --promotion P2 " + REPORT + "| 0 promotion code apps in list",
        "-a getSalesMetricList " + REPORT + "| \"org.swift.atlassian.cli\",\"churnRate\",\"2024-01-01\",\"count=2\"",
        "-a getSalesMetricList --type growth " + REPORT + "| Invalid type growth. Valid metric types are: churn, conversion, renewal.",
        "-a getPromotionList --hosting server " + APP + REPORT + "| \"123\",\"Vendor A\",\"P1\",\"Spring sale\"",
        "-a getPromotionCodeAppList --promotion \"spring sale\" " + REPORT + "| \"Spring sale\",\"SPRING20\",\"org.swift.atlassian.cli\",\"SEN-1001\",\"10 Users\""})
    void jobsGiveTheirData(String args, String expected) throws Exception {
        // On failure the whole output is the assertion message, so a mismatch shows what was
        // actually printed.
        String output = HostedRuns.start(dir, "", "marketplace " + args);
        assertTrue(output.contains(expected), output);
    }

    @Test
    void contactsVersionsReviewsAndExportsFollowTheirChanges() throws Exception {
        // Traced order: two versions are added and both show up under --includePrivate (2 in
        // list). Once 1.1.0 is set to public, the listing without --includePrivate counts only
        // that one (1 in list). The second removal of bob fails because the first already removed
        // him.
        String[] steps = {
            "-a addVendorContact --vendor 123 --name bob@example.com --role technical --permission view_reports", "0 Vendor contact bob@example.com added.",
            "-a addVendorContact --vendor 123 --name ann@example.com --role billing --permission view_reports", "0 Vendor contact ann@example.com added.",
            "-a addVendorContact --vendor 123 --name ANN@example.com --role billing --permission view_reports", "255 Client error: Vendor contact ANN@example.com already exists.",
            "-a getVendorContactList --vendor 123 --regex .*@example.com", "0 2 vendor contacts in list",
            "-a removeVendorContact --vendor 123 --name bob@example.com", "0 Vendor contact bob@example.com removed.",
            "-a getVendorContactList --vendor 123", "\"ann@example.com\",\"ann@example.com\",\"billing\"",
            "-a removeVendorContact --vendor 123 --name bob@example.com", "255 Client error: Vendor contact \"bob@example.com\" not found.",
            "-a addVersion --version 100100 --name 1.1.0 --url https://example.com/1.1 " + APP, "0 Version 1.1.0 added with version number 100100.",
            "-a addVersion --version 100200 --name 1.2.0 --url https://example.com/1.2 " + APP, "0 Version 1.2.0 added with version number 100200.",
            "-a getVersionList --regex 1.[12].0 --includePrivate " + APP, "0 2 versions in list",
            "-a updateFields --version 1.1.0 --field status=public " + APP, "0 1 fields updated for version 1.1.0",
            "-a getVersionList --regex 1.[12].0 " + APP, "0 1 versions in list",
            "-a getVersion --version 1.1.0 --outputFormat 2 " + APP, "Status  . . . . . . . . . . . : public",
            "-a addVersion --version x1 --name 1.3.0 --url https://example.com/1.3 " + APP, "Version must be a positive integer.",
            "-a getApp " + APP, "Vendor name . . . . . . . . . : Vendor A",
            "-a getReviewList " + APP, "\"1\",\"Tess Tech\",\"https://marketplace.atlassian.com/users/tess\",\"server\"",
            "-a getReview --reviewId 2 " + APP, "Review  . . . . . . . . . . . : Good, but the docs could be longer.",
            "-a getReview --reviewId 9 " + APP, "Review with id 9 not found.",
            "-a getAppFeedbackList " + APP, "\"uninstall\",\"notNeeded\",\"server\",\"user1@example.com\"",
            "-a getAppList --search line", "0 1 apps in list",
            "-a getAppList --search nothing", "0 0 apps in list",
            "-a getTagList --regex Sec.*", "\"tag-2\",\"Security\"",
            "-a setPrice --hosting server --field items=[{\\\"editionId\\\":\\\"user10\\\",\\\"amount\\\":20}] --field expertDiscountOptOut=true " + APP,
            "Pricing of app org.swift.atlassian.cli for server set as pending.",
            "-a getPriceList --hosting server --category pending " + APP, "\"pending\",\"user10\",\"\",\"\",\"20.00\"",
            "-a getPricingInfo --hosting server --category pending " + APP, "Expert discount opt out . . . : Yes"};
        // The loop steps by two, so steps[i] is always an argument string and steps[i + 1] its
        // expected text. The array length must stay even, or the last steps[i + 1] throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < steps.length; i += 2) {
            // The credentials are prefixed here rather than in each step, so every step runs as
            // the same user with the same token.
            String output = HostedRuns.start(dir, "", "marketplace --user vendor@example.com --token secret " + steps[i]);
            // The message starts with the step's arguments, so the failing step can be found in
            // the sequence.
            assertTrue(output.contains(steps[i + 1]), steps[i] + ": " + output);
        }
    }

    /**
     * The expected values here are regular expressions. The '.*' between the count line and a
     * record lets that record appear anywhere after the count.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-a getLicenseList --hosting cloud | 1 licenses in list.*\"SEN-1002\"",
        "-a getPromotionList --hosting cloud | 1 promotions in list.*\"P2\",\"Cloud welcome\"",
        "-a getLicenseList --search corp | 1 licenses in list.*\"SEN-1001\"",
        "-a getTransactionList --startDate 2025-01-01 | 1 transactions in list.*\"AT-2\"",
        "-a exportData --exportType LICENSES | Exported 2 entries.*SEN-1001,.*SEN-1002,",
        "-a exportData --exportType FEEDBACK --hosting server --startDate 2024-05-02 | Exported 1 entries.*2024-05-02,org.swift.atlassian.cli,disable,",
        "-a exportData --exportType LICENSES --outputType json --search \"Other Org\" --startDate 2025-01-01 --endDate 2025-12-31 | Exported 1 entries.*\"licenseId\":\"SEN-1002\"",
        "-a exportData --exportType TRANSACTIONS --endDate 2024-12-31 --options legacy | Exported 1 entries.*AT-1,org.swift.atlassian.cli,75.0"})
    void reportsAndExportsAreNarrowedByTheirParameters(String args, String expected) throws Exception {
        // REPORT comes first, so every row runs with the vendor and credentials whatever its own
        // arguments add.
        String output = HostedRuns.start(dir, "", "marketplace " + REPORT + args);
        // DOTALL lets '.' match line breaks, so a pattern like 1 licenses in list.*"SEN-1002" can
        // span from the summary line to a record printed lines later. find() searches anywhere in
        // the output rather than matching all of it.
        assertTrue(Pattern.compile(expected, Pattern.DOTALL).matcher(output).find(), output);
    }

    @Test
    void assetsAreStoredWithTheirLinks() throws Exception {
        // This file is the upload that addAsset reads as TMP/app.jar.
        Files.writeString(dir.resolve("app.jar"), "bytes");
        // The asset name mixes a space, '+', '&', '#' and a non-ASCII ü, so the expected URL
        // checks that each is percent-encoded. A space becomes %20, '+' becomes %2B, '&' becomes
        // %26 and '#' becomes %23. The ü becomes its two UTF-8 bytes, %C3%BC.
        String added = HostedRuns.start(dir, "", "marketplace " + REPORT + "-a addAsset --file TMP/app.jar --name \"app 1+&#\u00fc.jar\"");
        // Group 1 captures the numeric name given to the stored asset and group 2 its encoded
        // public URL. Both are reused by the commands that follow.
        Matcher asset = Pattern.compile("name (\\d+) and public URL (https://\\S+/app%201%2B%26%23%C3%BC.jar)").matcher(added);
        assertTrue(asset.find(), added);
        // Every later command addresses the same asset through this shared prefix.
        String name = "marketplace " + REPORT + "--name " + asset.group(1);
        assertTrue(HostedRuns.start(dir, "", name + " -a getAsset").contains("Artifact URL  . . . . . . . . : " + asset.group(2)));
        // The order matters here. After this removal a plain getAsset reports 404, and a second
        // removal under --continue prints the quoted not-found message ending in "Ignore.".
        assertTrue(HostedRuns.start(dir, "", name + " -a removeAsset").contains("Asset " + asset.group(1) + " removed."));
        assertTrue(HostedRuns.start(dir, "", name + " -a getAsset").contains("404"));
        assertTrue(HostedRuns.start(dir, "", name + " -a removeAsset --continue").contains("Asset \"" + asset.group(1) + "\" not found. Ignore."));
    }

    /**
     * Each invalid hosting or type value must make the run fail with a message naming the accepted
     * values. The last row checks only the message prefix, so the list of asset types is left
     * open.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-a getAppFeedbackList --app x --hosting moon | Invalid hosting value moon. Valid values are cloud, server, datacenter.",
        "-a getAppFeedbackList --app x --type liked | Invalid type liked. Valid values are disable, downgrade, uninstall, unsubscribe.",
        "-a addAsset --file x.png --type poster | Invalid type poster. Valid values are"})
    void valuesAreCheckedBeforeAnyRequest(String args, String expected) {
        Run run = Run.of(null, "marketplace " + args);
        // Both conditions are required. A successful run, or a failed run with some other message,
        // fails the test.
        assertTrue(!run.success() && run.text().contains(expected), run.text());
    }
}
