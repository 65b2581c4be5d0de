package com.galdalin.confluence.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.confluence.cli.Constants;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.objects.ContentIdentifier;
import com.galdalin.confluence.cli.objects.RemoteContent;

import org.apache.commons.lang3.StringUtils;

/**
 * Publish text as a page: create or replace the target page with it.
 */
public class PublishHelper extends ConfluenceHelper {

    /**
     * Helper for the client.
     */
    public PublishHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * Publish content to the page newTitle (@title@ stands for the source title) in newSpace, under the parent (@source
     * for the source page); convert turns wiki markup into storage format.
     */
    public String publishPage(String space, String title, String content, String newSpace, String newTitle, String parent,
            boolean replace, boolean convert) throws ClientException, RemoteRestException {

        String targetTitle = newTitle.replace(Constants.TITLE_VARIABLE, title);
        ContentIdentifier cid = new ContentIdentifier(newSpace, targetTitle, null, null, RemoteContent.ContentType.PAGE);
        String parentRef = parent;
        if (Constants.REFERENCE_SOURCE.equalsIgnoreCase(parent)) {
            parentRef = client.getPageHelper().getExistingPage(new ContentIdentifier(space, title)).getIdString();
        }
        RemoteContent existing = client.getContentHelper().getContent(cid, cid.getType(), null, true, true, false);
        if (existing != null && !replace) {
            throw new ClientException("Page " + CliUtils.quoteString(targetTitle) + " already exists in space " + newSpace +
                ". Use --replace to replace it.");
        }
        RemoteContent page = client.getPageHelper().storePage(existing, cid, StringUtils.defaultString(parentRef), content, true, false, convert);
        page.setReplacementVariables(client);
        return "Page " + CliUtils.quoteString(page.getTitle()) + " published in space " + newSpace + ". Page has id " + page.getId() + ".";
    }
}
