package com.galdalin.confluence.cli.helpers;

import static com.galdalin.confluence.cli.objects.RemoteContent.ContentType.BLOGPOST;
import static com.galdalin.confluence.cli.objects.RemoteContent.ContentType.PAGE;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.ClientUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.Constants;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.Options;
import com.galdalin.confluence.cli.objects.ContentIdentifier;
import com.galdalin.confluence.cli.objects.CopyParameters;
import com.galdalin.confluence.cli.objects.RemoteContent;
import com.galdalin.confluence.cli.objects.RemoteContent.ContentType;
import com.galdalin.confluence.cli.objects.RemotePage;
import com.galdalin.confluence.cli.objects.RemotePageHistory;
import com.galdalin.confluence.cli.objects.RemoteSpace;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Pages (and the page-like handling of blog posts): find, store, modify, remove, copy, move, list.
 */
public class PageHelper extends ConfluenceHelper {

    /**
     * Helper for the client.
     */
    public PageHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * The page named by the space, title and id parameters.
     */
    public RemotePage getExistingPage() throws ClientException, RemoteRestException {

        return getExistingPage(client.getContentIdentifierFromParameters(PAGE));
    }

    /**
     * The page of the identifier; an error when there is none.
     */
    public RemotePage getExistingPage(ContentIdentifier cid) throws ClientException, RemoteRestException {

        return getPage(cid, false, true);
    }

    /**
     * The page or blog post named by the parameters: a blog post when a posting date is given.
     */
    public RemoteContent getExistingPageOrBlog() throws ClientException, RemoteRestException {

        return getExistingPageOrBlog(getPageOrBlogIdentifier(client.getLongOrNull("id")));
    }

    /**
     * The page or blog post named by the space and title parameters, ignoring the id (which names a comment there).
     */
    public RemoteContent getExistingPageOrBlogNoId() throws ClientException, RemoteRestException {

        return getExistingPageOrBlog(getPageOrBlogIdentifier(null));
    }

    /**
     * The identifier of the parameters: a blog post when a date part is given, else a page.
     */
    protected ContentIdentifier getPageOrBlogIdentifier(Long id) throws ClientException {

        String postingDate = client.getPostingDateParameter();
        return new ContentIdentifier(id == null ? client.getString("space") : null, id == null ? client.getString("title") : null, id,
            postingDate, postingDate == null ? PAGE : BLOGPOST);
    }

    /**
     * The page or blog post of the identifier; by id any of the two.
     */
    public RemoteContent getExistingPageOrBlog(ContentIdentifier cid) throws ClientException, RemoteRestException {

        if (cid.getId() != null) {
            RemoteContent content = client.getContentHelper().getContent(new ContentIdentifier(cid.getId()), null, null, true, true, true);
            if (!content.isPage() && !content.isBlog()) {
                throw new ClientException("Content with id " + cid.getId() + " is not a page or blog.");
            }
            return content;
        }
        return client.getContentHelper().getContent(cid, cid.getType() == null ? PAGE : cid.getType(), null, true, true, true);
    }

    /**
     * The page of the identifier with its body; with allowBlog a blog post by id is accepted too.
     */
    public RemotePage getPage(ContentIdentifier cid, boolean allowBlog, boolean throwIfNotFound) throws ClientException, RemoteRestException {

        ContentType type = allowBlog && cid.getId() != null ? null : PAGE;
        RemoteContent content = client.getContentHelper().getContent(cid, type, null, true, true, throwIfNotFound);
        return content == null || content instanceof RemotePage ? (RemotePage) content : new RemotePage(content.getJson());
    }

    /**
     * Formatted output of a page; outputFormat 2 adds the content.
     */
    public String getPage(ContentIdentifier cid, int outputFormat) throws ClientException, RemoteRestException {

        return client.getContentHelper().getContent(cid, outputFormat);
    }

    /**
     * The storage text of the content parameters (content, file, content2), after find and replace.
     */
    protected String getContentFromParameters() throws ClientException {

        String content = client.findReplace(client.getString("content"));
        if (client.getFlag("file")) {
            content += client.findReplace(client.getFileAsString(client.getFileParameter(), client.getString("encoding")));
        }
        return content + client.findReplace(client.getString("content2"));
    }

