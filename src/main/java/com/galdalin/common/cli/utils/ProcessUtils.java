package com.galdalin.common.cli.utils;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * Utilities for working with JVM processes
 */
public class ProcessUtils {

    /**
     * Finds a server process with the given ID, command and command line filters
     *
     * @param pid the pid to filter by
     * @param commandFilter command to filter on
     * @param commandLineFilter command line to filter on
     * @return the matching process, or {@code null} if none was found
     */
    public static ProcessHandle getServerProcessHandle(final long pid, final String commandFilter, final String commandLineFilter) {
        // Returns the live process with this pid only when both filters also match.
        // info().command() and commandLine() are Optionals, so the filters are matched against
        // their toString text, e.g. "Optional[...]". A null filter never matches.
        ProcessHandle handle = null;
        // Errors such as NoClassDefFoundError are caught too, since catching Exception alone would
        // not cover them, so any failure while scanning returns null.
        try {
            final Iterator<ProcessHandle> i = ProcessHandle.allProcesses()
                .filter(ProcessHandle::isAlive)
                .iterator();
            while (i.hasNext()) {
                final ProcessHandle entry = i.next();
                if (entry.pid() == pid) {
                    ProcessHandle.Info info = entry.info();
                    String command = info.command().toString();
                    String commandLine = info.commandLine().toString();

                    if (StringUtils.containsIgnoreCase(command, commandFilter) && StringUtils.containsIgnoreCase(commandLine, commandLineFilter)) {
                        handle = entry;
                        break;
                    }
                }
            }
        } catch (NoClassDefFoundError | Exception ex) {
            // Process information not available; return what was found so far
        }
        return handle;
    }

    /**
     * Kills the specified process handle by asking it to finish and then waiting
     *
     * @param handle the handle to the process
     * @param normalEndTimeoutSeconds the maximum number of seconds to wait for the process to end
     * @return the result of the final forcible termination request
     */
    public static boolean killProcess(final ProcessHandle handle, final int normalEndTimeoutSeconds) {
        // destroy returns false when termination cannot be requested, and then there is no wait.
        // The wait is at most normalEndTimeoutSeconds one-second sleeps, none for zero or less.
        // destroyForcibly runs even if the process has already ended, and only its result is
        // returned.
        boolean result = false;
        if (handle != null) {
            result = handle.destroy();
            if (result) {
                // Wait to see if the server dies
                for (int i = 0; i < normalEndTimeoutSeconds; i++) {
                    if (!handle.isAlive()) {
                        break;
                    }
                    CliUtils.sleep(1000L);
                }
            }
            // Shutting down, so we can be heavy handed
            result = handle.destroyForcibly();
        }
        return result;
    }

}
