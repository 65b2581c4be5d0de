/*
 * Builds and sends HTTP requests to a remote server for a CLI client, keeping per-request settings
 * and the last response on the instance. The settings are the method, content and accept types,
 * headers, query parameters, body, multipart parts and boundary. The response state is the code,
 * URL, message, body and the error messages parsed from it. Callers set state through the setters
 * and then call makeUrlRequest or one of its wrappers. makeUrlRequest loops over rate-limit waits
 * and calls a connection-error retry loop. That loop sends PATCH through java.net.http.HttpClient
 * and every other method through HttpURLConnection, whose failure path may redirect, retry server
 * errors or some 401s, and otherwise throws through printErrorMessages or handleBadResponseCode.
 * Because fields persist between calls, values such as parameters, redirectCount and
 * multipartFormData carry over into the next request unless reset.
 */
package com.galdalin.remote.cli.requesthelpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.common.cli.Constants;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.JsonFlattener;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FieldUtilities;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.FunctionUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.DefaultRemoteClient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class DefaultRequestHelper {
// ------------------------------ FIELDS ------------------------------
public static final String DEFAULT_BOUNDARY = "xxxxxxxxxxxxxxx";

/**
 * Response codes for which verbose mode skips the problem-determination dump;
 * handleBadResponseCode still throws for them.
 */
public static final Set<Integer> HTTP_CODES_WITH_NO_PB_DETERMINATION_LOG =
		Set.of(
				HttpURLConnection.HTTP_BAD_METHOD,
				HttpURLConnection.HTTP_NOT_ACCEPTABLE,
				HttpURLConnection.HTTP_CONFLICT,
				HttpURLConnection.HTTP_UNSUPPORTED_TYPE,
				422,
				429 /* HTTP_TOO_MANY_REQUESTS */
		);

protected DefaultRemoteClient client;
/**
 * Turns a final failed response into the exception thrown by handleBadResponseCode; replaceable
 * through setErrorDecoder.
 */
protected ErrorDecoder errorDecoder = new DefaultErrorDecoder();
protected RequestType requestType = RequestType.GET;
protected RequestContentType contentType = RequestContentType.JSON;
/**
 * Cached Content-Type header value derived lazily from contentType; setContentType clears it,
 * makeUrlRequest appends a multipart boundary, and renderRequest briefly holds the caller's raw
 * type name here.
 */
protected String contentTypeString;
protected String acceptContentTypeString;
protected Map<String, String> headers = new HashMap<>();
/**
 * Query string appended verbatim to the URL, normally starting with "?" or "&"; getRequestUrl may
 * rewrite it in place.
 */
protected String parameters;
protected String postData;
/**
 * Multipart boundary; when unset, getBoundary derives it from the body's first token.
 */
protected String boundary;
protected boolean useAuthorization = false;
protected String service;

protected String requestUrl;

/**
 * Response fields are overwritten by each request; on a failure path responseData holds the error
 * stream text.
 */
protected String responseData;
protected URL responseUrl;
protected int responseCode = 0;
protected String responseMessage;

/**
 * Created lazily by getErrorMessages; it is cleared only before JSON requests, so non-JSON
 * requests keep adding to earlier messages.
 */
protected List<String> errorMessages;
/**
 * Counts redirect hops followed; it is not reset per request, so the limit of five spans every
 * request on this helper until setRedirectCount is called.
 */
protected int redirectCount = 0;
/**
 * Server-error retry counter for the HttpURLConnection path; each retry branch adds its own
 * increment, and the outermost call's finally block sets it back to 0.
 */
protected int retryCount = 0;
/**
 * Seconds to wait before retrying after a 429; the Retry-After header of that response replaces it
 * when it parses as an integer.
 */
protected int rateLimitSleepSeconds = Constants.RATE_LIMIT_SLEEP_SECONDS;

protected boolean shouldPrintErrorMessages = true;
/**
 * One-shot flag: the next addAuthentication on a connect client sends Basic credentials instead of
 * the adapter's header, then resets it.
 */
protected boolean useConnectAlternative;

public static final String ADMIN_AUTHORITY_REQUIRED_MESSAGE = "User does not have admin authority required for this action.";
/**
 * Static and mutable, so changing it affects every helper instance.
 */
public static int RETRY_COUNT_LIMIT = 3;

public enum RequestType {
	GET, PUT, POST, DELETE, PATCH, HEAD;

	public static String getListOfValues() {
		return "GET, PUT, POST, DELETE, PATCH, HEAD";
	}

	/**
	 * Returns null for unknown names and for null input, since the NullPointerException from
	 * toUpperCase is caught as well.
	 */
	public static RequestType toRequestType(String requestTypeString) {
		try {
			return RequestType.valueOf(requestTypeString.toUpperCase());
		} catch (Exception ignore) {
			return null;
		}
	}
}

public enum RequestContentType {
	ALL,

	XML, JSON, JSON_PATCH, HTML, URL_ENCODED, FORM_URL_ENCODED, MULTIPART_RELATED, MULTIPART_FORM_DATA, UPM_INSTALL_URI, UPM_INSTALLED, UPM_PLUGIN, UPM_PLUGINS;

	/**
	 * The help text lists only a subset; toRequestContentType accepts every constant name.
	 */
	public static String getListOfValues() {
		return "XML, JSON, JSON_PATCH, HTML, URL_ENCODED, FORM_URL_ENCODED";
	}

	/**
	 * Maps each constant to its MIME type; constants without a case fall to the default, for
	 * example XML becomes "application/xml" and JSON "application/json".
	 */
	public String toString() {
		switch (this) {
			case ALL:
				return "*/*";
			case HTML:
				return "text/html";
			case FORM_URL_ENCODED:
				return "application/x-www-form-urlencoded";
			case MULTIPART_RELATED:
				return "multipart/related";
			case MULTIPART_FORM_DATA:
				return "multipart/form-data";
			case UPM_INSTALL_URI:
				return "application/vnd.atl.plugins.install.uri+json";
			case UPM_INSTALLED:
				return "application/vnd.atl.plugins.installed+json";
			case UPM_PLUGIN:
				return "application/vnd.atl.plugins.plugin+json";
			case UPM_PLUGINS:
				return "application/vnd.atl.plugins+json";
			case JSON_PATCH:
				return "application/json-patch+json";
			default:
				return "application/" + this.name().toString().toLowerCase();
		}
	}

	/**
	 * Case-insensitive name lookup that returns null for unknown or null input, letting callers
	 * fall back to a raw string.
	 */
	public static RequestContentType toRequestContentType(String contentTypeString) {
		try {
			return RequestContentType.valueOf(contentTypeString.toUpperCase());
		} catch (Exception ignore) {
			return null;
		}
	}
}

// --------------------------- CONSTRUCTORS ---------------------------

public DefaultRequestHelper(DefaultRemoteClient client) {
	this.client = client;
	// The service suffix is appended directly after the server address by getServerWithService.
	this.service = client.getDefaultServiceExtension();
}

public DefaultRequestHelper(DefaultRemoteClient client, String service) {
	this.client = client;
	// A null service falls back to the client's default, unlike setService, which stores null as
	// given.
	this.service = service == null ? client.getDefaultServiceExtension() : service;
}

// --------------------- GETTER / SETTER METHODS ---------------------

public void setErrorDecoder(ErrorDecoder errorDecoder) {
	this.errorDecoder = errorDecoder;
}

public String getRequestUrl() {
	return requestUrl;
}

public RequestType getRequestType() {
	return requestType;
}

public String getRequestTypeString() {
	return getRequestType().toString();
}

public void setRequestType(RequestType requestType) {
	this.requestType = requestType;
}

public String getContentCharsetSetting() {
	// Only JSON kinds get a charset suffix, for example "application/json; charset=utf-8"; callers
	// append this to getContentTypeString.
	return RequestContentType.JSON.equals(contentType) || RequestContentType.JSON_PATCH.equals(contentType) ? "; charset=utf-8" : "";
}

public RequestContentType getContentType() {
	return contentType;
}

public void setContentType(RequestContentType aType) {
	contentType = aType;
	contentTypeString = null;
}

public String getContentTypeString() {
	// Computed once and cached; a null contentType yields "" so a Content-Type header with an
	// empty value is still sent.
	if (contentTypeString == null)
		contentTypeString = contentType == null ? "" : contentType.toString();
	return contentTypeString;
}

public void setAcceptContentType(RequestContentType aType) {
	acceptContentTypeString = aType == null ? "" : aType.toString();
}

public void setAcceptContentTypeHandleSpecialValues(String aType) {
	RequestContentType contentType = RequestContentType.toRequestContentType(aType);
	// An enum name such as "json" becomes "application/json"; anything else, such as "text/plain",
	// is kept verbatim.
	acceptContentTypeString = contentType == null ? aType : contentType.toString();
}

public void setAcceptContentTypeString(String acceptContentTypeString) {
	this.acceptContentTypeString = acceptContentTypeString;
}

public String getAcceptContentTypeString() {
	return acceptContentTypeString == null ? "" : acceptContentTypeString;
}

public Map<String, String> getHeaders() {
	return headers;
}

public void setHeader(String name, String value) {
	headers.put(name, value);
}

public String getParameters() {
	return parameters;
}

public String getParametersNotNull() {
	return parameters == null ? "" : parameters;
}

public void setParameters(String someParameters) {
	parameters = someParameters;
}

public void setParameters(Map<String, String> parameters) {
	// A null map clears parameters to "" rather than null.
	setParameters(parameters == null ? "" : CliUtils.generateParameterString(parameters, false));
}

public String getPostData() {
	return postData;
}

public void setPostData(String postData) {
	// Trims surrounding whitespace; setPostDataNoTrim keeps the body exactly as given.
	this.postData = postData == null ? null : postData.trim();
}

public void setPostDataNoTrim(String postData) {
	this.postData = postData == null ? null : postData;
}

public void setPostData(JSONObject json) {
	postData = json == null ? null : json.toString();
}

public void setPostData(JSONArray json) {
	postData = json == null ? null : json.toString();
}

public void setPostDataWithMap(Map<String, String> parameters) {
	// Renders the map with CliUtils.generateParameterString using the true flag, unlike
	// setParameters(Map), which passes false.
	postData = parameters == null ? null : CliUtils.generateParameterString(parameters, true);
}

public String getBoundary() {
	// Derives the boundary from the first whitespace-separated token of the body with dashes
	// removed, so a body starting "--abc123" yields "abc123".
	if (boundary == null && getPostData() != null)
		boundary = StringUtils.split(getPostData())[0].replace("-", "");
	return boundary;
}

public void setBoundary(String boundary) {
	this.boundary = boundary;
}

public void setUseAuthorization(boolean useAuthorization) {
	this.useAuthorization = useAuthorization;
}

protected String getServer() {
	return client.getServer();
}

public String getServerWithService() {
	// Concatenates with no separator, so the service value must carry its own leading slash if one
	// is needed.
	return getServer() + getService();
}

public String getService() {
	return service;
}

public void setService(String service) {
	this.service = service;
}

public void setRetryCount(int retryCount) {
	this.retryCount = retryCount;
}

public void setNoRetry() {
	// Integer.MAX_VALUE fails the retryCount < RETRY_COUNT_LIMIT test, so server errors are not
	// retried; the finally reset in makeRequestWithHttpUrlConnection limits this to one request.
	retryCount = Integer.MAX_VALUE;
}

public String getResponseData() {
	return responseData;
}

protected void setResponseData(InputStream inputStream) throws Exceptions.ClientException {
	responseData = streamToString(inputStream);
}

public JSONObject getResponseJsonLegacy() throws Exceptions.RemoteRestException {
	// Blank data gives an empty object, but non-blank data that is not a JSON object throws with
	// the raw text in the message.
	JSONObject json = JsonUtils.getJsonOrNull(responseData);
	if (json == null) {
		if (StringUtils.isNotBlank(responseData))
			throw new Exceptions.RemoteRestException("Invalid data returned on REST request. Invalid data: " + responseData);

		json = new JSONObject();
	}
	return json;
}

public JSONObject getResponseJson() {
	// Never returns null; unparsable data gives an empty object, which hides the difference
	// between an empty reply and a bad one.
	JSONObject json = getResponseJsonOrNull();
	if (json == null)
		json = new JSONObject();
	return json;
}

public JSONObject getResponseJsonOrNull() {
	JSONObject json = JsonUtils.getJsonOrNull(responseData);
	// In debug mode, text that is not a JSON object is echoed to help diagnose the response.
	if (json == null && client.getDebug())
		client.getOut().println(JsonUtils.debugJsonString(responseData));
	return json;
}

public JSONArray getResponseJsonArray() {
	JSONArray json = getResponseJsonArrayOrNull();
	if (json == null)
		json = new JSONArray();
	return json;
}

public JSONArray getResponseJsonArrayOrNull() {
	JSONArray json = JsonUtils.getJsonArrayOrNull(responseData);
	if (json == null && client.getDebug())
		client.getOut().println(JsonUtils.debugJsonString(responseData));
	return json;
}

public void setShouldPrintErrorMessages(boolean value) {
	shouldPrintErrorMessages = value;
}

public List<String> getErrorMessages() {
	if (errorMessages == null)
		errorMessages = new ArrayList<>();
	return errorMessages;
}

public void clearErrorMessages() {
	errorMessages = null;
}

protected void setErrorMessages(String errorData) {
	// Parses the error body and dispatches on its shape; treatAsError is false, so plain "message"
	// strings are not collected, but values under error keys are.
	Object object = JsonUtils.getJsonObjectOrNullAsObject(errorData);
	if (object != null) {
		if (client.getDebug())
			client.getOut().println("Error data: " + object);

		if (object instanceof JSONObject)
			setErrorMessages((JSONObject) object, false);
		else if (object instanceof JSONArray)
			setErrorMessages((JSONArray) object, false);
	}
}

/**
 * Strings are collected only when treatAsError is set; objects and arrays recurse with the same
 * flag, and other types are ignored.
 */
protected void setErrorMessagesFromObject(Object object, boolean treatAsError) {
	if (object instanceof String) {
		if (treatAsError)
			addError((String) object);
	} else {
		if (object instanceof JSONObject)
			setErrorMessages((JSONObject) object, treatAsError);
		else if (object instanceof JSONArray)
			setErrorMessages((JSONArray) object, treatAsError);
	}
}

protected void setErrorMessages(JSONObject json, boolean treatAsError) {
	if (json != null && !json.isEmpty()) {
		// A "translation" value takes priority over "message"; if both exist, only the translation
		// is used.
		Object object = json.get("translation");
		if (object == null)
			object = json.get("message");

		setErrorMessagesFromObject(object, treatAsError);

		setErrorMessagesFromObject(json.get("messages"), treatAsError);

		// These keys are always treated as errors, whatever flag the caller passed.
		setErrorMessagesFromObject(json.get("error"), true);
		setErrorMessagesFromObject(json.get("errors"), true);
		setErrorMessagesFromObject(json.get("errorMessage"), true);
		setErrorMessagesFromObject(json.get("errorMessages"), true);

		setErrorMessagesFromObject(json.get("data"), treatAsError);
		setErrorMessagesFromObject(json.get("key"), treatAsError);

		// Last resort
        boolean foundErrors = getErrorMessages().size() > 0;
        if (!foundErrors && treatAsError) {
			Object value;
			for (Object key : json.keySet()) {
				value = json.get(key);
				if (value instanceof String)
					addError((String) value);
			}
		}
	}
}

/**
 * Strings in the array are always added regardless of treatAsError; nested arrays and other types
 * are skipped.
 */
protected void setErrorMessages(JSONArray array, boolean treatAsError) {
	if (array != null) {

		for (Object object : array) {
			if (object instanceof String)
				addError((String) object);
			else if (object instanceof JSONObject)
				setErrorMessages((JSONObject) object, treatAsError);
		}
	}
}

public void addError(String message) {
	// After stripping JSON brackets, blank results are dropped so they never reach the list.
	message = JsonUtils.stripJsonBrackets(message);
	if (StringUtils.isNotBlank(message))
		getErrorMessages().add(message);
}

/**
 * A message counts as an error when "status" is false, "status-code" is 400 or more, or a stack
 * trace is present; otherwise it is only printed.
 */
public void addError(JSONObject json, @SuppressWarnings("SameParameterValue") String key) {
	String message = JsonUtils.getString(json, key);

	if (StringUtils.isNotBlank(message)) {
		int statusCode = JsonUtils.getInteger(json, "status-code");
		Boolean status = JsonUtils.getBooleanOrNull(json, "status");

		boolean severeError = (status != null && !status) || statusCode >= HttpURLConnection.HTTP_BAD_REQUEST;

		if (client.getVerbose() && severeError && statusCode != 0)
			client.getOut().println("Status code: " + statusCode);

		String stackTrace = JsonUtils.getString(json, "stack-trace");
		if (!(StringUtils.isBlank(stackTrace))) {
			client.getOut().println(stackTrace);
			severeError = true;
		}

		if (severeError)
			addError(message);
		else
			client.getOut().println(message);
	}
}

/**
 * Adds one error per entry of the array under key, such as
 * {"errors":[{"message":"Bad","context":"name"}]} with keys "errors", "message", "context", giving
 * "Bad. Context: name".
 */
protected void setErrorMessages(String errorData, String key, String messageKey, String contextKey) {

	try {
		// Not JSON? Fail silently

		JSONObject jsonResponse = client.getJsonWithVerboseLogging(errorData);
		// A value that is not an array throws ClassCastException, which the catch below swallows
		// along with parse failures.
		JSONArray list = (JSONArray) jsonResponse.get(key);
		if (list != null) {
			StringBuilder builder = new StringBuilder();
			for (Object object : list) {
				if (object instanceof JSONObject) {
					JSONObject json = (JSONObject) object;
					builder.append(messageKey == null ? json.toString() : JsonUtils.getString(json, messageKey)).append(". ");

					if (contextKey != null) {
						String context = JsonUtils.getString(json, contextKey);
						if (!context.equals(""))
							builder.append("Context: ").append(context);
					}
				} else
					builder.append(object.toString());

				// Collapse a doubled period when the message already ends with one
				addError(builder.toString().replace(".. ", ". "));
				builder.setLength(0);
			}
		}
	} catch (Exception ignore) {
		if (client.getDebug()) {
			client.getOut().println("Ignoring exception: " + ignore.toString());
			ignore.printStackTrace();
		}
	}
}

/**
 * Expects an object mapping field names to arrays of messages;
 * {"fieldErrors":{"name":["required"]}} adds "required" and drops the field name.
 */
protected void setFieldErrorMessages(String errorData, String key) {

	try {
		JSONObject jsonResponse = JsonUtils.getJson(errorData);

		JSONObject fieldErrors = (JSONObject) jsonResponse.get(key);
		if (fieldErrors != null)
			for (Object field : fieldErrors.keySet()) {
				JSONArray errors = (JSONArray) fieldErrors.get(field);
				for (Object error : errors)
					addError(error.toString());
			}
	} catch (Exception ignore) {
		if (client.getDebug()) {
			client.getOut().println("Ignoring exception: " + ignore.toString());
			ignore.printStackTrace();
		}
	}
}

/**
 * Only the last message can throw; earlier ones are printed when printing is enabled, and blank
 * earlier entries are skipped. An empty list does nothing, so callers follow this with
 * handleBadResponseCode.
 */
public void printErrorMessages(boolean throwException) throws Exceptions.RemoteRestException {
	String errorMessage;
	boolean emptyMessage;
	boolean lastOne;
	int count = getErrorMessages().size();
	for (int i = 0; i < count; i++) {
		errorMessage = getErrorMessages().get(i);
		emptyMessage = StringUtils.isBlank(errorMessage);
		lastOne = i == count - 1;
		// A blank last entry still needs a message to throw, so it is replaced with a generic one.
		if (emptyMessage && lastOne) {
			errorMessage = "Unknown error occurred.";
			emptyMessage = false;
		}

		if (!emptyMessage) {
			errorMessage = CliUtils.stripQuotes(errorMessage, '"');

			if (throwException && lastOne) {
				// The exception type follows the stored response code, such as 404 to
				// RemoteResourceNotFoundException; unlisted codes get the base
				// RemoteRestException.
				switch (responseCode) {
				case HttpURLConnection.HTTP_BAD_REQUEST:
					throw new Exceptions.RemoteInvalidRequestException(errorMessage);
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					throw new Exceptions.RemoteNotAuthorizedException(errorMessage);
				case HttpURLConnection.HTTP_FORBIDDEN:
					throw new Exceptions.RemoteDisallowedException(errorMessage);
				case HttpURLConnection.HTTP_NOT_FOUND:
					throw new Exceptions.RemoteResourceNotFoundException(errorMessage);
				case HttpURLConnection.HTTP_CONFLICT:
					throw new Exceptions.RemoteConflictException(errorMessage);
				case 429: // HTTP_TOO_MANY_REQUESTS
					throw new Exceptions.RemoteRateLimitException(errorMessage);
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
					throw new Exceptions.RemoteInternalServerErrorException(errorMessage);
				default:
					throw new Exceptions.RemoteRestException(errorMessage);
				}
			} else if (shouldPrintErrorMessages)
				client.getOut().println("Remote message: " + errorMessage);
		}
	}
}

public int getResponseCode() {
	return responseCode;
}

public URL getResponseUrl() {
	return responseUrl;
}

public String getResponseMessage() {
	return responseMessage;
}

// -------------------------- OTHER METHODS --------------------------

public void makeStandardRequest(String api) throws Exceptions.ClientException, Exceptions.RemoteRestException {
	// Prefixes the API version, for example "project" becomes "/latest/project", before the server
	// and service are added.
	makeRequest(getStandardRequest(api));
}

public void makeStandardRequest(String api, String apiVersion) throws Exceptions.ClientException, Exceptions.RemoteRestException {
	makeRequest(getStandardRequest(api, apiVersion));
}

public void makeRequest(String api) throws Exceptions.ClientException, Exceptions.RemoteRestException {
	makeUrlRequest(getRequestUrl(api));
}

public String getRequestUrl(String api) throws Exceptions.ClientException, Exceptions.RemoteRestException {
	// Joins parameters to a URL that already has a query: api "/x?a=1" with parameters "?b=2"
	// gives "/x?a=1&b=2", and the field itself is rewritten.
	String baseUrl = getServerWithService() + api;
	if (baseUrl.contains("?") && getParametersNotNull().startsWith("?"))
		setParameters(parameters.replaceFirst("\\?", "&"));

	return baseUrl + getParametersNotNull();
}

public void makeRequestNoService(String api) throws Exceptions.ClientException, Exceptions.RemoteRestException {
	// Same query merging as getRequestUrl but without the service suffix.
	String baseUrl = getServer() + api;
	if (baseUrl.contains("?") && getParametersNotNull().startsWith("?"))
		setParameters(parameters.replaceFirst("\\?", "&"));

	makeUrlRequest(baseUrl + getParametersNotNull());
}

public void makeUrlRequest(String url) throws Exceptions.ClientException, Exceptions.RemoteRestException {
	requestUrl = url;

	// Multipart requests need the boundary inside the Content-Type header, so it is appended to
	// the cached string here.
	if (RequestContentType.MULTIPART_RELATED.equals(getContentType()) || RequestContentType.MULTIPART_FORM_DATA.equals(getContentType()))
		contentTypeString = getContentTypeString() + "; boundary=" + getBoundary();

	if (client.getVerbose() && shouldLogRequest(url))
		debugLogRequest(url);

	// A rate-limit failure makes the client sleep, given the attempt index, and then try again,
	// for at most getRateLimitLoopCount() plus one attempts.
	int rateLoopIndex = 0; // Loop count will let us know how many times we failed in a row
	while (rateLoopIndex <= client.getSettings().getRateLimitLoopCount()) {
		try {
			makeRequestWithUrlConnectionWithConnectionErrorRetry();
			break;
		} catch (Exceptions.RemoteRateLimitException e) {
			client.sleepForRateLimit(rateLimitSleepSeconds, rateLoopIndex, e);
			rateLoopIndex++;
		}
	}
}

public void addAuthentication(HttpURLConnection connection) throws Exceptions.ClientException, Exceptions.RemoteRestException {
	// Connect clients use the adapter's header unless a login redirect or 401 set the one-shot
	// Basic fallback; other clients use the helper or the default properties.
	if (client.isConnect()) {
		if (useConnectAlternative) {
			connection.setRequestProperty("Authorization", "Basic " + getAuthorizationBasic());
			useConnectAlternative = false;
		} else
			connection.setRequestProperty("Authorization", client.getConnectAdapter().getAuthorizationHeader(connection));
	} else if (client.getAuthenticationHelper() != null)
		client.getAuthenticationHelper().setConnectionProperties(connection);
	else
		setConnectionProperties(connection);
}

protected boolean haveConnectAlternative() {
	// The Basic fallback is possible only when both user and password are non-blank.
	return StringUtils.isNotBlank(client.getUser()) && StringUtils.isNotBlank(client.getPasswordNoException());
}

protected void debugLogRequest(String url) {
	client.getOut().println("URL requested: " + hideAuthenticationInfoForUrl(url));
	client.getOut().println("Request type: " + getRequestType().toString());
	client.getOut().println("Content type: " + getContentTypeString() + getContentCharsetSetting());
	client.getOut().println("Accept content type: " + getAcceptContentTypeString());
	if (client.isConnect() && client.getDebug())
		client.getOut().println("Connect adapter: " + client.getConnectAdapter());
}

/**
 * Special-case URLs are logged only in debug mode.
 */
protected boolean shouldLogRequest(String url) {
	return client.getDebug() || !specialCaseRequest(url);
}

/**
 * License validation, websudo and auth endpoints are excluded from routine logging and from
 * connection-error retry.
 */
protected boolean specialCaseRequest(String url) {
	return url.contains("/validatelicense") || url.contains("webSudoP") || url.contains("/auth/");
}

protected void makeRequestWithUrlConnectionWithConnectionErrorRetry() throws Exceptions.RemoteRestException, Exceptions.ClientException {

	// Local counter that shadows the field; it allows exactly one retry, and only for
	// ConnectException.
	int retryCount = 0;
	while (retryCount < 2) {
		try {
			makeRequestWithUrlConnection();
			break; // No exception, so exit retry loop.
		} catch (IOException e) {
			boolean noRetry = client.hasOption("nocommretry");
			// Any other IOException, or one after the retry, becomes ClientInvalidRequestException
			// with credentials hidden from the text.
			if (retryCount < 1 && !noRetry && !specialCaseRequest(requestUrl)) {
                if (e instanceof ConnectException) {
					client.getOut().println("Retry on communications error: " + e.toString());
					CliUtils.sleep(1000L);
					retryCount++;
				} else {
					if (client.getDebug())
						e.printStackTrace();

					throw new Exceptions.ClientInvalidRequestException("Invalid request: " + hideAuthenticationInfoForUrl(e.toString()));
				}
			} else {
				if (client.getDebug())
					e.printStackTrace();

				throw new Exceptions.ClientInvalidRequestException("Invalid request: " + hideAuthenticationInfoForUrl(e.toString()));
			}
		}
	}
}

protected void makeRequestWithUrlConnection() throws Exceptions.RemoteRestException, Exceptions.ClientException, IOException {

	// PATCH goes through HttpClient because HttpURLConnection.setRequestMethod rejects PATCH.
	if (getRequestType() == RequestType.PATCH) {
		if (client.getVerbose()) {
			client.getOut().println("Post data: \n" + hideAuthenticationInfoForPostData(postData));
		}
		makeRequestWithHttpClient();
	} else
		makeRequestWithHttpUrlConnection();
}

protected void makeRequestWithHttpClient() throws Exceptions.RemoteRestException, Exceptions.ClientException, IOException {
	Authenticator authenticator = getHttpClientAuthenticator();
	// A new HTTP/2 client is built per request; only Content-Type is set, and authentication comes
	// only from getHttpClientAuthenticator.
	HttpClient.Builder httpClientBuilder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2);
	if (authenticator != null)
		httpClientBuilder.authenticator(authenticator);

	HttpClient httpClient = httpClientBuilder.build();
	HttpRequest httpRequest = getHttpRequest(requestUrl, postData);

	try {
		HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
		responseCode = response.statusCode();
		responseData = response.body();
	} catch (InterruptedException ignore) {
		throw new Exceptions.ClientException("Remote request was interrupted before completion. The result is unknown.");
	}

	// Any status outside 200–299, including redirects, is a failure on this path; there is no
	// retry or redirect handling here.
	if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= 300) {

		boolean isJson = getContentType() == RequestContentType.JSON || getContentType() == RequestContentType.JSON_PATCH;
		if (isJson)
			clearErrorMessages();

		handleBadResponseCode(responseCode, requestType, requestUrl, isJson);
	}
}