    /**
     * Add (or replace) the page or blog post of the identifier from the content parameters.
     */
    public String storePage(ContentIdentifier cid, boolean replace, boolean doContinue) throws ClientException, RemoteRestException {

        client.getContentHelper().validateSpace(cid);
        RemoteContent existing = client.getContentHelper().getContent(cid, cid.getType(), null, false, true, false);
        String word = cid.getType() == BLOGPOST ? "Blog" : "Page";
        if (existing != null && !replace) {
            String message = word + " " + CliUtils.quoteString(cid.getTitle()) + " already exists in space " + cid.getSpace() + ".";
            if (doContinue) {
                return message + " Ignore.";
            }
            throw new ClientException(message + " Use --replace to replace it.");
        }
        String content = getContentFromParameters();
        if (existing != null && !client.hasOption(Options.CLEAR_CONTENT) && StringUtils.isBlank(content)) {
            content = existing.getContent();
        }
        RemoteContent stored = storePage(existing, cid, client.getString("parent"), content, replace, doContinue,
            client.shouldConvertContentFromWiki());
        String labelsMessage = "";
        List<String> labels = client.getLabelsParameter();
        if (labels != null && !labels.isEmpty()) {
            labelsMessage = " with " + client.getLabelHelper().addLabelsInternal(stored, labels) + " labels";
        }
        client.getContentHelper().setLabelsMessage(labelsMessage);
        stored.setReplacementVariables(client);
        return word + " " + CliUtils.quoteString(stored.getTitle()) + " " + (existing == null ? "added" : "updated") + " in space " +
            cid.getSpace() + labelsMessage + ". " + word + " has id " + stored.getId() + " and url " + stored.getUrl() + ".";
    }

    /**
     * Create the content of the identifier (existing null) or replace the existing one, with the body given, under
     * the parent (a title, an id or @home); convert turns wiki markup into storage format.
     */
    @SuppressWarnings("unchecked")
    public RemoteContent storePage(RemoteContent existing, ContentIdentifier cid, String parent, String content, boolean replace,
            boolean doContinue, boolean convert) throws ClientException, RemoteRestException {

        if (existing != null && !replace) {
            throw new ClientException(CliUtils.quoteString(cid.getTitle()) + " already exists in space " + cid.getSpace() + ".");
        }
        String representation = StringUtils.isNotBlank(client.getString("type")) ? client.getBodySourceTypeParameter() :
            client.getOptionValue(Options.REPRESENTATION, Constants.STORAGE_FORMAT);
        String body = getContentWithWikiHandling(content, convert, client.getFlag("markdown"), existing == null ? null : existing.getId());
        if (client.hasOption(Options.MODIFY_HTML)) {
            body = client.getHtmlHelper().modifyHtmlContent(body);
        }
        JSONObject json = existing != null ? client.getContentHelper().getUpdateJson(existing) : new JSONObject();
        json.put("type", String.valueOf(cid.getType() == null ? PAGE : cid.getType()));
        json.put("title", cid.getTitle());
        json.put("space", JsonUtils.getElementJson("key", cid.getSpace()));
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("value", StringUtils.defaultString(body));
        bodyJson.put("representation", representation);
        json.put("body", JsonUtils.getElementJson(representation, bodyJson));
        JSONObject version = (JSONObject) json.getOrDefault("version", new JSONObject());
        version.put("message", client.getString("comment"));
        version.put("minorEdit", client.getFlag("minor"));
        json.put("version", version);
        RemoteContent parentPage = getParentPage(cid.getSpace(), parent);
        if (parentPage != null && cid.getType() != BLOGPOST) {
            json.put("ancestors", JsonUtils.getElementJsonArray(JsonUtils.getElementJson("id", parentPage.getIdString())));
        }
        return RemoteContent.getInstance(existing == null ? request(RequestType.POST, "content", null, json) :
            request(RequestType.PUT, "content/" + existing.getId(), null, json));
    }

