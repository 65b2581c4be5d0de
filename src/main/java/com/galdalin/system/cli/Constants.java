/*
 * Inherits the common constants unchanged and declares nothing of its own.
 */
package com.galdalin.system.cli;

public class Constants extends com.galdalin.common.cli.Constants
{

}
