package com.galdalin.jira.cli.converters;

import com.galdalin.jira.cli.objects.RemoteProject;

/**
 * Converts between ids and names in the context of one project.
 */
public interface Converter extends OptionConverter {

    /**
     * The id of a component of the project.
     *
     * @param name The component name (or id).
     * @return The id, or the name when not found.
     */
    String convertComponentToId(String name);

    /**
     * Set the project the conversions refer to.
     *
     * @param project The project.
     */
    void setRemoteProject(RemoteProject project);
}
