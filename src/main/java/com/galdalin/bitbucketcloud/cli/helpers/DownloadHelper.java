/*
 * Adds, removes, fetches and lists the files stored as downloads of a Bitbucket Cloud repository.
 * Uploads and fetches use a full URL made from the request helper's server-with-service prefix
 * plus the download path. Deletes and list pages use the path alone, through the client's request
 * helper and PagedRequestHelper. Add and get default the download name to the local file name, and
 * after success they set replacement variables on the client. Listing can span several
 * repositories, passing the remaining limit on to each one, and the list feeds either CSV output
 * or RunTrackingHelper.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemoteDownload;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.requesthelpers.PagedRequestHelper;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.cli.cli.objects.DateSelection;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class DownloadHelper extends Helper {

    //  Constructors

    public DownloadHelper(final BitbucketCloudClient client) {
        super(client);
    }

    //  Add Download Methods

    public String addDownload(final RemoteRepository repository,
                              final String fileName,
                              final String downloadName
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        final File downloadFile = new File(fileName);
        // A null or blank downloadName falls back to the file's last path segment; for example,
        // /tmp/build.zip with no name is stored as build.zip.
        final String actualDownloadName = StringUtils.isNotBlank(downloadName) ? downloadName : downloadFile.getName();

        addDownload(repository, downloadFile, actualDownloadName);
        return "Download " + CliUtils.quoteString(actualDownloadName) + " added to repository "
                + repository.getFullKey() + ".";
    }

    protected void addDownload(final RemoteRepository repository,
                               final File downloadFile,
                               final String downloadName
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The upload needs a full URL, so the server-with-service prefix is joined to the
        // repository's download path.
        final String downloadRequest = client.getRequestHelper().getServerWithService()
                + RemoteDownload.getRequestBase(repository);

        final String mimeType = FileUtilities.getMimeType(downloadFile, null);
        // The file is uploaded by FileUtilities.addFileRest with the MIME type detected from the
        // file itself.
        FileUtilities.addFileRest(client, downloadRequest, downloadFile, downloadName,
                null, null, mimeType, "files", null, false, false);
        // The repository replacement variables and downloadName are stored only after the upload
        // call returns, so a failed upload does not update them.
        repository.setReplacementVariables(client);
        client.getReplaceMap().put("downloadName", downloadName);
    }

    //  Remove Download Methods

    public String removeDownload(final RemoteRepository repository,
                                 final String hashId,
                                 final boolean skipIfNotExists
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String doneMessage;
        // Deletion is tried directly, with no lookup first; a not-found response from the server
        // is what signals a missing download.
        try {
            removeDownloadInternal(repository, hashId);
            doneMessage = "Download " + CliUtils.quoteString(hashId) + " removed from repository " + repository.getFullKey() + ".";
        } catch (final Exceptions.RemoteResourceNotFoundException e) {
            doneMessage = getDownloadNotFoundMessage(repository, hashId);
            // Without skipIfNotExists, the not-found case becomes NotDefinedException for an error
            // return; with it, the message gets " Ignore." appended and is returned as a success.
            if (!skipIfNotExists) {
                throw new Exceptions.NotDefinedException(doneMessage);       //  throw to get error return
            }
            doneMessage += " Ignore.";
        }

        return doneMessage;
    }

    protected void removeDownloadInternal(final RemoteRepository repository, final String downloadName
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        final DefaultRequestHelper requestHelper = client.getRequestHelper();
        // The shared request helper is switched to DELETE before the download's path is requested.
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        requestHelper.makeRequest(RemoteDownload.getRequest(repository, downloadName));
    }

    //  Get Download Methods

    public String getDownload(final RemoteRepository repository,
                              final String outputFileName,
                              final String downloadName
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        final File outputFile = new File(outputFileName);
        // With no download name, the output file's own name is used, so out/report.pdf fetches the
        // download named report.pdf.
        final String actualDownloadName = StringUtils.isNotBlank(downloadName) ? downloadName : outputFile.getName();

        // The done message reports the file returned by copyDownloadToFile.
        final File temporaryOutputFile = copyDownloadToFile(repository, outputFile, actualDownloadName, true);

        // A RemoteDownload is built from the name alone to set replacement variables, without
        // reading download details from the server.
        final RemoteDownload download = new RemoteDownload(repository, actualDownloadName);
        download.setReplacementVariables(client);

        return "Download data written to file " + CliUtils.quoteString(temporaryOutputFile.getAbsolutePath()) + ".";
    }

    /**
     * Copies the download to outputFile through CliUtils.copyUrlToFile, making at most two
     * attempts, and returns the file that call gives back.
     */
    public File copyDownloadToFile(final RemoteRepository repository,
                                   final File outputFile,
                                   final String downloadName,
                                   final boolean throwException
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        File temporaryOutputFile = null;
        final String requestString = client.getRequestHelper().getServerWithService()
                + RemoteDownload.getRequest(repository, downloadName);
        // Two passes allow a single retry; a successful copy reaches the break below and ends the
        // loop.
        for (int retry = 0; retry < 2; retry++) {
            try {
                temporaryOutputFile = CliUtils
                        .copyUrlToFile(client, requestString, outputFile, downloadName, client.getString("encoding"));
            } catch (final Exceptions.RemoteResourceNotFoundException e) {
                // A missing download is reported with the repository-specific not-found message
                // and is never retried.
                throw new Exceptions.NotDefinedException(getDownloadNotFoundMessage(repository, downloadName));
            } catch (final Exceptions.ClientException e) {
                // Only a connection failure on the first attempt is retried, after printing the
                // error and pausing through CliUtils.sleep(1_000). A connection failure on the
                // second attempt falls through to the checks below.
                if (retry < 1 && e.getMessage().contains("java.net.ConnectException")) {
                    client.getOut().println("Retry on communications error: " + e.toString());
                    CliUtils.sleep(1_000);
                    continue;
                } else if (e.getMessage().contains("IOException")) {
                    throw new Exceptions.ClientException("Error reading download data,\n" + e.toString());
                }
                throw e;
            }
            break;
        }
        return temporaryOutputFile;
    }

    protected String getDownloadNotFoundMessage(final RemoteRepository repository,
                                                final String downloadName
    ) {
        return "Download " + CliUtils.quoteString(downloadName) + " not found in repository " + repository.getFullKey() + ".";
    }

    //  Download List Methods

    public String getDownloadList(final List<RemoteRepository> repositoryList,
                                  final DateSelection dateSelection,
                                  final Integer limit,
                                  final Pattern namePattern,
                                  final String dateFormat
    ) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        // Rows follow repository order, then newest first within each repository.
        final List<RemoteDownload> downloadList = getDownloadListInternal(repositoryList, dateSelection, limit, namePattern);

        final StringBuilder dataString = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteDownload.appendCsvHeader(dataString);
            dataString.append('\n');
        }
        for (final RemoteDownload download : downloadList) {
            download.appendCsv(dataString, client.getDateFormatHelper());
            dataString.append('\n');
        }

        final String doneMessage = downloadList.size() + " downloads in list";
        return client.standardFinishNew(doneMessage, downloadList.size() > 0, dataString);
    }

    /**
     * Collects downloads across repositories in list order, giving each repository only the room
     * left. For example, limit 10 with 4 found in the first repository asks the second for at most
     * 6, and later repositories are skipped once 10 are reached.
     */
    public List<RemoteDownload> getDownloadListInternal(final List<RemoteRepository> repositoryList,
                                                        final DateSelection dateSelection,
                                                        final Integer limit,
                                                        final Pattern namePattern
    ) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        final List<RemoteDownload> downloadList = new ArrayList<>();
        for (final RemoteRepository repository : repositoryList) {
            downloadList.addAll(getDownloadListInternal(repository, dateSelection, limit - downloadList.size(), namePattern));
            if (downloadList.size() >= limit) {
                break;
            }
        }
        return downloadList;
    }

    /**
     * Pages through one repository's downloads, newest first, and keeps up to limit of those that
     * pass both the optional full-match name pattern and the optional date selection on the
     * creation date.
     */
    protected List<RemoteDownload> getDownloadListInternal(final RemoteRepository repository,
                                                           final DateSelection dateSelection,
                                                           final int limit,
                                                           final Pattern namePattern
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        final List<RemoteDownload> downloadList = new ArrayList<>();

        final Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("sort", "-date");

        final PagedRequestHelper pagedRequestHelper =
                new PagedRequestHelper(this, RemoteDownload.getRequestBase(repository), parameterMap);

        while (pagedRequestHelper.hasNext()) {
            for (final Object downloadObj : pagedRequestHelper.getNextValueArray()) {
                if (downloadObj instanceof JSONObject) {
                    final RemoteDownload download = new RemoteDownload(repository, (JSONObject) downloadObj);
                    download.setRepository(repository);
                    if ((namePattern == null
                            || namePattern.matcher(download.getName()).matches())
                            && (dateSelection == null
                            || dateSelection.select(download.getCreated()))) {
                        downloadList.add(download);
                        // Leaving the inner loop leads to the return below, so no further pages
                        // are requested once the limit is hit.
                        if (downloadList.size() >= limit) {
                            break;
                        }
                    }
                }
            }
            if (downloadList.size() >= limit) {
                return downloadList;
            }
        }
        return downloadList;
    }

    public String runFromDownloadList(final RemoteRepository repository,
                                      final DateSelection dateSelection,
                                      final int limit,
                                      final Pattern namePattern
    ) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Works on one repository only, using the per-repository list method rather than the
        // multi-repository one.
        final List<RemoteDownload> downloadList = getDownloadListInternal(repository, dateSelection, limit, namePattern);
        final RunTrackingHelper runTrackingHelper = new RunTrackingHelper(client, true);
        return runTrackingHelper.run(downloadList);
    }
}
