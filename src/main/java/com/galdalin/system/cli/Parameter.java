/*
 * Names of command-line parameters for this package, added to the shared parameter names. Each
 * value is the literal key text with its case kept as written, as in sourceFile, so a change to a
 * value changes the key being used.
 */
package com.galdalin.system.cli;

public class Parameter extends com.galdalin.cli.cli.Parameter
{
    public static final String DIRECTORY             = "directory";
    public static final String EVENTS                = "events";
    public static final String EXCLUDE               = "exclude";
    public static final String FORCE                 = "force";
    public static final String INCLUDE               = "include";
    public static final String PASSWORD              = "password";
    public static final String SECRET                = "secret";
    public static final String SOURCEFILE            = "sourceFile";
    public static final String TYPE                  = "type";
    public static final String TIMEOUT               = "timeout";
    public static final String TOKEN                 = "token";
    public static final String USER                  = "user";

}
