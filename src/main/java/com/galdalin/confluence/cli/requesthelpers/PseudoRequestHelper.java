package com.galdalin.confluence.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A pseudo request helper class overriding the default to handle minor but important
 * details when a request is really just a simple GET for data on a REST-less end point.
 */
public class PseudoRequestHelper extends DefaultRequestHelper {
    protected final ConfluenceClient client;
    /**
     * Set needBytes, and byteSize with it, before a request to read the next response as raw bytes
     * instead of text.
     */
    protected byte[] responseBytes;
    public int byteSize = 0;
    public boolean needBytes = false;

    public PseudoRequestHelper(ConfluenceClient client) {
        super(client, "");
        this.client = client;
        // Requests go against the base server rather than REST end points, so expect HTML.
        setContentType(DefaultRequestHelper.RequestContentType.HTML);
    }

    /**
     * Returns {@code errMsg}, used in indicating REST failures.
     *
     * @return the {@code errMsg} message key.
     */
    public String getErrorKey() {
        return "errMsg";
    }

    /**
     * Override to perform web sudo login if needed.
     *
     * @param urlStr The URL to be called.
     * @throws Exceptions.ClientException     Conditional exception depending on the source.
     * @throws Exceptions.RemoteRestException Exception when there are errors returned in REST calls.
     */
    @Override
    public void makeUrlRequest(String urlStr) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Web sudo is attempted only off cloud, when an authentication helper exists and has not
        // yet done it. The web sudo URL itself is excluded, so the login request cannot trigger
        // another login.
        if (!client.isCloudAddress() && client.getAuthenticationHelper() != null && !client.getAuthenticationHelper().isWebSudoDone()
                && !urlStr.contains(client.getAuthenticationHelper().getWebSudoRequest())) {
            // Admin pages match as "/admin/...", "/admin?..." or a trailing "/admin", so a path
            // like "/administrator" does not match. The websudo option forces the login for any
            // URL.
            if (urlStr.contains("/admin/") || urlStr.contains("/admin?") || urlStr.endsWith("/admin")
                    || client.hasOption("websudo")) {
                client.getAuthenticationHelper().webSudoLogin(true);
            }
        }
        super.makeUrlRequest(urlStr);
    }

    @Override
    protected void setResponseData(InputStream is) throws Exceptions.ClientException {
        if (needBytes) {
            // The text data is emptied so callers reading text see nothing left from an earlier
            // response.
            responseData = "";
            try {
                responseBytes = streamToByteArray(is, byteSize);
            } catch (IOException ie) {
                throw new Exceptions.ClientException("Unexpected error getting data. Error: " + ie.toString());
            } finally {
                // Cleared in finally so a failed read does not leave later requests in byte mode.
                needBytes = false;
            }
        } else {
            responseData = streamToString(is);
        }
    }

    /**
     * Returns the raw bytes of the last response read as bytes.
     *
     * @return The response bytes, or null if none were read.
     */
    public byte[] getResponseBytes() {
        return responseBytes;
    }

    /**
     * Check for errors specific to this helper but also done by shared code of this library.
     *
     * @param connection An HTTP connection with resources still open and subject to error findings.
     * @throws Exceptions.ClientException     In case of a client error.
     * @throws Exceptions.RemoteRestException In case of a remote REST error.
     */
    @Override
    protected void requestExitPoint(HttpURLConnection connection) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String error = null;
        // Only the local restore page is inspected; responses for other URLs never raise an error
        // here.
        if (requestUrl.contains("/admin/restore-local-file")) {
            // A successful import start shows an in-progress page; otherwise look for the error text.
            String responseData = getResponseData();
            // Both the English and the German in-progress titles count as a successful start,
            // matched case-insensitively.
            Matcher matcher = Pattern.compile("(?s)(?:Importing Data - In Progress)|(?:Daten importieren - wird ausgeführt)"
                    , Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(responseData);
            if (!matcher.find()) {
                // This default message stands unless one of the following patterns finds more
                // specific text.
                error = "Could not find indication of a successful start of import processing. Use --debug to get response data.";
                // Patterns are tried from most to least specific, and the first match wins. They
                // are an error box list item before "Backup Confluence", then an errorMessage
                // element, then the first list item within 100 characters of the error heading,
                // then a raw AUI error block.
                matcher = Pattern.compile("(?s)<div class=\"errorBox\">.*<li>(.*)</li>.*Backup Confluence"
                        , Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(responseData);
                if (matcher.find()) {
                    error = matcher.group(1);
                } else {
                    matcher = Pattern.compile(" class=\"errorMessage\">([^<]*)<"
                            , Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(responseData);
                    if (matcher.find()) {
                        error = matcher.group(1);
                    } else {
                        matcher = Pattern.compile("(?s)(?:(?:The following error\\(s\\) occurred)|(?:Folgende Fehler sind aufgetreten)):.{1,100}<li>([^<]*)</li>"
                                , Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(responseData);
                        if (matcher.find()) {
                            error = matcher.group(1);
                        } else {
                            // Fall back to the raw text of an AUI error block.
                            int errStart = responseData.indexOf("class=\"aui-message error\"");
                            if (errStart < 0) {
                                errStart = responseData.indexOf("class=\"aui-message aui-message-error\"");
                            }
                            // A block starting at index 0, or one with no closing div after it, is
                            // not used, and the default message stays.
                            if (errStart > 0) {
                                String substring = responseData.substring(errStart);
                                int errEnd = substring.indexOf("</div>");
                                if (errEnd > 0) {
                                    substring = substring.substring(0, errEnd);
                                    error = "Restore failed with error text: " + substring;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (error != null) {
            // Extracted text that is blank, such as an empty list item, is replaced by a generic
            // message.
            if (error.trim().equals("")) {
                error = "Error occurred. Could not determine the error. Use --debug to get the response data.";
            }
            // Only the &#39; entity is turned back into an apostrophe; other HTML entities stay as
            // they are.
            throw new Exceptions.RemoteRestException(error.replaceAll("&#39;", "'"));
        }
    }

    /**
     * Adds the list entries of the first AUI error message in the HTML data to the error messages.
     *
     * @param data HTML data where AUI results may be.
     */
    public void addAuiErrorMessages(String data) {
        // Only the first element with class aui-message-error is used. Its list item texts are
        // added in document order, and data without such an element adds nothing.
        Document document = Jsoup.parse(data);
        Elements results = document.getElementsByClass("aui-message-error");
        if (results != null && !results.isEmpty()) {
            Element div = results.get(0);
            Elements list = div.getElementsByTag("li");
            for (Element listEntry : list) {
                getErrorMessages().add(listEntry.text());
            }
        }
    }
}
