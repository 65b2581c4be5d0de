package com.galdalin.common.cli.utils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Utility methods for dealing with storage format
 */
public class JsoupUtils {

    /**
     * Parses with the XML parser and with pretty printing off, so the output keeps the input's
     * whitespace. Only title attribute values are rewritten.
     */
    public static String cleanXml(String html) {
        Document doc = Jsoup.parse(html, "", Parser.xmlParser());
        doc.outputSettings().prettyPrint(false);

        cleanAttributeValue(doc, "title");
        return doc.html();
    }

    /**
     * Every attribute whose name equals the given name exactly, on any element, has its < and >
     * replaced with entity text. Other attributes are untouched.
     */
    public static void cleanAttributeValue(Document doc, String attribute) {
        for (Element element : doc.getAllElements()) {
            for (Attribute entry : element.attributes()) {
                if (entry.getKey().equals(attribute)) {
                    entry.setValue(entry.getValue().replace("<", "&lt;").replace(">", "&gt;"));
                }
            }
        }
    }

    /**
     * Example: "a---b" first becomes "a&#8210;&#8210;-b". The second step folds in the leftover
     * dash, giving three figure dash entities. The comment markers "<!--" and "-->" are not
     * matched.
     */
    public static String cleanStorageFormatCases(String html) {

        // Replace not-XML-commented -- with Unicode Character 'FIGURE DASH'
        html = html.replaceAll("(?<!<!)--(?!>)", "&#8210;&#8210;");

        // Replace Unicode Character 'FIGURE DASH' followed by - with two Unicode Characters 'FIGURE DASH'
        html = html.replaceAll("&#8210;-", "&#8210;&#8210;");

        return html;
    }

    /**
     * Remove the &lt;#root&gt; tags from the content
     *
     * @param html the HTML to clean
     * @return the cleaned HTML String
     */
    public static String removeRoot(String html) {
        // Drops opening and closing #root tags with the whitespace around them, e.g.
        // "<#root>\n<p/>\n</#root>" becomes "<p/>".
        return html.replaceAll("\\s*<(?:/){0,1}#root>\\s*", "");
    }

    /**
     * Parses the given markup with the XML parser.
     *
     * @param html the xml format body
     * @return the parsed element
     */
    public static Element getElementFromHtml(String html) {
        // The returned element is the parsed Document itself.
        return Jsoup.parse(html, "", Parser.xmlParser());
    }

    /**
     * Gets the text from {@code element}
     *
     * @param element the element
     * @return {@code element}'s text, or the empty string (never {@code
     * null}) if it's {@code null}
     */
    public static String getText(Element element) {
        return element == null ? "" : element.text();
    }

    /**
     * Gets the first element from {@code elements}
     *
     * @param elements the elements
     * @return the first {@link Element}, or {@code null} if none exist
     */
    public static Element getFirstElement(Elements elements) {
        return elements != null && !elements.isEmpty() ? elements.get(0) : null;
    }

    /**
     * Gets the text from the first element of {@code elements}
     *
     * @param elements the elements
     * @return the first element's text, or the empty string (never {@code null})
     */
    public static String getFirstElementText(Elements elements) {
        return elements != null && !elements.isEmpty()
            ? elements.get(0).text()
            : "";
    }
}
