package com.galdalin.confluence.cli.objects;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.entities.IdEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Remote content: a page, blog post, comment or attachment as the content REST API gives it.
 */
public class RemoteContent extends IdEntity {

    /**
     * Content types; toString gives the REST and CQL name.
     */
    public enum ContentType {
        PAGE, BLOGPOST, COMMENT, ATTACHMENT;

        /**
         * The REST name, such as "blogpost".
         */
        @Override
        public String toString() {

            return name().toLowerCase();
        }

        /**
         * The type of a REST name; null when unknown.
         */
        public static ContentType fromString(String name) {

            for (ContentType type : values()) {
                if (type.toString().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * A version number of content.
     */
    public static class Version {

        protected final int number;

        /**
         * Of a version number.
         */
        public Version(int number) {

            this.number = number;
        }

        /**
         * The version number.
         */
        public int getNumber() {

            return number;
        }
    }

    protected JSONObject json;
    protected ContentType type;
    protected String title;
    protected String content;
    protected RemoteSpace space;
    protected RemoteContent container;
    protected Long parentId;
    protected Integer position;
    protected String editorMigration;

    /**
     * Content known only by its identifier.
     */
    public RemoteContent(ContentIdentifier cid) {

        super(cid.getId());
        json = new JSONObject();
        type = cid.getType();
        title = cid.getTitle();
        space = cid.getRemoteSpace() != null ? cid.getRemoteSpace() : new RemoteSpace(cid.getSpace());
    }

    /**
     * From the JSON the server gave.
     */
    public RemoteContent(JSONObject json) {

        super(CliUtils.getLong(JsonUtils.getStringOrNull(json, "id"), null));
        this.json = json;
        type = ContentType.fromString(JsonUtils.getStringOrNull(json, "type"));
        title = JsonUtils.getString(json, "title");
        content = JsonUtils.getStringOrNull(json, "body", "storage", "value");
        JSONObject spaceJson = JsonUtils.getJson(json, "space");
        space = spaceJson != null ? new RemoteSpace(spaceJson) : null;
        JSONObject containerJson = JsonUtils.getJson(json, "container");
        container = containerJson != null && containerJson.get("id") != null ? new RemoteContent(containerJson) : null;
        JSONArray ancestors = JsonUtils.getJsonArray(json, "ancestors");
        if (ancestors != null && !ancestors.isEmpty()) {
            parentId = CliUtils.getLong(JsonUtils.getStringOrNull((JSONObject) ancestors.get(ancestors.size() - 1), "id"), null);
        }
    }

    /**
     * Content of the type named in the JSON: a page, blog, comment or attachment object.
     */
    public static RemoteContent getInstance(JSONObject json) {

        switch (String.valueOf(json.get("type"))) {
            case "page":
                return new RemotePage(json);
            case "blogpost":
                return new RemoteBlog(json);
            case "comment":
                return new RemoteComment(null, json);
            case "attachment":
                return new RemoteAttachment(json);
            default:
                return new RemoteContent(json);
        }
    }

    /**
     * The REST request base of content.
     */
    public static String getRequestBase() {

        return "content";
    }

    /**
     * CSV header of the columns that identify content.
     */
    public static void appendContentIdentifierCsvHeader(StringBuilder sb) {

        sb.append("\"Space\",\"Title\",\"Id\",");
    }

    /**
     * CSV columns that identify this content.
     */
    public void appendContentIdentifierCsv(StringBuilder sb) {

        CliUtils.appendDoubleQuoteStringWithComma(sb, getSpaceKey());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getTitle());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getIdString());
    }

    /**
     * Lines that identify this content.
     */
    public void appendContentIdentifierFormattedOutput(StringBuilder sb) {

        PrettyUtils.appendLine(sb, "Space", getSpaceKey());
        PrettyUtils.appendLine(sb, "Title", getTitle());
        PrettyUtils.appendLine(sb, "Id", getIdString());
    }

    /**
     * Lines of the main values.
     */
    @Override
    public void appendFormattedOutput(StringBuilder sb) {

        PrettyUtils.appendLine(sb, "Type", String.valueOf(type));
        appendContentIdentifierFormattedOutput(sb);
        PrettyUtils.appendLine(sb, "Parent id", getParentIdString());
        PrettyUtils.appendLine(sb, "Version", String.valueOf(getVersion().getNumber()));
        PrettyUtils.appendLine(sb, "Creator", getCreatorAsString());
        PrettyUtils.appendLine(sb, "Created", getCreated());
        PrettyUtils.appendLine(sb, "Modifier", getModifierAsString());
        PrettyUtils.appendLine(sb, "Modified", getModified());
        PrettyUtils.appendLine(sb, "Url", getUrl());
    }

    /**
     * The JSON this content came from.
     */
    @Override
    public JSONObject getJson() {

        return json;
    }

    /**
     * The content type, null when unknown.
     */
    public ContentType getType() {

        return type;
    }

    /**
     * The containing content of a comment or attachment.
     */
    public RemoteContent getContainer() {

        return container;
    }

    /**
     * The {id, type} reference of this content as a container.
     */
    @SuppressWarnings("unchecked")
    public JSONObject getContainerJson() {

        JSONObject result = new JSONObject();
        result.put("id", getIdString());
        result.put("type", String.valueOf(type));
        return result;
    }

    /**
     * The request for the comments of this content.
     */
    public String getRequestForComment() {

        return getRequestBase() + "/" + getId() + "/child/comment";
    }

    /**
     * The storage format body, null when not expanded.
     */
    public String getContent() {

        return content;
    }

    /**
     * The title.
     */
    public String getTitle() {

        return title;
    }

    /**
     * The space.
     */
    public RemoteSpace getSpace() {

        return space;
    }

    /**
     * The space key, or null.
     */
    public String getSpaceKey() {

        return space == null ? null : space.getKey();
    }

    /**
     * The link base of the server that gave this content.
     */
    protected String getLinkBase() {

        String base = JsonUtils.getStringOrNull(json, "_links", "base");
        return base == null ? "" : base;
    }

    /**
     * The web address.
     */
    public String getUrl() {

        String web = JsonUtils.getStringOrNull(json, "_links", "webui");
        return web == null ? "" : getLinkBase() + web;
    }

    /**
     * The tiny web address.
     */
    public String getTinyUrl() {

        String tiny = JsonUtils.getStringOrNull(json, "_links", "tinyui");
        return tiny == null ? "" : getLinkBase() + tiny;
    }

    /**
     * The raw creation timestamp.
     */
    public String getCreated() {

        return JsonUtils.getStringOrNull(json, "history", "createdDate");
    }

    /**
     * The raw modification timestamp.
     */
    public String getModified() {

        String when = JsonUtils.getStringOrNull(json, "version", "when");
        return when != null ? when : JsonUtils.getStringOrNull(json, "history", "lastUpdated", "when");
    }

    /**
     * The creation date in the client's format.
     */
    public String getCreated(DateFormatHelper dateFormatHelper) {

        return getCreated() == null ? "" : dateFormatHelper.getJsonDateAsString(getCreated(), true);
    }

    /**
     * The modification date in the client's format.
     */
    public String getModified(DateFormatHelper dateFormatHelper) {

        return getModified() == null ? "" : dateFormatHelper.getJsonDateAsString(getModified(), true);
    }

    /**
     * The posting date, yyyy-MM-dd, of the creation timestamp.
     */
    public String getPostingDate() {

        String created = getCreated();
        return created == null || created.length() < 10 ? null : created.substring(0, 10);
    }

    /**
     * The posting date in the client's date format.
     */
    public String getPostingDate(DateFormatHelper dateFormatHelper) throws ClientException {

        String created = getCreated();
        return created == null ? "" : dateFormatHelper.getJsonDateAsString(created, false);
    }

    /**
     * A user field: the user name, else the account id, else the display name.
     */
    protected static String getUserString(JSONObject user, String field) {

        if (user == null) {
            return "";
        }
        if ("displayName".equals(field)) {
            return JsonUtils.getString(user, "displayName");
        }
        String value = JsonUtils.getStringOrNull(user, "key".equals(field) ? "userKey" : "username");
        return value != null ? value : JsonUtils.getString(user, "accountId");
    }

    /**
     * The creator's JSON.
     */
    protected JSONObject getCreatorJson() {

        return JsonUtils.getJson(JsonUtils.getJson(json, "history"), "createdBy");
    }

    /**
     * The last modifier's JSON.
     */
    protected JSONObject getModifierJson() {

        JSONObject by = JsonUtils.getJson(JsonUtils.getJson(json, "version"), "by");
        return by != null ? by : getCreatorJson();
    }

    /**
     * The creator's user name or account id.
     */
    public String getCreatorAsString() {

        return getUserString(getCreatorJson(), "name");
    }

    /**
     * The modifier's user name or account id.
     */
    public String getModifierAsString() {

        return getUserString(getModifierJson(), "name");
    }

    /**
     * The creator's display name.
     */
    public String getCreatorDisplayNameAsString() {

        return getUserString(getCreatorJson(), "displayName");
    }

    /**
     * The modifier's display name.
     */
    public String getModifierDisplayNameAsString() {

        return getUserString(getModifierJson(), "displayName");
    }

    /**
     * The creator's user key or account id.
     */
    public String getCreatorKeyAsString() {

        return getUserString(getCreatorJson(), "key");
    }

    /**
     * The modifier's user key or account id.
     */
    public String getModifierKeyAsString() {

        return getUserString(getModifierJson(), "key");
    }

    /**
     * The parent's id: the last ancestor, or null.
     */
    public Long getParentId() {

        return parentId;
    }

    /**
     * The parent's id as text, or null.
     */
    public String getParentIdString() {

        return parentId == null ? null : parentId.toString();
    }

    /**
     * The parent as it appears among the ancestors, or null.
     */
    public RemoteContent getParent() throws ClientException {

        JSONArray ancestors = JsonUtils.getJsonArray(json, "ancestors");
        return ancestors == null || ancestors.isEmpty() ? null : getInstance((JSONObject) ancestors.get(ancestors.size() - 1));
    }

    /**
     * The position among siblings, or null.
     */
    public Integer getPosition() {

        return position;
    }

    /**
     * The editor property ("v2" for the new editor), or null.
     */
    public String getEditor() {

        JSONObject properties = JsonUtils.getJson2(json, "metadata", "properties");
        return properties == null ? null : JsonUtils.getStringOrNull(properties, "editor", "value");
    }

    /**
     * Editor migration information, when looked up.
     */
    public String getEditorMigration() {

        return editorMigration;
    }

    /**
     * Set the editor migration information.
     */
    public void setEditorMigration(String editorMigration) {

        this.editorMigration = editorMigration;
    }

    /**
     * The label names, comma separated.
     */
    public String getLabelSetAsString() {

        List<String> names = new ArrayList<>();
        JSONArray labels = JsonUtils.getJsonArray(json, "metadata", "labels", "results");
        if (labels != null) {
            for (Object label : labels) {
                names.add(JsonUtils.getString((JSONObject) label, "name"));
            }
        }
        return String.join(",", names);
    }

    /**
     * The version; number 1 when the server gave none.
     */
    public Version getVersion() {

        Integer number = JsonUtils.getIntegerOrNull(json, "version", "number");
        return new Version(number == null ? 1 : number);
    }

    /**
     * Whether this is a blog post.
     */
    public boolean isBlog() {

        return type == ContentType.BLOGPOST;
    }

    /**
     * Whether this is a page.
     */
    public boolean isPage() {

        return type == ContentType.PAGE;
    }

    /**
     * "Content" for every type, so the content messages are found.
     */
    @Override
    public String getEntityName() {

        return "Content";
    }

    /**
     * The id.
     */
    @Override
    public String getPrimaryEntityKey() {

        return getIdString();
    }

    /**
     * The entity property request of this content.
     */
    @Override
    public String getEntityPropertyRequest() {

        return "/" + getRequestBase() + "/" + getId() + "/property/";
    }

    /**
     * Put the id, URL and title under the type's name (pageId, blogId, ...).
     */
    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        String prefix = type == ContentType.BLOGPOST ? "blog" : type == null ? "content" : type.toString();
        replaceMap.put(prefix + "Id", getIdString());
        replaceMap.put(prefix + "Url", getUrl());
        replaceMap.put("title", StringUtils.defaultString(title));
    }
}