/**
 * Hook for subclasses; null means the client is built without an authenticator.
 */
protected Authenticator getHttpClientAuthenticator() {
	return null;
}

protected HttpRequest getHttpRequest(String requestUrl, String payload) {
	HttpRequest httpRequest;
	httpRequest = HttpRequest.newBuilder()
			.uri(URI.create(requestUrl))
			.method(requestType.toString(), HttpRequest.BodyPublishers.ofString(payload))
			.header("Content-Type", getContentTypeString() + getContentCharsetSetting())
			.build();
	return httpRequest;
}

/**
 * Sends the request over HttpURLConnection and reads the response; redirects, retries and
 * alternative authentication re-enter through makeRequestWithUrlConnection.
 */
protected void makeRequestWithHttpUrlConnection() throws Exceptions.RemoteRestException, Exceptions.ClientException, IOException {

	HttpURLConnection connection = null;
	try {
		URL url = new URL(requestUrl);

		URLConnection urlConnection = url.openConnection();
		if (!(urlConnection instanceof HttpURLConnection))
			throw new Exceptions.ClientException("Connection should be an HTTP connection.");

		connection = (HttpURLConnection) urlConnection;
		// Redirects the connection does not follow itself, such as http to https, come back as 3xx
		// codes and are handled below.
		connection.setInstanceFollowRedirects(true);

		if (client.shareParentConfig() && !client.getCookieManager().getCookies().isEmpty())
			client.getCookieManager().writeCookiesToConnection(connection);

		connection.setRequestMethod(getRequestTypeString());

		// Connect clients set timeouts and auth separately; the other branch ignores
		// useAuthorization, since that overload discards it.
		if (client.isConnect()) {
			setConnectionPropertiesForTimeout(connection);
			addAuthentication(connection);
		} else
			setConnectionProperties(connection, useAuthorization);

		connection.setAllowUserInteraction(false);

		// Each "header" option is "Name=Value", split at the first "=" and trimmed, so "X-A = b=c"
		// sets X-A to "b=c".
		for (String header : client.getStringArray("header"))
			connection.setRequestProperty(StringUtils.substringBefore(header, "=").trim(), StringUtils.substringAfter(header, "=").trim());

		// The helper's headers are set after the option headers, and Content-Type is set later
		// still, so later values replace earlier ones of the same name.
		for (Map.Entry<String, String> appHeader : getHeaders().entrySet())
			connection.setRequestProperty(appHeader.getKey(), appHeader.getValue());

		setCommonRequestProperties(connection);

		connection.setRequestProperty("Content-Type", getContentTypeString() + getContentCharsetSetting());

		String accept = getAcceptContentTypeString();
		if (StringUtils.isNotBlank(accept)) {
			connection.setRequestProperty("Accept", accept);
			if (client.getVerbose()) {
				client.getOut().println("Accept content type: " + accept);
			}
		}

		// With HttpURLConnection, enabling output on a GET turns it into a POST, so output stays
		// off for GET.
		if (requestType != RequestType.GET)
			connection.setDoOutput(true);


		// Multipart parts take precedence over postData; a body is written only for POST, PUT, or
		// a DELETE that has data.
		if (!multipartFormData.isEmpty()) {
			handleMultiPartFormData(connection);
		} else if (requestType == RequestType.POST || requestType == RequestType.PUT || (requestType == RequestType.DELETE && postData != null)) {
			handlePostData(connection);
		} else {
			logConnectionProperties(connection);
		}

		// Cookies from the response are recorded except for DELETE requests and cloud addresses.
		if (requestType != RequestType.DELETE && !client.isCloudAddress())
			client.getCookieManager().addCookiesFromUrl(connection);

		// Only JSON requests start with a fresh error list, because only their error bodies are
		// parsed into it below.
		boolean isJson = getContentType() == RequestContentType.JSON || getContentType() == RequestContentType.JSON_PATCH;
		if (isJson)
			clearErrorMessages();

		// Asking for the response code is what sends the request and waits for the reply.
		responseCode = connection.getResponseCode();
		responseUrl = connection.getURL();
		responseMessage = connection.getResponseMessage();

		if (client.getVerbose() && shouldLogRequest(requestUrl))
			client.getOut().println("Response code: " + responseCode + ", message: " + responseMessage + ", url: " + hideAuthenticationInfoForUrl(responseUrl));

		// Success path: read the body, print it in debug mode except for sensitive URLs, and call
		// the subclass hook.
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < 300) {

			setResponseData(connection.getInputStream());
			if (requestType != RequestType.DELETE && client.getDebug() && !requestUrl.contains("webSudoP") && !requestUrl.contains("doauthenticate.action") && !requestUrl.contains("flushindex"))
				client.getOut().println("Result data: " + hideAuthenticationInfoForResponseData(responseData));

			requestExitPoint(connection);
			return; // Success; get out of function
		} else if (redirectCount < 5 && responseCode >= 300 && responseCode <= 306) {

			// Look for infinite redirection.
			if (redirectCount < 0)
				return;

			// At most five hops across codes 300–306; a sixth 3xx falls to the error path. A
			// negative count from setRedirectCount returns without response data or an error.
			redirectCount++;

			// A connect client redirected toward a login page re-requests the same URL with the
			// Basic fallback instead of following the redirect.
			String location = connection.getHeaderField("Location");
			if (client.isConnect() && location.contains("login"))
				useConnectAlternative = true;
            else {
				if (client.getVerbose())
					client.getOut().println("Redirecting to: " + hideAuthenticationInfoForUrl(location));

				requestUrl = location;
			}
			// The recursive call runs its own finally before this one, so retry and redirect state
			// accumulate along the chain.
			makeRequestWithUrlConnection();
			return;
		} else if (responseCode == 429) { // 429 HTTP_TOO_MANY_REQUESTS
			// Retry-After is parsed as seconds, keeping the old value if it does not parse.
			// handleBadResponseCode always throws, and makeUrlRequest retries only if the result
			// is a RemoteRateLimitException.
			rateLimitSleepSeconds = CliUtils.getInteger(connection.getHeaderField("Retry-After"), rateLimitSleepSeconds);

			handleBadResponseCode(responseCode, requestType, requestUrl, isJson);
			return;
		}

		try {
			// Failure; fall through to handle failure
			responseData = streamToString(connection.getErrorStream()).trim();
			if (isJson)
				setErrorMessages(responseData);
		} catch (Exception ignore) {
			// Ignore
		}

		boolean doRetry = false;
		boolean noRetry = client.noCommRetry();
		if (!noRetry && responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {

			// An explicit login failure fails immediately instead of retrying.
			if (StringUtils.containsIgnoreCase(getResponseData(), "Login failed") || StringUtils.containsIgnoreCase(getResponseData(), "Authentication failed"))
				handleBadResponseCode(responseCode, requestType, requestUrl, true);
			else if (client.isConnect()) {
				if (haveConnectAlternative()) {
					doRetry = true;
					useConnectAlternative = true;
				}
			} else if (getErrorMessages().size() > 0) {
				// The websudo and login checks look only at the most recent message, lowercased.
				String message = getErrorMessages().get(getErrorMessages().size() - 1).toLowerCase();

				if (client.getDebug())
					client.getOut().println("message: " + message);

				boolean requiresWebsudo = StringUtils.containsIgnoreCase(message, "requires websudo");
				// When the authentication helper allows a retry, "requires websudo" triggers a
				// websudo login and a retry, and "login required" retries as is. Without a retry,
				// websudo errors become the admin-authority exception.
				if (client.getAuthenticationHelper() != null) {
					if (client.getAuthenticationHelper().retry()) {
						if (requiresWebsudo) {
							doRetry = true;
							client.getAuthenticationHelper().webSudoLogin(true);
						} else
							doRetry = message.contains("login required") || (!client.getAuthenticationHelper().getWebSudoFailed() && requiresWebsudo);
					} else if (requiresWebsudo)
						throw new Exceptions.ClientException(ADMIN_AUTHORITY_REQUIRED_MESSAGE);
				}
			}
		}


		// Retry budget example with limit 3: a 500 adds 2 (0, then 2, then 4 stops), giving two
		// retries; 502/503/504 add 1, giving three; Bamboo adds 3, giving one.
		if (!noRetry && !doRetry && retryCount < RETRY_COUNT_LIMIT) {
			boolean session401 = responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && client.getAuthenticationHelper() != null;
			// A 401 counts here only with an authentication helper present; after one second's
			// pause, the helper's session is checked when 401Recovery is off.
			if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR || responseCode == HttpURLConnection.HTTP_BAD_GATEWAY || responseCode == HttpURLConnection.HTTP_UNAVAILABLE || responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || session401) {
				doRetry = true;
				CliUtils.sleep(1000L);
				if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					// With 401Recovery, a 401 waits two more seconds and adds 1, so up to three
					// retries; otherwise it adds 3, giving one retry.
					if (client.hasOption("401Recovery")) {
						CliUtils.sleep(2000L);
						retryCount++;
					} else {
						retryCount += 3; // Skip normal increments
						if (session401)
							client.getAuthenticationHelper().checkSession();
					}
				} else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
					if (client instanceof BambooClient)
						retryCount += RETRY_COUNT_LIMIT;
					else
						retryCount += RETRY_COUNT_LIMIT - 1; // Skip normal increments
				} else {
					if (client instanceof BambooClient)
						retryCount += RETRY_COUNT_LIMIT;
					else
						retryCount++;
				}
			}
		}

        // Without a retry this never returns normally: printErrorMessages throws if any message
        // exists, and handleBadResponseCode throws otherwise.
        if (!doRetry) {
			printErrorMessages(true); // Will throw a specific exception based on response code

			handleBadResponseCode(responseCode, requestType, requestUrl, isJson);
		} else {
			if (client.getVerbose())
				client.getOut().println("Retry request on " + responseCode + " error.");

			// Drop the current connection before retrying
			connection.disconnect();
			// The retry re-enters the same method with the same URL and settings, after the
			// current connection is dropped.
			makeRequestWithUrlConnection();
		}
	} catch (MalformedURLException e) {
		// An unparsable URL is a client error; a FileNotFoundException from the connection is
		// reported as a missing resource.
		throw new Exceptions.ClientException(getInvalidUrlErrorMessage(requestUrl));
	} catch (FileNotFoundException e) {
		throw new Exceptions.RemoteResourceNotFoundException(getResourceNotFoundErrorMessage(requestUrl));
	} finally {
		if (connection != null)
			connection.disconnect();

		// Runs after any nested retries finish, so the counter resets only when the outermost call
		// ends.
		retryCount = 0;
	}
}

