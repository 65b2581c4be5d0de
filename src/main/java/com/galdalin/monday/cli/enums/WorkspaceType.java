package com.galdalin.monday.cli.enums;

import com.galdalin.common.cli.Exceptions;

/**
 * The kinds of a workspace, sent as kind.
 */
public enum WorkspaceType {

    open, closed;

    /**
     * The kind of a name in any case; null for a blank name.
     */
    public static WorkspaceType to(String type) throws Exceptions.ParameterClientException {

        return EnumNames.to(WorkspaceType.class, type);
    }
}