    /**
     * The parent page named by a title, an id or @home in a space; null for none.
     */
    protected RemoteContent getParentPage(String space, String parent) throws ClientException, RemoteRestException {

        if (StringUtils.isBlank(parent)) {
            return null;
        }
        if (Constants.REFERENCE_HOME_PAGE.equalsIgnoreCase(parent)) {
            RemoteSpace remote = client.getSpaceHelper().getRemoteSpace(space, true);
            return remote.getHomePageId() == null ? null : getExistingPage(new ContentIdentifier(remote.getHomePageId()));
        }
        RemotePage page = getPage(new ContentIdentifier(space, parent), false, false);
        Long id = CliUtils.getLong(parent, null);
        if (page == null && id != null) {
            page = getPage(new ContentIdentifier(id), false, false);
        }
        if (page == null) {
            throw new ClientException("Parent page " + CliUtils.quoteString(parent) + " not found in space " + space + ".");
        }
        return page;
    }

    /**
     * Change a page or blog post in place: new content from the parameters, or find and replace on its content and
     * title as the options ask.
     */
    public String modifyPage(ContentIdentifier cid) throws ClientException, RemoteRestException {

        RemoteContent existing = getExistingPageOrBlog(cid);
        String content = getContentFromParameters();
        if (StringUtils.isBlank(content) && !client.hasOption(Options.CLEAR_CONTENT)) {
            content = client.hasOption(Options.APPLY_FIND_REPLACE_ON_CONTENT) ? client.findReplace(existing.getContent()) : existing.getContent();
        }
        ContentIdentifier target = new ContentIdentifier(existing.getSpaceKey(), client.hasOption(Options.APPLY_FIND_REPLACE_ON_TITLES) ?
            client.findReplace(existing.getTitle()) : existing.getTitle(), existing.getId(), null, existing.getType());
        RemoteContent stored = storePage(existing, target, client.getString("parent"), content, true, false,
            client.shouldConvertContentFromWiki() && client.getFlag("content"));
        stored.setReplacementVariables(client);
        return (stored.isBlog() ? "Blog " : "Page ") + CliUtils.quoteString(stored.getTitle()) + " modified in space " +
            stored.getSpaceKey() + ". Version is " + stored.getVersion().getNumber() + ".";
    }

    /**
     * Remove a page (and its descendants when asked) or blog post.
     */
    public String removePage(ContentIdentifier cid, boolean descendents, boolean doContinue) throws ClientException, RemoteRestException {

        RemoteContent content = client.getContentHelper().getContent(cid, cid.getType(), null, true, false, !doContinue);
        if (content == null) {
            return (cid.getType() == BLOGPOST ? "Blog " : "Page ") + CliUtils.quoteString(cid.getTitle()) + " not found. Ignore.";
        }
        client.getContentHelper().removeContent(content.getId(), descendents);
        return (content.isBlog() ? "Blog " : "Page ") + CliUtils.quoteString(content.getTitle()) + " removed from space " +
            content.getSpaceKey() + (descendents ? " with its descendents" : "") + ".";
    }

    /**
     * The title of a copy: the new title for the root, else the replaceTitle pattern (@title@ is the source title), then
     * the options titlePrefix and titleFind/titleReplace.
     */
    protected String getCopyTitle(RemotePage page, String newTitle, String replaceTitle) {

        String title = StringUtils.isNotBlank(newTitle) ? newTitle : StringUtils.isNotBlank(replaceTitle) ?
            replaceTitle.replace(Constants.TITLE_VARIABLE, page.getTitle()) : page.getTitle();
        String find = client.getOptionValue(Options.TITLE_FIND);
        if (StringUtils.isNotEmpty(find)) {
            title = title.replaceAll(find, client.getOptionValue(Options.TITLE_REPLACE, ""));
        }
        return client.getOptionValue(Options.TITLE_PREFIX, "") + title;
    }

