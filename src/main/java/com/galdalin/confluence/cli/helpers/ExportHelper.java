/*
 * Exports Confluence content and restores site exports. Single pages and page trees become PDFs;
 * whole spaces become XML, HTML, PDF or CSV; whole sites become backups. Each export starts a web
 * action, RPC call or REST call through the client's request helpers, follows a redirect, a
 * long-running task or a progress endpoint to a download URL, and copies that URL to a local file,
 * optionally re-uploading a page PDF as an attachment. The exportData group of methods instead
 * appends CLI action lines (addSpace, addPermissions, addUser, addGroup) to one shared
 * StringBuilder. The request helpers keep state, so parameters, request type and post data are set
 * before each makeRequest, and the response data is read straight after it.
 */
package com.galdalin.confluence.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteDisallowedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.objects.ContentIdentifier;
import com.galdalin.confluence.cli.objects.RemoteComment;
import com.galdalin.confluence.cli.objects.RemoteContent;
import com.galdalin.confluence.cli.objects.RemoteGroup;
import com.galdalin.confluence.cli.objects.RemoteLongTask;
import com.galdalin.confluence.cli.objects.RemotePage;
import com.galdalin.confluence.cli.objects.RemotePageHistory;
import com.galdalin.confluence.cli.objects.RemoteSpace;
import com.galdalin.confluence.cli.objects.RemoteUser;
import com.galdalin.confluence.cli.objects.SpacePermissionItem;
import com.galdalin.confluence.cli.objects.SpacePermissionsNew;
import com.galdalin.confluence.cli.objects.UserGroupEntity;
import com.galdalin.confluence.cli.requesthelpers.PseudoRequestHelper;
import com.galdalin.confluence.cli.requesthelpers.RpcRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

import static com.galdalin.common.cli.utils.CliUtils.concatenateUrlSegments;
import static com.galdalin.common.cli.utils.CliUtils.copyUrlToFile;
import static com.galdalin.common.cli.utils.CliUtils.doubleQuoteString;
import static com.galdalin.common.cli.utils.CliUtils.isWindows;
import static com.galdalin.common.cli.utils.CliUtils.quoteString;
import static com.galdalin.common.cli.utils.CliUtils.sleep;
import static com.galdalin.common.cli.utils.ExportUtils.getHeaderString;
import static com.galdalin.common.cli.utils.FileUtilities.deleteNoExceptions;
import static com.galdalin.common.cli.utils.FileUtilities.getFile;
import static com.galdalin.common.cli.utils.JsonUtils.getString;
import static com.galdalin.common.cli.utils.JsonUtils.getStringOrNull;

@SuppressWarnings({"unchecked", "ReuseOfLocalVariable"})
public class ExportHelper extends ConfluenceHelper
{
    // Group 1 captures the value of the content attribute on the element named ajs-taskId in an
    // HTML response, which getLongRunningTaskId returns as the task id.
    protected String LONG_RUNNING_TASK_REGEX = "name=\"ajs-taskId\"[^>]*content=\"([^\"]*)\">";
    // Fallback pattern used when the first finds nothing: it captures the content value of the
    // ajs-pollURI element, and it requires a space before the content attribute.
    protected String LONG_RUNNING_TASK2_REGEX = "name=\"ajs-pollURI\"[^>]* content=\"([^\"]*)\">";
    // Context path removed from task-returned links before they are joined with
    // client.getServer(); String.replace removes every occurrence, not only a leading one.
    protected String WIKI_CONTEXT = "/wiki";

        // 15 seconds * 120 = 30 minutes
    protected static final int DELAY_MILLISECONDS = 15000;
    // Bounds the retry loop in exportSpaceWithUi, which sleeps DELAY_MILLISECONDS between
    // attempts.
    protected static final int LOOP_COUNT = 120;

    // Formats accepted for space export; the name is sent to the server as "TYPE_" plus the
    // constant name, for example TYPE_XML.
    public enum ExportType
    {
        XML(false),
        HTML (false),
        PDF (false),
        CSV (true)
        ;

        /**
         * When true the type is offered only to cloud clients, and fromString rejects it for
         * others.
         */
        private final boolean cloudOnly;
        /**
         * Returned by fromString for blank input, so an omitted export type means XML.
         */
        private static final ExportType DEFAULT = XML;

        ExportType(boolean cloudOnly)
        {
            this.cloudOnly = cloudOnly;
        }

        public boolean isCloudOnly()
        {
            return cloudOnly;
        }

        /**
         * Matches case-insensitively against only the types valid for the platform. For example
         * "csv" with isCloud false finds nothing, because CSV is filtered out, and the exception
         * lists "XML, HTML, PDF"; with isCloud true the same text returns CSV.
         */
        public static ExportType fromString(String text, boolean isCloud) throws ParameterClientException
        {
            if (StringUtils.isBlank(text))
                return DEFAULT;

            // The filtered list serves both the lookup and the error message, so the message shows
            // only the values the caller could have used.
            final List<ExportType> validValues = Arrays.stream(ExportType.values()).filter(v -> isCloud || !v.isCloudOnly()).collect(Collectors.toList());
            final Optional<ExportType> found = validValues.stream().filter(v -> v.name().equalsIgnoreCase(text)).findAny();

            if (found.isEmpty())
            {
                final String validStrings = validValues.stream().map(Objects::toString).collect(Collectors.joining(", "));
                final String suffix = isCloud ? "for cloud " : "";
                throw new ParameterClientException(String.format("Invalid export type %s. Valid types %sare %s.", quoteString(text), suffix, validStrings));
            }

            return found.get();
        }
    }

    public ExportHelper(ConfluenceClient client)
    {
        super(client);
    }

