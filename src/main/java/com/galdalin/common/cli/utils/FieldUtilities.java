package com.galdalin.common.cli.utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * The fields of an HTML form page (the names and values of its inputs, selects and text areas), for server actions
 * that are only available through the web interface.
 */
public final class FieldUtilities {

    private FieldUtilities() {

    }

    /**
     * The fields of a form page, hidden inputs included.
     *
     * @param html the page
     * @param exclude names to leave out, null for none
     * @param excludeIfContains leave out names containing any of these, null for none
     * @return field name to value, in page order
     */
    public static Map<String, String> getFields(String html, String[] exclude, String[] excludeIfContains) {

        return getFields(html, exclude, excludeIfContains, true);
    }

    /**
     * The fields of a form page.
     *
     * @param html the page
     * @param exclude names to leave out, null for none
     * @param includeHidden true to include hidden inputs
     * @return field name to value, in page order
     */
    public static Map<String, String> getFields(String html, String[] exclude, boolean includeHidden) {

        return getFields(html, exclude, null, includeHidden);
    }

    /**
     * The fields of a form page. Check boxes and radio buttons count only when checked (a check box without a value
     * gives "true"); a select gives its selected option, or its first; buttons are left out.
     *
     * @param html the page
     * @param exclude names to leave out, null for none
     * @param excludeIfContains leave out names containing any of these, null for none
     * @param includeHidden true to include hidden inputs
     * @return field name to value, in page order
     */
    protected static Map<String, String> getFields(String html, String[] exclude, String[] excludeIfContains,
            boolean includeHidden) {

        Map<String, String> fields = new LinkedHashMap<>();
        for (Element element : Jsoup.parse(html).select("input[name], select[name], textarea[name]")) {
            String name = element.attr("name");
            String type = element.attr("type").toLowerCase();
            if (ArrayUtils.contains(exclude, name)
                    || (excludeIfContains != null && Arrays.stream(excludeIfContains).anyMatch(name::contains))
                    || type.matches("submit|button|reset|image") || (!includeHidden && type.equals("hidden"))) {
                continue;
            }
            if (element.tagName().equals("select")) {
                Element option = element.selectFirst("option[selected]");
                option = option == null ? element.selectFirst("option") : option;
                fields.put(name, option == null ? "" : option.hasAttr("value") ? option.attr("value") : option.text());
            } else if (element.tagName().equals("textarea")) {
                fields.put(name, element.wholeText());
            } else if (!type.matches("checkbox|radio")) {
                fields.put(name, element.attr("value"));
            } else if (element.hasAttr("checked")) {
                fields.put(name, element.hasAttr("value") ? element.attr("value") : "true");
            }
        }
        return fields;
    }

    /**
     * Append the fields as label and value lines.
     *
     * @param builder the output
     * @param fields field name to value, null for none (fields not read)
     * @param level indent level
     */
    public static void appendFields(StringBuilder builder, Map<String, String> fields, int level) {

        for (Map.Entry<String, String> entry : fields == null ? Map.<String, String>of().entrySet()
                : fields.entrySet()) {
            PrettyUtils.appendLine(builder, entry.getKey(), entry.getValue(), level);
        }
    }
}
