package com.galdalin.monday.cli.enums;

/**
 * The board attributes that can be updated; the value is the API attribute and the board's JSON key.
 */
public enum BoardAttribute {

    NAME, DESCRIPTION, COMMUNICATION;

    /**
     * The attribute in lowercase, for example description.
     */
    public String getValue() {

        return name().toLowerCase();
    }
}
