/*
 * Sends marketplace REST requests with connection timeouts, optional Basic authentication and a
 * retry loop around each request. The retry loop depends on whether the client is anonymous.
 * Authenticated clients retry 401 and 404 responses. Anonymous clients retry only 403 responses.
 * Every other case is rethrown at once. Calling setNoRetry makes the first such error propagate
 * immediately.
 */
package com.galdalin.marketplace.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.marketplace.cli.MarketplaceClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URLConnection;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class RequestHelper extends DefaultRequestHelper
{
	// Will try 3 times for all 404s.
	static final int RETRY_COUNT_404 = 3;
	/**
	 * Upper bound on attempts in makeUrlRequest for every retried status, including 404, because
	 * the loop itself stops here.
	 */
	static final int RETRY_COUNT = 3;
	/**
	 * 1000*3 gives 3000, handed to CliUtils.sleep between a failed attempt and the next one.
	 */
	static final int RETRY_SLEEP = 1000*3;
	/**
	 * The %s is filled with the status text "401", "403" or "404".
	 */
	static final String RETRY_WARNING_FORMAT = "Warning. Retrying on %s error. This is often an Atlassian Marketplace issue.";
	
	/**
	 * Set by setNoRetry; makeUrlRequest checks this field and rethrows on the first retryable
	 * error.
	 */
	protected boolean noRetry;

	public RequestHelper (final MarketplaceClient client,
	                      final String restService)
	{
		super(client, restService);
	}

	@Override
	public void setConnectionProperties (final URLConnection connection)
		throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		setConnectionPropertiesForTimeout(connection);
		// Both user and token must be non-blank; with either blank no credentials are attached and
		// the request goes out unauthenticated.
		if (StringUtils.isNotBlank(client.getUser()) && StringUtils.isNotBlank(client.getToken()))
		{
			setBasicAuthentication(connection);
		}
	}

	@Override
	public String getAuthorizationBasic ()
	{
		// Example: user "u" and token "t" give "u:t", which Base64-encodes to "dTp0".
		String authorizationString = client.getUser() + ":" + client.getToken();
		return new String(Base64.encodeBase64(authorizationString.getBytes()));
	}

	@Override
	protected Authenticator getHttpClientAuthenticator ()
	{
		return new Authenticator()
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication ()
			{
				return new PasswordAuthentication(client.getUser(), client.getToken().toCharArray());
			}
		};
	}

	@Override
	public void setNoRetry ()
	{
		super.setNoRetry();
		// makeUrlRequest reads this local flag, so it must be set here as well as in the parent.
		noRetry = true;
	}

	@Override
	protected void setErrorMessages (final String errorData)
	{
		// Error bodies are parsed by the parent using the keys "errors", "message" and "path".
		setErrorMessages(errorData, "errors", "message", "path");
	}

	@Override
	public void makeUrlRequest (final String urlString)
		throws Exceptions.ClientException, Exceptions.RemoteRestException
	{
		// Retry on 404s and 401s when authenticated, and on 403s when anonymous.
		// If all retries fail then error out.
		Exceptions.RemoteRestException lastException = null;
		// Example: an authenticated client gets 401 three times. Attempts 0 and 1 print a warning
		// and sleep. Attempt 2 stores the exception, prints "Retries failed." and throws it. A
		// success returns at once, and exception types not caught here propagate unchanged.
		for (int retryLoop=0;retryLoop<RETRY_COUNT;retryLoop++)
		{
			try
			{
				super.makeUrlRequest(urlString);
				return;
			}
			catch (Exceptions.RemoteNotAuthorizedException exception)
			{
				// 401 errors
				if (client.isAnonymous())
				{
					throw exception;
				}
				if (noRetry)
				{
					throw exception;
				}
				if (retryLoop >= (RETRY_COUNT-1)) lastException = exception;
				else
				{
					client.getOut().println(String.format(RETRY_WARNING_FORMAT, "401"));
					CliUtils.sleep(RETRY_SLEEP);
				}
			}
			catch (Exceptions.RemoteDisallowedException exception)
			{
				// 403 errors
				if (!client.isAnonymous())
				{
					throw exception;
				}
				if (noRetry)
				{
					throw exception;
				}
				if (retryLoop >= (RETRY_COUNT-1)) lastException = exception;
				else
				{
					client.getOut().println(String.format(RETRY_WARNING_FORMAT, "403"));
					CliUtils.sleep(RETRY_SLEEP);
				}
			}
			catch (Exceptions.RemoteResourceNotFoundException exception)
			{
				// 404 errors
				if (client.isAnonymous())
				{
					throw exception;
				}
				if (noRetry)
				{
					throw exception;
				}
				// The limit here is RETRY_COUNT_404, so 404 attempts can be capped separately, but
				// only below the loop's RETRY_COUNT bound.
				if (retryLoop >= (RETRY_COUNT_404-1)) lastException = exception;
				else
				{
					client.getOut().println(String.format(RETRY_WARNING_FORMAT, "404"));
					CliUtils.sleep(RETRY_SLEEP);
				}
			}
			// lastException is set only on the final allowed attempt, so earlier failures fall
			// through to the next iteration.
			if (lastException != null)
			{
				client.getOut().println("Retries failed.");
				throw lastException;
			}
		}
	}
}