public void setCommonRequestProperties(URLConnection connection) {
	// Every HttpURLConnection request gets this User-Agent before the subclass hook adds its own
	// properties.
	connection.setRequestProperty("User-Agent", "Galdalin CLI");

	setApplicationRequestProperties(connection);
}

protected void setApplicationRequestProperties(URLConnection connection) {
	// Overridable hook; the default adds one fixed token header to every HttpURLConnection
	// request.
	connection.setRequestProperty("X-Atlassian-Token", "no-check");
}

protected String getInvalidUrlErrorMessage(String url) {
	// Formats the requestUrl field rather than the argument, with credentials and sensitive
	// parameters masked.
	return "Invalid url: " + CliUtils.maskSensitiveParametersInActionString(hideAuthenticationInfoForUrl(requestUrl));
}

protected String getResourceNotFoundErrorMessage(String url) {
	// Like getInvalidUrlErrorMessage, it formats the requestUrl field rather than the argument.
	return "Resource does not exist: " + hideAuthenticationInfoForUrl(requestUrl);
}

protected void handlePostData(HttpURLConnection connection) throws Exceptions.ClientException, IOException {
	handlePostData(connection, null, null);
}

protected void handlePostData(HttpURLConnection connection, File postDataFile, String postDataLast) throws Exceptions.ClientException, IOException {
	if (postData != null) {
		// A leading "&" left over from parameter building is removed before the length is
		// computed.
		if (postData.startsWith("&"))
			postData = postData.substring(1);

		// Content-Length sums the body's character count, the file's byte size and the trailing
		// text's length, so "a=1", a 10-byte file and "--b--" give 18.
		int contentLength = postData.length();

		if (postDataFile != null)
			contentLength += postDataFile.length();
		if (postDataLast != null)
			contentLength += postDataLast.length();
		connection.setRequestProperty("Content-Length", Integer.toString(contentLength));

		if (client.getVerbose() && !requestUrl.contains("/auth/")) {
			client.getOut().println("Content length: " + contentLength);
			client.getOut().println("Post data: \n" + hideAuthenticationInfoForPostData(postData));
			if (postDataLast != null)
				client.getOut().println("Post data last: \n" + hideAuthenticationInfoForPostData(postDataLast));
		}
	}

	connection.setRequestProperty("Content-Language", "en-US");

	logConnectionProperties(connection);

	// Opening the output stream commits the headers, so every request property must be set before
	// this line.
	DataOutputStream output = new DataOutputStream(connection.getOutputStream());
	if (postData != null) {
		String encoding;
		// JSON bodies are always UTF-8; other bodies use the client's encoding setting, with UTF-8
		// as the default.
		if (RequestContentType.JSON == getContentType())
			encoding = "UTF-8";
		else
			encoding = client.getEncodingParameterWithUtf8Default();
		output.write(postData.getBytes(encoding));

		if (postDataFile != null)
			output.write(FileUtilities.getFileAsBytes(postDataFile));
		if (postDataLast != null)
			output.write(postDataLast.getBytes());
	}
	output.close();
}

