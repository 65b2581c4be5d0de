/*
 * Looks up, lists, renders, renames and removes Confluence content through the content REST API.
 * Most public methods resolve content through the six-argument getContent, either by id or by
 * searching space and title. They then build JSON bodies with getUpdateJson or storage and send
 * them through the inherited request and getResults calls. Each call configures the request helper
 * the client hands out. The calls that must tell "absent" from failure (lookup by id, editor
 * properties) use that helper directly and treat a 404 as not found. The labelsMessage field is
 * the only state kept between calls.
 */
package com.galdalin.confluence.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.Constants;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.objects.ContentIdentifier;
import com.galdalin.confluence.cli.objects.RemoteContent;
import com.galdalin.confluence.cli.objects.RemoteContent.ContentType;
import com.galdalin.confluence.cli.objects.RemoteGroup;
import com.galdalin.confluence.cli.objects.RemoteSpace;
import com.galdalin.confluence.cli.objects.RemoteUser;
import com.galdalin.confluence.cli.objects.SelectionCriteria;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Finds, lists, renders, renames and removes content of any type through the content REST API.
 */
public class ContentHelper extends ConfluenceHelper {

    /**
     * Default expansions for single lookups; getContent adds ",body.storage" after it when
     * withBody is set, then any extra expansions the caller gives. The CQL list uses its own
     * shorter expansion string.
     */
    protected static final String EXPAND = "space,version,history,ancestors,container,metadata.labels";

    /**
     * Starts as "" so the getter gives an empty fragment until a value is set.
     */
    protected String labelsMessage = "";

    /**
     * Helper for the client.
     */
    public ContentHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * Formatted output of the content found by id, or by space and title.
     */
    public String getContent(ContentIdentifier cid, int outputFormat) throws ClientException, RemoteRestException {

        // The body is expanded only when outputFormat is above 1, where it is printed. Validating
        // the space and throwing when not found means content is never null here.
        RemoteContent content = getContent(cid, cid.getType(), null, true, outputFormat > 1, true);
        content.setReplacementVariables(client);
        // Format 1 gives just the formatted output. Higher formats add a newline and the storage
        // body, with a null body printed as "".
        String text = content.getFormattedOutput() + (outputFormat > 1 ? "\n" + StringUtils.defaultString(content.getContent()) : "");
        // The message is the type name capitalized, then the quoted title and the id.
        return client.standardFinishNew(StringUtils.capitalize(String.valueOf(content.getType())) + " " +
            CliUtils.quoteString(content.getTitle()) + " with id " + content.getId(), text);
    }

    /**
     * The content of the identifier, of its own type.
     */
    public RemoteContent getContent(ContentIdentifier cid, boolean validateSpace, boolean throwIfNotFound)
            throws ClientException, RemoteRestException {

        // The type comes from the identifier itself and no extra expansions are asked for.
        return getContent(cid, cid.getType(), null, validateSpace, throwIfNotFound);
    }

    /**
     * The content of the identifier and type (null for any), with extra expansions.
     */
    public RemoteContent getContent(ContentIdentifier cid, ContentType type, String expand, boolean validateSpace,
            boolean throwIfNotFound) throws ClientException, RemoteRestException {

        // Same lookup without the storage body.
        return getContent(cid, type, expand, validateSpace, false, throwIfNotFound);
    }

    /**
     * The content with its storage body.
     */
    public RemoteContent getContentWithBody(ContentIdentifier cid, ContentType type, String expand, boolean validateSpace,
            boolean throwIfNotFound) throws ClientException, RemoteRestException {

        // Same lookup with the storage body added to the expansions.
        return getContent(cid, type, expand, validateSpace, true, throwIfNotFound);
    }

