/*
 * Lists, uploads, shares and deletes workspace files through the Slack Web API. Listing pages
 * through files.list, keeps only files whose name or title wholly matches the pattern, and stops
 * at the limit. The CSV output, the run action and the name lookup in getFile all build on that
 * one list. Uploading assembles a multipart form on the client's multipart request helper, with
 * the file bytes streamed between the form head and the closing data. Sharing and removal first
 * resolve the file, by id through files.info or by name through a full listing.
 */
package com.galdalin.slack.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.slack.cli.SlackClient;
import com.galdalin.slack.cli.objects.RemoteChannel;
import com.galdalin.slack.cli.objects.RemoteFile;
import com.galdalin.slack.cli.requesthelpers.MultipartRequestHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Files of a Slack workspace: list, upload, share and remove.
 */
public class FileHelper extends Helper {

    /** Files asked for per page. */
    protected static final int PAGE = 100;

    public FileHelper(SlackClient client) {

        super(client);
    }

    /**
     * Files of the channel (blank for all), at most limit, whose name or title wholly matches the pattern.
     */
    protected List<RemoteFile> getFileListInternal(String channelIdOrName, int limit, Pattern pattern)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        // A blank channel leaves this null, so the whole workspace is listed and each RemoteFile
        // is built without a channel.
        RemoteChannel channel = StringUtils.isBlank(channelIdOrName) ? null
                : client.getChannelHelper().getChannelInternal(channelIdOrName, true, true);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("count", Integer.toString(PAGE));
        if (channel != null) {
            parameters.put("channel", channel.getId());
        }
        List<RemoteFile> list = new ArrayList<>();
        // Starting at one makes sure the first page is always fetched; after each page the count
        // is replaced by the response's paging pages, kept at least one by Math.max.
        int pages = 1;
        // Stops after the last page or once the limit is reached; with limit 150 and three pages,
        // page one adds up to 100, page two up to 50 more, and page three is never requested.
        for (int page = 1; page <= pages && list.size() < limit; page++) {
            parameters.put("page", Integer.toString(page));
            JSONObject json = get("/files.list", parameters);
            for (Object entry : JsonUtils.getJsonArray(json, "files")) {
                RemoteFile file = new RemoteFile(channel, (JSONObject) entry);
                // The limit is checked again inside the page so it is not overshot. matches()
                // needs the whole name or title to match, so the pattern report does not match
                // report.pdf.
                if (list.size() < limit && (pattern == null || pattern.matcher(file.getName()).matches()
                        || pattern.matcher(file.getTitle()).matches())) {
                    list.add(file);
                }
            }
            pages = Math.max(1, (int) JsonUtils.getLong(json, "paging", "pages"));
        }
        return list;
    }

    /**
     * CSV list of the files.
     */
    public String getFileList(String channelIdOrName, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        List<RemoteFile> list = getFileListInternal(channelIdOrName, limit, pattern);
        StringBuilder sb = new StringBuilder();
        // The header row is left out when the client reports appending to an existing file, so it
        // appears only once.
        if (!client.isExistingFileWithAppend()) {
            RemoteFile.appendCsvHeader(sb, client.getInt("outputFormat"));
            sb.append('\n');
        }
        for (RemoteFile file : list) {
            file.appendCsv(sb, client.getInt("outputFormat"), client.getDateFormatHelper());
            sb.append('\n');
        }
        // The flag passed is true only when at least one file is listed.
        return client.standardFinishNew(list.size() + " files in list", list.size() > 0, sb);
    }

    /**
     * Runs the action for each file.
     */
    public String runFromFileList(String channelIdOrName, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        return new RunTrackingHelper(client, true).run(getFileListInternal(channelIdOrName, limit, pattern));
    }

    /**
     * Uploads a file (multipart files.upload), shared to the channel when given, with a comment.
     */
    public String addFile(String fileName, String channelIdOrName, String name, String comment, String mimeType)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {

        File file = FileUtilities.getFile(fileName);
        if (!file.isFile()) {
            throw new Exceptions.ClientException("File " + CliUtils.quoteString(file.getAbsolutePath()) + " not found.");
        }
        RemoteChannel channel = StringUtils.isBlank(channelIdOrName) ? null
                : client.getChannelHelper().getChannelInternal(channelIdOrName, false, true);
        // The shown name defaults to the local file name and serves as both the filename field and
        // the source of the MIME type.
        String shownName = StringUtils.defaultIfBlank(name, file.getName());
        MultipartRequestHelper requestHelper = client.getMultipartRequestHelper();
        // A fresh boundary is set before the form text is built, since the form opens with it.
        requestHelper.setBoundaryRandom();
        requestHelper.setContentType(DefaultRequestHelper.RequestContentType.MULTIPART_FORM_DATA);
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        StringBuilder form = new StringBuilder("--" + requestHelper.getBoundary());
        if (channel != null) {
            requestHelper.appendFormData(form, "channels", channel.getId());
        }
        requestHelper.appendFormData(form, "filename", shownName);
        if (StringUtils.isNotBlank(comment)) {
            requestHelper.appendFormData(form, "initial_comment", comment);
        }
        // The file part's headers come last, so the file bytes set afterwards follow them
        // directly.
        form.append("\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(shownName).append('"');
        // The MIME type is worked out from the shown name, with the given type passed along; the
        // blank line ends the part headers.
        form.append("\nContent-Type: ").append(FileUtilities.getMimeType(new File(shownName), mimeType)).append("\n\n");
        requestHelper.setPostData(form.toString());
        requestHelper.setPostDataFile(file);
        // The closing data is sent after the file bytes to end the multipart body.
        requestHelper.setPostDataLast(requestHelper.getLastData());
        requestHelper.makeRequest("/files.upload");
        RemoteFile remoteFile = new RemoteFile(channel, JsonUtils.getJson(requestHelper.getResponseJson(), "file"));
        remoteFile.setReplacementVariables(client.getReplaceMap());
        return "File " + CliUtils.quoteString(shownName) + " added with id " + remoteFile.getId() + ".";
    }

    /**
     * Posts the file's link (permalink) to a channel, with the text before it.
     */
    public String shareFile(String fileIdOrName, String channelIdOrName, String text) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        JSONObject file = getFile(fileIdOrName, true);
        RemoteChannel channel = client.getChannelHelper().getChannelInternal(channelIdOrName, false, true);
        JSONObject data = new JSONObject();
        data.put("channel", channel.getId());
        // The text and a space go before the link only when text is given; text See yields See
        // followed by the permalink.
        data.put("text", (StringUtils.isBlank(text) ? "" : text + " ") + JsonUtils.getString(file, "permalink"));
        call(RemoteChannel.getRequestMessage("postMessage"), data);
        return "File " + CliUtils.quoteString(fileIdOrName) + " shared to channel " + channel.getMessageSegment() + ".";
    }

    /**
     * Removes a file; with continue a missing file is not an error.
     */
    public String removeFile(String fileIdOrName, boolean doContinue) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        // With continue, a missing file comes back as null instead of an error.
        JSONObject file = getFile(fileIdOrName, !doContinue);
        if (file == null) {
            return "File " + CliUtils.quoteString(fileIdOrName) + " not found. Ignore.";
        }
        JSONObject data = new JSONObject();
        // The delete uses the id from the file JSON, so a name argument has already been resolved
        // to its id.
        data.put("file", JsonUtils.getString(file, "id"));
        call("/files.delete", data);
        return "File " + CliUtils.quoteString(fileIdOrName) + " removed.";
    }

    /**
     * A file by id (files.info), else the first file with the name.
     */
    protected JSONObject getFile(String fileIdOrName, boolean throwIfMissing) throws Exceptions.ClientException, Exceptions.RemoteRestException {

        JSONObject file = null;
        if (client.isFileId(fileIdOrName)) {
            try {
                file = JsonUtils.getJson(get("/files.info", Map.of("file", fileIdOrName)), "file");
            } catch (Exceptions.RemoteRestException e) {
                // Only the file_not_found error is swallowed, leaving file null; any other API
                // error is rethrown.
                if (!isError(e, "file_not_found")) {
                    throw e;
                }
            }
        } else {
            // A name lookup lists every file in the workspace with no limit and keeps the first
            // exact name match in listing order.
            RemoteFile found = getFileListInternal(null, Integer.MAX_VALUE, null).stream()
                    .filter(entry -> fileIdOrName.equals(entry.getName())).findFirst().orElse(null);
            file = found == null ? null : found.getJson();
        }
        if (file == null && throwIfMissing) {
            throw new Exceptions.NotDefinedException("File " + CliUtils.quoteString(fileIdOrName) + " not found.");
        }
        return file;
    }
}
