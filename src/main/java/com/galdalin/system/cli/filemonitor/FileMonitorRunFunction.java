/*
 * Runs the run-from lines once per file event, with that event's values available as replacement
 * variables.
 */
package com.galdalin.system.cli.filemonitor;

import com.galdalin.cli.cli.objects.TrackingCounts;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.system.cli.SystemClient;
import com.galdalin.system.cli.objects.FileEntry;

import java.util.List;

public class FileMonitorRunFunction implements FileMonitorFunction {
    final SystemClient client;
    protected final TrackingCounts tracking;
    protected final List<String> lineList;
    protected final boolean continueOnError;
    protected final boolean quiet;
    protected final boolean simulate;

    /**
     * The line list and the quiet, simulate and continue flags are read once here. Later changes
     * to those parameters do not affect entries handled by this instance.
     */
    public FileMonitorRunFunction(SystemClient client, TrackingCounts tracking) throws Exceptions.ClientException {
        this.client = client;
        this.tracking = tracking;
        lineList = client.getRunFromLineList();
        quiet = client.getFlag("quiet");
        simulate = client.getFlag("simulate");
        continueOnError = client.getFlag("continue");
    }

    @Override
    public void run(FileEntry entry) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // After the first failure recorded in tracking, later entries are skipped unless continue
        // was set.
        if (tracking.noBad() || continueOnError) {
            // Variables are set before the loop so that findReplace below sees this entry's
            // values.
            entry.setReplacementVariables(client, client.getDateFormatHelper());
            for (String line : lineList) {
                // findReplace runs before the action-line check and again after common options are
                // inserted, so text added by updateLineWithCommon is also replaced.
                line = client.findReplace(line);
                if (client.isActionLine(line, quiet)) {
                    line = client.updateLineWithCommon(line); //try to insert any common options
                    client.getRunHelper().doSingleRunLine(tracking,
                            client.findReplace(line),
                            quiet,
                            simulate);
                }
            }
        }
    }
}
