package com.galdalin.remote.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ClientInvalidRequestException;
import com.galdalin.common.cli.Exceptions.RemoteRateLimitException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.remote.cli.DefaultRemoteClient;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;

/**
 * A multipart form POST (file uploads) written part by part: initialize opens the connection, the caller sets its
 * headers, start opens the body, parts are added, and finish sends it and reads the response.
 */
public class HttpMultipartRequestHelper extends DefaultRequestHelper {

    protected static final String LINE_END = "\r\n";

    protected HttpURLConnection connection;
    protected OutputStream outputStream;
    protected PrintWriter writer;

    /**
     * Initialiser.
     *
     * @param client The client.
     */
    public HttpMultipartRequestHelper(DefaultRemoteClient client) {

        super(client);

    }

    /**
     * Open a POST connection to the address with a new boundary.
     *
     * @param url The address.
     * @throws ClientException When the address is not valid.
     */
    public void initialize(String url) throws ClientException {

        requestUrl = url;
        requestType = RequestType.POST;
        boundary = "----" + Long.toHexString(System.nanoTime());
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
        } catch (IOException | ClassCastException e) {
            throw new ClientException(getInvalidUrlErrorMessage(url));
        }
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

    }

    public HttpURLConnection getConnection() { return connection; }

    /**
     * Open the body; the headers are fixed from here on.
     *
     * @throws ClientException When the connection fails.
     */
    public void start() throws ClientException {

        try {
            outputStream = connection.getOutputStream();
        } catch (IOException e) {
            throw new ClientInvalidRequestException("Invalid request: " + hideAuthenticationInfoForUrl(e.toString()));
        }
        writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), true);

    }

    /**
     * Add a file part. Its content is the bytes when given, else the text, else the file. With none
     * of them there is no content to send, so no part is added (the form fields carry the data).
     *
     * @param field The form field.
     * @param file The file, used when there are no bytes or text.
     * @param fileName The file name sent.
     * @param bytes The content, or null.
     * @param fileData The content as text, or null.
     * @param mimeType The content type, blank to guess it from the name.
     * @throws ClientException When the content cannot be read or sent.
     */
    public void addFilePart(String field, File file, String fileName, byte[] bytes, String fileData, String mimeType) throws ClientException {

        if (bytes == null && fileData == null && file == null) {
            return;
        }
        String type = StringUtils.isBlank(mimeType) ? URLConnection.guessContentTypeFromName(fileName) : mimeType;
        writer.append("--").append(boundary).append(LINE_END);
        writer.append("Content-Disposition: form-data; name=\"").append(field).append("\"; filename=\"").append(fileName).append('"').append(LINE_END);
        writer.append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append(LINE_END);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_END).append(LINE_END).flush();
        try {
            if (bytes != null) {
                outputStream.write(bytes);
            } else if (fileData != null) {
                outputStream.write(fileData.getBytes(StandardCharsets.UTF_8));
            } else {
                Files.copy(file.toPath(), outputStream);
            }
            outputStream.flush();
        } catch (IOException e) {
            throw new ClientException("Failed to transfer file: " + e.getMessage());
        }
        writer.append(LINE_END).flush();

    }

    /**
     * Add a text field.
     *
     * @param name The field name.
     * @param value The value.
     */
    public void addFormField(String name, String value) {

        writer.append("--").append(boundary).append(LINE_END);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append('"').append(LINE_END);
        writer.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END).append(LINE_END);
        writer.append(value).append(LINE_END).flush();

    }

    /**
     * Send the request and read the response, as finishWithIOException does, with a failed connection as a client
     * error.
     *
     * @throws ClientException On a failed connection.
     * @throws RemoteRestException On an error response (429 as RemoteRateLimitException).
     */
    public void finish() throws ClientException, RemoteRestException {

        try {
            finishWithIOException();
        } catch (IOException e) {
            throw new ClientInvalidRequestException("Invalid request: " + hideAuthenticationInfoForUrl(e.toString()));
        }

    }

    /**
     * Close the body, send the request and read the response into the response data.
     *
     * @throws IOException On a failed connection.
     * @throws ClientException When the response cannot be read.
     * @throws RemoteRestException On an error response (429 as RemoteRateLimitException).
     */
    public void finishWithIOException() throws IOException, ClientException, RemoteRestException {

        writer.append("--").append(boundary).append("--").append(LINE_END);
        writer.close();
        try {
            responseCode = connection.getResponseCode();
            responseUrl = connection.getURL();
            responseMessage = connection.getResponseMessage();
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < 300) {
                setResponseData(connection.getInputStream());
            } else {
                responseData = connection.getErrorStream() == null ? "" : streamToString(connection.getErrorStream()).trim();
                rateLimitSleepSeconds = CliUtils.getInteger(connection.getHeaderField("Retry-After"), rateLimitSleepSeconds);
                handleBadResponseCode(responseCode, requestType, requestUrl, true);
            }
        } finally {
            connection.disconnect();
        }

    }

    /**
     * Wait before another try after a rate limit response.
     *
     * @param loopIndex How many tries were made.
     * @param e The rate limit response.
     * @throws RemoteRateLimitException When no more tries are allowed.
     */
    public void sleepForRateLimit(int loopIndex, RemoteRateLimitException e) throws RemoteRateLimitException {

        client.sleepForRateLimit(rateLimitSleepSeconds, loopIndex, e);

    }
}
