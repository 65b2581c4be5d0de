/*
 * Uses jsoup to parse update HTML, collecting data-asset_id values from img and a tags into two
 * separate sets while removing those tags from the document. The sets and the remaining body HTML
 * are returned together in an AssetIds value. All methods are static and share no state.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.utils.CliUtils;

import java.util.HashSet;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Extracts asset ids from an update HTML body and strips the tags that reference them.
 */
public class RemoteUpdateAssetIdExtractor {

    public static class AssetIds {
        private final Set<Long> imgAssetIds;
        private final Set<Long> nonImgAssetIds;
        private final String htmlWithAssetIds;

        private AssetIds(Set<Long> imgAssetIds, Set<Long> nonImgAssetIds, String htmlWithAssetIds) {
            this.imgAssetIds = imgAssetIds;
            this.nonImgAssetIds = nonImgAssetIds;
            this.htmlWithAssetIds = htmlWithAssetIds;
        }

        @Override
        public String toString() {
            // Labels the non-image set as "A Asset IDs", after the a tags it comes from.
            return "Img Asset IDs: " + imgAssetIds + "\nA Asset IDs: " + nonImgAssetIds + "\nModified HTML:\n" + htmlWithAssetIds;
        }

        public Set<Long> getImgAssetIds() {
            return imgAssetIds;
        }

        public Set<Long> getNonImgAssetIds() {
            return nonImgAssetIds;
        }

        public String getHtmlBodyWithoutAssets() {
            return htmlWithAssetIds;
        }
    }

    /**
     * Image tags are handled first, so an a tag that wraps an image loses the image and is then
     * removed itself. Repeated ids collapse to one entry in each set. A value that is not a number
     * throws NumberFormatException, and nothing is returned.
     */
    public static AssetIds stripAssetIds(String html) {
        Document doc = Jsoup.parse(html);
        Set<Long> imgAssetIds = new HashSet<>();
        Set<Long> aAssetIds = new HashSet<>();

        // Extract and remove img tag assets
        Elements imgTags = doc.select("img[data-asset_id]");
        for (Element tag : imgTags) {
            imgAssetIds.add(getAssetIdValue(tag));
            tag.remove();
        }

        // Extract and remove a tag assets
        Elements aTags = doc.select("a[data-asset_id]");
        for (Element tag : aTags) {
            aAssetIds.add(getAssetIdValue(tag));
            tag.remove();
        }

        // Get the cleaned HTML body
        return new AssetIds(imgAssetIds, aAssetIds, doc.body().html());
    }

    private static long getAssetIdValue(Element tag) {
        String attr = tag.attr("data-asset_id");
        // Removes '"' characters through CliUtils.stripQuotes before parsing, so an attribute
        // value of "123" gives 123.
        return Long.parseLong(CliUtils.stripQuotes(attr, '"'));
    }

}
