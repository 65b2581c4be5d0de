/*
 * Watches a directory on a background thread and handles the resulting file events on the calling
 * thread. The thread runs FileSystemListenerService, which puts QueueEntry items on a concurrent
 * queue. start polls that queue and passes each entry, wrapped as a FileMonitorEntry, to either a
 * FileMonitorFunction or a RunTrackingHelper, depending on which constructor was used. The shared
 * monitorRunning flag and the service's stored exception carry stop requests and errors between
 * the threads. stopProcessing ends a running start from another thread.
 */
package com.galdalin.system.cli.filemonitor;

import com.galdalin.cli.cli.CliClient;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.system.cli.objects.FileMonitorEntry;
import com.galdalin.system.cli.objects.QueueEntry;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class FileMonitor {
    protected AbstractClient client;
    protected FileSystemListenerService service;
    protected final ConcurrentLinkedQueue<QueueEntry> queue = new ConcurrentLinkedQueue<>();
    protected FileMonitorFunction function;
    protected RunTrackingHelper runTrackingHelper;
    protected Thread monitorThread;
    /**
     * Set true by the monitor thread when it begins and false by stopProcessing. The loop in start
     * leaves as soon as it sees false, even with entries still queued.
     */
    private AtomicBoolean monitorRunning = new AtomicBoolean(false);

    public FileMonitor(AbstractClient client, FileMonitorFunction function) {
        this.client = client;
        this.function = function;
    }

    /**
     * With this constructor function stays null, so every entry goes to the tracking helper.
     */
    public FileMonitor(CliClient client, RunTrackingHelper helper) {
        this.client = client;
        this.runTrackingHelper = helper;
    }

    /**
     * Blocks until the limit is reached, the monitor thread has ended with the queue drained, or
     * monitoring is stopped. It then rethrows any error the thread recorded, and otherwise returns
     * count.
     */
    public int start(Set<EventType> eventTypes,
                     String directory,
                     boolean recurse,
                     int timeout,
                     int limit,
                     String regex) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        final Path directoryPath = FileUtilities.getDirectory(directory).toPath();

        service = new FileSystemListenerService(client, eventTypes);
        monitorThread = new Thread() {
            @Override
            public void run() {
                monitorRunning.set(true);
                try {
                    // IOException and InterruptedException are wrapped in a ClientException, using
                    // the trimmed message or the exception's toString when the message is blank.
                    // The outer catch stores it on the service because the thread cannot throw it
                    // back to start.
                    try {
                        client.getOut().println("File monitoring has started.");
                        service.startMonitoring(
                                monitorRunning,
                                directoryPath,
                                recurse,
                                regex,
                                queue,
                                timeout);
                    } catch (ClosedWatchServiceException e) {
                        // ignored, the watch service has been closed
                    } catch (IOException | InterruptedException exception) {
                        throw new Exceptions.ClientException("File monitor terminated with an error. " +
                                (StringUtils.isBlank(exception.getMessage()) ? exception.toString() : exception.getMessage().trim()));
                    }
                } catch (Exceptions.ClientException exception) {
                    service.setException(exception);
                }
            }
        };
        monitorThread.start();

        int count = 0;
        // The loop keeps going after the thread has died while the queue still has entries, so
        // events already captured are still handled.
        while (count < limit && (monitorThread.isAlive() || !queue.isEmpty())) {
            if (queue.isEmpty()) {
                // Waits three seconds between checks when nothing is queued.
                CliUtils.sleep(3000);
            } else {
                for (QueueEntry entry = queue.poll(); entry != null && count < limit; entry = queue.poll(), ++count) {
                    if (client.getVerbose()) {
                        client.getOut().println(entry.getEvent().kind() + " event for " + entry.getChildPath());
                    }
                    if (function != null) {
                        function.run(new FileMonitorEntry(entry.getChildPath().toFile(), directory, entry));
                    } else {
                        runTrackingHelper.run(new FileMonitorEntry(entry.getChildPath().toFile(), directory, entry));
                    }
                }
            }
            if (!monitorRunning.get()) break;
        }

        // Checked only after the loop, so a monitor error surfaces once processing has stopped.
        if (service.getException() != null) {
            throw service.getException();
        }

        return count;
    }

    public void stopProcessing(Logger log) {
        // The flag is cleared before the watch service is stopped, so the loop in start exits on
        // its next check. The thread ignores ClosedWatchServiceException, so a closed service ends
        // it without recording an error.
        monitorRunning.set(false);

        if (service != null) {
            service.stopWatchService();
        }

        if (monitorThread != null) {
            try {
                if (monitorThread.isAlive()) {
                    // Waits at most one second. The stop message is logged whether or not the
                    // thread has ended by then.
                    monitorThread.join(1000);
                }
                log.info("File monitoring has stopped normally.");
            } catch (InterruptedException e) {
                log.info("File monitor thread failed to stop normally.");
                // Restores the interrupt status so callers further up can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

}