    /**
     * The content by id, or by space, title (and posting date of a blog post). When validateSpace is set the space is
     * looked up first, so a missing space is reported as such; withBody expands the storage body.
     */
    public RemoteContent getContent(ContentIdentifier cid, ContentType type, String expand, boolean validateSpace,
            boolean withBody, boolean throwIfNotFound) throws ClientException, RemoteRestException {

        // Example: withBody true and expand "body.view" give EXPAND + ",body.storage,body.view"; a
        // blank expand adds nothing.
        String expansions = EXPAND + (withBody ? ",body.storage" : "") + (StringUtils.isBlank(expand) ? "" : "," + expand);
        RemoteContent found = null;
        // An id takes precedence: space and title are then ignored, and validateSpace has no
        // effect.
        if (cid.getId() != null) {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.setParameters(params("expand", expansions));
            // Error printing is turned off so that a 404 can become "not found" without output.
            helper.setShouldPrintErrorMessages(false);
            try {
                helper.makeStandardRequest("content/" + cid.getId());
                found = RemoteContent.getInstance(helper.getResponseJsonLegacy());
            }
            catch (RemoteRestException exception) {
                // Only a 404 means not found; any other failure is passed on to the caller.
                if (helper.getResponseCode() != 404) {
                    throw exception;
                }
            }
            // Content found by id but of another type counts as not found. For example, asking for
            // a page with a comment's id ends in the not-found exception when throwIfNotFound is
            // set.
            if (found != null && type != null && found.getType() != type) {
                found = null;
            }
        }
        else if (StringUtils.isNotBlank(cid.getSpace()) && StringUtils.isNotBlank(cid.getTitle())) {
            if (validateSpace) {
                validateSpace(cid);
            }
            // A null type searches for pages.
            String typeName = String.valueOf(type == null ? ContentType.PAGE : type);
            // Integer.MAX_VALUE reads every page of results. postingDay is dropped by params when
            // it is null, so non-blog searches don't send it.
            for (JSONObject json : getResults("content", params("spaceKey", cid.getSpace(), "title", cid.getTitle(),
                    "type", typeName, "postingDay", getPostingDay(cid), "expand", expansions), Integer.MAX_VALUE)) {
                RemoteContent content = RemoteContent.getInstance(json);
                // The search results are checked again. The title must match exactly, case
                // included. The type must match, and the space must match ignoring case or be
                // absent from the item. For blog posts with a date, the posting date must be
                // equal. The first item that passes wins.
                if (cid.getTitle().equals(content.getTitle()) && typeName.equals(String.valueOf(content.getType())) &&
                        (content.getSpaceKey() == null || cid.getSpace().equalsIgnoreCase(content.getSpaceKey())) &&
                        (getPostingDay(cid) == null || cid.getPostingDate().equals(content.getPostingDate()))) {
                    found = content;
                    break;
                }
            }
        }
        // When not found and throwIfNotFound is false, null is returned.
        if (found == null && throwIfNotFound) {
            // The message names blog posts "Blog", a null type "Content", and any other type by
            // its capitalized name. It then gives the id, or the quoted title and the space.
            throw new ClientException(StringUtils.capitalize(type == null ? "content" : type == ContentType.BLOGPOST ? "blog" :
                type.toString()) + " " + (cid.getId() != null ? "with id " + cid.getId() : CliUtils.quoteString(cid.getTitle()) +
                " in space " + cid.getSpace()) + " not found.");
        }
        return found;
    }

    /**
     * The posting day of a blog post in the server's form (yyyy/MM/dd), or null when any date goes.
     */
    protected static String getPostingDay(ContentIdentifier cid) {

        String date = cid.getPostingDate();
        // Null for anything but a blog post, for a missing date, or for the undefined-date marker.
        // Otherwise the hyphens are turned into slashes. The check uses the identifier's own type,
        // not the type argument of getContent.
        return cid.getType() != ContentType.BLOGPOST || date == null || Constants.BLOG_UNDEFINED_POSTING_DATE.equals(date) ?
            null : date.replace('-', '/');
    }

    /**
     * The existing content named by the space, title and id parameters.
     */
    public RemoteContent getExistingContent() throws ClientException, RemoteRestException {

        // The identifier comes from the command parameters; the space is validated and a missing
        // item throws.
        return getContent(client.getContentIdentifierFromParameters(), true, true);
    }

    /**
     * The existing content with this id.
     */
    public RemoteContent getExistingContent(Long id) throws ClientException, RemoteRestException {

        // An id-only identifier takes the id branch of getContent, so no space is checked.
        return getContent(new ContentIdentifier(id), true, true);
    }

