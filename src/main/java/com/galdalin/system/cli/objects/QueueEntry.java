package com.galdalin.system.cli.objects;

import com.galdalin.common.cli.helpers.DateFormatHelper;

import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;

/**
 * One WatchService event with its key and the watched directory, stamped with the time it was
 * queued.
 */
public class QueueEntry{
    private final WatchKey key;
    private final WatchEvent<Path> event;
    private final Path path;
    private final long timestamp;
    
    public QueueEntry(WatchEvent<Path> event, WatchKey key, Path path){
        this.key = key; // use key.reset() to unlock to add more event.
        this.event = event;
        this.path = path;
        // Taken at construction, so it records when the event was queued, not when the file
        // changed.
        timestamp = System.currentTimeMillis();
    }

    /**
     * 
     * @return the event.
     */
    public WatchEvent<Path> getEvent() {
        return event;
    }

    /**
     * 
     * @return the key.
     */
    public WatchKey getKey() {
        return key;
    }

    /**
     * 
     * @return the path.
     */
    public Path getPath() {
        return path;
    }

    /**
     * 
     * @return the named relative path
     */
    public Path getNamePath(){
        // The event context is the entry name relative to the watched directory; it is null for an
        // OVERFLOW event.
        return event.context();
    }
    
    /**
     * 
     * @return the full path
     */
    public Path getChildPath(){
        // For path /data and context a.txt this gives /data/a.txt.
        return getPath().resolve(getNamePath());
    }
    
    /**
     * 
     * @return the timestamp as a long primitive.
     */
    public long getTimestamp(){
        return timestamp;
    }
    
    /**
     * 
     * @param dateFormatHelper
     * @return the timestamp as a formatted string.
     */
    public String getTimestamp(DateFormatHelper dateFormatHelper){
        return dateFormatHelper.getLongDateAsString(timestamp);
    }
}