    // Entry point for page export. It resolves the target file (the special name "@default" picks
    // a location automatically), gathers children or descendants for tree exports, and picks the
    // page that receives attachments. It then exports the root page followed by each listed page
    // through the six-argument overload. A single export returns that overload's message; a tree
    // export prints each message and returns a count.
    public String exportPage(final RemoteContent page, File file, final boolean doDescendents, final boolean doChildren)
            throws ClientException, RemoteRestException
    {
        // "@default" is compared case-insensitively against the last path element only, so
        // "out/@default" keeps "out" as its parent directory.
        final boolean isDefault = ("@default".equalsIgnoreCase(file.getName()));
        final boolean doAttachment = client.hasOption("addAttachment");
        List<RemotePage> list = null;
        File tempFile = null;

        try
        {
            if (page.isPage())
            {
                if (doDescendents || doChildren)
                {
                    // For tree exports "@default" becomes its parent directory, or the current
                    // directory when it has no parent, because several PDFs need a directory to
                    // land in.
                    if (isDefault)
                        file = file.getParent() == null ? new File(".") : getFile(file.getParent());

                    if (!file.isDirectory())
                        throw new ClientException("File must be a directory when requesting multiple page export.");

                    // The root page is not in this list; it is exported separately at the call
                    // below, which is why the summary adds one to the list size.
                    list = client.getPageHelper().appendDescendentList(new ArrayList<>(), page.getId(), doDescendents, 0);
                }
                else
                {
                    if (isDefault)
                    {
                        if (doAttachment)
                        {
                            try
                            {
                                // With "@default" and addAttachment, the PDF only needs to exist
                                // until it is uploaded, so it goes to a temp file that the finally
                                // block deletes.
                                tempFile = File.createTempFile("attachment", ".pdf");
                                tempFile.deleteOnExit();
                                file = tempFile;
                            }
                            catch (IOException e)
                            {
                                throw new ClientException("Unable to create a temporary file to addAttachment. Avoid using this option.");
                            }
                        }
                        else
                        {
                            // Otherwise the default name is the page title (plus posting date for
                            // blogs) with ".pdf", placed in the parent directory; a null parent
                            // makes File resolve the name against the current directory.
                            file = new File(file.getParent(), getDefaultAttachmentName(page));
                        }
                    }
                }
            }

            RemoteContent attachmentPage = page;

            // newSpace or newTitle sends attachments to an existing page on the target client;
            // whichever of the two is blank is filled from the source page's space key or title.
            if (client.getFlag("newSpace") || client.getFlag("newTitle"))
            {
                String attachmentSpace = client.getString("newSpace");
                String attachmentTitle = client.getString("newTitle");

                if (StringUtils.isBlank(attachmentSpace))
                    attachmentSpace = page.getSpace().getKey();

                if (StringUtils.isBlank(attachmentTitle))
                    attachmentTitle = page.getTitle();

                final ContentIdentifier cid = new ContentIdentifier(attachmentSpace, attachmentTitle);
                attachmentPage = client.getClientForTarget().getPageHelper().getExistingPage(cid);
            }

            // The root page is exported first, allowing one retry after a 403, whether or not a
            // tree was requested.
            String message = exportPage(page, file, true, attachmentPage, doAttachment, isDefault);

            // In tree mode each page's message is printed as it completes, and the method returns
            // a summary instead of a single message.
            if (list != null)
                client.getOut().println(message);

            if (list == null)
                return message;

            for (RemotePage entry : list)
                client.getOut().println(exportPage(entry, file, true, attachmentPage, doAttachment, isDefault));

            // Example: a page with three descendants gives list.size() of 3 and returns "4 pages
            // exported", with a suffix that depends on whether attachments were added to the
            // default location or alongside local files.
            return Integer.toString(list.size() + 1) + " pages exported" + (doAttachment ? isDefault ? " to attachments." : " and attachments added." : ".");
        }
        finally
        {
            // Runs on success and on exceptions, so the temporary PDF never outlives the call.
            deleteNoExceptions(tempFile);
        }
    }

    // Exports one page to a PDF and, when doAttachment is set, uploads that PDF to attachmentPage
    // on the target client using the comment, minor, labels and encoding options. The returned
    // message starts with "Blog" instead of "Page" for blog posts.
    public String exportPage(final RemoteContent page, final File file, final boolean doRetryOn403, final RemoteContent attachmentPage, boolean doAttachment, boolean isDefault)
            throws ClientException, RemoteRestException
    {
        String message = exportPage(page, file, doRetryOn403);

        if (doAttachment)
        {
            final String defaultAttachmentName = getDefaultAttachmentName(page);
            // When file is a directory, the PDF is looked up there under the default attachment
            // name, which uses the same title-plus-posting-date scheme as the export's own file
            // name.
            final String attachmentFileName = file.isDirectory() ? new File(file, defaultAttachmentName).getAbsolutePath() : file.getAbsolutePath();
            // A user-supplied, non-directory file name is kept as the attachment name; "@default"
            // and directory targets use the generated default name.
            final String attachmentName = !isDefault && !file.isDirectory() ? file.getName() : defaultAttachmentName;
            final String attachmentMessage = client.getClientForTarget().getAttachmentHelper().addAttachment(attachmentPage, attachmentName, "", client.getString("comment"),
                    client.getFlag("minor"), attachmentFileName, "", client.getLabelsParameter(), client.getString("encoding"));

            client.getOut().println(attachmentMessage);

            if (isDefault)
                message = "Page exported to attachment " + quoteString(defaultAttachmentName) + ".";
        }

        // replaceFirst anchors on "^Page", so only messages that begin with "Page" are changed,
        // such as the attachment message set just above.
        if (page.isBlog())
            message = message.replaceFirst("^Page", "Blog");

        return message;
    }

