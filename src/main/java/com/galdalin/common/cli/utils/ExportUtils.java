package com.galdalin.common.cli.utils;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.remote.cli.DefaultRemoteClient;

import java.util.Calendar;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ExportUtils {
	static final String fieldPrefix = " --";
	static final String fieldPrefixForAction = "-a ";
	static final int[] indent = new int[]{0, 25, 40, 48};
	public static final String ACTION_EXPORT_DATA = "exportData";

	public static void appendField(final StringBuilder builder, final int level, final int newLinesBefore, final String field, final String value, final boolean quote, final boolean appendBlankField) {
		if (appendBlankField || StringUtils.isNotBlank(value)) {
			if (newLinesBefore == 1 && level > 1) {
				builder.append('\\');
			}
			if (newLinesBefore > 0) {
				builder.append('\n');
				if (newLinesBefore > 1) {
					builder.append('\n');
					if (newLinesBefore > 2) {
						builder.append('\n');
					}
				}
			}
			if (level == 0) {
				builder.append(fieldPrefixForAction);
			} else {
				appendPad(builder, level);
				builder.append(fieldPrefix);
			}
			builder.append(field).append(' ');
			if (value != null) {
				builder.append(quote ? CliUtils.doubleQuoteString(value) : value).append(' ');
			}
		}
	}

	public static void appendPad(final StringBuilder builder, final int level) {
		final int numberOfBlanks = indent[level] - builder.length() + builder.lastIndexOf("\n");
		for (int i = 0; i < numberOfBlanks; i++) {
			builder.append(' ');
		}
	}

	public static void appendFields(final StringBuilder builder, final Map<String, String> fields, final boolean includeBlankFields) {
		final int level = 3;
		if (fields != null) {
			for (Map.Entry<String, String> field : fields.entrySet()) {
				if (includeBlankFields || StringUtils.isNotBlank(field.getValue())) {
					String value = handleNewLines(field.getValue(), level);
					if (value.startsWith(" ") || value.endsWith(" ")) {
						value = CliUtils.quoteString(value);
					}
					appendField(builder, level, 1, "field", field.getKey() + " = " + value, true, true);
				}
			}
		}
	}

	public static String handleNewLines(final String value, final int level) {
		return value.replace("\n", " \\n \\\n" + StringUtils.leftPad("", 3 + indent[level]));
	}

	/**
	 * Returns a string to be used at the beginning of an installation script/commands file.
	 * @param client the client to use.
	 * @return Returns a header line that can be added at the beginning of an installation script such as this:
	 * # Exported from Bitbucket Server (https://bitbucket.example/bitbucket) on 2021-06-29 07:22:56-0700 by admin from ACLI 1.2.2 with BitbucketClient exportData
	 * @throws Exceptions.ClientException on error.
	 * @throws Exceptions.RemoteRestException on error.
	 */
	public static String getHeaderString(final DefaultRemoteClient client) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		return getHeaderString(client, null, ACTION_EXPORT_DATA, "#");
	}

	/**
	 * Returns a string to be used at the beginning of an installation script/commands file.
	 * @param client the client to use.
	 * @param date the data to include in the header or null to use the current day.
	 * @param action the action name.
	 * @param commentPrefix the string to use for a comment prefix.
	 * @return Returns a header line that can be added at the beginning of an installation script such as this:
	 * # Exported from Bitbucket Server (https://bitbucket.example/bitbucket) on 2021-06-29 07:22:56-0700 by admin from ACLI 1.2.2 with BitbucketClient exportData
	 * @throws Exceptions.ClientException on error.
	 * @throws Exceptions.RemoteRestException on error.
	 */
	public static String getHeaderString(final DefaultRemoteClient client, String date, final String action, final String commentPrefix) throws Exceptions.ClientException, Exceptions.RemoteRestException {
		final String HEADER_FORMAT = "%s Exported from %s%s (%s) on %s by %s from ACLI %s with %s %s";
		String appVersion = (String) CliUtils.getJarInfo().get("version");
		appVersion = appVersion == null ? "" : appVersion;

		if (date == null) {
			date = client.getDateFormatHelper().getCalendarAsString(Calendar.getInstance());
		}
		return String.format(HEADER_FORMAT, commentPrefix.trim(), client.getRemoteServerInfo().getProduct(), (client.isCloud() || client.getRemoteServerInfo().getVersion() == null) ? "" : " " + client.getRemoteServerInfo().getVersion(), client.getServer(), date, client.getUser(), appVersion, client.getClientName(), action);
	}

}
