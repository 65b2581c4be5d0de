package com.galdalin.system.cli.helpers;

import com.galdalin.cli.cli.helpers.Helper;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.cli.cli.objects.TrackingCounts;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.system.cli.SystemClient;
import com.galdalin.system.cli.filemonitor.EventType;
import com.galdalin.system.cli.filemonitor.FileMonitor;
import com.galdalin.system.cli.filemonitor.FileMonitorFunction;
import com.galdalin.system.cli.filemonitor.FileMonitorListFunction;
import com.galdalin.system.cli.filemonitor.FileMonitorRunFunction;
import com.galdalin.system.cli.objects.FileEntry;
import com.galdalin.system.cli.objects.FileMonitorEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.helpers.NOPLogger;

/**
 * File lists of a directory and file monitors on it, each as a CSV list or as a run of the run-from
 * lines per file or event.
 */
public class FileHelper extends Helper {

    protected final SystemClient client;

    public FileHelper(SystemClient client) {

        super(client);
        this.client = client;
    }

    /**
     * Lists the files of the directory, or with monitor the events seen in it until the limit or
     * the timeout in seconds is reached.
     */
    public ExitResult getFileList(String directory, boolean recurse, boolean includeDirectories, boolean includeHidden,
                                  int timeout, int limit, String regex, boolean monitor) throws ClientException, RemoteRestException {

        StringBuilder builder = new StringBuilder();
        DateFormatHelper dateFormatHelper = client.getDateFormatHelper();
        boolean header = !client.isExistingFileWithAppend();
        int count;
        if (monitor) {
            if (header) {
                FileMonitorEntry.appendCsvHeader(builder);
                builder.append('\n');
            }
            count = monitor(new FileMonitorListFunction(builder, dateFormatHelper), directory, recurse, timeout, limit, regex);
        } else {
            if (header) {
                FileEntry.appendCsvHeader(builder);
                builder.append('\n');
            }
            Collection<File> fileList = getFileList(FileUtilities.getDirectory(directory), recurse, includeDirectories, includeHidden, limit, regex);
            for (File file : fileList) {
                new FileEntry(file, directory).appendCsv(builder, dateFormatHelper);
                builder.append('\n');
            }
            count = fileList.size();
        }
        String message = count + (monitor ? " file events" : " files") + " in list";
        return client.getResultHelper().getResultLegacy(message, count > 0, builder);
    }

    /**
     * Runs the run-from lines once per file of the list, with the file's replacement variables set.
     */
    public ExitResult runFromFileList(String directory, boolean recurse, boolean includeDirectories, boolean includeHidden,
                                      int limit, String regex) throws ClientException, RemoteRestException {

        List<FileEntry> entryList = new ArrayList<>();
        for (File file : getFileList(FileUtilities.getDirectory(directory), recurse, includeDirectories, includeHidden, limit, regex)) {
            entryList.add(new FileEntry(file, directory));
        }
        return client.getResultHelper().getResult(new RunTrackingHelper(client, true).run(entryList));
    }

    /**
     * Runs the run-from lines once per event seen in the directory until the limit or the timeout in
     * seconds is reached.
     */
    public ExitResult runFromFileMonitorList(String directory, boolean recurse, boolean includeDirectories, boolean includeHidden,
                                             int timeout, int limit, String regex) throws ClientException, RemoteRestException {

        TrackingCounts tracking = new TrackingCounts();
        monitor(new FileMonitorRunFunction(client, tracking), directory, recurse, timeout, limit, regex);
        return client.getResultHelper().getResult(tracking.getRunActionCompletionMessage(client, client.getFlag("quiet")));
    }

    /**
     * The files below the directory in name order, each directory before its content. Hidden
     * entries are skipped unless included, and so are hidden directories' contents. The regex, when
     * given, must match the whole path.
     */
    public Collection<File> getFileList(File directory, boolean recurse, boolean includeDirectories, boolean includeHidden,
                                        int limit, String regex) throws ClientException {

        List<File> list = new ArrayList<>();
        addFiles(list, directory, recurse, includeDirectories, includeHidden, limit, StringUtils.isBlank(regex) ? null : Pattern.compile(regex));
        return list;
    }

    /**
     * Adds the matching entries of one directory, descending into subdirectories with recurse.
     */
    protected void addFiles(List<File> list, File directory, boolean recurse, boolean includeDirectories, boolean includeHidden,
                            int limit, Pattern pattern) {

        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (list.size() >= limit) {
                return;
            }
            if (!includeHidden && file.isHidden()) {
                continue;
            }
            if ((includeDirectories || !file.isDirectory()) && (pattern == null || pattern.matcher(file.getPath()).matches())) {
                list.add(file);
            }
            if (recurse && file.isDirectory()) {
                addFiles(list, file, true, includeDirectories, includeHidden, limit, pattern);
            }
        }
    }

    /**
     * Monitors the directory for the events named by the events parameter (all when none), then
     * stops the watching thread. Returns the number of events handled.
     */
    protected int monitor(FileMonitorFunction function, String directory, boolean recurse, int timeout, int limit, String regex)
        throws ClientException, RemoteRestException {

        Set<EventType> eventTypes = EnumSet.noneOf(EventType.class);
        for (String event : client.getStringArray("events")) {
            eventTypes.add(EventType.toEventType(event.trim()));
        }
        if (eventTypes.isEmpty()) {
            eventTypes = EnumSet.allOf(EventType.class);
        }
        FileMonitor fileMonitor = new FileMonitor(client, function);
        try {
            return fileMonitor.start(eventTypes, directory, recurse, timeout, limit, regex);
        } finally {
            // The stop is part of every action, so it is not logged.
            fileMonitor.stopProcessing(NOPLogger.NOP_LOGGER);
        }
    }
}
