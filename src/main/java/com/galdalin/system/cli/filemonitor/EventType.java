/*
 * Maps the three lower-case event names accepted from users to the matching java.nio watch-event
 * kinds, and maps those kinds back to names.
 */
package com.galdalin.system.cli.filemonitor;

import com.galdalin.common.cli.Exceptions;

import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.Arrays;

public enum EventType {
    create(StandardWatchEventKinds.ENTRY_CREATE),
    modify(StandardWatchEventKinds.ENTRY_MODIFY),
    delete(StandardWatchEventKinds.ENTRY_DELETE);

    private WatchEvent.Kind<Path> kind;

    EventType(WatchEvent.Kind<Path> kind) {
        this.kind = kind;
    }

    public WatchEvent.Kind<Path> getKind() {
        return kind;
    }

    /**
     * Searches the constants by identity of the kind. Only the create, modify and delete kinds
     * have a match, so any other kind, such as OVERFLOW, makes get() throw NoSuchElementException.
     */
    public static EventType findEventType(WatchEvent.Kind<Path> kind) {
        return Arrays
                .asList(values())
                .stream()
                .filter(e -> e.getKind() == kind)
                .findFirst()
                .get();
    }

    /**
     * Lower-cases the input, so "Modify" finds modify. A null or unknown name becomes a
     * ClientException.
     */
    public static EventType toEventType(String type) throws Exceptions.ClientException {
        try {
            return valueOf(type.toLowerCase());
        } catch (Exception exception) {
            throw new Exceptions.ClientException(type + " is not a valid event type. Valid event types are create, modify, and delete.");
        }
    }
}