    // Example: a page titled "Plan" gives "Plan.pdf"; a blog post titled "News" gives "News", a
    // space, the posting date formatted by the client's date helper, and ".pdf".
    protected String getDefaultAttachmentName(RemoteContent page) throws ClientException
    {
        return page.getTitle() + (page.isBlog() ? " " + page.getPostingDate(client.getDateFormatHelper()) : "") + ".pdf";
    }

    // Triggers the flying-PDF export action for one page and works out the download URL in one of
    // two ways. Either the action redirected straight to a download path, or its HTML names a
    // long-running task whose result holds the link. The file is then copied into inFile (a
    // directory, or a file name) under a title-based name. A 403 on download is retried once with
    // the other copy overload; if that also fails, the whole export runs again without retry.
    public String exportPage(final RemoteContent page, final File inFile, final boolean doRetryOn403)
            throws ClientException, RemoteRestException
    {
        final Map<String, String> parameters = new HashMap<>();
        File file;

        // pageId selects the page to render; both entries are sent as request parameters on the
        // export action.
        parameters.put("pageId", Long.toString(page.getId()));
        parameters.put("unmatched-route", "true");

        final PseudoRequestHelper helper = client.getPseudoRequestHelper();
        // The download path differs by release: "/download/export" when
        // checkConfluenceRelease("7.19") is true, "/download/temp" otherwise. The response URL is
        // tested against it to tell whether the action redirected directly to the file.
        final String downloadPath = client.checkConfluenceRelease("7.19") ? "/download/export" : "/download/temp";

        try
        {
            helper.setParameters(parameters);
            helper.makeRequest("/spaces/flyingpdf/pdfpageexport.action");
        }
        catch (final RemoteDisallowedException exception)
        {
            // A disallowed response is tolerated when the final URL already points at the download
            // path, because the file can still be fetched; any other disallowed response is
            // rethrown.
            if (!helper.getResponseUrl().toString().contains(downloadPath))
                throw exception;
        }

        boolean useAuthentication = true;
        String url = helper.getResponseUrl().toString();

        if (client.getDebug())
            client.getOut().println("Response url: " + CliUtils.hidePassword(url));

        // No direct redirect to the file, so the response HTML is searched for a long-running task
        // that will produce the link.
        if (!url.contains(downloadPath))
        {
            final String saveUrl = url;
            // The URL is cleared so that any path that fails to find a link reaches the blank
            // check below; saveUrl keeps the original for the error message.
            url = null;

            final String taskId = getLongRunningTaskId(helper.getResponseData());

            if (StringUtils.isNotBlank(taskId))
            {
                if (client.getVerbose())
                    client.getOut().println("task id: " + taskId);

                try
                {
                    // waitForTask blocks until the task finishes. Its result carries the link
                    // either as an href inside the task message or as a "result" field in the task
                    // JSON.
                    final RemoteLongTask longTask = client.getSystemHelper().waitForTask(taskId);
                    String regex = "href=\"([^\"]*)\"";

                    if (longTask.getMessage() != null)
                    {
                        final Matcher matcher = Pattern.compile(regex).matcher(longTask.getMessage());

                        if (matcher.find())
                            url = concatenateUrlSegments(client.getServer(), matcher.group(1).replace("/wiki", ""));
                    }
                    else
                    {
                        String partialUrl = getStringOrNull(longTask.getJson(), "result");

                        if (partialUrl != null)
                        {
                            // The result path is appended to the server URL directly, and a
                            // doubled "/wiki/wiki" is collapsed for when both parts carry the
                            // context.
                            url = client.getServer() + partialUrl;
                            url = url.replace("/wiki/wiki", "/wiki");

                            if (client.getVerbose())
                                client.getOut().println("URL from task result: " + url);

                            // The response body of the result URL is itself the download URL, and
                            // that final download is made without authentication.
                            helper.makeUrlRequest(url);
                            url = helper.getResponseData();
                            useAuthentication = false;
                        }
                    }
                }
                catch (final RemoteRestException exception)
                {
                    // Task errors are only shown under debug; the blank-URL check below then turns
                    // them into a ClientException.
                    if (client.getDebug())
                        client.getOut().println("Unexpected exception getting task: " + exception.toString());
                }
            }

            if (StringUtils.isBlank(url))
            {
                if (client.isCloud())
                    throw new ClientException("Trouble finding download link. Use --debug for detail information.");

                throw new ClientException("An unknown error occurred trying to export page. Request did not result in a temporary download file as expected. URL: " + saveUrl);
            }
        }
        else
        {
            // Removes a trailing ";..." segment, or failing that a "?..." query, from the redirect
            // URL. For example ".../a.pdf;x?y" is cut at the semicolon. A separator at index 0 is
            // left in place because the check is index > 0.
            int index = url.indexOf(";");

            if (index < 0)
                index = url.indexOf("?");

            if (index > 0)
                url = url.substring(0, index);
        }

        String name = page.getTitle();

        if (page.isBlog())
            name += " " + page.getPostingDate(client.getDateFormatHelper());

        // Windows does not allow double quotes in file names, so they are swapped for single
        // quotes.
        if (isWindows())
            name = name.replace("\"", "'");

        try
        {
            // First attempt uses authentication unless the task result said otherwise; the true
            // first argument and "" extension are passed through to the copy utility.
            file = copyUrlToFile(true, client, url, inFile, name + ".pdf", "", useAuthentication);
        }
        catch (RemoteDisallowedException e)
        {
                // Retry a second time on a 403 error.
            if (!doRetryOn403)
                throw e;

            if (client.getVerbose())
                client.getOut().println("Permission exception trying to retrieve url data. Attempt a retry. Exception: " + e.getMessage());

            try
            {
                // Second attempt uses the shorter copy overload with the same URL and name.
                file = copyUrlToFile(client, url, inFile, name + ".pdf", "");
            }
            catch (RemoteDisallowedException e2)
            {
                // A second 403 restarts the whole export with doRetryOn403 false; the new attempt
                // requests a fresh export URL, and a 403 inside it is thrown instead of looping.
                return exportPage(page, inFile, false);
            }
        }

        return (page.isBlog() ? "Blog" : "Page") + " exported to " + quoteString(file.getAbsolutePath()) + ".";
    }

