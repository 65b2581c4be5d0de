package com.galdalin.monday.cli.enums;

import java.time.LocalDate;
import java.util.Optional;

/**
 * The quarterly monday API versions, oldest first. Each names the folder of its query texts and is sent as the
 * API-Version header. For a date, the version of its quarter is the current one (the server default), the next is
 * the release candidate (preview) and the one before is in maintenance (deprecated); all are kept within this list.
 */
public enum ApiVersion {

    V2023_07, V2023_10, V2024_01, V2024_04, V2024_07, V2024_10, V2025_01, V2025_04, V2025_07, V2025_10;

    /**
     * The version name, for example 2023-10.
     */
    public String getName() {

        return name().substring(1).replace('_', '-');
    }

    @Override
    public String toString() {

        return getName();
    }

    /**
     * The next older version, empty for the oldest.
     */
    public Optional<ApiVersion> previous() {

        return ordinal() == 0 ? Optional.empty() : Optional.of(values()[ordinal() - 1]);
    }

    /**
     * True when this version is the other one or newer.
     */
    public boolean isAfterOrEqual(ApiVersion other) {

        return compareTo(other) >= 0;
    }

    /**
     * The release candidate of today.
     */
    public static ApiVersion previewVersion() {

        return previewVersion(LocalDate.now());
    }

    /**
     * The current version of today, which every query resolves for.
     */
    public static ApiVersion stableVersion() {

        return defaultVersion(LocalDate.now());
    }

    /**
     * The version in maintenance today.
     */
    public static ApiVersion deprecatedVersion() {

        return shifted(LocalDate.now(), -1);
    }

    /**
     * The server's default version today.
     */
    public static ApiVersion defaultVersion() {

        return defaultVersion(LocalDate.now());
    }

    /**
     * The release candidate at a date: the version of the next quarter.
     */
    public static ApiVersion previewVersion(LocalDate now) {

        return shifted(now, 1);
    }

    /**
     * The current version at a date: the newest version released by then.
     */
    public static ApiVersion defaultVersion(LocalDate now) {

        return shifted(now, 0);
    }

    /**
     * The version some quarters away from the current one at a date, kept within the list.
     */
    private static ApiVersion shifted(LocalDate now, int quarters) {

        String month = String.format("%04d-%02d", now.getYear(), now.getMonthValue());
        int current = 0;
        for (ApiVersion version : values()) {
            if (version.getName().compareTo(month) <= 0) {
                current = version.ordinal();
            }
        }
        return values()[Math.max(0, Math.min(values().length - 1, current + quarters))];
    }
}
