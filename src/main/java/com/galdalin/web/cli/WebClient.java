package com.galdalin.web.cli;

import com.galdalin.cli.cli.CliClient;
import com.galdalin.cli.cli.I18n;
import com.galdalin.common.cli.Base;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteRateLimitException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitCode;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.Service;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.ProcessUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.web.cli.helpers.AuthHelper;
import com.galdalin.web.cli.helpers.HmacHelper;
import com.galdalin.web.cli.helpers.IpAllowlistHelper;
import com.galdalin.web.cli.helpers.WebHelper;
import com.galdalin.web.cli.helpers.WebRequestHelper;
import com.martiansoftware.jsap.JSAPResult;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base web client class. Provides the basic functionality for executing requests. Use public method {@link #handleRequest(String)}
 * to execute an action.
 *
 */
public class WebClient extends CliClient {

	protected WebHelper webHelper;
	protected WebRequestHelper webRequestHelper;
	protected IpAllowlistHelper ipAllowlistHelper;
	protected AuthHelper authHelper;
	protected HmacHelper hmacHelper;

	/** Logger per class. Will use the concrete classes logger name. */
	protected final Logger log = LoggerFactory.getLogger(getClass());

	/** Name of the file used to store the service's PID. */
	final static String PID_FILE_NAME = "pid";

	/** Timeout when waiting for the server to gracefully complete after a kill signal is sent. */
	final static int NORMAL_END_TIMEOUT_SECONDS = 15;

	/**
	 * Constructs a WebClient to handle all requests sent by the user.
	 *
	 * @param base base instance
	 */
	public WebClient(Base base) {
		super(base);
	}

	@Override
	public String getClientName() {
		return "web";
	}

	/**
	 * Provides access to helpers
	 *
	 * @return WebHelper
	 */
	public WebHelper getWebHelper() {
		// Created on first call and kept for the life of this client; the other helper getters
		// follow the same pattern.
		if (webHelper == null) {
			webHelper = new WebHelper(this);
		}
		return webHelper;
	}

	/**
	 * Provides access to helpers
	 *
	 * @return WebRequestHelper
	 */
	public WebRequestHelper getWebRequestHelper() {
		if (webRequestHelper == null) {
			webRequestHelper = new WebRequestHelper(this);
		}
		return webRequestHelper;
	}

	/**
	 * Provides access to helpers
	 * 
	 * @return IpAllowlistHelper
	 */
	public IpAllowlistHelper getIpAllowlistHelper() {
		if (ipAllowlistHelper == null) {
			ipAllowlistHelper = new IpAllowlistHelper(this);
		}
		return ipAllowlistHelper;
	}

	/**
	 * Provides access to helpers
	 *
	 * @return AuthHelper
	 */
	public AuthHelper getAuthHelper() {
		if (authHelper == null) {
			authHelper = new AuthHelper(this);
		}
		return authHelper;
	}

	/**
	 * Provides access to helpers
	 *
	 * @return HmacHelper
	 */
	public HmacHelper getHmacHelper() {
		if (hmacHelper == null) {
			hmacHelper = new HmacHelper(this);
		}
		return hmacHelper;
	}

	/**
	 * Handles CLI session work. Any exceptions thrown Will be handled with a return code.
	 *
	 * @param result JSAPResult
	 * @return ExitResult
	 */
	@Override
	public ExitResult doWork(JSAPResult result) {

		ExitResult exitResult = null;

		// Don't do any work while an app is running.
		try {
			// Checked before the action is even read, so no action, including a start, runs while
			// an app is running.
			verifyNotRunApp();
		} catch (ClientException exception) {
			return new ExitResult(ExitCode.CLIENT_EXCEPTION, exception.getMessage());
		}

		String action = getString("action");
		if (StringUtils.isBlank(action)) {
			exitResult = new ExitResult(ExitCode.CLIENT_EXCEPTION, getText(I18n.error_action_invalid, action));
		} else {
			// Must do server start here so only this client handles the request
			if (Action.STARTSERVER.toString().equals(action.toUpperCase())) {
				// An async start is not handled here; it falls through to super.doWork and reaches
				// handleRequest.
				if (!hasOption("async")) {
					if (hasOption("restart")) {
						// Any running server is stopped before setup. Stop failures only print a
						// warning, so the start still goes ahead.
						stopServerForRestart(getStringOrNull("token"));
					}
					// Setup must run before startServerAction, which reads the parsed options.
					getParseHelper().doWorkSetup(result);
					try {
						exitResult = startServerAction();
					} catch (ParameterClientException exception) {
						if (verbose) {
							exception.printStackTrace(getErr());
						}
						exitResult = new ExitResult(ExitCode.PARAMETER_PROBLEM, getBase().getParameterErrorMessage(CliUtils.exceptionMessage(exception)));
					}
				}
			}
		}

		// Reached for an async start and every other action. A blank action already has an error
		// result and skips this.
		if (exitResult == null) {
			exitResult = super.doWork(result);
		}

		return exitResult;
	}

	/**
	 * Starts the server on the requested port.
	 *
	 * @return ExitResult results for the action
	 * @throws ParameterClientException when parameters are invalid
	 */
	protected ExitResult startServerAction() throws ParameterClientException {

		boolean managed = hasOption("managedService");
		ExitResult exitResult;
		if (managed) {
			// A port of 0 resolves to the service port, so omitting the port counts as a
			// managed-service request.
			if (!isManagedService()) {
				exitResult = new ExitResult(ExitCode.CLIENT_EXCEPTION, "Client error: Request to start the managed service must not indicate a port different than the port configured in " + getBase().getService().getPropertyFile().getAbsolutePath() + " which is " + getBase().getService().getPort() + ".");
			} else {
				try {
					getBase().getService().startManagedService();
					exitResult = new ExitResult(ExitCode.SUCCESS, "Manage service started on port " + getPort() + ".");
				} catch (ClientException exception) {
					exitResult = new ExitResult(ExitCode.CLIENT_EXCEPTION, exception.getMessage());
				}
			}
		} else {
			exitResult = getWebHelper().handleStartAction(
				getPort(),
				hasOption("waitForPort"),
				getString("prefix"),
				getStringOrNull("file"),
				getFlag("continue")
			);
		}

		return exitResult;
	}

	/**
	 * Makes the request passed in. Class intended to be subclassed; subclasses can override
	 * this method to add custom requests.
	 *
	 * @param action indicates the type of request to make
	 * @return results of the request
	 * @throws ClientException when the request cannot finish successfully
	 * @throws RemoteRestException when the remote API returns an error
	 * @throws RemoteRateLimitException when the remote server enforces rate limiting
	 */
	@Override
	public String handleRequest(String action) throws ClientException, RemoteRestException, RemoteRateLimitException {

		// The superclass handles the shared actions first; null means it did not. Actions not
		// listed below also return null.
		String result = super.handleRequest(action);
		if (result == null) {
			Action actionEnum = Action.toAction(action);
			switch (actionEnum) {
				case STARTSERVER:
					verifyNotRunApp();
					result = startServerAsync(
						getInteger("port"),
						getString("path"),
						hasOption("restart"),
						hasOption("disableFileMonitor"),
						true,
						hasOption("wait"),
						hasOption("enableStop"),
						CliUtils.getLong(getOptionValue("timeout"), null),
						getFlag("quiet"),
						getFlag("continue")
					);
					break;
				case STOPSERVER:
					verifyNotRunApp();
					result = stopServer(getStringOrNull("token"), hasOption("wait"), getFlag("continue"));
					break;
				case WEBREQUEST:
					verifyNotRunApp();
					DefaultRequestHelper.RequestType requestType = DefaultRequestHelper.RequestType.toRequestType(getString("requestType"));
					String url = getStringOrNull("url");
					String hmacSecret = getStringOrNull("secret");
					String bearerToken = getStringOrNull("token");

					// The secret is only required for an explicit url other than this client's own
					// local base request.
					if ((url != null) && !getBaseRequest().equals(url)) {
						if (getFlag("hmacHeader") && StringUtils.isBlank(hmacSecret)) {
							requiresSecret("hmacHeader");
						}
						if (getFlag("hmacAlgorithm") && StringUtils.isBlank(hmacSecret)) {
							requiresSecret("hmacAlgorithm");
						}
					}

					// A GET never sends a body, even when data or a file is given.
					result = getWebRequestHelper().webRequest(
						url,
						getString("requestParameters"),
						requestType,
						getContentTypeParameter(),
						(requestType == DefaultRequestHelper.RequestType.GET ? null : getDataParameter()),
						getStringOrNull("hmacHeader"),
						getStringOrNull("hmacAlgorithm"),
						hmacSecret,
						bearerToken,
						getFlag("continue")
					);
					break;
				default:
					break;
			}
		}

		return result;
	}

	/**
	 * Throws a client exception indicating that the given parameter requires a secret parameter.
	 * @param param a parameter
	 * @throws ClientException always
	 */
	private void requiresSecret(String param) throws ClientException {
		throw new ParameterClientException("This function requires a non-blank value for parameter secret when parameters url and " + param + " are used.");
	}

	/**
	 * Stops the server.
	 *
	 * @param token auth token if enabled; may be null
	 * @param wait true to wait for a server to stop; false otherwise
	 * @param doContinue true to continue when an API returns an error; false otherwise
	 * @return the curl output
	 * @throws RemoteRateLimitException when server rate limiter blocks a request
	 * @throws ClientException on errors
	 */
	public String stopServer(String token, boolean wait, boolean doContinue) throws RemoteRateLimitException, ClientException {
		String result;
		// The port is resolved once; 0 maps to the service's configured port.
		int port = getPort();
		// If the port is free, nothing is listening, so there is nothing to stop.
		if (Service.isPortAvailable(getPort())) {
			result = "Server is not active on port " + port + ". Stop request ignored.";
		} else {
			try {
				result = doStopRequest(token, doContinue);
				// Output containing 202 is treated as "still shutting down". Polling repeats once
				// a second for up to 15 tries until a reply without 202 arrives.
				if (wait && result.contains(Integer.toString(202))) {
					boolean success = false;
					for (int i = 0; i < NORMAL_END_TIMEOUT_SECONDS; i++) {
						try {
							CliUtils.sleep(1000L);
							if (!doStopRequest(token, doContinue).contains(Integer.toString(202))) {
								success = true;
								break;
							}
						} catch (ClientException exception) {
							// Only a connect failure counts as stopped; any other client error
							// keeps polling.
							success = exception.getMessage().startsWith("Failed to connect"); // If failed to connect then stop succeeded
							if (success) {
								break;
							}
						}
					}
					if (success) {
						result = "Stop server request successful on port " + port + ". Server is not active.";
					} else {
						// This throw is caught just below, so a force stop is still attempted
						// before the error reaches the caller.
						throw new ClientException("Server on port " + port + " failed to stop and still appears to be active.");
					}
				}
			} catch (ClientException | RemoteRestException exception) {
				// If the service is the managed service, try to force stop it
				boolean success = attemptForceStopService();
				if (!success) {
					throw exception;
				} else {
					result = "Server on port " + port + " was forced to stop.";
				}
			}
		}

		return result;
	}

	/**
	 * Gets the PID file of the managed service.
	 *
	 * @return the PID file
	 */
	public File getPidFile() {
		// The PID file lives in the service's logging directory.
		return new File(getBase().getService().getLoggingDirectory(), PID_FILE_NAME);
	}

	/**
	 * Attempts to force stop the service. This is a last resort. The process to kill is
	 * looked up from the PID file of the managed service.
	 *
	 * @return true if successful; false otherwise
	 * @throws ClientException on error
	 */
	public boolean attemptForceStopService() throws ClientException {

		boolean result = false;

		if (isManagedService()) {
			File pidFile = getPidFile();
			if (pidFile.exists()) {
				// An empty or unparseable PID file yields 0 and no kill is attempted.
				long pid = CliUtils.getLong(getFileAsString(pidFile, "UTF-8").trim(), 0L);
				if (pid > 0) {
					ProcessHandle handle = ProcessUtils.getServerProcessHandle(pid, "java", "startServer");
					// The kill waits up to NORMAL_END_TIMEOUT_SECONDS (15) for the process to end.
					result = ProcessUtils.killProcess(handle, NORMAL_END_TIMEOUT_SECONDS);
				}
			}
		}

		return result;
	}


	/**
	 * Makes a stop server request.
	 *
	 * @param token auth token if enabled; may be null
	 * @param doContinue true to continue when an API returns an error; false otherwise
	 * @return the curl output
	 */
	protected String doStopRequest(String token, boolean doContinue) throws RemoteRateLimitException, ClientException {
		// A DELETE to the base request with no parameters and no body is the stop request. The
		// token is sent in case the server requires one.
		return getWebRequestHelper().webRequest(null, "", DefaultRequestHelper.RequestType.DELETE, null, null, null, null, null, token, doContinue);
	}

	/**
	 * Sends a GET request of the server. Used to test if the server is active.
	 *
	 * @param noWait true to add the noWait query to the request; false otherwise
	 * @return the curl output
	 * @throws RemoteRateLimitException when server rate limiter blocks a request
	 * @throws ClientException upon connect issue after the max number of retries
	 */
	protected String doGetRequest(boolean noWait) throws RemoteRateLimitException, ClientException {
		// Errors are never continued here, so a failed probe always surfaces as an exception.
		return getWebRequestHelper().webRequest(null, noWait ? "noWait" : "", DefaultRequestHelper.RequestType.GET, null, null, null, null, null, null, false);
	}


	/**
	 * Starts the server
	 *
	 * @param port - requested port
	 * @param path - the server path
	 * @param restart - true to restart the service
	 * @param disableFileMonitor - true to disable file monitoring
	 * @param waitForPort - true to wait for the requested port to be available
	 * @param wait - true to wait for the server to start
	 * @param enableStop - true to allow the server to be stopped
	 * @param timeoutMilliseconds - the number of milliseconds to wait
	 * @param quiet - true to not print any output; false otherwise
	 * @param doContinue - true to continue on error; false to not
	 * @return the results
	 * @throws ClientException upon connect issue
	 * @throws RemoteRateLimitException  when a remote service throttles requests
	 */
	public String startServerAsync(
		int port,
		String path,
		boolean restart,
		boolean disableFileMonitor,
		boolean waitForPort,
		boolean wait,
		boolean enableStop,
		Long timeoutMilliseconds,
		boolean quiet,
		boolean doContinue
	) throws ClientException, RemoteRateLimitException {

		if (restart) {
			stopServerForRestart(getStringOrNull("token"));
		}

		String result = getBase().getService().startServerAsync(port, path, getStringOrNull("file"), doContinue, restart, disableFileMonitor, waitForPort, enableStop);
		if (wait) {
			if (!quiet) {
				// A port of 0 is shown as the service's configured port.
				getOut().print(result + "\nVerifying server is active on port " + ((port == 0) ? base.getService().getPort() : port) + " .");
			}
			// Wait for server to become active
			if (result.contains("started")) {
				// Wait to give time for server to come online.
				CliUtils.sleep(500L);
			}
			// startTime is only read when a timeout is given.
			long startTime = (timeoutMilliseconds == null) ? 0L : System.currentTimeMillis();
			boolean success = false;
			// At most 50 probes 500 ms apart, about 25 seconds plus request time. A timeout can
			// only end the wait sooner, never extend it.
			for (int i = 0; !success && (i < 50); i++) {
				try {
					result = doGetRequest(true);
					success = true;
				} catch (ClientException exception) {
					result = exception.getMessage();
					if (getVerbose()) {
						getOut().println(result);
					}
					if (!quiet && !getVerbose()) {
						getOut().print(" .");
					}
					// Checked only after a failed probe. For example, a timeout of 3000 ends the
					// wait on the first failure after more than 3 s.
					if ((timeoutMilliseconds != null) && ((System.currentTimeMillis() - startTime) > timeoutMilliseconds)) {
						result = "Timed out after " + timeoutMilliseconds + " milliseconds.";
						break;
					}

					CliUtils.sleep(500L);
				}
			}
			if (!quiet) {
				getOut().println("");
			}
			if (success) {
				result = "Server is active.";
			} else {
				// The last connect error or the timeout message is appended to the failure.
				throw new ClientException("Failed to verify server is active. " + result);
			}
		}

		return result;
	}

	/**
	 * Stops the server for restart.
	 *
	 * @param token auth token if enabled; may be null
	 */
	protected void stopServerForRestart(String token) {
		try {
			// Waits for the stop and continues on API errors. Failures become a warning so the
			// restart proceeds.
			String result = stopServer(token, true, true);
			if (getVerbose()) {
				getOut().println(result);
			}
		} catch (ClientException | RemoteRateLimitException exception) {
			getOut().println("Warning. " + exception.getMessage());
		}
	}

	/**
	 * Get the base request. The url to send requests to.
	 *
	 * @return the base url
	 * @throws ClientException on error
	 */
	public String getBaseRequest() throws ClientException {
		String path = getWebHelper().getPathWithLeadingSlash(getPathParameter());
		if (StringUtils.isBlank(path)) {
			path = "/acli";
		}
		return "http://127.0.0.1:" + getPort() + path;
	}

	/**
	 * Gets the path parameter.
	 *
	 * @return path; may be blank
	 */
	public String getPathParameter() {

		// Never returns null; a missing path becomes "".
		String value = getStringOrNull("path");
		if (value != null) {
			value = value.trim();
		} else {
			value = "";
		}
		return value;
	}

	/**
	 * Get the value entered for the path option. Verifies it is not blank.
	 *
	 * @return path
	 */
	protected String getRequiredPathParameter() throws ParameterClientException {
		String value = getPathParameter();
		// Only space characters are rejected; other whitespace inside the value passes.
		if (StringUtils.isBlank(value) || value.contains(" ")) {
			throw new ParameterClientException("Path must not be blank or contain blanks.");
		}
		return value;
	}

	/**
	 * Determines if the request is to start the managed service.
	 *
	 * @return true if the port requested is the same as the port configured for the service; false otherwise
	 * @throws ParameterClientException when parameters are invalid
	 */
	public boolean isManagedService() throws ParameterClientException {
		// Compares the resolved port, so a port of 0 always matches.
		return (getPort() == getBase().getService().getPort());
	}

	/**
	 * Gets the port set by the user. If not set then the default port is returned.
	 *
	 * @return port
	 * @throws ParameterClientException when port is invalid
	 */
	public int getPort() throws ParameterClientException {

		// 0 means "not set" and maps to the service's port; negative values are rejected.
		int port = getInt("port");
		if (port == 0) {
			port = base.getService().getPort();
		} else if (port < 0) {
			throw new ParameterClientException("Port parameter must not be negative.");
		}
		return port;
	}

	public String getSecret() {
		return getString("secret");
	}

	public String getToken() {
		return getString("token");
	}

	/**
	 * Make sure the request parameters always start with ?
	 *
	 * @param requestParameters request parameters
	 * @return updated request parameters
	 */
	public String getRequestParameters(String requestParameters) {
		// Blank gives "", and "a=1" gives "?a=1". A value already starting with ? is kept as is.
		if (StringUtils.isBlank(requestParameters)) {
			requestParameters = "";
		} else if (!requestParameters.startsWith("?")) {
			requestParameters = "?" + requestParameters;
		}
		return requestParameters;
	}

	/**
	 * Get the content type.
	 *
	 * @return if a shorthand type provided returns the mime-type value; if a full valid mime-type is given it is returned as is; otherwise returns what was entered
	 */
	protected String getContentTypeParameter() {
		String contentType = getString("contentType");
		// Null when the value is not a known shorthand, in which case the entered text is used
		// unchanged.
		DefaultRequestHelper.RequestContentType requestContentType = DefaultRequestHelper.RequestContentType.toRequestContentType(contentType);
		if (requestContentType != null) {
			contentType = requestContentType.toString();
		}
		return contentType;
	}

	/**
	 * Log when debugging
	 *
	 * @param message the message
	 * @param arg message argument
	 */
	protected void debugLog(String message, Object arg) {
		if (getDebug()) {
			log.info(message, arg);
		}
	}

	/**
	 * Gets the data content from either the data parameter or from the file
	 *
	 * @return data
	 * @throws ClientException if file cannot be read
	 */
	protected String getDataParameter() throws ClientException {

		// The data parameter wins over the file parameter. A file of "" means no body, and data
		// stays null.
		String data = getStringOrNull("data");
		if (data == null) {
			String file = getFileParameter();
			if (!file.equals("")) {
				data = getFileAsString(file, getString("encoding"));
			}
		}
		return data;
	}

	/**
	 * Reads the content of the file and returns it as a string. If the file name is -
	 * then read from standard input.
	 *
	 * @param fileName name of the file to convert
	 * @param encoding encoding to use; if a stdin read; may be null
	 * @return file contents as a string
	 */
	@Override
	public String getFileAsString(String fileName, String encoding) throws ClientException {
		// "-" reads standard input with the given encoding; any other name is resolved as a file.
		return (fileName.equals("-")) ? CliUtils.getStandardInput(getIn(), encoding) : getFileAsString(FileUtilities.getFile(fileName), encoding);
	}
}