    // Exports a whole space. Server clients use RPC unless useUIApi is set; cloud clients and
    // useUIApi go through the web UI action and a long-running task. The resulting URL is
    // downloaded to file. For PDF exports whose parameters identify a page, only that page and its
    // descendants are included, and only on the UI path, since page is passed only there.
    public String exportSpace(String space, ExportType exportType, File file)
            throws RemoteRestException, ClientException
    {
        final boolean isPdf = exportType == ExportType.PDF;
        RemotePage page = null;

        if (isPdf)
        {
            ContentIdentifier cid = client.getContentIdentifierFromParameters();

            if (cid.representsPage())
                page = client.getPageHelper().getPage(client.getContentIdentifierFromParameters(), false, true);
        }

        String url = !client.isCloud() && !client.hasOption("useUIApi") ?
                isPdf ? client.getRpcRequestHelper().exportSpaceServerPdf(space) : exportSpaceServer(space, exportType) :
                exportSpaceWithUi(space, exportType, page);

        // PDF output is binary, so no text encoding is passed; other formats use the encoding
        // option.
        String encoding = isPdf ? "" : client.getString("encoding");

        if (client.getVerbose())
            client.getOut().println("Export URL: " + url);

        File outFile = copyUrlToFile(client, url, file, null, encoding);

        String message = "Space exported with URL " + url + " and copied to file " + outFile.getPath() + ".";

        if (client.isCloud() && (outFile.length() < 2500))
        {
                // A small downloaded file may just contain a URL to the data.
            try (BufferedReader reader = new BufferedReader(new FileReader(outFile)))
            {
                String line = reader.readLine();

                if (line != null && line.startsWith("https://"))
                {
                    outFile = copyUrlToFile(true, client, line, file, null, encoding, false);
                    message += " Note the URL references a file that contains a URL to the data.";
                }
            }
            catch (IOException e)
            {
                if (client.getVerbose())
                    client.getOut().println("Ignore exception getting secondary file: " + e.toString());
            }
        }

        return message;
    }

    // Asks the server over RPC to export a space in the given format and returns the download URL.
    // If the server refuses because of restricted pages, it retries with the boolean argument set
    // to false and prints a notice that restricted pages were left out.
    public String exportSpaceServer(String space, ExportType exportType)
            throws ClientException, RemoteRestException
    {
        String url;

        try
        {
            url = client.getRpcRequestHelper().exportSpace(space, "TYPE_" + exportType, true);
        }
        catch (final RemoteRestException exception)
        {
                // The space may have restricted pages. Try one more time
                // telling Confluence to ignore restricted pages.
            if (!exception.toString().contains("restricted pages"))
                throw exception;

            url = client.getRpcRequestHelper().exportSpace(space, "TYPE_" + exportType, false);
            client.getOut().println("Some restricted pages were not included in this export because user did not have enough permission.");
        }

            // Replace problem characters in the returned URL.
        url = url.replace('\\', '/').replace(" ", "%20");

        // The server can return an error text in place of a URL; spotting the exception name turns
        // it into a ClientException rather than a failed download.
        if (url.contains("ImportExportException"))
            throw new ClientException("Server returned incorrect URL data: " + url);

        return url;
    }

    // Retries the UI export while the server reports that another export is "Already running",
    // sleeping between attempts. It prints one progress line that grows by a dot per wait and
    // gives up after LOOP_COUNT attempts. Any other RemoteRestException propagates at once.
    public String exportSpaceWithUi(String space, ExportType exportType, RemotePage page)
            throws ClientException, RemoteRestException
    {
        for (int i = 0; i < LOOP_COUNT; i++)
        {
            try
            {
                return exportSpaceWithUiInternal(space, exportType, page);
            }
            catch (RemoteRestException e)
            {
                    // Wait and retry when another export is already running.
                if (!StringUtils.startsWith(e.getMessage(), "Already running"))
                    throw e;

                client.getOut().print(i > 0 ? "." : "Waiting for another export task to finish .");
                sleep(DELAY_MILLISECONDS);
            }
        }

        throw new ClientException("Timeout waiting for other export tasks to finish.");
    }

