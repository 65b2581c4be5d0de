/*
 * Parameter status constants keyed by their JSON text, where NORMAL is the empty string; to maps
 * text back to a constant.
 */
package com.galdalin.common.cli.metadata;

public enum Status {

    NORMAL(""),
    DEPRECATED("deprecated"),
    INTERNAL("internal"),
    EXPERIMENTAL("experimental");

    public final String status;
    Status(String status) {
        this.status = status;
    }
    public static Status to(String status) {
        for (Status value : Status.values()) {
            // Exact, case-sensitive match; null or unknown text returns null.
            if (value.status.equals(status)) {
                return value;
            }
        }
        return null;
    }
}