/**
 * One multipart field: name, part Content-Type, and a value written through toString().
 */
public static class MultiPart {
	private final String name;
	private final String contentType;
	private final Object value;

	public MultiPart(String name, String contentType, Object value) {
		this.name = name;
		this.value = value;
		this.contentType = contentType;
	}

	public MultiPart(String name, String value) {
		// Plain-value parts default to UTF-8 text; MultiPart.json labels the value as JSON
		// instead.
		this(name, "text/plain; charset=UTF-8", value);
	}

	public static MultiPart json(String name, String value) {
		return new MultiPart(name, "application/json", value);
	}

	public String getName() {
		return name;
	}

	public String getContentType() {
		return contentType;
	}

	public Object getValue() {
		return value;
	}
}

/**
 * File part whose value is a supplier, so the stream is opened only while the body is written and
 * is closed right after copying.
 */
public static class MultiPartFile extends MultiPart {
	private final String fileName;

	public MultiPartFile(String name, String fileName, FunctionUtils.ThrowingSupplier<InputStream, ? extends Exceptions.ClientException> inputStreamSupplier) {
		super(name, "application/octet-stream", inputStreamSupplier);
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	@SuppressWarnings("unchecked")
	@Override
	public FunctionUtils.ThrowingSupplier<InputStream, ? extends Exceptions.ClientException> getValue() {
		return (FunctionUtils.ThrowingSupplier<InputStream, ? extends Exceptions.ClientException>) super.getValue();
	}
}

/**
 * Keyed by part name, so a repeated name replaces the earlier part, and a HashMap does not keep
 * insertion order on the wire.
 */
protected Map<String, MultiPart> multipartFormData = new HashMap<>();

/**
 * Also switches the content type to multipart and fixes the boundary; the map is not emptied after
 * sending, so later requests on this helper send multipart too.
 */
public void setMultipartFormData(Collection<MultiPart> multiParts) {
	multipartFormData.clear();
	for (MultiPart multiPart : multiParts) {
		multipartFormData.put(multiPart.getName(), multiPart);
	}
	this.setContentType(RequestContentType.MULTIPART_FORM_DATA);
	this.setBoundary(DEFAULT_BOUNDARY);
}

public void handleMultiPartFormData(HttpURLConnection connection) throws Exceptions.ClientException {
	// Verbose output shows string values with credentials hidden, file parts only by name, and
	// other values as non-printable.
	if (client.getVerbose() && !requestUrl.contains("/auth/")) {
		client.getOut().println("Multipart data:");
		multipartFormData.forEach((k, v) -> {
			String prefix = "Part \"" + k + "\": ";
			if (v instanceof MultiPartFile) {
				client.getOut().println(prefix + "<Content of \"" + ((MultiPartFile) v).getFileName() + "\">");
			} else if (v.getValue() instanceof String) {
				client.getOut().println(prefix + hideAuthenticationInfoForPostData(v.getValue().toString()));
			} else {
				client.getOut().println(prefix + "<non-printable>");
			}
		});
	}

	connection.setDoOutput(true);
	connection.setDoInput(true);
	connection.setAllowUserInteraction(false);
	// Overrides the Content-Type set earlier so it carries this part set's boundary.
	connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.getBoundary());

