/*
 * Names of command-line options for this package, adding boolean switches and one valued option to
 * the shared set. Each value is the literal key text, kept in its exact case, as in includeHidden.
 */
package com.galdalin.system.cli;

public class Options extends com.galdalin.cli.cli.Options
{
    // Boolean Options
    public static final String INCLUDE_HIDDEN = "includeHidden";
    public static final String INCLUDE_DIRECTORIES = "includeDirectories";

    public static final String RECURSE = "recurse";
    public static final String SHOW = "show";
    public static final String RUN = "run";
    public static final String DIR = "dir";

    // Options with Values
    public static final String VERSION = "version";
}
