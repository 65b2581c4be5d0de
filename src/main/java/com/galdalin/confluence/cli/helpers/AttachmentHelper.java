/*
 * Manages attachments of server content over REST: getAttachment finds an attachment by exact name
 * and is the first step of most actions, upload sends a multipart request that either creates an
 * attachment or adds a version to the one found, and download fetches the bytes of a given
 * version. Listings come either from the content's child attachment endpoint or from a CQL query
 * passed to the content helper, and the CSV and run actions reuse that same list. Version actions
 * read the attachment's version JSON and either print it as CSV or wrap each version into a copy
 * of the attachment JSON. The shared client supplies the target client, the replace map and the
 * label and content helpers.
 */
package com.galdalin.confluence.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.ClientUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.Constants;
import com.galdalin.confluence.cli.objects.RemoteAttachment;
import com.galdalin.confluence.cli.objects.RemoteContent;
import com.galdalin.confluence.cli.objects.SelectionCriteria;
import com.galdalin.confluence.cli.requesthelpers.PseudoRequestHelper;
import com.galdalin.remote.cli.requesthelpers.HttpMultipartRequestHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Attachments of pages and blog posts: upload, download, copy, list and remove, with their versions.
 */
public class AttachmentHelper extends ConfluenceHelper {

    /**
     * Expansions requested on the attachment lookups and child listings here, so the JSON passed
     * to RemoteAttachment carries version, history, container and space data.
     */
    protected static final String EXPAND = "version,history,container,space";

    /**
     * Helper for the client.
     */
    public AttachmentHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * Upload one attachment from a file, or from text when the file is blank; an existing attachment of that name
     * gets a new version.
     */
    public String addAttachment(RemoteContent content, String name, String mime, String comment, boolean minor, String file,
            String contentText, List<String> labels, String encoding) throws ClientException, RemoteRestException {

        // An explicit name wins over the file's own name; for example, file "docs/a.txt" with a
        // blank name uploads as "a.txt".
        String fileName = StringUtils.isNotBlank(name) ? name : FileUtilities.getFile(file).getName();
        // A blank file means the text is the content: null text becomes zero bytes, and a blank
        // encoding means the platform default charset; Charset.forName throws on an unknown
        // charset name.
        byte[] bytes = StringUtils.isBlank(file) ? StringUtils.defaultString(contentText).getBytes(StringUtils.isBlank(encoding) ?
            Charset.defaultCharset() : Charset.forName(encoding)) : readFile(FileUtilities.getFile(file));
        // upload decides on its own whether this creates the attachment or adds a version to an
        // existing one of the same name.
        RemoteAttachment attachment = upload(content, fileName, bytes, mime, comment, minor);
        if (labels != null && !labels.isEmpty()) {
            // Labels go onto the attachment returned by upload, so a version upload labels the
            // attachment that already existed.
            client.getLabelHelper().addLabelsInternal(attachment, labels);
        }
        // Records the id under the key attachmentId in the client's replace map for later
        // substitution.
        client.getReplaceMap().put("attachmentId", attachment.getIdString());
        return "Attachment " + CliUtils.quoteString(fileName) + " added to " + CliUtils.quoteString(content.getTitle()) + ".";
    }

    /**
     * The bytes of a file.
     */
    protected static byte[] readFile(File file) throws ClientException {

        try {
            // The whole file is held in memory before the upload.
            return Files.readAllBytes(file.toPath());
        }
        catch (IOException exception) {
            // I/O failures become a ClientException that carries the path and the cause's message.
            throw new ClientException("Unable to read file " + file.getPath() + ". " + exception.getMessage());
        }
    }

