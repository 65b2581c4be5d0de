/*
 * Starts the program by passing the command-line arguments unchanged to handle on a new Base.
 */
package com.galdalin.common.cli;

public class Entry {

    public static void main(String[] args) {
        Base base = new Base();
        base.handle(args);
    }
}
