/*
 * Converts HTML into Confluence storage format for links and images: in-page anchor links become
 * ac:link elements, named anchors become anchor macros, and img tags become ac:image elements
 * pointing at a URL or an attachment file name. modifyHtmlContent parses the content as XML with
 * jsoup and reserializes it, then each converter swaps the outer HTML of matching elements for
 * storage markup by plain string replacement on that serialized text. getAttachmentList lists the
 * attachments of a content id, looking up its space key only when asked to.
 */
package com.galdalin.confluence.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.objects.RemoteAttachment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.text.html.HTML;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

@SuppressWarnings({"PMD.TooManyMethods"})
public class HtmlHelper extends ConfluenceHelper {

    public HtmlHelper(ConfluenceClient client) {
        super(client);
    }

    protected String modifyHtmlContent(String content) {
        Document doc = Jsoup.parse(content, "", Parser.xmlParser());
        // Replacement works on text, so the content must first become the document's own
        // serialization; otherwise the outerHtml of an element might not match the input's spacing
        // or quoting and nothing would be replaced.
        content = doc.toString();
        content = convertHtmlLinks(doc, content);
        content = convertImageLinks(doc, content);
        return content;
    }

    @SuppressWarnings({"PMD.UnnecessaryBooleanAssignment"})
    protected List<RemoteAttachment> getAttachmentList(Long contentId, boolean localImagesAbsolute) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // The space key costs an extra content lookup, made only when local images must be
        // absolute; otherwise null is passed on.
        final String spaceKey = localImagesAbsolute ?
                client.getContentHelper().getExistingContent(contentId).getSpaceKey() : null;
        return client.getAttachmentHelper().getAttachmentList(contentId, spaceKey, Integer.MAX_VALUE, null);
    }

    //    <a href="#first-anchor-section">See the first anchor section</a>
    //    <td><a id="first-anchor-section"></a>first anchor section</td>
    //    Storage format
    //    <ac:structured-macro ac:name="anchor">
    //    <ac:parameter ac:name="">first-anchor-section</ac:parameter>
    //    </ac:structured-macro>
    //    <ac:link ac:anchor="first-anchor-section">
    //    <ac:plain-text-link-body><![CDATA[See the first anchor section]]></ac:plain-text-link-body>
    //    </ac:link>
    protected String convertHtmlLinks(Document doc, String content) {
        // expectedAnchors collects the targets of "#" links and foundAnchors the names or ids of a
        // tags without href; targets in the first set but not the second are handled after the
        // loop.
        final Set<String> expectedAnchors = new HashSet<>();
        final Set<String> foundAnchors = new HashSet<>();
        final Elements links = doc.getElementsByTag(HTML.Tag.A.toString());

        for (Element link : links) {
            if (link.hasAttr("href")) {
                String ref = link.attr("href");
                // Only in-page links starting with "#" are converted; an href to anything else
                // leaves the link as it is.
                if (ref.startsWith("#")) {
                    ref = ref.substring(1);
                    expectedAnchors.add(ref);
                    String item = link.outerHtml();
                    String text = link.ownText();

                    // The link text falls back from the link's own text, to the text of its
                    // children, to its title attribute.
                    if (StringUtils.isBlank(text)) {
                        text = link.text();
                        if (StringUtils.isBlank(text)) {
                            text = link.attr("title");
                        }
                    }

                    String replace = getAnchorLinkStorageFormat(ref, text);
                    // String.replace swaps every identical occurrence, so duplicate links with the
                    // same markup are all converted at once.
                    content = content.replace(item, replace);
                }
            } else {
                // An a tag without href is an anchor target named by its name attribute or else
                // its id; one with neither is left alone.
                String ref = link.attr("name");
                if (StringUtils.isBlank(ref)) {
                    ref = link.id();
                }

                if (StringUtils.isNotBlank(ref)) {
                    foundAnchors.add(ref);
                    String item = link.outerHtml();
                    String replace = getAnchorMacroStorageFormat(ref);
                    content = content.replace(item, replace);
                }
            }
        }

        final List<String> missingAnchors = new ArrayList<>(CollectionUtils.subtract(expectedAnchors, foundAnchors));

        // A target named by a "#" link but not found on an a tag, such as <td id="sec"> referenced
        // by href="#sec", gets an anchor macro inserted just before that element, which is kept.
        for (String anchor : missingAnchors) {
            Element link = doc.getElementById(anchor);
            if (link != null) {
                String item = link.outerHtml();
                String replace = getAnchorMacroStorageFormat(anchor) + item;
                content = content.replace(item, replace);
            }
        }
        return content;
    }

    protected String getAnchorLinkStorageFormat(String name, String text) {
        // The link text is placed inside CDATA, so it is inserted without escaping.
        return "<ac:link ac:anchor=\"" + name + "\"><ac:plain-text-link-body><![CDATA[" + text + "]]>"
                + "</ac:plain-text-link-body></ac:link>";
    }

    protected String getAnchorMacroStorageFormat(String name) {
        return "<ac:structured-macro ac:name=\"anchor\"> <ac:parameter ac:name=\"\">" + name + "</ac:parameter>"
                + "</ac:structured-macro>";
    }

    // A src starting with "http://" or "https://" stays a URL. Any other src keeps only its file name as an
    // attachment name, so "images/logo.png" becomes "logo.png", and a missing alt gets text naming
    // the original location.
    protected String convertImageLinks(Document doc, String content) {
        final Elements items = doc.getElementsByTag(HTML.Tag.IMG.toString());

        for (Element item : items) {
            String img = item.attr("src");
            String alt = item.attr("alt").trim();
            String name;
            if (StringUtils.startsWithAny(img, "http://", "https://")) {
                name = img;
            } else {
                name = new File(img).getName();
                if (StringUtils.isBlank(alt)) {
                    alt = "Image attachment " + name + " is not available, original location was " + img + ".";
                }
            }
            // The title is always empty here, so this path never writes ac:title.
            @SuppressWarnings("checkstyle:Indentation") String title = "";
            String itemHtml = item.outerHtml();
            String width = item.attr("width");
            String height = item.attr("height");
            String border = item.attr("border");
            // border="2" gives a border, while a blank border or exactly "0" gives none.
            boolean borderBool = StringUtils.isNotBlank(border) && !"0".equals(border);
            String replace = getImageLinkStorageFormat(name, width, height, borderBool, alt, title);
            content = content.replace(itemHtml, replace);
        }
        return content;
    }

    // Builds an ac:image tag whose width, height, alt and title attributes appear only when not
    // blank and ac:border only when isBorder is true, then adds an ri:url child for http or https
    // sources and an ri:attachment child with the file name otherwise, following the same split
    // that convertImageLinks uses.
    protected String getImageLinkStorageFormat(String img, String width, String height, boolean isBorder, String alt, String title) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("<ac:image");

        if (StringUtils.isNotBlank(width)) {
            buffer.append(" ac:width=").append(CliUtils.doubleQuoteString(width));
        }

        if (StringUtils.isNotBlank(height)) {
            buffer.append(" ac:height=").append(CliUtils.doubleQuoteString(height));
        }

        if (isBorder) {
            buffer.append(" ac:border=\"true\"");
        }

        if (StringUtils.isNotBlank(alt)) {
            buffer.append(" ac:alt=").append(CliUtils.doubleQuoteString(alt));
        }

        if (StringUtils.isNotBlank(title)) {
            buffer.append(" ac:title=").append(CliUtils.doubleQuoteString(title));
        }

        buffer.append(" >");

        if (StringUtils.startsWithAny(img, "http://", "https://")) {
            buffer.append(" <ri:url ri:value=").append(CliUtils.doubleQuoteString(img));
        } else {
            buffer.append(" <ri:attachment ri:filename=").append(CliUtils.doubleQuoteString(img));
        }
        buffer.append(" />");
        buffer.append(" </ac:image>");
        return buffer.toString();
    }
}
