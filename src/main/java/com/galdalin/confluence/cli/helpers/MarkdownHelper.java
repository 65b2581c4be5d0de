package com.galdalin.confluence.cli.helpers;

import com.galdalin.confluence.cli.ConfluenceClient;

/**
 * Markdown content: stored in the markdown macro, which renders it on the server.
 */
public class MarkdownHelper extends ConfluenceHelper {

    /**
     * Helper for the client.
     */
    public MarkdownHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * Storage format text holding the markdown in a markdown macro.
     */
    public String getStorageFormat(String markdown) {

        return "<ac:structured-macro ac:name=\"markdown\"><ac:plain-text-body><![CDATA[" +
            (markdown == null ? "" : markdown.replace("]]>", "]]]]><![CDATA[>")) + "]]></ac:plain-text-body></ac:structured-macro>";
    }
}