    // Posts the space export form (the flying-PDF action for PDF, the general export action
    // otherwise) and returns the download URL produced by the resulting long-running task. The
    // space key comes from the resolved RemoteSpace, so the caller may pass any space reference
    // that getRemoteSpace accepts.
    public String exportSpaceWithUiInternal(String space, ExportType exportType, RemotePage page)
            throws ClientException, RemoteRestException
    {
        final RemoteSpace remoteSpace = client.getSpaceHelper().getRemoteSpace(space, true);
        final Map<String, String> parameters = new HashMap<>();
        Map<String, Collection<String>> arrayParameters = null;
        final String contentOption = client.getOptionValue("exportContentOption");
        final long start = System.currentTimeMillis();
        final String request;

        if (exportType == ExportType.PDF)
        {
            request = "/spaces/flyingpdf/doflyingpdf.action?key=" + remoteSpace.getKey();
            parameters.put("addPageNumbers", client.hasOption("addPageNumbers") ? "true" : "false");
            // PDF content defaults to "visible" when exportContentOption is not given.
            parameters.put("contentOption", contentOption == null ? "visible" : contentOption);

            if (page != null)
                arrayParameters = getArrayParameters(page);
        }
        else
        {
            request = "/spaces/doexportspace.action?key=" + remoteSpace.getKey();
            parameters.put("exportType", "TYPE_" + exportType);
            parameters.put("includeComments", "true");
            // Without exportContentOption, XML exports default to "all" and other formats to
            // "visibleOnly".
            parameters.put("contentOption", contentOption == null ? (exportType == ExportType.XML
                    ? "all" : "visibleOnly") : contentOption);
            // Requests an asynchronous export so the response names a long-running task instead of
            // blocking until the file is ready.
            parameters.put("synchronous", "false");
        }

        parameters.put("confirm", "Export");

        // A fresh helper is built here, so the POST and form settings apply only to this request
        // and not to the client's shared helper.
        PseudoRequestHelper helper = new PseudoRequestHelper(client);

        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setContentType(DefaultRequestHelper.RequestContentType.FORM_URL_ENCODED);
        helper.setParameters(parameters);

        if (arrayParameters != null)
            helper.setPostData(CliUtils.generateParameterStringFromCollection(arrayParameters));

        helper.makeRequest(request);

        if (client.getVerbose())
            client.getOut().println("Export request time (milliseconds): " + (System.currentTimeMillis() - start));

        // Error messages embedded in the returned page are collected and printed before the
        // permission check and task lookup.
        helper.addAuiErrorMessages(helper.getResponseData());
        helper.printErrorMessages(true);

        // A "Not Permitted" page has no task id, so it is reported directly instead of as a
        // missing download link.
        if (helper.getResponseData().contains("<title>Not Permitted"))
            throw new ClientException("Confluence reported 'Not Permitted' on the request.");

        final String taskId = getLongRunningTaskId(helper.getResponseData());

        return getUrlFromTaskCloud(taskId);
    }

    // Builds the two id lists for a subtree PDF export. contentToBeExported holds the page and
    // every descendant; contentToBeExcluded holds every other page of the space found by a CQL
    // space query. Example: a space of 10 pages with a 3-page subtree yields 3 included ids and 7
    // excluded ids.
    protected Map<String, Collection<String>> getArrayParameters(RemotePage page)
            throws ClientException, RemoteRestException
    {
        final String includeName = "contentToBeExported";
        final String excludeName = "contentToBeExcluded";
        final Map<String, Collection<String>> parameters = new HashMap<>();
        final List<Long> includeList = new ArrayList<>();
        Collection<String> list = new ArrayList<>();
        final List<RemotePage> includePageList = new ArrayList<>();

        includePageList.add(page);
        // The list already holds the root page, so the descendants are appended after it and the
        // root is included too.
        client.getPageHelper().appendDescendentList(includePageList, page.getId(), true, 0);

        for (RemotePage entry : includePageList)
        {
            includeList.add(entry.getId());
            list.add(entry.getIdString());
        }

        parameters.put("contentToBeExported", list);
        list = new ArrayList<>();
        final String cql = "space=" + CliUtils.quoteString(page.getSpace().getKey());
        // Fetches every page in the page's space, using the quoted key in CQL, from offset 0 with
        // no practical limit.
        final List<RemotePage> allPageList = client.getPageHelper().getPageList(cql, 0, Integer.MAX_VALUE, null, null);

        for (RemotePage entry : allPageList)
            if (!includeList.contains(entry.getId()))
                list.add(entry.getIdString());

        parameters.put("contentToBeExcluded", list);

        return parameters;
    }

    // Waits for a long-running task and extracts its download link in up to two attempts: the
    // standard task lookup first, then the cloud-specific one. An absolute href, or a JSON result
    // with a context, ends the search. A relative href is joined to the server URL but the second
    // attempt still runs and replaces it if it finds a link. A blank taskId or no link found ends
    // in a ClientException.
    protected String getUrlFromTaskCloud(String taskId)
            throws ClientException, RemoteRestException
    {
        String url = "";

        if (StringUtils.isNotBlank(taskId))
        {
            try
            {
                for (int i = 0; i< 2; i++)
                {
                    RemoteLongTask longTask = i == 0 ?
                            client.getSystemHelper().getTask(taskId) :
                            client.getSystemHelper().getTaskSpecialCloud(taskId);

                    longTask = client.getSystemHelper().waitForTask(longTask);

                    if (StringUtils.isNotBlank(longTask.getMessage()))
                    {
                            // In the returned data, the URL may be a relative or absolute URL.
                            // Group 2 of the matcher is set when the URL is absolute.
                        String regex = "href=\"((https?://)?[^\"]*)\"";
                        final Matcher matcher = Pattern.compile(regex).matcher(longTask.getMessage());

                        if (matcher.find())
                        {
                            if (matcher.group(2) != null)
                            {
                                url = matcher.group(1);
                                break;
                            }

                            url = concatenateUrlSegments(client.getServer(), matcher.group(1).replace(WIKI_CONTEXT, ""));
                        }
                    }
                    else if ((longTask.getJson() != null) && (longTask.getContext() != null))
                    {
                        // Without a message, the task context value is used as the download path,
                        // with the wiki context removed before joining.
                        url = concatenateUrlSegments(client.getServer(), longTask.getContext().replace(WIKI_CONTEXT, ""));
                        break;
                    }

                    if (client.getVerbose())
                        client.getOut().println("Trying alternative attempt to find download link URL");
                }
            }
            catch (final RemoteRestException exception)
            {
                // A lookup failure ends both attempts; any URL found by the first attempt is still
                // used.
                if (client.getVerbose())
                    client.getOut().println("Unexpected exception getting task: " + exception.toString());
            }
        }

        if (StringUtils.isBlank(url))
            throw new ClientException("Trouble finding download link. Use --debug for detail information.");

        return url;
    }

    @SuppressWarnings("RedundantThrows")
    public String exportSite(String file, boolean exportAttachments)
            throws RemoteRestException, ClientException
    {
        // Dispatches on platform: cloud uses the backup manager REST API and polls for progress,
        // while server uses the RPC site export.
        return client.isCloud() ? exportSiteCloud(file, exportAttachments) : exportSiteServer(file, exportAttachments);
    }

