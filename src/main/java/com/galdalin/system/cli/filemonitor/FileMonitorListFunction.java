/*
 * Collects file events as CSV text. Each call appends one entry's CSV fields and a newline to a
 * builder the caller supplies and keeps, formatting dates through the given helper.
 */
package com.galdalin.system.cli.filemonitor;

import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.system.cli.objects.FileEntry;

public class FileMonitorListFunction implements FileMonitorFunction {
    protected final StringBuilder builder;
    protected final DateFormatHelper dateFormatHelper;

    public FileMonitorListFunction(StringBuilder builder, DateFormatHelper dateFormatHelper) {
        this.builder = builder;
        this.dateFormatHelper = dateFormatHelper;
    }

    @Override
    public void run(FileEntry entry) {
        entry.appendCsv(builder, dateFormatHelper);
        builder.append('\n');
    }
}
