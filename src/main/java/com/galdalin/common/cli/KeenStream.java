package com.galdalin.common.cli;

/*
 * Enumerates the KEEN event stream types. This enum protects
 * against using undeclared streams.
 */
public enum KeenStream {
    /**
     * valueOf is case-sensitive, so an undeclared or differently cased stream name throws instead
     * of matching.
     */
    action, shell, shell_error, vscode, vscode_error, web, feedback, install, uninstall, test
}
