package com.galdalin.confluence.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.confluence.cli.Constants;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.Options;
import com.galdalin.confluence.cli.objects.ContentIdentifier;
import com.galdalin.confluence.cli.objects.RemoteContent;
import com.galdalin.confluence.cli.objects.UserGroupEntity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Load files as pages: one page per file, the directory tree becoming the page tree.
 */
public class LoadHelper extends ConfluenceHelper {

    protected int count;

    /**
     * Helper for the client.
     */
    public LoadHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * Load a file, or a directory tree, as pages of the space under the parent; directory pages get the content
     * given; a group, when given, is the only one that may view the pages.
     */
    public String loadFiles(String file, ContentIdentifier cid, String parent, String content, String group, boolean replace,
            boolean doContinue) throws ClientException, RemoteRestException {

        File start = FileUtilities.getFile(file);
        if (!start.exists()) {
            throw new ClientException("File " + CliUtils.quoteString(file) + " not found.");
        }
        client.getContentHelper().validateSpace(cid);
        count = 0;
        if (start.isDirectory()) {
            loadDirectory(start, cid.getSpace(), parent, content, group, replace, doContinue);
        }
        else {
            loadFile(start, StringUtils.defaultIfBlank(cid.getTitle(), getTitle(start)), cid.getSpace(), parent, group, replace, doContinue);
        }
        return count + " pages loaded from " + CliUtils.quoteString(file) + " into space " + cid.getSpace() + ".";
    }

    /**
     * The page title of a file: its name without extension.
     */
    protected static String getTitle(File file) {

        String name = file.getName();
        return name.contains(".") && !file.isDirectory() ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    /**
     * Load the entries of a directory under the parent, each subdirectory as a page holding its own entries.
     */
    protected void loadDirectory(File directory, String space, String parent, String content, String group, boolean replace,
            boolean doContinue) throws ClientException, RemoteRestException {

        File[] entries = directory.listFiles();
        Arrays.sort(entries == null ? new File[0] : entries);
        for (File entry : entries == null ? new File[0] : entries) {
            if (entry.isDirectory()) {
                RemoteContent page = store(new ContentIdentifier(space, entry.getName(), null, null, RemoteContent.ContentType.PAGE), parent,
                    StringUtils.defaultString(content), group, replace, doContinue);
                loadDirectory(entry, space, page == null ? entry.getName() : page.getIdString(), content, group, replace, doContinue);
            }
            else {
                loadFile(entry, getTitle(entry), space, parent, group, replace, doContinue);
            }
        }
    }

    /**
     * Load one file as a page: HTML (changed as option modifyHtml asks), markdown, or wiki text.
     */
    protected void loadFile(File file, String title, String space, String parent, String group, boolean replace, boolean doContinue)
            throws ClientException, RemoteRestException {

        String text = client.getFileAsString(file, client.getString("encoding"));
        String name = file.getName().toLowerCase();
        String storage;
        if (name.endsWith(".html") || name.endsWith(".htm")) {
            storage = client.hasOption(Options.MODIFY_HTML) ? client.getHtmlHelper().modifyHtmlContent(text) : text;
        }
        else if (name.endsWith(".md")) {
            storage = client.getMarkdownHelper().getStorageFormat(text);
        }
        else {
            storage = client.getContentHelper().convert(text, Constants.WIKI_FORMAT, Constants.STORAGE_FORMAT);
        }
        store(new ContentIdentifier(space, title, null, null, RemoteContent.ContentType.PAGE), parent, storage, group, replace, doContinue);
    }

    /**
     * Store one page; an existing page is replaced with replace, skipped with continue, otherwise an error.
     */
    protected RemoteContent store(ContentIdentifier cid, String parent, String storage, String group, boolean replace, boolean doContinue)
            throws ClientException, RemoteRestException {

        RemoteContent existing = client.getContentHelper().getContent(cid, cid.getType(), null, false, true, false);
        if (existing != null && !replace) {
            if (!doContinue) {
                throw new ClientException("Page " + CliUtils.quoteString(cid.getTitle()) + " already exists in space " + cid.getSpace() + ".");
            }
            client.getOut().println("Page " + CliUtils.quoteString(cid.getTitle()) + " already exists. Ignore.");
            return existing;
        }
        RemoteContent page = client.getPageHelper().storePage(existing, cid, parent, storage, true, doContinue, false);
        if (StringUtils.isNotBlank(group)) {
            client.getPermissionHelper().setPermissions(new ContentIdentifier(page.getId()), List.of(Constants.PAGE_PERMISSION_VIEW),
                List.of(new UserGroupEntity(group)), true, doContinue);
        }
        count++;
        return page;
    }
}