	// The writer and raw file copies share one stream, so the writer is flushed before and after
	// raw bytes to keep them in order.
	try (OutputStream os = connection.getOutputStream();
		 PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8), true)) {
		for (MultiPart part : multipartFormData.values()) {
			outputFormData(os, writer, part);
		}
		// File content has no trailing CRLF of its own. The CRLF before the next delimiter comes
		// from the next part or from here.
		writer
				.append("\r\n").flush();

		// Closing delimiter "--" + boundary + "--" ends the body.
		writer
				.append("--").append(boundary).append("--").append("\r\n");

	} catch (IOException e) {
		if (client.getDebug())
			e.printStackTrace();

		throw new Exceptions.ClientInvalidRequestException("Invalid request: " + e.getMessage());
	} finally {
		connection.disconnect();
	}
}

public void outputFormData(OutputStream os, PrintWriter writer, MultiPart part) throws Exceptions.ClientException {
	// File parts stream raw bytes; all other parts are written as text.
	if (part instanceof MultiPartFile) {
		outputFormDataFile(os, writer, (MultiPartFile) part);
	} else {
		outputFormDataValue(writer, part);
	}
}

public void outputFormDataFile(OutputStream os, PrintWriter writer, MultiPartFile part) throws Exceptions.ClientException {
	// Each part opens with CRLF, the delimiter line, its headers and a blank line.
	writer.append("\r\n").append("--").append(boundary).append("\r\n");
	writer.append("Content-Disposition: form-data; name=\"").append(part.getName()).append("\"; filename=\"").append(part.getFileName()).append("\"").append("\r\n");
	writer.append("Content-Type: ").append(part.getContentType()).append("\r\n");
	writer.append("Content-Transfer-Encoding: binary").append("\r\n");
	writer.append("\r\n");
	writer.flush();

	// Exceptions from the supplier propagate unchanged; copy failures become ClientException.
	try (InputStream inputStream = part.getValue().get()) {
		IOUtils.copy(inputStream, os);
		os.flush();
	} catch (IOException e) {
		throw new Exceptions.ClientException("Failed to transfer file: " + e.getMessage());
	}

	writer.flush();
}

