/*
 * Copies blog posts to another space or target, lists blogs as CSV sorted newest first, and runs a
 * tracked action over the same sorted list. The public copy entry resolves the source and fills in
 * a missing target space or title from it. It then delegates to the content overload and records
 * blogId and blogUrl in the client's replace map. The content overload creates or replaces the
 * target, then copies attachments, comments, labels and properties in that order. Listing and
 * running share getSortedBlogList, which builds a query, fetches content, keeps only RemoteBlog
 * entries and sorts them.
 */
package com.galdalin.confluence.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.ClientUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.objects.ContentIdentifier;
import com.galdalin.confluence.cli.objects.CopyParameters;
import com.galdalin.confluence.cli.objects.RemoteBlog;
import com.galdalin.confluence.cli.objects.RemoteContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class BlogHelper extends ConfluenceHelper {
    public BlogHelper(ConfluenceClient client) {
        super(client);
    }

    public String copyBlog(ContentIdentifier cid, ContentIdentifier newCid,
            String commentPrefix, CopyParameters copyParameters) throws ClientException, RemoteRestException {
        RemoteContent blog = this.client.getPageHelper().getExistingPageOrBlog(cid);
        // A blank target space or title defaults to the source's, so copying with only a new space
        // keeps the title.
        if (StringUtils.isBlank(newCid.getSpace()))
            newCid.setRemoteSpace(blog.getSpace());
        if (StringUtils.isBlank(newCid.getTitle()))
            newCid.setTitle(blog.getTitle());

        RemoteContent newBlog = copyBlog(blog, newCid, commentPrefix, copyParameters);
        this.client.getReplaceMap().put("blogId", newBlog.getIdString());
        this.client.getReplaceMap().put("blogUrl", newBlog.getUrl());

        return getCopyBlogMessage(blog, newBlog);
    }

    public String getCopyBlogMessage(RemoteContent blog, RemoteContent newBlog) throws ClientException {
        return "Blog " + CliUtils.quoteString(blog.getTitle()) + " copied to " + CliUtils.quoteString(newBlog.getTitle()) +
                " in space " + newBlog.getSpace().getKey() + this.client.getContentHelper().getLabelsMessage() +
                this.client.getTargetMessageFragment() + ". Blog has id " + newBlog.getId() + ". Posting date was " +
                newBlog.getPostingDate(this.client.getDateFormatHelper()) + ".";
    }

    public RemoteContent copyBlog(RemoteContent blog, ContentIdentifier newCid,
            String commentPrefix, CopyParameters copyParameters) throws RemoteRestException, ClientException {
        RemoteContent newBlog = null;
        // The target lookup and store go through the target client, while find/replace and the
        // attachment, comment, label and property copies use this client.
        ConfluenceClient targetClient = this.client.getClientForTarget();

        if ("*".equals(newCid.getPostingDate())) {
            // A posting date of * means keep the source blog's posting date.
            newCid.setPostingDate(blog.getPostingDate());
        }

        boolean create = false;
        // A ClientException from the lookup is taken to mean the target does not exist, so the
        // blog is created rather than replaced.
        try {
            newBlog = targetClient.getContentHelper().getContent(newCid, true, true);
        }
        catch (ClientException e) {
            create = true;
        }

        if (!create && !copyParameters.replace())
            throw new ClientException("Target blog " + CliUtils.quoteString(newCid.getTitle()) + " in space " + newCid.getSpace() +
                " already exists. Specify --replace if you want to replace the blog.");

        // The new body is the augmented comment prefix followed by the source content after
        // find/replace; the source blog is passed as both content arguments of the prefix call.
        String newContent = this.client.getCommentHelper().getAugmentedPrefixText(
                commentPrefix, blog, blog, this.client.getDateFormatHelper()) + this.client.findReplace(blog.getContent());

        newBlog = targetClient.getPageHelper().storePage(newBlog, newCid, null, newContent,
                copyParameters.replace(), false, false);

        // Each follow-up copy runs in its own try so one failure does not stop the others;
        // failures are printed and flagged, and the error is thrown only at the end, after the
        // blog already exists on the target.
        boolean failed = false;

        if (copyParameters.copyAttachments())
            try {
                String message = this.client.getAttachmentHelper().copyAttachments(
                        blog, newBlog, copyParameters.copyLabels(), copyParameters.minor(), null);
                // Messages beginning with 0 are skipped, so a copy that moved nothing prints no
                // message.
                if (!copyParameters.quiet() && !message.startsWith("0"))
                    this.client.getOut().println(message);
            }
            catch (Exception e) {
                String message = e.getMessage();
                this.client.getOut().println("Error copying blog attachments. " +
                        (message == null ? e.toString() : message));
                failed = true;
            }

        if (copyParameters.copyComments())
            try {
                String message = this.client.getCommentHelper().copyComments(
                        blog, newBlog, this.client.getString("commentPrefix"), this.client.getDateFormatHelper());
                if (!copyParameters.quiet() && !message.startsWith("0"))
                    this.client.getOut().println(message);
            }
            catch (Exception e) {
                String message = e.getMessage();
                this.client.getOut().println("Error copying blog comments. " +
                        (message == null ? e.toString() : message));
                failed = true;
            }

        if (copyParameters.copyLabels())
            try {
                Integer count = this.client.getLabelHelper().copyLabelsInternal(blog, newBlog);
                if (!copyParameters.quiet() && count > 0) {
                    String message = count + " labels copied.";
                    this.client.getOut().println(message);
                }
            }
            catch (Exception e) {
                String message = e.getMessage();
                this.client.getOut().println("Error copying blog labels. " +
                        (message == null ? e.toString() : message));
                failed = true;
            }

        // Property copy is outside any try, so its exception escapes at once and the final failed
        // check is never reached.
        if (copyParameters.copyProperties())
            this.client.getContentHelper().copyEntityProperties(blog, newBlog, copyParameters.quiet());

        if (failed)
            throw new ClientException("Errors occurred after blog was copied. See detailed messages above.");

        return newBlog;
    }

    public String getBlogList(String space,
            List<String> labels, int limit, Pattern filterPattern,
            Pattern omitPattern, DateFormatHelper dateFormatHelper,
            int outputFormat) throws ClientException, RemoteRestException {
        // Formats 998 and above also request editor info, which adds a per-blog migration lookup
        // on cloud for blogs whose editor is not v2.
        boolean editorInfo = outputFormat >= 998;
        List<RemoteBlog> blogs = getSortedBlogList(
                space, labels, outputFormat,
                limit, filterPattern, omitPattern);
        StringBuilder newObjects = new StringBuilder();

        // The header is written only when not appending to an existing file, so appended output
        // gets no second header.
        if (!this.client.isExistingFileWithAppend()) {
            RemoteBlog.appendCsvHeader(newObjects, outputFormat);
            newObjects.append('\n');
        }

        for (RemoteBlog blog : blogs) {
            if (editorInfo && this.client.isCloud() &&
                !"v2".equals(blog.getEditor())) {

                blog.setEditorMigration(this.client.getContentHelper().getEditorMigration(blog.getIdString()));
            }

            blog.appendCsv(newObjects, outputFormat, dateFormatHelper);
            newObjects.append('\n');
        }

        // Passes the count message and whether any blog was listed; for example 3 blogs give the
        // message 3 blogs in list and true.
        return this.client.standardFinishNew(blogs.size() + " blogs in list",
                blogs.size() > 0, newObjects);
    }

    public List<RemoteBlog> getSortedBlogList(String space, List<String> labels, int outputFormat,
            int limit, Pattern filterPattern, Pattern omitPattern) throws ClientException, RemoteRestException {
        // Starts as type=<blog post type>; a space term and a label in (...) term with the labels
        // joined by commas are appended only when given.
        String query = "type=" + RemoteContent.ContentType.BLOGPOST;

        if (StringUtils.isNotBlank(space)) {
            this.client.getSpaceHelper().getRemoteSpace(space, true);
            query = ClientUtils.appendQueryTerm(query, "space=" + CliUtils.quoteString(space));
        }

        if (labels != null && labels.size() > 0)
            query = ClientUtils.appendQueryTerm(query, "label in (" +
                    CliUtils.listToSeparatedStringSingleQuoted(labels, ",") + ")");

        List<RemoteContent> content = this.client.getContentHelper()
                .getContentList(query, null, outputFormat,
                        limit, filterPattern, omitPattern);
        List<RemoteBlog> blogs = getBlogList(content);

        // Newest posting date first; equal posting dates fall back to newest created date first.
        Collections.sort(blogs, new Comparator<RemoteBlog>() {
            public int compare(RemoteBlog e1, RemoteBlog e2) {
                int compare = compareDatesDescending(e1.getPostingDate(), e2.getPostingDate());
                if (compare == 0) {
                    compare = compareDatesDescending(e1.getCreated(), e2.getCreated());
                }
                return compare;
            }
        });

        return blogs;
    }

    /**
     * Compares the date strings lexically in reverse, so the order is chronological only when the
     * strings sort that way; null counts as oldest, e.g. (null, x) gives 1 and moves the null
     * entry after x, and two nulls give 0.
     */
    private static int compareDatesDescending(String date1, String date2) {
        if (date1 == null)
            return (date2 == null ? 0 : 1);
        if (date2 == null)
            return -1;
        return date2.compareTo(date1);
    }

    /**
     * Keeps only entries that are RemoteBlog instances, so other content types returned by the
     * query are dropped without notice.
     */
    protected List<RemoteBlog> getBlogList(List<RemoteContent> content) throws ClientException, RemoteRestException {
        List<RemoteBlog> blogs = new ArrayList<RemoteBlog>();

        for (RemoteContent entry : content) {
            if (entry instanceof RemoteBlog)
                blogs.add((RemoteBlog) entry);
        }
        return blogs;
    }

    public String runFromBlogList(String space, List<String> labels,
            int limit, Pattern filterPattern, Pattern omitPattern) throws ClientException, RemoteRestException {
        // Uses format 999 when an omit pattern is given and -1 otherwise; this value is passed on
        // to the content list fetch.
        int outputFormat = (omitPattern == null ? -1 : 999);
        List<RemoteBlog> blogs = getSortedBlogList(space, labels, outputFormat,
                limit, filterPattern, omitPattern);
        // The run tracker receives the blogs in the sorted, newest-first order.
        return new RunTrackingHelper(this.client, true).run(blogs);
    }
}
