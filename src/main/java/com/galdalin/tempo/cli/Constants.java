/*
 * Adds a cloud API version string to the inherited shared constants.
 */
package com.galdalin.tempo.cli;

public class Constants extends com.galdalin.common.cli.Constants{
    public static final String CLOUD_API_VERSION = "3";
}