private void outputFormDataValue(PrintWriter writer, MultiPart part) {
	// Same framing as file parts, but without filename or transfer-encoding headers, and the value
	// is followed by CRLF.
	writer.append("\r\n")
			.append("--")
			.append(boundary)
			.append("\r\n");
	writer.append("Content-Disposition: form-data; name=\"").append(part.getName()).append("\"").append("\r\n");
	writer.append("Content-Type: ").append(part.getContentType()).append("\r\n");
	writer.append("\r\n");
	writer.append(part.getValue().toString()).append("\r\n");
	writer.flush();
}


/**
 * The flag is ignored; both overloads send the same properties.
 */
public void setConnectionProperties(URLConnection connection, boolean useAuthorization) throws Exceptions.ClientException, Exceptions.RemoteRestException {
	setConnectionProperties(connection);
}

/**
 * Authentication precedence: the authentication helper first, then a bearer token, then Basic
 * credentials.
 */
public void setConnectionProperties(URLConnection connection) throws Exceptions.ClientException, Exceptions.RemoteRestException {
	setConnectionPropertiesForTimeout(connection);

	if (client.getAuthenticationHelper() != null)
		client.getAuthenticationHelper().setConnectionProperties(connection);
	else if (client instanceof BitbucketCloudClient | client instanceof BambooClient && StringUtils.isNotBlank(client.getToken())) {
		connection.setRequestProperty("Authorization", "Bearer " + client.getToken());
	} else
		setBasicAuthentication(connection);
}

