/*
 * Maps each outcome to a process exit status; PARAMETER_PROBLEM and HELP share -2, so only the
 * enum constant, not value(), tells them apart.
 */
package com.galdalin.common.cli;

public enum ExitCode {

	SUCCESS(0), CLIENT_EXCEPTION(-1), PARAMETER_PROBLEM(-2), HELP(-2), REMOTE_EXCEPTION(-3), CLIENT_SPECIFIC_EXCEPTION(-4), SQL_EXCEPTION(-5), FAILURE(-99);

	private int value;

	private ExitCode(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

}
