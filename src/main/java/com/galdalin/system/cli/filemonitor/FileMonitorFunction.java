/*
 * Callback that FileMonitor calls for each file event entry it takes from its queue.
 */
package com.galdalin.system.cli.filemonitor;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.system.cli.objects.FileEntry;

public interface FileMonitorFunction {
    void run(FileEntry entry) throws Exceptions.ClientException, Exceptions.RemoteRestException;
}