    /**
     * Look up the identifier's space and keep it in the identifier.
     */
    public RemoteSpace validateSpace(ContentIdentifier cid) throws ClientException, RemoteRestException {

        // The space is kept in the identifier so later steps can reuse it without another lookup.
        RemoteSpace space = client.getSpaceHelper().getRemoteSpace(cid.getSpace(), true);
        cid.setRemoteSpace(space);
        return space;
    }

    /**
     * CSV list of the content a CQL query finds; output format 10 lists the entity's permissions on each (Cloud).
     */
    public String getContentList(String cql, AbstractEntity permissionEntity, int limit, Pattern pattern,
            DateFormatHelper dateFormatHelper, int outputFormat) throws ClientException, RemoteRestException {

        // The pattern filters titles, and no omit pattern is used; outputFormat passes through, so
        // 999 would also fetch storage bodies.
        List<RemoteContent> list = getContentList(cql, permissionEntity, outputFormat, limit, pattern, null);
        StringBuilder sb = new StringBuilder();
        // The header is skipped when appending to an existing file, so the columns are not
        // repeated.
        if (!client.isExistingFileWithAppend()) {
            // Format 10 has six columns (type, identifier columns, operation, permitted); the
            // other formats have nine.
            sb.append(outputFormat == 10 ? "\"Type\",\"Space\",\"Title\",\"Id\",\"Operation\",\"Permitted\"" :
                "\"Type\",\"Space\",\"Title\",\"Id\",\"Parent id\",\"Creator\",\"Created\",\"Version\",\"Url\"").append('\n');
        }
        for (RemoteContent content : list) {
            CliUtils.appendDoubleQuoteStringWithComma(sb, String.valueOf(content.getType()));
            content.appendContentIdentifierCsv(sb);
            // Format 10 writes two rows per item, one for "read" and one for "update", repeating
            // the type and identifier columns on the second row. Each row costs one
            // permission-check request, so 3 items give 6 rows and 6 POSTs.
            if (outputFormat == 10) {
                String[] operations = {"read", "update"};
                for (int i = 0; i < operations.length; i++) {
                    if (i > 0) {
                        CliUtils.appendDoubleQuoteStringWithComma(sb, String.valueOf(content.getType()));
                        content.appendContentIdentifierCsv(sb);
                    }
                    CliUtils.appendDoubleQuoteStringWithComma(sb, operations[i]);
                    CliUtils.appendDoubleQuoteString(sb, Boolean.toString(hasPermission(content, permissionEntity, operations[i])));
                    sb.append('\n');
                }
                // Permission rows replace the usual parent, creator, created, version and url
                // columns.
                continue;
            }
            CliUtils.appendDoubleQuoteStringWithComma(sb, content.getParentIdString());
            CliUtils.appendDoubleQuoteStringWithComma(sb, content.getCreatorAsString());
            CliUtils.appendDoubleQuoteStringWithComma(sb, content.getCreated(dateFormatHelper));
            // Items come with version expanded, which getVersion needs here.
            CliUtils.appendDoubleQuoteStringWithComma(sb, content.getVersion().getNumber());
            CliUtils.appendDoubleQuoteString(sb, content.getUrl());
            sb.append('\n');
        }
        // The count is of content items, not rows, so format 10 reports half its row count.
        return client.standardFinishNew(list.size() + " content items in list", list.size() > 0, sb);
    }

    /**
     * Whether the user or group may do the operation on the content (Cloud permission check).
     */
    @SuppressWarnings("unchecked")
    protected boolean hasPermission(RemoteContent content, AbstractEntity entity, String operation)
            throws ClientException, RemoteRestException {

        // The entity must be a group or a user: groups are identified by name, and anything else
        // is cast to RemoteUser and identified by its user key.
        JSONObject subject = new JSONObject();
        subject.put("type", entity instanceof RemoteGroup ? "group" : "user");
        subject.put("identifier", entity instanceof RemoteGroup ? ((RemoteGroup) entity).getName() : ((RemoteUser) entity).getUserKey());
        JSONObject body = new JSONObject();
        body.put("subject", subject);
        body.put("operation", operation);
        // The POST body carries the subject and the operation, and the answer's hasPermission
        // boolean is the result.
        return JsonUtils.getBoolean(request(RequestType.POST, "content/" + content.getId() + "/permission/check", null, body), "hasPermission");
    }