    /**
     * Upload bytes as an attachment (a new version when the name exists) and give the attachment.
     */
    public RemoteAttachment upload(RemoteContent content, String name, byte[] bytes, String mime, String comment, boolean minor)
            throws ClientException, RemoteRestException {

        // An exact-name lookup that returns null instead of throwing; null posts to
        // content/{id}/child/attachment to create the attachment, otherwise the request goes to
        // that attachment's /data endpoint and adds a version.
        RemoteAttachment existing = getAttachment(content.getId(), name, false);
        HttpMultipartRequestHelper helper = new HttpMultipartRequestHelper(client);
        helper.initialize(helper.getServerWithService() + helper.getStandardRequest("content/" + content.getId() + "/child/attachment" +
            (existing == null ? "" : "/" + existing.getId() + "/data")));
        // The token header and authentication are set on the connection before start, ahead of any
        // form part.
        helper.getConnection().setRequestProperty("X-Atlassian-Token", "no-check");
        helper.addAuthentication(helper.getConnection());
        helper.start();
        helper.addFilePart("file", null, name, bytes, null, mime);
        if (StringUtils.isNotBlank(comment)) {
            helper.addFormField("comment", comment);
        }
        // minorEdit is always sent, as "true" or "false", while the comment field is sent only
        // when it is not blank.
        helper.addFormField("minorEdit", Boolean.toString(minor));
        helper.finish();
        JSONObject json = helper.getResponseJsonLegacy();
        JSONArray results = JsonUtils.getJsonArray(json, "results");
        // A response with a non-empty results array yields its first entry, passed together with
        // the outer response to withLinkBase; otherwise the response object itself becomes the
        // attachment.
        return new RemoteAttachment(results != null && !results.isEmpty() ? withLinkBase((JSONObject) results.get(0), json) : json);
    }

    /**
     * Upload every file of a directory (and its subdirectories when recursive) whose name matches the pattern.
     */
    public String addAttachments(RemoteContent content, String mime, String comment, boolean minor, String file, String contentText,
            List<String> labels, String encoding, boolean recursive, Pattern pattern) throws ClientException, RemoteRestException {

        File directory = FileUtilities.getFile(file);
        // Only a directory is accepted here; a single-file path is rejected with an error.
        if (!directory.isDirectory()) {
            throw new ClientException(CliUtils.quoteString(file) + " is not a directory.");
        }
        int count = 0;
        // Each matching file uploads under its own name with the same mime, comment and labels;
        // contentText is ignored because every entry has a path, and an exception on one file
        // stops the loop, leaving the earlier uploads in place.
        for (File entry : FileUtilities.getFileList(directory, recursive)) {
            if (entry.isFile() && matches(entry.getName(), pattern, null)) {
                addAttachment(content, entry.getName(), mime, comment, minor, entry.getPath(), contentText, labels, encoding);
                count++;
            }
        }
        return count + " attachments added to " + CliUtils.quoteString(content.getTitle()) + ".";
    }

    /**
     * Copy the attachments whose names match to other content, possibly on the target server; the message starts
     * with the count.
     */
    public String copyAttachments(RemoteContent from, RemoteContent to, boolean copyLabels, boolean minor, Pattern pattern)
            throws ClientException, RemoteRestException {

        // Uploads go through the target client, so copies can land on another server, while labels
        // are copied through this client's label helper.
        ConfluenceClient target = client.getClientForTarget();
        int count = 0;
        // Every matching attachment, without a limit, is downloaded whole at its current version
        // and re-uploaded, so a same-name attachment on the destination gets a new version.
        for (RemoteAttachment attachment : getAttachmentList(from.getId(), null, Integer.MAX_VALUE, pattern)) {
            RemoteAttachment copy = target.getAttachmentHelper().upload(to, attachment.getTitle(), download(attachment, Constants.ATTACHMENT_CURRENT_VERSION),
                attachment.getMediaType(), attachment.getComment(), minor);
            if (copyLabels) {
                client.getLabelHelper().copyLabelsInternal(attachment, copy);
            }
            count++;
        }
        return client.addTargetMessageFragment(count + " attachments copied from " + CliUtils.quoteString(from.getTitle()) + " to " +
            CliUtils.quoteString(to.getTitle()) + ".");
    }

    /**
     * The bytes of an attachment version (0 for the current one).
     */
    protected byte[] download(RemoteAttachment attachment, int version) throws ClientException, RemoteRestException {

        // The anonymous subclass keeps the raw response body in responseBytes, which
        // getResponseBytes returns after the request.
        PseudoRequestHelper helper = new PseudoRequestHelper(client) {
            @Override
            protected void setResponseData(InputStream stream) throws ClientException {
                try {
                    responseBytes = stream.readAllBytes();
                }
                catch (IOException exception) {
                    throw new ClientException("Unable to read the attachment. " + exception.getMessage());
                }
            }
        };
        String url = attachment.getDownloadUrl();
        // Strips any existing version parameter and a dangling separator; for example,
        // ".../a.png?version=3" becomes ".../a.png?" and then ".../a.png", and asking for version
        // 5 gives ".../a.png?version=5".
        String other = url.replaceAll("([?&])version=\\d+", "$1").replaceAll("[?&]$", "");
        // The current-version constant uses the download URL exactly as given.
        helper.makeUrlRequest(version == Constants.ATTACHMENT_CURRENT_VERSION ? url : other + (other.contains("?") ? "&" : "?") + "version=" + version);
        return helper.getResponseBytes();
    }

