package com.galdalin.system.cli.filemonitor;

import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.system.cli.objects.QueueEntry;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Watches a directory, and its subdirectories when recursing, with the platform watch service and
 * queues each event of the requested types whose path matches the pattern.
 */
public class FileSystemListenerService {

    protected final AbstractClient client;
    protected final WatchEvent.Kind<?>[] kinds;
    protected final Map<WatchKey, Path> keyMap = new HashMap<>();
    protected volatile WatchService watchService;
    protected volatile Exceptions.ClientException exception;

    /**
     * The event types become the watch kinds registered for each directory.
     */
    public FileSystemListenerService(AbstractClient client, Set<EventType> eventTypes) {

        this.client = client;
        kinds = eventTypes.stream().map(EventType::getKind).toArray(WatchEvent.Kind<?>[]::new);
    }

    /**
     * Queues matching events until running is cleared, the watch service is closed or the timeout
     * in seconds has passed; a negative timeout means no limit. The regex must match the whole path
     * of the changed entry (the directory as given, then its name); blank matches all.
     */
    @SuppressWarnings("unchecked")
    public void startMonitoring(AtomicBoolean running, Path directory, boolean recurse, String regex,
                                ConcurrentLinkedQueue<QueueEntry> queue, int timeoutSeconds) throws IOException, InterruptedException {

        Pattern pattern = StringUtils.isBlank(regex) ? null : Pattern.compile(regex);
        long end = timeoutSeconds < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutSeconds * 1000L;
        watchService = directory.getFileSystem().newWatchService();
        try {
            register(directory, recurse);
            while (running.get() && !keyMap.isEmpty()) {
                long wait = end - System.currentTimeMillis();
                if (wait <= 0) {
                    break;
                }
                // Short polls so that a cleared running flag is noticed within a second.
                WatchKey key = watchService.poll(Math.min(wait, 1000), TimeUnit.MILLISECONDS);
                if (key == null) {
                    continue;
                }
                Path keyDirectory = keyMap.get(key);
                for (WatchEvent<?> event : key.pollEvents()) {
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    Path child = keyDirectory.resolve((Path) event.context());
                    // A new subdirectory is watched too, so that files created in it are seen.
                    if (recurse && event.kind() == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(child)) {
                        register(child, true);
                    }
                    if (pattern == null || pattern.matcher(child.toString()).matches()) {
                        queue.add(new QueueEntry((WatchEvent<Path>) event, key, keyDirectory));
                    }
                }
                if (!key.reset()) {
                    keyMap.remove(key);
                }
            }
        } finally {
            stopWatchService();
        }
    }

    /**
     * Registers the directory, and with recurse every directory below it.
     */
    protected void register(Path directory, boolean recurse) throws IOException {

        if (!recurse) {
            watch(directory);
            return;
        }
        Files.walkFileTree(directory, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) throws IOException {

                watch(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Registers one directory for the requested kinds.
     */
    protected void watch(Path directory) throws IOException {

        keyMap.put(directory.register(watchService, kinds), directory);
        if (client.getDebug()) {
            client.getOut().println("Watching directory " + directory);
        }
    }

    /**
     * Keeps a failure of the monitoring thread for the caller to rethrow.
     */
    public void setException(Exceptions.ClientException exception) {

        this.exception = exception;
    }

    /**
     * The failure kept by setException, or null.
     */
    public Exceptions.ClientException getException() {

        return exception;
    }

    /**
     * Closes the watch service; a thread waiting in startMonitoring then ends with
     * ClosedWatchServiceException.
     */
    public void stopWatchService() {

        try {
            if (watchService != null) {
                watchService.close();
            }
        } catch (IOException ignored) {
            // already unusable, nothing more to release
        }
    }
}