    /**
     * The content a CQL query finds, typed by content type, filtered by title.
     */
    public List<RemoteContent> getContentList(String cql, AbstractEntity permissionEntity, int outputFormat, int limit,
            Pattern filter, Pattern omit) throws ClientException, RemoteRestException {

        // Called before the search runs.
        client.ensureContentIndexIsAccurate();
        List<RemoteContent> list = new ArrayList<>();
        // Unlike EXPAND, this leaves out container; format 999 adds the storage body.
        String expand = "space,version,history,ancestors,metadata.labels" + (outputFormat == 999 ? ",body.storage" : "");
        // Every page of results is fetched even after the limit is reached. The limit and the
        // title filter are applied here, so the limit counts matching items only; a limit of 0 or
        // less gives an empty list.
        for (JSONObject json : getResults("content/search", params("cql", cql, "expand", expand), Integer.MAX_VALUE)) {
            RemoteContent content = RemoteContent.getInstance(json);
            // A null title is matched as "", and null patterns let everything through.
            if (list.size() < limit && matches(content.getTitle(), filter, omit)) {
                list.add(content);
            }
        }
        return list;
    }

    /**
     * Run the action of the run parameters for each content item a CQL query finds.
     */
    public String runFromContentList(String cql, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        // outputFormat -1 means no body expansion, and no permission entity is needed.
        return new RunTrackingHelper(client, true).run(getContentList(cql, null, -1, limit, pattern, null));
    }

