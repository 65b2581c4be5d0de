package com.galdalin.confluence.cli.objects;

import com.galdalin.confluence.cli.objects.RemoteContent.ContentType;

import org.apache.commons.lang3.StringUtils;

/**
 * Identifies content by id, or by space and title (and posting date for a blog post).
 */
public class ContentIdentifier {

    protected String space;
    protected String title;
    protected Long id;
    protected String postingDate;
    protected ContentType type;
    protected RemoteSpace remoteSpace;

    /**
     * By id.
     */
    public ContentIdentifier(Long id) {

        this(null, null, id);
    }

    /**
     * By space and title.
     */
    public ContentIdentifier(String space, String title) {

        this(space, title, null);
    }

    /**
     * By id, or space and title.
     */
    public ContentIdentifier(String space, String title, Long id) {

        this(space, title, id, null, null);
    }

    /**
     * By id, or space, title and posting date of a type.
     */
    public ContentIdentifier(String space, String title, Long id, String postingDate, ContentType type) {

        this.space = space;
        this.title = title;
        this.id = id;
        this.postingDate = postingDate;
        this.type = type;
    }

    /**
     * The space key.
     */
    public String getSpace() {

        return space;
    }

    /**
     * Set the space key.
     */
    public void setSpace(String space) {

        this.space = space;
    }

    /**
     * The title.
     */
    public String getTitle() {

        return title;
    }

    /**
     * Set the title.
     */
    public void setTitle(String title) {

        this.title = title;
    }

    /**
     * The id, or null.
     */
    public Long getId() {

        return id;
    }

    /**
     * The content type, null for any.
     */
    public ContentType getType() {

        return type;
    }

    /**
     * The posting date (yyyy-MM-dd), "*" for any, or null.
     */
    public String getPostingDate() {

        return postingDate;
    }

    /**
     * Set the posting date.
     */
    public void setPostingDate(String postingDate) {

        this.postingDate = postingDate;
    }

    /**
     * The space looked up for this identifier, or null.
     */
    public RemoteSpace getRemoteSpace() {

        return remoteSpace;
    }

    /**
     * Set the space and take its key.
     */
    public void setRemoteSpace(RemoteSpace remoteSpace) {

        this.remoteSpace = remoteSpace;
        this.space = remoteSpace == null ? space : remoteSpace.getKey();
    }

    /**
     * Whether an id or a title names one piece of content.
     */
    public boolean representsPage() {

        return id != null || StringUtils.isNotBlank(title);
    }

    /**
     * Whether the content has this space and title, ignoring case.
     */
    public boolean representsSamePage(RemoteContent content) {

        return StringUtils.equalsIgnoreCase(space, content.getSpaceKey()) && StringUtils.equalsIgnoreCase(title, content.getTitle());
    }
}