    /**
     * Copy a page (copyRoot) and its children or descendants to the target client, under a target parent page (or the
     * parent title in the new space). Without copyRoot the children go under the existing new title page.
     */
    public String copyPage(RemotePage targetParent, RemotePage page, ContentIdentifier newCid, String parent, String replaceTitle,
            boolean children, boolean descendents, boolean copyRoot, CopyParameters cp) throws ClientException, RemoteRestException {

        ConfluenceClient target = client.getClientForTarget();
        PageHelper targetHelper = target.getPageHelper();
        String space = StringUtils.defaultIfBlank(newCid.getSpace(), page.getSpaceKey());
        RemotePage newParent;
        int count = 0;
        if (copyRoot) {
            ContentIdentifier cid = new ContentIdentifier(space, getCopyTitle(page, newCid.getTitle(), replaceTitle), null, null, PAGE);
            if (target == client && cid.representsSamePage(page)) {
                throw new ClientException("Specified newTitle, newSpace, or targetServer that is different from the source value.");
            }
            RemoteContent existing = target.getContentHelper().getContent(cid, PAGE, null, true, true, false);
            String parentRef = targetParent != null ? targetParent.getIdString() : parent;
            RemoteContent copy = targetHelper.storePage(existing, cid, parentRef, client.findReplace(page.getContent()), cp.replace(), false, false);
            copyExtras(page, copy, cp);
            newParent = new RemotePage(copy.getJson());
            count++;
        }
        else {
            newParent = targetHelper.getExistingPage(new ContentIdentifier(space, newCid.getTitle()));
        }
        if (children || descendents) {
            for (RemotePage child : appendDescendentList(new ArrayList<>(), page.getId(), false, 1)) {
                RemotePage full = getPage(new ContentIdentifier(child.getId()), false, true);
                String message = copyPage(newParent, full, new ContentIdentifier(space, null), null, replaceTitle, descendents, descendents, true, cp);
                count += Integer.parseInt(message.substring(0, message.indexOf(' ')));
            }
        }
        newParent.setReplacementVariables(client);
        return client.addTargetMessageFragment(count + " pages copied from " + CliUtils.quoteString(page.getTitle()) +
            " to space " + space + ".");
    }

    /**
     * Copy attachments, comments, labels and properties of one page to its copy, as asked.
     */
    protected void copyExtras(RemoteContent from, RemoteContent to, CopyParameters cp) throws ClientException, RemoteRestException {

        if (cp.copyAttachments()) {
            client.getAttachmentHelper().copyAttachments(from, to, cp.copyLabels(), cp.minor(), null);
        }
        if (cp.copyComments()) {
            client.getCommentHelper().copyComments(from, to, client.getString("commentPrefix"), client.getDateFormatHelper());
        }
        if (cp.copyLabels()) {
            client.getLabelHelper().copyLabelsInternal(from, to);
        }
        if (cp.copyProperties()) {
            client.getContentHelper().copyEntityProperties(from, to, true);
        }
    }

    /**
     * Copy the chain of ancestors of a page (without content, with the extras that cp asks for) under the parent title
     * in the new space, so the hierarchy exists on the target.
     */
    public String copyPageHierarchy(RemotePage page, ContentIdentifier newCid, CopyParameters cp) throws ClientException, RemoteRestException {

        ConfluenceClient target = client.getClientForTarget();
        String space = StringUtils.defaultIfBlank(newCid.getSpace(), page.getSpaceKey());
        JSONObject json = get("content/" + page.getId(), params("expand", "ancestors"));
        List<Object> ancestors = new ArrayList<>();
        if (JsonUtils.getJsonArray(json, "ancestors") != null) {
            ancestors.addAll(JsonUtils.getJsonArray(json, "ancestors"));
        }
        ancestors.add(json);
        String parent = newCid.getTitle();
        int count = 0;
        for (Object ancestor : ancestors) {
            String title = JsonUtils.getString((JSONObject) ancestor, "title");
            ContentIdentifier cid = new ContentIdentifier(space, title, null, null, PAGE);
            if (target.getContentHelper().getContent(cid, PAGE, null, true, false, false) == null) {
                RemoteContent copy = target.getPageHelper().storePage(null, cid, parent, "", false, false, false);
                copyExtras(RemoteContent.getInstance((JSONObject) ancestor), copy, cp);
                count++;
            }
            parent = title;
        }
        return client.addTargetMessageFragment(count + " pages of the hierarchy of " + CliUtils.quoteString(page.getTitle()) +
            " created in space " + space + ".");
    }

