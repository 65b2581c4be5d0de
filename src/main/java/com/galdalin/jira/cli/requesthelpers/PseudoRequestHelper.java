package com.galdalin.jira.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Requests to Jira's web pages (/secure/...jspa) rather than REST: paths are relative to the server, the content
 * is HTML, and administration pages get a web sudo login first.
 */
public class PseudoRequestHelper extends DefaultRequestHelper {

    protected final JiraClient client;

    public PseudoRequestHelper(JiraClient client) {

        super(client, "");
        this.client = client;
        setContentType(RequestContentType.HTML);

    }

    /**
     * Web sudo before an administration page (or any page with the websudo option), except the web sudo page
     * itself and on cloud.
     *
     * @param urlStr The URL.
     * @throws ClientException On a client error.
     * @throws RemoteRestException When the server fails.
     */
    @Override
    public void makeUrlRequest(String urlStr) throws ClientException, RemoteRestException {

        if (!client.isCloudAddress() && (urlStr.contains("/secure/admin/") || client.hasOption("websudo"))) {
            AuthenticationHelper authentication = client.getAuthenticationHelper();
            if (!authentication.isWebSudoDone() && !urlStr.contains(authentication.getWebSudoRequest())) {
                authentication.webSudoLogin(true);
            }
        }
        super.makeUrlRequest(urlStr);

    }

    /**
     * The last response as an HTML document.
     *
     * @return The parsed document.
     */
    public Document getResponseDocument() {

        return Jsoup.parse(StringUtils.defaultString(getResponseData()));

    }

    /**
     * Fail when the last page shows an error: the entries of an AUI error message, or an errorMessage or error
     * element. Without such text, fail with the default message when one is given.
     *
     * @param defaultMessage The message when no error text is found, or null to pass.
     * @throws ClientException With the error text found, or the default message.
     * @throws RemoteRestException Not thrown here; declared for the callers' request sequences.
     */
    public void handleErrorPattern(String defaultMessage) throws ClientException, RemoteRestException {

        Document document = getResponseDocument();
        StringBuilder builder = new StringBuilder();
        for (Element element : document.select(".aui-message-error li, .aui-message.error li, .errorMessage, .error, .errMsg")) {
            String text = element.text().trim();
            if (!text.isEmpty() && builder.indexOf(text) < 0) {
                builder.append(builder.length() == 0 ? "" : " ").append(text);
            }
        }
        if (builder.length() == 0) {
            for (Element element : document.select(".aui-message-error, .aui-message.error")) {
                builder.append(builder.length() == 0 ? "" : " ").append(element.text().trim());
            }
        }
        if (StringUtils.isNotBlank(builder)) {
            throw new ClientException(builder.toString().trim());
        }
        if (defaultMessage != null) {
            throw new ClientException(defaultMessage);
        }

    }
}