public void setConnectionPropertiesForTimeout(URLConnection connection) throws Exceptions.ClientException, Exceptions.RemoteRestException {
	// The same value in milliseconds is used for connect and read timeouts; 0 means wait
	// indefinitely.
	if (client.getFlag("connectionTimeout")) {
		Integer timeout = client.getInteger("connectionTimeout");
		if (timeout < 0)
			timeout = 0; // Negative timeouts are not accepted by the connection

		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
	}
}

protected void setBasicAuthentication(URLConnection connection) {
	String user = client.getUser();
	// No header is sent for a blank user or the literal "anonymous" user.
	if (StringUtils.isNotBlank(user) && !"anonymous".equals(user))
		connection.setRequestProperty("Authorization", "Basic " + getAuthorizationBasic());
}

public String getAuthorizationBasic() {
	// Base64 of "user:password" built from the platform default charset bytes.
	return new String(Base64.encodeBase64((client.getUser() + ":" + client.getPasswordNoException()).getBytes()));
}

/**
 * Called only after a 2xx response on the HttpURLConnection path, before its connection is
 * disconnected.
 */
protected void requestExitPoint(HttpURLConnection connection) throws Exceptions.ClientException, Exceptions.RemoteRestException {
	// No-op; for overriding
}

/**
 * Always throws the decoder's exception; verbose mode first prints diagnostics.
 */
public void handleBadResponseCode(int responseCode, RequestType requestType, String urlString, boolean isJson) throws Exceptions.RemoteRestException {
	if (client.getVerbose()) {
		outputProblemDeterminationInfo(responseCode, urlString, isJson);
	}

	ErrorDecoder.HttpResponse resp = new ErrorDecoder.HttpResponse(responseCode, getResponseMessage(), getResponseData());
	throw errorDecoder.decode(requestType, resp, client.getDebug(), client.getOut());
}

private void outputProblemDeterminationInfo(int responseCode, String urlString, boolean isJson) {
	// Diagnostics are skipped for the listed codes and for a 404 from license validation.
	if (HTTP_CODES_WITH_NO_PB_DETERMINATION_LOG.contains(responseCode))
		return;

	if (responseCode == HttpURLConnection.HTTP_NOT_FOUND && urlString.contains("validatelicense"))
		return;

	outputProblemDetermination(isJson);
}

protected void outputProblemDetermination(boolean isJson) {
	if (client.getVerbose()) {
		client.getOut().println("Problem determination - response: " + getResponseCode() + ": " + getResponseMessage());

		client.getOut().println("Problem determination - response url: " + hideAuthenticationInfoForUrl(getResponseUrl()));
		client.getOut().println("Problem determination - request url: " + hideAuthenticationInfoForUrl(requestUrl));
		if (isJson && !"".equals(getResponseData()))
			client.getOut().println("Problem determination - response data: " + hideAuthenticationInfoForResponseData(getResponseData()));
	}
}

/**
 * Builds an unsent connection for callers that handle I/O themselves; parameters are joined with
 * "&" and only the timeout is configured.
 */
public URLConnection getUrlConnection(String action, Map<String, String> parameters) throws Exceptions.ClientException, Exceptions.RemoteRestException {

	if (client.getDebug())
		client.getOut().println("Server and service: " + getServerWithService());

	try {
		URL url = new URL(getServerWithService() + action + CliUtils.generateParameterString(parameters, "&"));

		if (client.getVerbose())
			client.getOut().println(hideAuthenticationInfoForUrl(url));

		URLConnection connection = url.openConnection();

		if (client.getFlag("connectionTimeout")) {
			Integer timeout = client.getInteger("connectionTimeout");
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
		}

		return connection;
	} catch (MalformedURLException e) {
		throw new Exceptions.ClientException(getInvalidUrlErrorMessage(requestUrl));
	} catch (IOException e) {
		throw new Exceptions.ClientException("Error - invalid request: " + e.toString());
	}
}

protected String streamToString(InputStream stream) throws Exceptions.ClientException {
	// Decodes the whole stream as UTF-8 text.
	try (StringWriter writer = new StringWriter()) {
		IOUtils.copy(stream, writer, "UTF-8");
		return writer.toString();
	} catch (IOException e) {
		throw new Exceptions.ClientException("Error getting response data: " + hideAuthenticationInfoForUrl(e.toString()));
	}
}

/**
 * Reads up to size bytes; a shorter stream leaves the rest zero, so size 10 with 6 bytes available
 * returns bytes 6–9 as 0.
 */
public byte[] streamToByteArray(InputStream is, int size) throws IOException, Exceptions.ClientException {
	byte[] imgData = new byte[size];

	int totalBytesRead = 0;
	int bytesRead = 0;

	while (totalBytesRead < imgData.length) {
		int totalNumberBytesToRead = imgData.length - totalBytesRead;
		try {
			bytesRead = is.read(imgData, totalBytesRead, totalNumberBytesToRead);
		} catch (IndexOutOfBoundsException e) {
			if (client.getVerbose())
				client.getOut().println("Error reading stream. Expected size: " + size + ", offset: " + totalBytesRead + ", requestSize: " + totalNumberBytesToRead);

			throw new Exceptions.ClientException("Error reading stream with size: " + size);
		}

		if (bytesRead == -1) // If we don't have the expected amount of bytes, return the bytes we have
			break;

		totalBytesRead += bytesRead;
	}
	return imgData;
}

/**
 * Copies the whole stream through 2048-byte buffer chunks into memory and closes both channels,
 * which also closes the input stream.
 */
public byte[] streamToByteArray(InputStream inputStream) throws IOException {

	ByteArrayOutputStream output = new ByteArrayOutputStream();
	ReadableByteChannel readChannel = Channels.newChannel(inputStream);
	ByteBuffer buffer = ByteBuffer.allocate(2048);
	WritableByteChannel writeChannel = Channels.newChannel(output);
	try {
		while (readChannel.read(buffer) != -1 && writeChannel.isOpen()) {
			// flip readies the filled bytes for writing and clear resets the buffer for the next
			// read.
			buffer.flip();
			writeChannel.write(buffer);
			buffer.clear();
		}
	} finally {
		readChannel.close();
		writeChannel.close();
	}
	return output.toByteArray();
}

