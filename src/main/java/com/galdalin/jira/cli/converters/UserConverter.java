package com.galdalin.jira.cli.converters;

import com.galdalin.jira.cli.objects.RemoteGroup;

/**
 * A converter that finds groups.
 */
public interface UserConverter {

    /**
     * The group with a name or id.
     *
     * @param value The name or id.
     * @return The group, or null when not found.
     */
    RemoteGroup getRemoteGroup(String value);

    /**
     * Whether the server is cloud, where groups are named by id.
     *
     * @return True on cloud.
     */
    boolean isCloud();
}
