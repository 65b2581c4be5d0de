/*
 * Extends a file row with the watch event that produced it. The queue entry's capture time and
 * event kind become two leading CSV columns, placed before the thirteen file columns in both the
 * header and each row.
 */
package com.galdalin.system.cli.objects;

import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;

import java.io.File;

public class FileMonitorEntry extends FileEntry{
    protected final QueueEntry queueEntry;
    
    public FileMonitorEntry(File file, String directory, QueueEntry queueEntry){
        super(file, directory);
        
        this.queueEntry = queueEntry;
    }
    
    public static void appendCsvHeader(StringBuilder builder){
        builder.append("\"")
                .append("Timestamp")
                .append("\",\"")
                .append("Event")
                .append("\",");
        
        FileEntry.appendCsvHeader(builder);
    }
    
    @Override
    public void appendCsv(StringBuilder builder, DateFormatHelper dateFormatHelper){
        CliUtils.appendDoubleQuoteStringWithComma(builder, queueEntry.getTimestamp(dateFormatHelper));
        // kind() is the event's WatchEvent.Kind, such as ENTRY_CREATE.
        CliUtils.appendDoubleQuoteStringWithComma(builder, queueEntry.getEvent().kind());
        super.appendCsv(builder, dateFormatHelper);
    }
}