public void printCookies(URLConnection urlConn) {
	// Debug helper printing the Cookie request header with cookie and password data obscured.
	client.getOut().print("Cookies in this URLConnection are:\n   ");
	client.getOut().println(hideAuthenticationInfoForResponseData(urlConn.getRequestProperty("Cookie")));
}

/**
 * Prints only request property names, not values.
 */
public void viewUrlProperties(URLConnection urlConn) {
	Map<String, List<String>> map = urlConn.getRequestProperties();

	client.getOut().println("There are " + map.size() + " properties for this connection");
	Iterator<String> iterator = map.keySet().iterator();
	String theKey;
	while (iterator.hasNext()) {
		theKey = iterator.next();
		client.getOut().println("Property: " + theKey);
	}
}

public String getStandardRequest(String api) {
	String version = getApiString();
	// With version "latest", both "issue" and "/issue" become "/latest/issue"; an empty version
	// gives just "/issue".
	return (version.equals("") ? "" : "/" + version) + (api.startsWith("/") ? "" : "/") + api;
}

public String getStandardRequest(String api, String apiVersion) {
	// A null version uses getApiString; for example "2" with "search" gives "/2/search", and ""
	// with "x" gives "/x".
	return apiVersion == null ? getStandardRequest(api) : (apiVersion.startsWith("/") || apiVersion.isEmpty() ? "" : "/") + apiVersion + (api.startsWith("/") || api.isEmpty() ? "" : "/") + api;
}

/**
 * Subclasses override this to choose the default API version segment.
 */
protected String getApiString() {
	return "latest";
}

/**
 * Runs one ad hoc request from command-style inputs, such as a body from a file or stdin,
 * parameters and an accept type, then formats the reply and stores it.
 */
public String renderRequest(String api, String inPostData, RequestType inRequestType, String inRequestTypeString, String accept, String inParameters) throws Exceptions.ClientException, Exceptions.RemoteRestException {
	String currentApi = api.trim();
	// Unescapes "\!" to "!", so an escaped exclamation mark reaches the URL literally.
	currentApi = currentApi.replace("\\!", "!");

	String postDataFileName = null;
	// "@name" reads the body from that file, and "-" passes "-" to the file reader as the name.
	if (inPostData != null) {
		if (inPostData.startsWith("@"))
			postDataFileName = inPostData.substring(1);
		else if (inPostData.equals("-"))
			postDataFileName = inPostData;
	}

	if (postDataFileName == null)
		postData = inPostData;
	else
		postData = FileUtilities.getFileAsString(postDataFileName, client.getIn(), client.getString("encoding"));

	requestType = inRequestType;
	// The caller's type name is parked here for CliUtils.getContentType below and reset to null
	// once that succeeds.
	contentTypeString = inRequestTypeString;

	boolean findReplaceOnSourceData = client.hasOptionWithValue("findReplace", "parameters");
	if (findReplaceOnSourceData) {
		postData = client.findReplace(postData);
		parameters = client.findReplace(parameters);
		currentApi = client.findReplace(currentApi);
	}

	postData = client.getRunHelper().applyReplaceMap(postData, client.getReplaceMap());

	// Parameters passed in are used only when none were set on the helper already.
	if (inParameters != null && parameters == null)
		setParameters(inParameters);

	// "a=1" on "/x" becomes "/x?a=1", "?a=1" on "/x?y=2" becomes "/x?y=2&a=1", and every "?" in
	// parameters is replaced, not just the first.
	if (StringUtils.isNotBlank(parameters)) {
		if (parameters.startsWith("?"))
			parameters = parameters.replace("?", "&");
		else if (!parameters.startsWith("&"))
			parameters = "&" + parameters;

		if (!currentApi.contains("?") && !parameters.contains("?"))
			parameters = parameters.replaceFirst("&", "?");

		currentApi = currentApi + parameters;
	}
	currentApi = client.getRunHelper().applyReplaceMap(currentApi, client.getReplaceMap());

	if (!(currentApi.startsWith("http") || currentApi.startsWith(getServer())))  {
		if (!(currentApi.startsWith("/") || getServer().endsWith("/")))
			currentApi = "/" + currentApi;

		currentApi = getServer() + currentApi;
	}

	try {
		// The content type is inferred from the body for POST and PUT and from parameters
		// otherwise; on failure the previous type and the caller's string stay.
		contentType = CliUtils.getContentType(
				requestType,
				requestType == RequestType.POST || requestType == RequestType.PUT ? postData : parameters,
				contentTypeString);
		contentTypeString = null;
	} catch (Exceptions.ClientException exception) {
		if (client.getVerbose())
			client.getOut().println(exception.getMessage());
	}

	if (StringUtils.isNotBlank(accept))
		setAcceptContentTypeHandleSpecialValues(accept);

	// A failed request throws here, so nothing below runs and the replace map is not updated.
	makeUrlRequest(currentApi);

	boolean inputFieldList = client.hasOption("inputFieldList");
	String rendered = getResponseData();
	if (!inputFieldList && (client.doPretty() || client.hasOption("setreplacementvariables"))) {
		Object object = JsonUtils.getJsonObjectOrJsonArray(rendered);
		if (object != null) {
			if (client.hasOption("setreplacementvariables"))
				new JsonFlattener(rendered, client.getReplaceMap());

			if (client.doPretty())
				rendered = JsonUtils.prettyPrint(object);
		}
	}

	rendered = client.findReplace(rendered);
	// The rendered text is stored under "renderRequest" so later steps can reference it.
	client.getReplaceMap().put("renderRequest", rendered);

	String message = "for " + hideAuthenticationInfoForUrl(currentApi);
	// With inputFieldList, the result lists the fields found in the reply instead of the data.
	if (client.hasOption("inputFieldList")) {
		StringBuilder builder = new StringBuilder();
		FieldUtilities.appendFields(builder, FieldUtilities.getFields(rendered, null, false), 0);
		message = "Fields in rendered data " + message;
		return client.standardFinishNew(message, builder);
	}

	message = "Rendered data " + message;
	return client.standardFinishNew(message, rendered);
}

public void setRedirectCount(int count) {
	// Resets the redirect budget shared across requests; a negative value makes the next 3xx
	// return without following.
	redirectCount = count;
}

protected String hideAuthenticationInfoForUrl(String urlString) {
	// Overridable single point for masking credentials in URLs and exception text.
	return CliUtils.hidePassword(urlString);
}

public String hideAuthenticationInfoForUrl(URL url) {
	return url == null ? "" : hideAuthenticationInfoForUrl(url.toString());
}

public String hideAuthenticationInfoForPostData(String postData1) {
	// Applies URL-style masking first, then JSON password masking.
	return CliUtils.hidePasswordJsonString(hideAuthenticationInfoForUrl(postData1));
}

public String hideAuthenticationInfoForResponseData(String responseData1) {
	// Masks JSON passwords, then obscures cookie values.
	return CliUtils.obscureCookieDataJsonString(CliUtils.hidePasswordJsonString(responseData1));
}

protected void logConnectionProperties(URLConnection connection) {
	// Debug only; values pass through the post-data masking and cookie obscuring before printing.
	if (client.getDebug()) {
		for (Map.Entry<String, List<String>> entry : connection.getRequestProperties().entrySet()) {
			client.getOut().println("Request property " + entry.getKey() + ", value: " + CliUtils.obscureCookieData(hideAuthenticationInfoForPostData(entry.getValue().toString())));
		}
	}
}

/**
 * Writes to System.out rather than the client's output stream, in every mode.
 */
protected void logConnectionHeaders(URLConnection connection) {
	for (Map.Entry<String, List<String>> entries : connection.getHeaderFields().entrySet()) {
		StringBuilder values = new StringBuilder();
		for (String value : entries.getValue())
			values.append(value).append(",");
		System.out.println("Response: " + entries.getKey() + " - " + values.toString());
	}
}
}
