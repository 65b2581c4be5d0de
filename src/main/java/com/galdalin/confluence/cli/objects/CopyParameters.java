package com.galdalin.confluence.cli.objects;

import com.galdalin.confluence.cli.ConfluenceClient;

/**
 * The copy flags of one copy action, read once from the client's parameters.
 */
public class CopyParameters {

    protected final boolean replace;
    protected final boolean quiet;
    protected final boolean minor;
    protected final boolean copyAttachments;
    protected final boolean copyComments;
    protected final boolean copyLabels;
    protected final boolean copyProperties;
    protected final boolean copyBlogs;
    protected final boolean copyPermissions;

    /**
     * Helper for the client.
     */
    public CopyParameters(ConfluenceClient client) {

        replace = client.getFlag("replace");
        quiet = client.getFlag("quiet");
        minor = client.getFlag("minor");
        copyAttachments = client.getFlag("copyAttachments");
        copyComments = client.getFlag("copyComments");
        copyLabels = client.getFlag("copyLabels");
        copyProperties = client.getFlag("copyProperties");
        copyBlogs = client.getFlag("copyBlogs");
        copyPermissions = client.getFlag("copyPermissions");
    }

    /** Whether existing target content is replaced. */
    public boolean replace() {

        return replace;
    }

    /** Whether step messages are left out. */
    public boolean quiet() {

        return quiet;
    }

    /** Whether changes are minor edits. */
    public boolean minor() {

        return minor;
    }

    /** Whether attachments are copied. */
    public boolean copyAttachments() {

        return copyAttachments;
    }

    /** Whether comments are copied. */
    public boolean copyComments() {

        return copyComments;
    }

    /** Whether labels are copied. */
    public boolean copyLabels() {

        return copyLabels;
    }

    /** Whether content properties are copied. */
    public boolean copyProperties() {

        return copyProperties;
    }

    /** Whether blog posts are copied (copySpace). */
    public boolean copyBlogs() {

        return copyBlogs;
    }

    /** Whether permissions are copied (copySpace). */
    public boolean copyPermissions() {

        return copyPermissions;
    }
}
