package com.galdalin.confluence.cli.objects;

/**
 * Which single entry of a selection to take.
 */
public class SelectionCriteria {

    /**
     * The first (oldest) or last (newest) entry.
     */
    public enum TYPE {
        FIRST, LAST;

        /**
         * The type named by the text, ignoring case; null when blank or unknown.
         */
        public static TYPE toType(String text) {

            for (TYPE type : values()) {
                if (type.name().equalsIgnoreCase(text == null ? "" : text.trim())) {
                    return type;
                }
            }
            return null;
        }
    }
}
