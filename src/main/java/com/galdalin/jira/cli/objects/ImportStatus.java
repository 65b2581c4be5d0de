package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Collection;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The state of an import job: its status, progress and counts of imported items, failures and warnings.
 */
public class ImportStatus {

    protected final String status;
    protected final String progress;
    protected final int failures;
    protected final int warnings;
    protected final int imported;

    /**
     * From the job status: status (RUNNING, FINISHED, ABORTED ...), progress, and stats {failures, warnings,
     * imported} (counts or lists).
     *
     * @param json The job status.
     */
    public ImportStatus(JSONObject json) {

        status = JsonUtils.getString(json, "status");
        progress = JsonUtils.getString(json, "progress");
        JSONObject stats = JsonUtils.getJson(json, "stats");
        failures = getCount(stats, "failures");
        warnings = getCount(stats, "warnings");
        imported = getCount(stats, "imported");

    }

    /**
     * A count given as a number, or as a list or object of entries.
     */
    protected static int getCount(JSONObject stats, String key) {

        Object value = stats == null ? null : stats.get(key);
        return value instanceof Number ? ((Number) value).intValue() : value instanceof Collection ? ((Collection<?>) value).size()
                : value instanceof Map ? ((Map<?, ?>) value).size() : 0;

    }

    public boolean isFinished() {

        return "FINISHED".equalsIgnoreCase(status) || isAborted();

    }

    public boolean isAborted() {

        return "ABORTED".equalsIgnoreCase(status) || "FAILED".equalsIgnoreCase(status);

    }

    public int getFailureCount() {

        return failures;

    }

    public int getWarningCount() {

        return warnings;

    }

    public int getItemsImportedCount() {

        return imported;

    }

    /**
     * The state as labelled lines.
     *
     * @return The text.
     */
    public String getFormattedOutput() {

        StringBuilder builder = new StringBuilder();
        PrettyUtils.appendLine(builder, "Status", status);
        PrettyUtils.appendLineNotBlank(builder, "Progress", progress, 0);
        PrettyUtils.appendLine(builder, "Imported", (Object) imported);
        PrettyUtils.appendLine(builder, "Failures", (Object) failures);
        PrettyUtils.appendLine(builder, "Warnings", (Object) warnings);
        return builder.toString();

    }
}