    // Runs the RPC site export, which returns either a download URL or a message. A result
    // containing a space is treated as a message: an error if it mentions "not export", otherwise
    // a notice that the export could not be downloaded, returned unchanged. Elapsed time uses
    // integer division, so for example 119999 ms reports 1 minute.
    public String exportSiteServer(String file, boolean exportAttachments)
            throws ClientException, RemoteRestException
    {
        final long startTime = System.currentTimeMillis();
        String urlString = client.getRpcRequestHelper().exportSite(exportAttachments);

        if (client.getVerbose())
            client.getOut().println("urlString: " + urlString);

        if (urlString.contains(" "))
        {
            if (urlString.contains("not export"))
                throw new ClientException("Error reported from remote server: " + urlString);

            client.getOut().println("Export could not be downloaded due to https://jira.atlassian.com/browse/CONF-24363");
            return urlString;
        }

            // Replace backslashes in the returned URL.
        urlString = urlString.replace('\\', '/');

        // The file argument is resolved through getFile and the download uses the encoding option.
        final File outFile = copyUrlToFile(client, urlString, getFile(file), null, client.getString("encoding"));
        final String elapsedString = " with elapsed time: " + (System.currentTimeMillis() - startTime) / 60000 + " minutes";

        return "Site exported with url: " + urlString + " to file: " + outFile.getPath() + elapsedString;
    }

    // Starts a cloud backup with POST runbackup and polls getprogress every 15 seconds. It
    // finishes when the progress JSON names a fileName, and downloads the file too when a local
    // file is given. 24 * 4 * 60 gives 5760 polls, about 24 hours at 15 seconds each. An error
    // status or timeout raises a ClientException.
    protected String exportSiteCloud(String file, boolean exportAttachments)
            throws ClientException, RemoteRestException
    {
        final boolean exportForServer = client.hasOption("exportForServer");
        final JSONObject json = new JSONObject();

            // The API takes string boolean values.
        json.put("cbAttachments", exportAttachments ? "true" : "false");
        // exportToCloud is "true" unless exportForServer is set, which asks for a backup meant for
        // a server import.
        json.put("exportToCloud", !exportForServer ? "true" : "false");

        final PseudoRequestHelper helper = client.getPseudoRequestHelper();

        try
        {
            helper.setRequestType(DefaultRequestHelper.RequestType.POST);
            helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
            helper.setPostData(json);
            helper.makeRequest("/rest/obm/1.0/runbackup");
        }
        catch (RemoteRestException exception)
        {
                // If the response data is not blank, throw a better exception that
                // has the response data in the message.
            if (StringUtils.isNotBlank(helper.getResponseData()))
                throw new RemoteRestException(helper.getResponseData());

            throw exception;
        }

        boolean done = false;

        int sleepTime = 15000;
        int maxLoopCount = 24 * 4 * 60;
        int loopCount = 0;
        String result = "Backup failed. Reason unknown. Use --debug to help determine the cause.";

        helper.setRequestType(DefaultRequestHelper.RequestType.GET);
        // The cast selects the String overload, clearing the JSON body left from the POST so the
        // GET polls carry no data.
        helper.setPostData((String) null);

        while (!done)
        {
            helper.makeRequest( "/rest/obm/1.0/getprogress");
            final JSONObject progressJson = helper.getResponseJsonOrNull();

            // A response that is not JSON counts against the same timeout as a normal poll.
            if (progressJson == null)
            {
                if (loopCount++ > maxLoopCount)
                    throw new ClientException("Timeout waiting for export to complete.");

                sleep(sleepTime);
                continue;
            }

            if (client.getVerbose())
                client.getOut().println("response: " + progressJson);

            final String fileName = getString(progressJson, "fileName");

            if (StringUtils.isNotBlank(fileName))
            {
                client.getOut().println(getStatusMessage(progressJson));
                // The download URL is the server URL without a trailing slash, then "/download/",
                // then the backup file name.
                final String url = StringUtils.removeEnd(client.getServer(), "/") + "/download/" + getString(progressJson, "fileName");

                result = "Site export " + (exportAttachments ? "with attachments " : "") + "available for a limited time from the Backup Manager screen or from this url: " + url + ".";

                // Without a file name the URL message is the result; with one, the message is
                // printed, the backup is copied under its server-side file name, and the result
                // reports the local path.
                if (StringUtils.isNotBlank(file))
                {
                    client.getOut().println(result);

                    final File inFile = getFile(file);
                    final File outFile = copyUrlToFile(client, url, inFile, fileName, "");

                    result = "Site export copied to file " + quoteString(outFile.getPath()) + ".";
                }

                done = true;
            }

            if (!done)
            {
                // Only statuses containing "error" or "Error" fail the export; other statuses keep
                // the loop going.
                final String currentStatus = getString(progressJson, "currentStatus");

                if ((currentStatus != null) && (currentStatus.contains("error") || currentStatus.contains("Error")))
                    throw new ClientException("Server reported an error: " + currentStatus + ". " + (exportAttachments ? "Try without exporting attachment data." : ""));

                    // Show the status message, which may describe an error.
                final String statusMessage = getString(progressJson, "status");

                if (StringUtils.isNotBlank(statusMessage))
                    client.getOut().println(statusMessage);

                if (loopCount++ > maxLoopCount)
                    throw new ClientException("Timeout waiting for export to complete.");

                client.getOut().println(getStatusMessage(progressJson));
                sleep(sleepTime);
            }
        }

        return result;
    }

    // Formats one progress line as the alternativePercentage value, then ". Status: " and the
    // currentStatus value.
    protected String getStatusMessage(JSONObject progressJson)
    {
        final String progress = getString(progressJson, "alternativePercentage");
        final String status = getString(progressJson, "currentStatus");

        return progress + ". Status: " + status;
    }

