package com.galdalin.remote.cli;

/**
 * Options of the clients of remote servers. The options their shared code reads are the cli ones, so this adds none
 * yet; product clients extend it with their own.
 */
public class Options extends com.galdalin.cli.cli.Options {
}