    /**
     * Move a page under a new parent, to another space, or before or after a reference page (@first and @last name
     * the first and last child of the parent).
     */
    @SuppressWarnings("unchecked")
    public String movePage(RemotePage page, String parent, String newSpace, String referencePage, String position, boolean doContinue)
            throws ClientException, RemoteRestException {

        String space = StringUtils.defaultIfBlank(newSpace, page.getSpaceKey());
        RemoteContent parentPage = getParentPage(space, StringUtils.isBlank(parent) && !space.equals(page.getSpaceKey()) ?
            Constants.REFERENCE_HOME_PAGE : parent);
        String message = "Page " + CliUtils.quoteString(page.getTitle()) + " moved";
        if (StringUtils.isNotBlank(referencePage)) {
            Long parentId = parentPage != null ? parentPage.getId() : page.getParentId();
            List<RemotePage> siblings = parentId == null ? new ArrayList<>() : appendDescendentList(new ArrayList<>(), parentId, false, 1);
            RemotePage reference = Constants.REFERENCE_FIRST.equalsIgnoreCase(referencePage) ? (siblings.isEmpty() ? null : siblings.get(0)) :
                Constants.REFERENCE_LAST.equalsIgnoreCase(referencePage) ? (siblings.isEmpty() ? null : siblings.get(siblings.size() - 1)) :
                getPage(new ContentIdentifier(space, referencePage), false, !doContinue);
            if (reference == null) {
                return "Reference page " + CliUtils.quoteString(referencePage) + " not found. Ignore.";
            }
            String where = StringUtils.isBlank(position) ? "after" : position.toLowerCase();
            if (!where.equals("before") && !where.equals("after")) {
                throw new ClientException("Position must be before or after.");
            }
            request(RequestType.PUT, "content/" + page.getId() + "/move/" + where + "/" + reference.getId(), null, null);
            return message + " " + where + " " + CliUtils.quoteString(reference.getTitle()) + ".";
        }
        JSONObject json = client.getContentHelper().getUpdateJson(page);
        json.put("space", JsonUtils.getElementJson("key", space));
        json.put("body", JsonUtils.getElementJson(Constants.STORAGE_FORMAT, ContentHelper.storage(page.getContent())));
        if (parentPage != null) {
            json.put("ancestors", JsonUtils.getElementJsonArray(JsonUtils.getElementJson("id", parentPage.getIdString())));
        }
        request(RequestType.PUT, "content/" + page.getId(), null, json);
        return message + " to space " + space + (parentPage == null ? "" : " under " + CliUtils.quoteString(parentPage.getTitle())) + ".";
    }

    /**
     * Archive a Cloud page and wait for the archiving task.
     */
    @SuppressWarnings("unchecked")
    public String archivePage(ContentIdentifier cid) throws ClientException, RemoteRestException {

        RemotePage page = getExistingPage(cid);
        JSONObject body = new JSONObject();
        body.put("pages", JsonUtils.getElementJsonArray(JsonUtils.getElementJson("id", page.getId())));
        String taskId = JsonUtils.getStringOrNull(request(RequestType.POST, "content/archive", null, body), "id");
        if (taskId != null && !client.hasOption(Options.NO_WAIT)) {
            client.getSystemHelper().waitForTask(taskId);
        }
        return "Page " + CliUtils.quoteString(page.getTitle()) + " archived.";
    }

