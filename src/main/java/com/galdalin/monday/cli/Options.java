package com.galdalin.monday.cli;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.monday.cli.enums.ApiVersion;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public class Options extends com.galdalin.cli.cli.Options
{
	public static final String WAIT = "wait";

	public static final String MONDAY_API_VERSION = "mondayApiVersion";

	/**
	 * Keys are lowercase because lookups lowercase the input first. Suppliers defer resolving the
	 * version until the call.
	 */
	private static final Map<String,Supplier<ApiVersion>> MONDAY_API_VERSION_VALUES =
			Map.of(
					"preview", ApiVersion::previewVersion,
					"stable", ApiVersion::stableVersion,
					"deprecated", ApiVersion::deprecatedVersion,
					"default", ApiVersion::defaultVersion
			);

	/**
	 * Returns the monday.com API version if set via CLI parameter or
	 * runtime property.  Resolution order is:
	 * <ol>
	 *     <li>CLI parameter</li>
	 *     <li>Runtime property</li>
	 * </ol>
	 *
	 * @param client Client instance
	 * @return The resolved API version, or {@code empty} if not set or set to an unknown value.
	 */
	public static Optional<ApiVersion> mondayApiVersion (final MondayClient client)
	{
		// The option wins over the runtime property. An unknown or empty value, e.g. "beta", gives
		// empty with no error, and "Stable" matches "stable".
		return Optional.ofNullable(client.getOptionValue(MONDAY_API_VERSION))
				.or(() -> Optional.ofNullable(CliUtils.resolveRuntimeProperty(Constants.MONDAY_API_VERSION)))
				.map(String::toLowerCase)
				.map(MONDAY_API_VERSION_VALUES::get)
				.map(Supplier::get);
	}
}
