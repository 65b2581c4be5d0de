package com.galdalin.jira.cli.converters;

/**
 * Turns the id of an option or value into the text shown for it.
 */
public interface OptionConverter {

    /**
     * The display text of an option id.
     *
     * @param id The id.
     * @return The text, or the id when unknown.
     */
    String convertOptionId(String id);
}