    /**
     * CSV list of the earlier versions of a server page (JSON-RPC).
     */
    public String getPageHistoryListRpc(RemotePage page) throws ClientException, RemoteRestException {

        List<RemotePageHistory> list = client.getRpcRequestHelper().getPageHistoryList(page);
        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            sb.append(RemotePageHistory.getCsvHeader()).append('\n');
        }
        for (RemotePageHistory history : list) {
            history.addCsv(sb, client.getDateFormatHelper());
        }
        return client.standardFinishNew(list.size() + " history entries for page " + CliUtils.quoteString(page.getTitle()), list.size() > 0, sb);
    }

    /**
     * CSV list of pages chosen by CQL, space, parent (children of it) and labels.
     */
    public String getPageList(String cql, ContentIdentifier cid, String parent, List<String> labels, int limit, Pattern filter,
            Pattern omit, DateFormatHelper dateFormatHelper, int outputFormat) throws ClientException, RemoteRestException {

        List<RemotePage> list = getSortedPageList(cql, cid, parent, labels, outputFormat, limit, filter, omit);
        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemotePage.appendCsvHeader(sb, outputFormat);
            sb.append('\n');
        }
        for (RemotePage page : list) {
            if (outputFormat >= 998 && client.isCloud() && !Constants.EDITOR_V2.equals(page.getEditor())) {
                page.setEditorMigration(client.getContentHelper().getEditorMigration(page.getIdString()));
            }
            page.addCsvForPageList(sb, outputFormat, dateFormatHelper);
        }
        return client.standardFinishNew(list.size() + " pages in list", list.size() > 0, sb);
    }

    /**
     * Run the action of the run parameters for each page of the list.
     */
    public String runFromPageList(String cql, ContentIdentifier cid, String parent, List<String> labels, int limit, Pattern filter,
            Pattern omit) throws ClientException, RemoteRestException {

        return new RunTrackingHelper(client, true).run(getSortedPageList(cql, cid, parent, labels, omit == null ? -1 : 999, limit, filter, omit));
    }

    /**
     * The pages a CQL query finds.
     */
    public List<RemotePage> getPageList(String cql, int outputFormat, int limit, Pattern filter, Pattern omit)
            throws ClientException, RemoteRestException {

        List<RemotePage> pages = new ArrayList<>();
        for (RemoteContent content : client.getContentHelper().getContentList(cql, null, outputFormat, Integer.MAX_VALUE, filter, omit)) {
            if (content instanceof RemotePage && pages.size() < limit) {
                pages.add((RemotePage) content);
            }
        }
        return pages;
    }

    /**
     * The pages chosen by CQL, or by space, parent (or the id's page) and labels, sorted by space and title.
     */
    public List<RemotePage> getSortedPageList(String cql, ContentIdentifier cid, String parent, List<String> labels, int outputFormat,
            int limit, Pattern filter, Pattern omit) throws ClientException, RemoteRestException {

        String query = StringUtils.isBlank(cql) ? "type=" + PAGE : cql;
        if (StringUtils.isBlank(cql)) {
            if (cid != null && StringUtils.isNotBlank(cid.getSpace())) {
                client.getSpaceHelper().getRemoteSpace(cid.getSpace(), true);
                query = ClientUtils.appendQueryTerm(query, "space=" + CliUtils.quoteString(cid.getSpace()));
            }
            RemoteContent ancestor = cid != null && cid.getId() != null ? getExistingPage(cid) :
                cid != null && StringUtils.isNotBlank(parent) ? getParentPage(cid.getSpace(), parent) : null;
            if (ancestor != null) {
                query = ClientUtils.appendQueryTerm(query, "ancestor=" + ancestor.getId());
            }
            if (labels != null && !labels.isEmpty()) {
                query = ClientUtils.appendQueryTerm(query, "label in (" + CliUtils.listToSeparatedStringSingleQuoted(labels, ",") + ")");
            }
        }
        List<RemotePage> pages = getPageList(query, outputFormat, limit, filter, omit);
        pages.sort(Comparator.comparing((RemotePage page) -> StringUtils.defaultString(page.getSpaceKey()))
            .thenComparing(page -> StringUtils.defaultString(page.getTitle())));
        return pages;
    }

    /**
     * Add the child pages of a page to the list, in their order, and their descendants (depth first) when asked.
     */
    public List<RemotePage> appendDescendentList(List<RemotePage> list, Long pageId, boolean descendents, int level)
            throws ClientException, RemoteRestException {

        for (JSONObject json : getResults("content/" + pageId + "/child/page", params("expand", "space,version,history,ancestors"),
                Integer.MAX_VALUE)) {
            RemotePage page = new RemotePage(json);
            list.add(page);
            if (descendents) {
                appendDescendentList(list, page.getId(), true, level + 1);
            }
        }
        return list;
    }

    /**
     * Storage format of wiki text (content, content2 and file text, or markdown).
     */
    public String convertToStorageFormat(String content, String content2, String fileText, boolean markdown)
            throws ClientException, RemoteRestException {

        String text = StringUtils.defaultString(content) + StringUtils.defaultString(fileText) + StringUtils.defaultString(content2);
        return client.standardFinishNew("Content converted to storage format", getContentWithWikiHandling(text, !markdown, markdown, null));
    }

    /**
     * Storage text of content: markdown through the markdown helper, wiki converted on the server when convert is set,
     * else unchanged.
     */
    public String getContentWithWikiHandling(String content, boolean convert, boolean markdown, Long contentId)
            throws ClientException, RemoteRestException {

        if (markdown) {
            return client.getMarkdownHelper().getStorageFormat(content);
        }
        return convert && StringUtils.isNotBlank(content) ?
            client.getContentHelper().convert(content, Constants.WIKI_FORMAT, Constants.STORAGE_FORMAT) : content;
    }
}