    /**
     * The attachment of content with this name; null (or an error when asked) when it has none.
     */
    public RemoteAttachment getAttachment(Long contentId, String name, boolean throwIfNotFound) throws ClientException, RemoteRestException {

        // The filename parameter only narrows the server's search; titles are still compared
        // exactly, and the first exact match wins.
        for (JSONObject json : getResults("content/" + contentId + "/child/attachment", params("filename", name, "expand", EXPAND), Integer.MAX_VALUE)) {
            if (name.equals(JsonUtils.getString(json, "title"))) {
                return new RemoteAttachment(json);
            }
        }
        // When no title matches, the result is null unless an error was asked for.
        if (throwIfNotFound) {
            throw new ClientException("Attachment " + CliUtils.quoteString(name) + " not found.");
        }
        return null;
    }

    /**
     * Save an attachment version (0 for current) to a file.
     */
    public String getAttachmentData(RemoteContent content, String name, int version, String file, String encoding)
            throws ClientException, RemoteRestException {

        RemoteAttachment attachment = getAttachment(content.getId(), name, true);
        // The whole version is read into memory and then written; Files.write with its default
        // options creates or truncates the target file.
        byte[] bytes = download(attachment, version);
        File out = FileUtilities.getFile(file);
        try {
            Files.write(out.toPath(), bytes);
        }
        catch (IOException exception) {
            throw new ClientException("Unable to write file " + out.getPath() + ". " + exception.getMessage());
        }
        // The message names the version only when it is not the current one, for example
        // "Attachment "a.png" version 2 saved to file: out/a.png".
        return "Attachment " + CliUtils.quoteString(name) + (version == Constants.ATTACHMENT_CURRENT_VERSION ? "" : " version " + version) + " saved to file: " + out.getPath();
    }

    /**
     * The attachments of content, or (without content) of a space or all, filtered by name.
     */
    public List<RemoteAttachment> getAttachmentList(Long contentId, String spaceKey, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        return getAttachmentList(null, contentId, spaceKey, limit, pattern);
    }

    /**
     * The attachments of content, or those a CQL query (or the space) finds.
     */
    protected List<RemoteAttachment> getAttachmentList(String cql, Long contentId, String spaceKey, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        List<RemoteAttachment> list = new ArrayList<>();
        // The child endpoint is used only when content is given and no CQL is set; all children
        // are fetched and the limit is applied after the name filter, so it counts matches, not
        // fetched entries.
        if (contentId != null && StringUtils.isBlank(cql)) {
            for (JSONObject json : getResults("content/" + contentId + "/child/attachment", params("expand", EXPAND), Integer.MAX_VALUE)) {
                RemoteAttachment attachment = new RemoteAttachment(json);
                if (list.size() < limit && matches(attachment.getTitle(), pattern, null)) {
                    list.add(attachment);
                }
            }
            return list;
        }
        // Otherwise a given CQL wins, and the content id and space key are ignored; without CQL
        // the query is type=attachment, with a space term appended through appendQueryTerm when a
        // space key is given.
        String query = StringUtils.isNotBlank(cql) ? cql : "type=attachment";
        if (StringUtils.isBlank(cql) && StringUtils.isNotBlank(spaceKey)) {
            query = ClientUtils.appendQueryTerm(query, "space=" + CliUtils.quoteString(spaceKey));
        }
        for (RemoteContent content : client.getContentHelper().getContentList(query, null, 0, limit, pattern, null)) {
            // Non-attachment results from a custom query are dropped, so the list can be shorter
            // than the limit.
            if (content instanceof RemoteAttachment) {
                list.add((RemoteAttachment) content);
            }
        }
        return list;
    }

    /**
     * CSV list of attachments.
     */
    public String getAttachmentList(String cql, Long contentId, String space, int outputFormat, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        List<RemoteAttachment> list = getAttachmentList(cql, contentId, space, limit, pattern);
        return finishCsvList(list, RemoteAttachment::appendCsvHeader, list.size() + " attachments in list");
    }

