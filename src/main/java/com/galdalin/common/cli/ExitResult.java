/*
 * Holds a command's outcome: an ExitCode, a message whose first line is a summary and whose later
 * lines count as data unless data is set separately, optional JSON info, the client and a
 * return-request flag.
 */
package com.galdalin.common.cli;

import com.galdalin.cli.cli.CliClient;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class ExitResult {

	protected ExitCode exitCode;
	protected String message;
	protected String data;
	protected JSONObject info;
	protected CliClient client;
	protected boolean returnRequest;

	public ExitResult(ExitCode exitCode, String message) {

		this.exitCode = exitCode;
		this.message = message;
	}

	public ExitResult(String message) {

		this(ExitCode.SUCCESS, message);
	}

	public boolean isNull() {

		return exitCode == null;
	}

	public boolean isSuccess() {

		return !isNull() && exitCode == ExitCode.SUCCESS;
	}

	public boolean isHelp() {

		return !isNull() && exitCode == ExitCode.HELP;
	}

	public ExitCode getExitCode() {

		return exitCode;
	}

	public void setExitCode(ExitCode exitCode) {

		this.exitCode = exitCode;
	}

	public String getMessage() {

		return message;
	}

	/**
	 * Appends any data already set after a newline, so setData has to come first: with data x,
	 * setMessage("done") stores done\nx and setMessage(null) stores x.
	 */
	public void setMessage(String message) {

		this.message = this.data == null ? message : (message == null ? "" : message + "\n") + this.data;
	}

	public CliClient getClient() {
		return client;
	}

	public void setClient(CliClient client) {
		this.client = client;
	}

	/**
	 * On success, drops one leading newline and returns the first line, so \nDone\nrows gives
	 * Done; the message must then be non-null. Other outcomes return the whole message.
	 */
	public String getMessageSummary() {

		if (isSuccess()) {
			if (message.startsWith("\n"))
				return StringUtils.substringBefore(message.substring(1), "\n");
			return StringUtils.substringBefore(message, "\n");
		}
		return message;
	}

	/**
	 * A non-success result gives an empty string; otherwise this returns the data field, or else
	 * the text after the message's first newline, so Done\nr1\nr2 gives r1\nr2 and a one-line
	 * message gives an empty string.
	 */
	public String getData() {

		return !isSuccess() ? "" : (data != null ? data : StringUtils.substringAfter(message, "\n"));
	}

	public void setData(String data) {

		this.data = data;
	}

	public JSONObject getInfo() {

		return info;
	}

	public void setInfo(JSONObject info) {

		this.info = info;
	}

	public boolean wasReturnRequested() {

		return returnRequest;
	}

	public void setReturnRequest(boolean returnRequest) {

		this.returnRequest = returnRequest;
	}

	public void debug() {

		if (!isNull()) {
			System.out.println("Exit code: " + exitCode);
			System.out.println("Exit value: " + exitCode.value());
			System.out.println("Return request: " + wasReturnRequested());
		}
		System.out.println("Exit message: " + message);
		if (data != null)
			System.out.println("Exit data: " + data);
	}

}