    // Starts a restore of a file already on the server. It needs a web sudo login, then posts the
    // restore form to the target client and reads the task id from the response. Unless noWait is
    // set, it waits for that task. Failures while waiting are only shown under debug, and the
    // returned message then points to the task status endpoint and the server logs.
    public String restoreExport(String file, boolean noIndex)
            throws ClientException, RemoteRestException
    {
        final Map<String, String> parameters = new HashMap<>();

        parameters.put("localFileName", file);
        parameters.put("edit", "Import");
        // noIndex turns off both index-building flags, so the restored content is not indexed.
        parameters.put("buildIndexLocalFileRestore", noIndex ? "false" : "true");
        parameters.put("buildIndex", noIndex ? "false" : "true");

        client.getAuthenticationHelper().webSudoLogin(true);

        DefaultRequestHelper helper = client.getClientForTarget().getPseudoRequestHelper();

        helper.setContentType(DefaultRequestHelper.RequestContentType.URL_ENCODED);
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setParameters(parameters);
        helper.makeRequest("/admin/restore-local-file.action");

        final String taskId = getLongRunningTaskId(helper.getResponseData());

        try
        {
            // A fresh target helper is used so the GET status request does not inherit the POST
            // type and form parameters set above.
            helper = client.getClientForTarget().getPseudoRequestHelper();
            helper.makeRequest("/longrunningtaskxml.action?taskId=" + taskId);
        }
        catch (RemoteRestException exception)
        {
            if (client.getVerbose())
                client.getOut().println("Ignore exception with first status attempt: " + exception.getMessage());
        }

        final String messageFirst = "Restore has been started with taskId " + taskId + ". Task status can be checked at "
                + client.getServer() + "/rest/api/latest/longtask/" + taskId + ".";
        String message = messageFirst + ". Also, check your server logs for error feedback.";

        client.getServer();

        // Waiting needs a task id; without one, or with noWait, the message telling how to check
        // status is returned at once.
        if (StringUtils.isNotBlank(taskId) && !client.hasOption("noWait"))
        {
            try
            {
                client.getOut().println(messageFirst);
                client.getSystemHelper().waitForTask(taskId);

                message = "Restore completed.";
            }
            catch (RemoteRestException e)
            {
                if (client.getDebug())
                    client.getOut().println("Unexpected exception getting task progress: " + e.toString());
            }
        }

        else if (client.getDebug())
            client.getOut().println("response: " + helper.getResponseData());

        return message;
    }

    // Builds a CLI script that recreates data. exportType is a comma-separated list, for example
    // "space, users," gives {"space", "users"}, and is matched case-insensitively. Blank entries
    // are dropped, duplicates collapse in the set, and an empty list means SPACE. Sections follow
    // HashSet iteration order, not input order. An unsupported type throws, so no partial script
    // is returned.
    public String exportData()
            throws ClientException, RemoteRestException
    {
        final Set<String> exportTypes = new HashSet<>();

        for (String string : client.getString("exportType").split(","))
            exportTypes.add(string.trim());

        exportTypes.remove("");

        if (exportTypes.size() == 0)
            exportTypes.add("SPACE");

        StringBuilder builder = new StringBuilder();

        builder.append(getHeaderString(client)).append('\n');

        for (String exportType : exportTypes)
        {
            if (exportType.equalsIgnoreCase("SPACE"))
                exportSpaceData(builder);

            else if (exportType.equalsIgnoreCase("PARTICIPANTS"))
                exportParticipantData(builder);

            else if (exportType.equalsIgnoreCase("USERS"))
                exportUserData(builder);

            else if (exportType.equalsIgnoreCase("GROUPS"))
                exportGroupData(builder);

            else
                throw new ParameterClientException(exportType + " is not supported as an export type for export data.");
        }

        return client.standardFinishNew("Data exported", builder);
    }

    // Appends an addSpace line with the space's actual key, name and description, then one
    // addPermissions line for each user or group that holds at least one permission. The "# Space
    // permissions" header is written only before the first such line.
    public void exportSpaceData(StringBuilder builder)
            throws ClientException, RemoteRestException
    {
        String space = client.getRequiredString("space");
        final RemoteSpace remoteSpace = client.getSpaceHelper().getRemoteSpace(space);

        // Replaces the user's input with the key from the server, so every generated line uses the
        // same key.
        space = remoteSpace.getKey();

        final String spaceString = " --space " + space;

            // Add space entry
        builder.append('\n');
        builder.append("# Add space");
        builder.append('\n');
        builder.append("-a addSpace").append(spaceString).append(" --name ").append(doubleQuoteString(remoteSpace.getName())).append(" --description ").append(doubleQuoteString(remoteSpace.getDescription()));
        builder.append('\n');

        final List<SpacePermissionsNew> list = client.getSpacePermissionHelper().getSpacePermissionList(space);
        boolean doHeader = true;

        for (SpacePermissionsNew entry : list)
        {
            final StringBuilder permissionBuilder = new StringBuilder();
            boolean found = false;
            String separator = "";

            for (Map.Entry<SpacePermissionsNew.Entry, SpacePermissionItem> element : entry.getPermissions().entrySet())
            {
                // Entries with a null key are skipped; the granted keys are joined with commas and
                // upper-cased on output.
                if ((element.getKey() != null) && element.getValue().hasPermission())
                {
                    permissionBuilder.append(separator).append(element.getKey());
                    separator = ",";
                    found = true;
                }
            }

            if (found)
            {
                if (doHeader)
                {
                    builder.append('\n');
                    builder.append("# Space permissions");
                    builder.append('\n');
                    doHeader = false;
                }

                // Group entities produce "--group"; every other entity type produces "--userId".
                builder.append("-a addPermissions").append(spaceString).append(" --").append(entry.getEntity().getType().equals(UserGroupEntity.Type.GROUP) ? "group" : "userId").append(" ").append(doubleQuoteString(entry.getEntity().getName()));
                builder.append(" --permissions ").append(permissionBuilder.toString().toUpperCase());

                if (client.hasOption("includeContinue"))
                    builder.append(" --continue");

                builder.append('\n');
            }
        }
    }

