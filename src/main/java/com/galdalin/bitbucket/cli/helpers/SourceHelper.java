/*
 * Reads files from a repository: the type of a path, a listing of one directory or of every file
 * below a path, and a file's raw content. Each method first resolves the repository. It then
 * builds a URL with getRequest from the repository path, a resource name ("browse", "files" or
 * "raw") and the file path, and passes the revision as the "at" parameter through
 * getRevisionParameter. getFileList pages through the files resource when descendents is set and
 * makes one browse request otherwise.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.objects.RemoteRepository;
import com.galdalin.bitbucket.cli.requesthelpers.PagedRequestHandler;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Files of a repository at a revision (a branch, tag or commit; blank for the default branch).
 */
public class SourceHelper extends Helper {

    public SourceHelper(BitbucketClient client) {
        super(client);
    }

    /**
     * A blank revision leaves out "at" and gives an empty map. A new mutable map is returned each
     * time, so callers such as getFileInfo can add their own parameters.
     */
    protected Map<String, String> getRevisionParameter(String revision) {
        Map<String, String> parameters = new HashMap<>();
        if (StringUtils.isNotBlank(revision)) {
            parameters.put("at", revision);
        }
        return parameters;
    }

    protected String getRequest(RemoteRepository repository, String resource, String path) {
        // Only one leading slash is removed, so the path joins with a single slash. With
        // repository path R, resource "raw" and path "/src/a.txt", the result is R +
        // "/raw/src/a.txt"; a blank path gives R + "/raw".
        return repository.getRequest() + "/" + resource + (StringUtils.isBlank(path) ? "" : "/" + StringUtils.removeStart(path, "/"));
    }

    /**
     * Whether the path is a file or a directory.
     */
    public String getFileInfo(String project, String repository, String revision, String path) throws ClientException, RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        Map<String, String> parameters = getRevisionParameter(revision);
        // This extra parameter is added to the revision map, and the response's "type" field is
        // read below.
        parameters.put("type", "true");
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters(parameters);
        helper.makeStandardRequest(getRequest(remoteRepository, "browse", path));
        String type = JsonUtils.getString(helper.getResponseJson(), "type");
        // The type is stored under "fileType" so that later replacement variables can use it.
        client.getReplaceMap().put("fileType", type);
        StringBuilder builder = new StringBuilder();
        PrettyUtils.appendLine(builder, "Path", path);
        PrettyUtils.appendLine(builder, "Revision", revision);
        PrettyUtils.appendLine(builder, "Type", type);
        return client.standardFinishNew("File information for " + CliUtils.quoteString(path) + ".", builder);
    }

    /**
     * The files of a directory, or with descendents all files below it. Output format 2 and
     * above adds the type and size of the direct entries.
     */
    public String getFileList(String project, String repository, String revision, String path, boolean descendents, int outputFormat,
            int limit, Pattern pattern) throws ClientException, RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        StringBuilder builder = new StringBuilder();
        // Details are possible only for a direct listing, because the files resource returns plain
        // path strings while browse entries carry a type and a size.
        boolean details = !descendents && outputFormat > 1;
        if (!client.isExistingFileWithAppend()) {
            builder.append(details ? "\"Path\",\"Type\",\"Size\"\n" : "\"Path\"\n");
        }
        int count = 0;
        if (descendents) {
            PagedRequestHandler handler = new PagedRequestHandler(this, getRequest(remoteRepository, "files", path),
                    getRevisionParameter(revision));
            // As with the other lists, the limit stops page fetching here and stops adding rows
            // within a page below.
            while (handler.hasNext() && count < limit) {
                for (Object file : JsonUtils.getJsonArray(JsonUtils.getString(handler.getNext(), "values"))) {
                    // Each value is used as a string, and the pattern must match the whole path.
                    if (count < limit && (pattern == null || pattern.matcher(file.toString()).matches())) {
                        CliUtils.appendDoubleQuoteString(builder, file.toString());
                        builder.append('\n');
                        count++;
                    }
                }
            }
        } else {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setParameters(getRevisionParameter(revision));
            helper.makeStandardRequest(getRequest(remoteRepository, "browse", path));
            // The entries come from "children" then "values" of a single browse response, with no
            // further pages read.
            for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(helper.getResponseJson(), "children", "values"))) {
                JSONObject entry = (JSONObject) object;
                // The entry's name is taken from its path object's toString field.
                String name = JsonUtils.getString(entry, "path", "toString");
                if (count < limit && (pattern == null || pattern.matcher(name).matches())) {
                    CliUtils.appendDoubleQuoteString(builder, name);
                    if (details) {
                        builder.append(',');
                        CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(entry, "type"));
                        CliUtils.appendDoubleQuoteString(builder, JsonUtils.getString(entry, "size"));
                    }
                    builder.append('\n');
                    count++;
                }
            }
        }
        return client.standardFinishNew(count + " files in list", count > 0, builder);
    }

    /**
     * The raw content of a file, written to a file or shown.
     */
    public String getSource(String project, String repository, String revision, String path, String file)
            throws ClientException, RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        DefaultRequestHelper helper = client.getRequestHelper();
        // Any content type is accepted, because raw file content need not be JSON.
        helper.setAcceptContentTypeString("*/*");
        helper.setParameters(getRevisionParameter(revision));
        helper.makeStandardRequest(getRequest(remoteRepository, "raw", path));
        String content = helper.getResponseData();
        // With no output file given, the content itself is returned as the command's result.
        if (StringUtils.isBlank(file)) {
            return client.standardFinishNew("Source of " + CliUtils.quoteString(path) + ".", content);
        }
        try {
            // Files.writeString with no open options creates the file or truncates an existing
            // one, and writes the content as UTF-8.
            Files.writeString(new File(file).toPath(), content, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            // An I/O failure is turned into a ClientException that names the file and includes the
            // original message.
            throw new ClientException("Unable to write file " + CliUtils.quoteString(file) + ": " + exception.getMessage());
        }
        return "Source of " + CliUtils.quoteString(path) + " written to file " + CliUtils.quoteString(file) + ".";
    }
}
