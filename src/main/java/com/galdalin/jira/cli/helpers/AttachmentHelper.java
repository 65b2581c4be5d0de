package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.FunctionUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.CopyResult;
import com.galdalin.jira.cli.objects.RemoteIssue;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Adds, gets, lists, removes and copies issue attachments. Uploads are multipart posts; downloads read the content
 * address of the attachment with the client's authentication.
 */
public class AttachmentHelper extends RestHelper {

    public AttachmentHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: attach a file to an issue, under the name given or the file's own name.
     */
    public String addAttachment(String issue, String file, String name) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        File input = FileUtilities.getFile(file);
        if (!input.isFile()) {
            throw new Exceptions.ClientException(client.getText(I18n.error_misc_fileNotFile, CliUtils.quoteString(file)));
        }
        String fileName = StringUtils.defaultIfBlank(name, input.getName());
        JSONObject json = upload(client, issue, fileName, () -> {
            try {
                return new FileInputStream(input);
            } catch (FileNotFoundException exception) {
                throw new Exceptions.ClientException(FileUtilities.getFileNotFoundMessage(input));
            }
        });
        setReplacementVariables(json, "attachmentId", "id", "attachment", "filename");
        return client.getText(I18n.completion_attachments_add, CliUtils.quoteString(fileName), issue);
    }

    /**
     * Action: attach every file of a directory (and its subdirectories when recursive) whose name matches the pattern.
     */
    public String addAttachments(String issue, String fileOrDir, boolean recursive, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        File directory = FileUtilities.getFile(fileOrDir);
        if (!directory.isDirectory()) {
            return addAttachment(issue, fileOrDir, null);
        }
        int count = 0;
        for (File entry : FileUtilities.getFileList(directory, recursive)) {
            if (entry.isFile() && (pattern == null || pattern.matcher(entry.getName()).matches())) {
                addAttachment(issue, entry.getPath(), null);
                count++;
            }
        }
        return count + " attachments added to issue " + issue + ".";
    }

    /**
     * Action: remove the attachment of an issue named by the id or name parameter.
     */
    public String removeAttachment(String issue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject attachment = getAttachmentFromParameters(issue);
        send(RequestType.DELETE, "/attachment/" + value(attachment, "id"), null);
        return "Attachment " + CliUtils.quoteString(value(attachment, "filename")) + " removed from issue " + issue + ".";
    }

    /**
     * Action: save the attachment named by the id or name parameter to the file parameter, else to its own name.
     */
    public String getAttachment(String issue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject attachment = getAttachmentFromParameters(issue);
        File file = FileUtilities.getFile(StringUtils.defaultIfBlank(client.getString("file"), value(attachment, "filename")));
        FileUtilities.writeToFile(download(attachment), file, null, null);
        setReplacementVariables(attachment, "attachmentId", "id", "attachment", "filename");
        return "Attachment " + CliUtils.quoteString(value(attachment, "filename")) + " saved to " + CliUtils.quoteString(file.getPath()) + ".";
    }

    /**
     * Action: the attachments of an issue whose names match the pattern as CSV; output format 2 adds the address.
     */
    public String getAttachmentList(String issue, Pattern pattern, String dateFormat, int outputFormat) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<JSONObject> list = getAttachments(issue, Integer.MAX_VALUE, pattern);
        DateFormatHelper dates = StringUtils.isBlank(dateFormat) ? client.getDateFormatHelper() : new DateFormatHelper(dateFormat, null);
        for (JSONObject json : list) {
            json.put("created", dates.getJsonDateAsString(value(json, "created"), true));
        }
        String message = list.size() + " attachments in list for issue " + issue;
        return outputFormat > 1
            ? finishCsv(message, list, new String[] {"Id", "Name", "Size", "Mime Type", "Author", "Created", "URL"}, "id", "filename", "size", "mimeType", "author.displayName", "created", "content")
            : finishCsv(message, list, new String[] {"Id", "Name", "Size", "Mime Type", "Author", "Created"}, "id", "filename", "size", "mimeType", "author.displayName", "created");
    }

    /**
     * Action: run the action lines for each attachment of the issue parameter (regex and limit parameters).
     */
    public String runFromAttachmentList() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RunTrackingHelper(client, true).run(entries(getAttachments(client.getRequiredString("issue"), client.getInt("limit"), client.getRegexPattern()),
            "attachmentId", "id", "attachment", "filename", "attachmentUrl", "content"));
    }

    /**
     * Action: copy the attachments of an issue (the one named, or those matching the pattern) to another issue, on the
     * target server when one is given.
     */
    public String copyAttachments(String issue, String toIssue, String name, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JiraClient target = client.getClientForTarget();
        int count = 0;
        for (JSONObject attachment : getAttachments(issue, Integer.MAX_VALUE, pattern)) {
            if (StringUtils.isBlank(name) || name.equals(value(attachment, "filename"))) {
                byte[] bytes = download(attachment);
                upload(target, toIssue, value(attachment, "filename"), () -> new ByteArrayInputStream(bytes));
                count++;
            }
        }
        return client.addTargetMessageFragment(client.getText(I18n.completion_attachments_copy2, count, toIssue));
    }

    /**
     * The attachment named by the id or name parameter.
     */
    private JSONObject getAttachmentFromParameters(String issue) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Long id = client.getLongOrNull("id");
        String idOrName = id != null ? id.toString() : client.getRequiredString("name");
        for (JSONObject json : getAttachments(issue, Integer.MAX_VALUE, null)) {
            if (idOrName.equals(value(json, "id")) || idOrName.equals(value(json, "filename"))) {
                return json;
            }
        }
        throw new Exceptions.ClientException(client.getText(I18n.error_attachment_notFound, CliUtils.quoteString(idOrName)));
    }

    /**
     * The attachments of an issue whose names match the pattern, up to the limit.
     */
    private List<JSONObject> getAttachments(String issue, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("fields", "attachment");
        JSONObject fields = (JSONObject) getJson("/issue/" + issue, parameters).getOrDefault("fields", new JSONObject());
        return select(fields.get("attachment") instanceof JSONArray ? (JSONArray) fields.get("attachment") : new JSONArray(), "filename", limit, pattern);
    }

    /**
     * Upload content as an attachment of an issue of a client's server; the attachment made.
     */
    private static JSONObject upload(JiraClient target, String issue, String fileName,
            FunctionUtils.ThrowingSupplier<InputStream, Exceptions.ClientException> content)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper helper = target.getRequestHelper();
        helper.setRequestType(RequestType.POST);
        helper.setHeader("X-Atlassian-Token", "no-check");
        helper.setMultipartFormData(List.of(new DefaultRequestHelper.MultiPartFile("file", fileName, content)));
        helper.makeStandardRequest("/issue/" + issue + "/attachments");
        JSONArray array = helper.getResponseJsonArrayOrNull();
        return array == null || array.isEmpty() ? new JSONObject() : (JSONObject) array.get(0);
    }

    /**
     * The content of an attachment.
     */
    private byte[] download(JSONObject attachment) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        try {
            return download(value(attachment, "content"));
        } catch (IOException exception) {
            throw new Exceptions.RemoteRestException(client.getText(I18n.error_attachment_notCopied, CliUtils.quoteString(value(attachment, "filename")),
                exception.getMessage()));
        }
    }

    /**
     * Copy the attachments of an issue (the one named, or those matching the pattern) to another.
     *
     * @param useTarget Copy to the issue on the target server when one is given.
     */
    public String copyAttachments(CopyResult result, RemoteIssue from, RemoteIssue to, String name, Pattern pattern, boolean useTarget, boolean throwOnError)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JiraClient target = useTarget ? client.getClientForTarget() : client;
        List<JSONObject> attachments = new ArrayList<>();
        for (JSONObject attachment : getAttachments(from.getKey(), Integer.MAX_VALUE, pattern)) {
            if (StringUtils.isBlank(name) || name.equals(value(attachment, "filename"))) {
                attachments.add(attachment);
            }
        }
        return copyAll(result, CopyResult.KEY.ATTACHMENTS, attachments, to.getKey(), I18n.completion_attachments_copy2, throwOnError, attachment -> {
            byte[] bytes = download(attachment);
            upload(target, to.getKey(), value(attachment, "filename"), () -> new ByteArrayInputStream(bytes));
        });
    }
}