    // Collects each user who created or modified a page in the space, appears in a page's history,
    // or created or modified a comment on it. The set removes duplicates, and blank ids are
    // skipped when the user lines are written.
    protected void exportParticipantData(StringBuilder builder)
            throws ClientException, RemoteRestException
    {
        final Set<String> participants = new HashSet<>();
        final RpcRequestHelper helper = client.getRpcRequestHelper();

        // Walks every page of the space from 1 up to Integer.MAX_VALUE, with history and comments
        // fetched per page, so the cost grows with page count.
        for (RemotePage page : client.getPageHelper().getSortedPageList(null, new ContentIdentifier(client.getRequiredString("space"), null), null, null, 1, Integer.MAX_VALUE, null, null))
        {
            participants.add(page.getCreatorAsString());
            participants.add(page.getModifierAsString());

            for (RemotePageHistory entry : helper.getPageHistoryList(page))
                participants.add(entry.getModifier());

            for (RemoteComment comment : client.getCommentHelper().getCommentList(page, Integer.MAX_VALUE, null))
            {
                participants.add(comment.getCreatorAsString());
                participants.add(comment.getModifierAsString());
            }
        }

        if (participants.size() > 0)
        {
            builder.append('\n');
            builder.append("# Participants").append('\n');

            for (String user : participants)
                appendCreateUser(user, builder);
        }
    }

    // Writes an addUser line for each user returned by the user query, filtered by the group,
    // limit and regex options.
    protected void exportUserData(StringBuilder builder)
            throws ClientException, RemoteRestException
    {
        final String group = client.getStringOrNull("group");
        final List<RemoteUser> list = client.getUserHelper().getUserListInternal(false, true, group, client.getInteger("limit"), client.getRegexPattern());

        builder.append('\n');
        builder.append("# Users").append('\n');

        for (RemoteUser entry : list)
        {
            appendCreateUser(entry, builder);
            builder.append('\n');
        }
    }

    // Resolves a user id before writing it; an id the server does not know becomes a "# ... not
    // defined." comment line instead of an addUser action.
    protected void appendCreateUser(String userId, StringBuilder builder)
            throws ClientException, RemoteRestException
    {
        if (StringUtils.isNotBlank(userId))
        {
            final RemoteUser user = client.getUserHelper().getUserInternal(userId, false, false);

            if (user == null)
                builder.append("# " + userId + " not defined.").append('\n');

            else
                appendCreateUser(user, builder);
        }
    }

    // Writes one addUser action without a trailing newline; callers add it. The email is written
    // only when non-blank. With includeGroups and at least one group, the user's groups are joined
    // into one --group value with --autoGroup.
    protected void appendCreateUser(RemoteUser user, StringBuilder builder)
            throws ClientException, RemoteRestException
    {
        builder.append("-a addUser");
        builder.append(" --userId ").append(doubleQuoteString(user.getName()));
        builder.append(" --userFullName ").append(doubleQuoteString(user.getDisplayName()));
        final String email = user.getEmail();

        if (StringUtils.isNotBlank(email))
            builder.append(" --userEmail ").append(doubleQuoteString(email));

        if (client.hasOption("includeGroups"))
        {
            final List<RemoteGroup> list = client.getUserHelper().getGroupListInternal(user, Integer.MAX_VALUE, null);

            if (list.size() > 0)
            {
                builder.append(" --group ").append(doubleQuoteString(RemoteGroup.getGroupListAsString(list)));
                builder.append(" --autoGroup");
            }
        }

        if (client.hasOption("includeContinue"))
            builder.append(" --continue");
    }

    // Writes an addGroup line for each group on the server, adding --preserveCase when that flag
    // is set.
    protected void exportGroupData(StringBuilder builder)
            throws ClientException, RemoteRestException
    {
        final boolean preserveCase = client.getFlag("preserveCase");
        List<RemoteGroup> list = client.getUserHelper().getGroupListInternal(null, Integer.MAX_VALUE, null);

        builder.append('\n');
        builder.append("# Groups").append('\n');

        for (RemoteGroup entry : list)
        {
            appendCreateGroup(entry.getName(), preserveCase, builder);
            builder.append('\n');
        }
    }

    // Blank group names produce nothing, although the caller still appends a newline after each
    // call.
    protected void appendCreateGroup(String group, boolean preserveCase, StringBuilder builder)
            throws ClientException, RemoteRestException
    {
        if (StringUtils.isNotBlank(group))
        {
            builder.append("-a addGroup");
            builder.append(" --group ").append(doubleQuoteString(group));

            if (preserveCase)
                builder.append(" --preserveCase");

            if (client.hasOption("includeContinue"))
                builder.append(" --continue");
        }
    }

    // Returns the task id from the first pattern if it matches, else from the ajs-pollURI pattern,
    // else null. Callers check for blank, and restoreExport uses the id in its requests as given.
    protected String getLongRunningTaskId(String data)
    {
        Matcher matcher;
        String taskId = null;

        matcher = Pattern.compile(LONG_RUNNING_TASK_REGEX).matcher(data);

        if (matcher.find())
            taskId = matcher.group(1);

        else
        {
                // Retry with the alternative regex.
            matcher = Pattern.compile(LONG_RUNNING_TASK2_REGEX).matcher(data);

            if (matcher.find())
                taskId = matcher.group(1);
        }

        if (client.getVerbose())
            client.getOut().println("Long running task: " + taskId);

        return taskId;
    }
}
