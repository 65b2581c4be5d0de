/*
 * Posts log data as UTF-8 text to a fixed URL, with connect and read timeouts from the
 * constructor. Headers are kept in a map so that each reopened connection gets them again. Callers
 * must open the connection, optionally with retry, before adding headers or writing. write sends
 * the data and reads the response code; on a timeout or I/O error it reopens through reset and
 * tries again. retryCount is the attempt counter that these methods share.
 */
package com.galdalin.common.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.web.cli.helpers.LogMessageHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Send log message data to an endpoint using the HTTP POST method
 *
 */
public class LogSendHelper {

  /**
   * Replaced on each open; write and reset act on whichever connection is current.
   */
  HttpURLConnection connection;
  private static final Logger log = LoggerFactory.getLogger(LogMessageHandler.class);
  protected final String url;
  protected final int timeout;
  protected final int retrySleep;
  protected final boolean debug;
  /**
   * Insertion-ordered, and replayed onto every new connection in open.
   */
  private final Map<String, String> headers = new LinkedHashMap<>();
  
  /**
   * retryCount is shared by openWithRetry, reset and write. A write sets it back to 0 when it
   * ends, so the next write gets its own attempts.
   */
  protected final int MAX_RETRY = 3;
  protected int retryCount = 0;
  protected Exception lastException;
  /**
   * These are return values from write that fall outside the HTTP status range: -1 when no attempt
   * got a response code, and -2 when a timeout occurred and no later attempt got one.
   */
  static final int  RESPONSE_CODE_FAILED = -1;
  static final int  RESPONSE_CODE_TIMEOUT = -2;

  public LogSendHelper(String url_, int retrySleep_, int timeout_, boolean debug_) {
    this.url = url_;
    this.retrySleep = retrySleep_;
    this.timeout = timeout_;
    this.debug = debug_;
  }

  /**
   * Open connection to server
   */
  public void open() throws Exceptions.ClientException {
    try {
      // openConnection does not contact the server; HttpURLConnection connects only when output or
      // a response is requested.
      connection = (HttpURLConnection)new URL(this.url).openConnection();
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      // The same value, in milliseconds, limits both connecting and each read; 0 means no limit.
      connection.setConnectTimeout(this.timeout);
      connection.setReadTimeout(this.timeout);
      for (Map.Entry<String, String> h : headers.entrySet()) {
        connection.setRequestProperty(h.getKey(), h.getValue());
      }

    } catch (IOException e) {
       // Any IOException, including a malformed URL, becomes a ClientException, so the retry loops
       // catch a single type.
       throw new Exceptions.ClientException("Failed to connect to " + this.url + ". " + e.toString());
    }

  }

  public void addHeader(String key, String value) {
    headers.put(key, value);
    // The header is also applied to the current connection, so open must already have run.
    connection.setRequestProperty(key, value);
  }

  public void addBearerToken(String apiKey) {
    if(StringUtils.isNotBlank(apiKey)) {
      // The key is encoded to UTF-8 bytes and then Base64 before the Bearer prefix is added; a
      // blank key adds no header.
      String auth = "Bearer " + Base64.getEncoder().encodeToString(apiKey.getBytes(StandardCharsets.UTF_8));
      addHeader("Authorization", auth);
    }
  }

  /**
   * Open connection to server with retry capability
   */
  public void openWithRetry(int sleep) throws Exceptions.ClientException {
    while(true) {
      try {
        open();
        break;
      } catch(Exceptions.ClientException e) {
        // Pre-increment: from a count of 0, open is tried up to four times, with a sleep between
        // failures, before the last exception is thrown. The count is not cleared on success, so
        // failures here leave write fewer attempts.
        if(++this.retryCount > MAX_RETRY) {
          throw e;
        }
        else {
          debugLogException(e);
          CliUtils.sleep(sleep);
        }
      }
    }
  }

  /**
   * Reset connection after an error
   */
  public void reset(int sleep) throws Exceptions.ClientException {
      // Throws once the shared count exceeds MAX_RETRY. Otherwise it waits and opens a fresh
      // connection, and a failure of that open escapes to the caller of write.
      if(retryCount > MAX_RETRY) {
        throw new Exceptions.ClientException("Connection failed for " + this.url + ". " + (this.lastException != null ? this.lastException : ""));
      }
      else {
        CliUtils.sleep(sleep);
        open();
      }
  }

  /**
   * Write to server
   * @param data
   * @return http response code
   */
  public int write(String data) throws Exceptions.ClientException {
    int responseCode = RESPONSE_CODE_FAILED;
    // Post-increment: from a count of 0, up to three attempts are made, at counts 0, 1 and 2.
    while(retryCount++ < MAX_RETRY) {
      // Try-with-resources closes the writer, and with it the request stream, after each attempt.
      try (OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);) {
          out.write(data);
          out.flush();
          // Any status, including 4xx and 5xx, ends the loop as a send; only exceptions lead to
          // another attempt.
          responseCode = connection.getResponseCode();
          if(this.debug) {
            // The body is read only for 2xx codes, and a read failure shows up in the logged text
            // rather than being thrown.
            log.info("Action log {}: " + String.valueOf(responseCode) + " - " + (responseCode >=200 && responseCode < 300 ? streamToString(connection.getInputStream()) : ""), connection.getURL().toString());
          }
          //Successful - reset retry count
          retryCount = 0;
          break;
        } catch (SocketTimeoutException e) {
          //Timed out - try again
          if(this.debug) {
            log.info("Action log timeout for {}",connection.getURL().toString());
          }
          responseCode = RESPONSE_CODE_TIMEOUT;
          // A timeout waits retrySleep before the connection is reopened.
          reset(this.retrySleep);
        } catch (IOException e) {
          this.lastException = e;
          debugLogException(e);
          // Other I/O errors wait a fixed 1000 ms instead, and the error is kept for reset's
          // failure message.
          reset(1000);
          //Retry - not timeout related error
        }
     }
     // Cleared whether the loop ended in success or ran out of attempts.
     retryCount = 0;
     return responseCode;
  }

  /**
   * Never throws for read errors; an IOException is returned as message text.
   */
  protected String streamToString(InputStream is) throws Exceptions.ClientException {
    try (StringWriter writer = new StringWriter();) {
        IOUtils.copy(is, writer, "UTF-8");
        return writer.toString();
    } catch (IOException e) {
        return "Error getting response data. " + e.toString();
    }
  }

  /**
   * Prints the URL and the current connection only when debug is on.
   */
  public void debug() {
    if(debug) {
      System.out.println("url: " + url);
      System.out.println("connection: " + connection);
    }
  }

  protected void debugLogException(Exception e) {
    if(debug) {
      System.out.println("exception: " + e + ", retry count: " + this.retryCount);
      e.printStackTrace();
    }
  }
}
