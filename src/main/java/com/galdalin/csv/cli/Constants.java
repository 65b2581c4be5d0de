/*
 * Empty subclass giving this package the shared common CLI constants.
 */
package com.galdalin.csv.cli;

public class Constants extends com.galdalin.common.cli.Constants {

}
