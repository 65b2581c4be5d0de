package com.galdalin.common.cli;

/*
 * Describes the origin of commands.
 */
public enum Origin {
    cmd, script, shell, vscode, web, webhook, internal;

    /**
     * Performs a case-insensitive comparison on the names.
     * @param other the other string to compare.
     * @return `true` if {@param other} matches the name of this instance (case-insensitive).
     */
    public boolean isEqual(String other) {
        // A null argument gives false.
        return this.name().equalsIgnoreCase(other);
    }


    /**
     * Determines if the origin is the internal origin.
     * @param origin the origin option to compare.
     * @return `true` if the origin is internal; otherwise `false`.
     */
    public static boolean isInternal(Origin origin) {
        return origin != null && origin == internal;
    }


    /**
     * Determine if the {@param origin} represents a Dx hosted client.
     * @param origin the origin to evaluate.
     * @return `true` if origin is vscode or shell otherwise `false`.
     */
    public static boolean isDxHosted(String origin) {
        // Case-insensitive, so "VSCode" and "Shell" count. Null or unknown strings give false.
        return vscode.isEqual(origin) || shell.isEqual(origin);
    }
}
