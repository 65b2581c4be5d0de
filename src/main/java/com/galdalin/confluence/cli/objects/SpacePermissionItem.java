package com.galdalin.confluence.cli.objects;

/**
 * One space permission of a user or group: granted or not.
 */
public class SpacePermissionItem {

    protected final boolean permission;

    /**
     * Granted or not.
     */
    public SpacePermissionItem(boolean permission) {

        this.permission = permission;
    }

    /**
     * Whether the permission is granted.
     */
    public boolean hasPermission() {

        return permission;
    }
}
