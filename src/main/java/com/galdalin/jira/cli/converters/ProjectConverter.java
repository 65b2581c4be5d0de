package com.galdalin.jira.cli.converters;

/**
 * A converter that knows the components of a project.
 */
public interface ProjectConverter extends OptionConverter {

    /**
     * The name of a component.
     *
     * @param id The component id.
     * @return The name, or the id when unknown.
     */
    String convertComponentToName(String id);
}