    /**
     * Run the action of the run parameters for each attachment.
     */
    public String runFromAttachmentList(String cql, Long contentId, String space, int outputFormat, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        // The same list as the CSV action, handed to the run helper one attachment at a time.
        return new RunTrackingHelper(client, true).run(getAttachmentList(cql, contentId, space, limit, pattern));
    }

    /**
     * The version JSON of an attachment, newest first, filtered by version message.
     */
    protected List<JSONObject> getVersions(RemoteAttachment attachment, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        List<JSONObject> list = new ArrayList<>();
        // All versions are fetched, and the limit counts only those whose message matches the
        // pattern.
        for (JSONObject json : getResults("content/" + attachment.getId() + "/version", params(), Integer.MAX_VALUE)) {
            if (list.size() < limit && matches(JsonUtils.getString(json, "message"), pattern, null)) {
                list.add(json);
            }
        }
        return list;
    }

    /**
     * CSV list of the versions of an attachment.
     */
    public String getAttachmentVersionList(RemoteContent content, String name, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        RemoteAttachment attachment = getAttachment(content.getId(), name, true);
        List<JSONObject> list = getVersions(attachment, limit, pattern);
        StringBuilder sb = new StringBuilder();
        // The header row is left out when appending to an existing file, so the file keeps a
        // single header.
        if (!client.isExistingFileWithAppend()) {
            sb.append("\"Name\",\"Version\",\"Modified\",\"Message\"\n");
        }
        for (JSONObject json : list) {
            CliUtils.appendDoubleQuoteStringWithComma(sb, name);
            CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(json, "number"));
            CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(json, "when"));
            CliUtils.appendDoubleQuoteString(sb, JsonUtils.getString(json, "message"));
            sb.append('\n');
        }
        return client.standardFinishNew(list.size() + " versions of attachment " + CliUtils.quoteString(name), list.size() > 0, sb);
    }

    /**
     * Run the action of the run parameters for each version of an attachment.
     */
    public String runFromAttachmentVersionList(RemoteContent content, String name, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        RemoteAttachment attachment = getAttachment(content.getId(), name, true);
        List<RemoteAttachment> versions = new ArrayList<>();
        for (JSONObject json : getVersions(attachment, limit, pattern)) {
            // Each version gets a shallow copy of the attachment JSON (a json-simple JSONObject is
            // a HashMap) with its "version" entry replaced, so the run helper sees one item per
            // version while nested objects stay shared.
            JSONObject entry = new JSONObject(attachment.getJson());
            entry.put("version", json);
            versions.add(new RemoteAttachment(entry));
        }
        return new RunTrackingHelper(client, true).run(versions);
    }

    /**
     * Remove an attachment.
     */
    public String removeAttachment(RemoteContent content, String name) throws ClientException, RemoteRestException {

        RemoteAttachment attachment = getAttachment(content.getId(), name, true);
        // The name is resolved to an id first; a missing attachment throws before any removal.
        client.getContentHelper().removeContent(attachment.getId());
        return "Attachment " + CliUtils.quoteString(name) + " removed from " + CliUtils.quoteString(content.getTitle()) + ".";
    }

    /**
     * Remove one earlier version of an attachment.
     */
    public String removeAttachmentVersion(RemoteContent content, String name, int version) throws ClientException, RemoteRestException {

        // getAttachment throws for a missing name before the content helper is called.
        client.getContentHelper().removeContentVersion(getAttachment(content.getId(), name, true), version);
        return "Version " + version + " of attachment " + CliUtils.quoteString(name) + " removed.";
    }

    /**
     * Remove earlier versions of an attachment older than a date, with matching messages, up to the limit, or just the
     * first or last of them; never the current version.
     */
    public String removeAttachmentVersions(RemoteContent content, String name, String date, DateFormatHelper dfh, int limit,
            Pattern pattern, SelectionCriteria.TYPE just1) throws ClientException, RemoteRestException {

        RemoteAttachment attachment = getAttachment(content.getId(), name, true);
        String message = client.getContentHelper().removeContentVersions(attachment, date, limit, pattern, just1, false);
        // Only the first " removed from " is rewritten; a message without that phrase is returned
        // unchanged.
        return message.replaceFirst(" removed from ", " removed from attachment ");
    }
}