    /**
     * CSV list of the versions of the content.
     */
    public String getContentHistoryList(RemoteContent content, int outputFormat, int limit, Pattern filter, Pattern omit)
            throws ClientException, RemoteRestException {

        StringBuilder sb = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            // Five columns: version, modifier, modified, minor and message.
            sb.append("\"Version\",\"Modifier\",\"Modified\",\"Minor\",\"Message\"\n");
        }
        int count = 0;
        // The limit caps the versions fetched before the message filter runs, so fewer than limit
        // rows can be written.
        for (JSONObject version : getVersions(content, limit)) {
            String message = JsonUtils.getString(version, "message");
            // Filter and omit must match the whole message.
            if (matches(message, filter, omit)) {
                CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(version, "number"));
                JSONObject by = JsonUtils.getJson(version, "by");
                String name = JsonUtils.getStringOrNull(by, "username");
                // Falls back to accountId when the version's author has no username.
                CliUtils.appendDoubleQuoteStringWithComma(sb, name != null ? name : JsonUtils.getString(by, "accountId"));
                CliUtils.appendDoubleQuoteStringWithComma(sb, client.getDateFormatHelper().getJsonDateAsString(JsonUtils.getString(version, "when"), true));
                CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(version, "minorEdit"));
                CliUtils.appendDoubleQuoteString(sb, message);
                sb.append('\n');
                count++;
            }
        }
        // The count covers only the rows that passed the filter.
        return client.standardFinishNew(count + " versions in list for " + CliUtils.quoteString(content.getTitle()), count > 0, sb);
    }

    /**
     * The version JSON of the content, newest first.
     */
    protected List<JSONObject> getVersions(RemoteContent content, int limit) throws ClientException, RemoteRestException {

        // getResults adds start and limit, paging 50 at a time until the limit or a short page.
        return getResults("content/" + content.getId() + "/version", params("expand", "content"), limit);
    }

    /**
     * The body of the content in a representation (storage, view, export_view, atlas_doc_format or wiki).
     */
    public String getSource(ContentIdentifier cid, String representation) throws ClientException, RemoteRestException {

        // Wiki can't be fetched directly: the storage body is fetched and then converted on the
        // server.
        boolean wiki = Constants.WIKI_FORMAT.equals(representation);
        // The expansion is "body." plus the representation, for example "body.view"; the space is
        // validated and a missing item throws.
        RemoteContent content = getContent(cid, cid.getType(), "body." + (wiki ? Constants.STORAGE_FORMAT : representation), true, true);
        content.setReplacementVariables(client);
        // The text is read from body.<representation>.value of the content JSON.
        String body = JsonUtils.getString(content.getJson(), "body", wiki ? Constants.STORAGE_FORMAT : representation, "value");
        // Wiki output costs one more request, to contentbody/convert/wiki.
        return wiki ? convert(body, Constants.STORAGE_FORMAT, Constants.WIKI_FORMAT) : body;
    }

    /**
     * Convert a body from one representation to another on the server.
     */
    @SuppressWarnings("unchecked")
    public String convert(String value, String from, String to) throws ClientException, RemoteRestException {

        // The body holds the text and its current representation; the target representation goes
        // in the path.
        JSONObject body = new JSONObject();
        body.put("value", value);
        body.put("representation", from);
        return JsonUtils.getString(request(RequestType.POST, "contentbody/convert/" + to, null, body), "value");
    }

    /**
     * The rendered (view) HTML of the content, or of the content text given; clean gives just the rendered
     * fragment, otherwise a whole HTML document.
     */
    public String renderContent(ContentIdentifier cid, boolean clean, String content, boolean convert)
            throws ClientException, RemoteRestException {

        String title = cid.getTitle();
        String html;
        // Given text is rendered instead of fetched content, so the title stays the identifier's
        // title.
        if (content != null) {
            // With convert set, the text is taken as wiki and turned into storage first: that is
            // two server calls in all.
            String storage = convert ? convert(content, Constants.WIKI_FORMAT, Constants.STORAGE_FORMAT) : content;
            html = convert(storage, Constants.STORAGE_FORMAT, Constants.VIEW_FORMAT);
        }
        else {
            // Fetches the view body, and the title comes from the content itself.
            RemoteContent remote = getContent(cid, cid.getType(), "body.view", true, true);
            title = remote.getTitle();
            html = JsonUtils.getString(remote.getJson(), "body", "view", "value");
        }
        // A null title becomes an empty title element.
        String result = clean ? html : "<html><head><title>" + StringUtils.defaultString(title) + "</title></head><body>" + html + "</body></html>";
        return client.standardFinishNew("Rendered content", result);
    }

    /**
     * Remove the content with this id.
     */
    public String removeContent(long id) throws ClientException, RemoteRestException {

        // Descendants are kept.
        return removeContent(id, false);
    }

    /**
     * Remove the content with this id, and first its descendant pages when asked.
     */
    public String removeContent(long id, boolean descendents) throws ClientException, RemoteRestException {

        int count = 0;
        if (descendents) {
            // The descendant list is built by the page helper and then deleted from its last entry
            // to its first.
            List<com.galdalin.confluence.cli.objects.RemotePage> list = client.getPageHelper().appendDescendentList(new ArrayList<>(), id, true, 1);
            for (int i = list.size() - 1; i >= 0; i--) {
                request(RequestType.DELETE, "content/" + list.get(i).getId(), null, null);
                // Counts descendants only, not the content itself.
                count++;
            }
        }
        // The content itself is deleted after any descendants.
        request(RequestType.DELETE, "content/" + id, null, null);
        return "Content with id " + id + " removed" + (count > 0 ? " with " + count + " descendents" : "") + ".";
    }

    /**
     * The request for a version of content: experimental REST on a server, API on Cloud.
     */
    protected String getVersionRequest(RemoteContent content, int version) throws ClientException, RemoteRestException {

        // Gives a full URL, not an API path: the Cloud service URL plus "/latest", or the server
        // URL plus the experimental REST path.
        return (client.isCloud() ? client.getRequestHelper().getServerWithService() + "/latest" :
            client.getServer() + Constants.SERVER_REST_EXPERIENTAL) + "/content/" + content.getId() + "/version/" + version;
    }

    /**
     * Remove one earlier version of the content.
     */
    public String removeContentVersion(RemoteContent content, int version) throws ClientException, RemoteRestException {

        // Only versions 1 to current-1 qualify. With current version 5, versions 1 to 4 pass, and
        // 0 or 5 throw.
        if (version <= 0 || version >= content.getVersion().getNumber()) {
            throw new ClientException("Version " + version + " is not an earlier version of " + CliUtils.quoteString(content.getTitle()) +
                ". Current version is " + content.getVersion().getNumber() + ".");
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(RequestType.DELETE);
        // makeUrlRequest takes the full URL built above, not an API path.
        helper.makeUrlRequest(getVersionRequest(content, version));
        return "Version " + version + " removed from " + CliUtils.quoteString(content.getTitle()) + ".";
    }

    /**
     * Remove earlier versions older than a date, with messages matching the pattern, up to a limit, or just the
     * first or last; never the current version. With simulate, only count them.
     */
    public String removeContentVersions(RemoteContent content, String date, Integer limit, Pattern pattern,
            SelectionCriteria.TYPE just1, boolean simulate) throws ClientException, RemoteRestException {

        DateFormatHelper dfh = client.getDateFormatHelper();
        // The date is parsed and formatted as yyyy-MM-dd'T'HH:mm:ss. Versions are then kept when
        // their "when" string sorts before it, a plain string comparison that relies on both
        // having the same field order.
        String before = StringUtils.isBlank(date) ? null : CliUtils.getCalendarAsString(dfh.getCalendar(date), "yyyy-MM-dd'T'HH:mm:ss");
        List<Integer> selected = new ArrayList<>();
        // Every version is read; the current version is always left out by the number check.
        for (JSONObject version : getVersions(content, Integer.MAX_VALUE)) {
            int number = JsonUtils.getInteger(version, "number");
            if (number < content.getVersion().getNumber() && (before == null || JsonUtils.getString(version, "when").compareTo(before) < 0) &&
                    (pattern == null || pattern.matcher(JsonUtils.getString(version, "message")).matches())) {
                selected.add(number);
            }
        }
        // Ascending order, so FIRST is the oldest matching version and LAST the newest earlier
        // one.
        selected.sort(null);
        if (just1 != null && !selected.isEmpty()) {
            selected = List.of(selected.get(just1 == SelectionCriteria.TYPE.FIRST ? 0 : selected.size() - 1));
        }
        // The limit keeps the lowest numbers: selected [2, 3, 4, 7] with limit 2 becomes [2, 3].
        if (limit != null && selected.size() > limit) {
            selected = selected.subList(0, limit);
        }
        // Remove the newest first so the numbers of the others stay the same.
        for (int i = selected.size() - 1; i >= 0 && !simulate; i--) {
            // Each call checks the number again against the in-memory current version before
            // deleting.
            removeContentVersion(content, selected.get(i));
        }
        // With simulate, nothing is deleted and the same count is reported as "would be removed".
        return selected.size() + " versions " + (simulate ? "would be " : "") + "removed from " + CliUtils.quoteString(content.getTitle()) + ".";
    }

    /**
     * Give content a new title and, when given, a new parent page.
     */
    @SuppressWarnings("unchecked")
    public String renameContent(RemoteContent content, String newTitle, String parent) throws ClientException, RemoteRestException {

        // The body starts with the current id, type, title, space and the next version number.
        JSONObject body = getUpdateJson(content);
        // A blank new title keeps the current one, so only the parent changes.
        body.put("title", StringUtils.isBlank(newTitle) ? content.getTitle() : newTitle);
        if (StringUtils.isNotBlank(parent)) {
            // The parent is looked up by title in the content's own space and must exist.
            RemoteContent parentPage = client.getPageHelper().getExistingPage(new ContentIdentifier(content.getSpaceKey(), parent));
            // Ancestors is a one-element array holding the parent's id.
            body.put("ancestors", JsonUtils.getElementJsonArray(JsonUtils.getElementJson("id", parentPage.getIdString())));
        }
        // The new title in the message is taken from the PUT answer.
        RemoteContent renamed = RemoteContent.getInstance(request(RequestType.PUT, "content/" + content.getId(), null, body));
        return StringUtils.capitalize(String.valueOf(content.getType())) + " " + CliUtils.quoteString(content.getTitle()) +
            " renamed to " + CliUtils.quoteString(renamed.getTitle()) + ".";
    }

    /**
     * The JSON of an update: id, type, title, space and the next version number.
     */
    @SuppressWarnings("unchecked")
    protected JSONObject getUpdateJson(RemoteContent content) {

        JSONObject body = new JSONObject();
        // The version number is one more than the current one, as an update needs; the space is
        // added only when a key is known.
        body.put("id", content.getIdString());
        body.put("type", String.valueOf(content.getType()));
        body.put("title", content.getTitle());
        if (content.getSpaceKey() != null) {
            body.put("space", JsonUtils.getElementJson("key", content.getSpaceKey()));
        }
        body.put("version", JsonUtils.getElementJson("number", content.getVersion().getNumber() + 1));
        return body;
    }

    /**
     * Mark Cloud content for the new editor.
     */
    @SuppressWarnings("unchecked")
    public String convertToV2Format(RemoteContent content) throws ClientException, RemoteRestException {

        // The release is checked before any request is made.
        client.validateConfluenceRelease("1000", true, "");
        String request = "content/" + content.getId() + "/property/editor";
        JSONObject property = new JSONObject();
        property.put("key", "editor");
        property.put("value", Constants.EDITOR_V2);
        DefaultRequestHelper helper = client.getRequestHelper();
        // Error printing is off so that a 404 can mean the editor property does not exist yet.
        helper.setShouldPrintErrorMessages(false);
        JSONObject current = null;
        try {
            helper.makeStandardRequest(request);
            current = helper.getResponseJsonLegacy();
        }
        catch (RemoteRestException exception) {
            if (helper.getResponseCode() != 404) {
                throw exception;
            }
        }
        // A missing property is created with a POST. An existing one is replaced with a PUT whose
        // version is one more, so property version 2 becomes 3.
        if (current == null) {
            request(RequestType.POST, "content/" + content.getId() + "/property", null, property);
        }
        else {
            property.put("version", JsonUtils.getElementJson("number", JsonUtils.getInteger(current, "version", "number") + 1));
            request(RequestType.PUT, request, null, property);
        }
        return CliUtils.quoteString(content.getTitle()) + " converted to the new editor format.";
    }

    /**
     * The editor migration property of Cloud content, or "" when it has none.
     */
    public String getEditorMigration(String id) throws ClientException, RemoteRestException {

        DefaultRequestHelper helper = client.getRequestHelper();
        // Error printing is off so that the 404 for a missing property stays quiet.
        helper.setShouldPrintErrorMessages(false);
        try {
            helper.makeStandardRequest("content/" + id + "/property/editor-migration");
            return JsonUtils.getString(helper.getResponseJsonLegacy(), "value");
        }
        catch (RemoteRestException exception) {
            // A 404 means no migration property and gives ""; other failures are passed on.
            if (helper.getResponseCode() == 404) {
                return "";
            }
            throw exception;
        }
    }

    /**
     * A message fragment about the labels of the last store or copy, or "".
     */
    public String getLabelsMessage() {

        // Set from outside through setLabelsMessage; this class itself only returns it.
        return labelsMessage;
    }

    /**
     * Set the message fragment about labels.
     */
    public void setLabelsMessage(String labelsMessage) {

        // Callers set the fragment after a store or copy, for the getter to return.
        this.labelsMessage = labelsMessage;
    }

    /**
     * Replace the body of a comment.
     */
    @SuppressWarnings("unchecked")
    public RemoteContent updateComment(RemoteContent comment, String body) throws ClientException, RemoteRestException {

        // The update body is reused without a title. The body is nested under the storage format
        // key as a value-and-representation object, and the container is added when the comment
        // has one.
        JSONObject json = getUpdateJson(comment);
        json.remove("title");
        json.put("body", JsonUtils.getElementJson(Constants.STORAGE_FORMAT, storage(body)));
        if (comment.getContainer() != null) {
            json.put("container", comment.getContainer().getContainerJson());
        }
        // The PUT answer becomes the returned comment.
        return RemoteContent.getInstance(request(RequestType.PUT, "content/" + comment.getId(), null, json));
    }

    /**
     * A storage body JSON.
     */
    @SuppressWarnings("unchecked")
    protected static JSONObject storage(String value) {

        // Builds the value and representation pair that updateComment nests under the storage key.
        JSONObject json = new JSONObject();
        json.put("value", value);
        json.put("representation", Constants.STORAGE_FORMAT);
        return json;
    }

    /**
     * Copy the content properties of one content to another, printing the count unless quiet.
     */
    public void copyEntityProperties(RemoteContent from, RemoteContent to, boolean quiet) throws ClientException, RemoteRestException {

        // The entity property helper does the copy; its result is turned into text and printed
        // unless quiet.
        String counts = String.valueOf(client.getEntityPropertyHelper().copyEntityProperties(from, to, true));
        if (!quiet) {
            client.getOut().println("Content properties copied: " + counts);
        }
    }
}
