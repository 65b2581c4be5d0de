/*
 * Sends a multipart form body. The form parts and the closing delimiter are built as text around a
 * boundary string, and the POST body goes to the parent as a file plus a final piece of text.
 * Callers set a boundary, for example through setBoundaryRandom, before building parts, since
 * every delimiter embeds it. They then set the file and the last text before the request posts its
 * data.
 */
package com.galdalin.slack.cli.requesthelpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.slack.cli.SlackClient;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.apache.commons.lang3.RandomStringUtils;

public class MultipartRequestHelper extends RequestHelper
{
    public File postDataFile;
    public String postDataLast;
    public String boundary;

    public MultipartRequestHelper(SlackClient client)
    {
        super(client);
    }

    /**
     * Left empty, so no application request properties are added to the connection.
     */
    @Override
    protected void setApplicationRequestProperties(URLConnection connection)
    {
    }

    /**
     * Stores the text through setPostDataNoTrim rather than the inherited setPostData.
     */
    @SuppressWarnings("RedundantOverride")
    @Override
    public void setPostData(String postData)
    {
        setPostDataNoTrim(postData);
    }

    public File getPostDataFile()
    {
        return postDataFile;
    }

    @SuppressWarnings("WeakerAccess")
    public void setPostDataFile(File postDataFile)
    {
        this.postDataFile = postDataFile;
    }

    public String getPostDataLast()
    {
        return postDataLast;
    }

    public void setPostDataLast(String postDataLast)
    {
        this.postDataLast = postDataLast;
    }

    @Override
    public String getBoundary()
    {
        return boundary;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void setBoundary(String boundary)
    {
        this.boundary = boundary;
    }

    public void setBoundaryRandom()
    {
        // A run of dashes followed by 16 random letters and digits, which makes a clash with form
        // content unlikely.
        this.boundary = "--------------------------" + RandomStringUtils.randomAlphanumeric(16);
    }

    @Override
    protected void handlePostData(HttpURLConnection connection) throws Exceptions.ClientException, IOException
    {
        // Both stored values are read only here, so they must be set before the request posts its
        // data.
        handlePostData(connection, postDataFile, postDataLast);
    }

    /**
     * Each part starts on a new line with its Content-Disposition header, then a blank line and
     * the value, and ends with a --boundary line. Name a, value 1 and boundary B give a newline,
     * Content-Disposition: form-data; name="a", two newlines, 1, a newline and --B. If the
     * boundary is unset, the text null is embedded instead.
     */
    public void appendFormData(StringBuilder form, String name, String value)
    {
        form.append("\n").append("Content-Disposition: ").append("form-data; name=\"" + name + "\"");
        form.append("\n").append("\n").append(value);
        form.append("\n").append("--" + boundary);
    }

    /**
     * Writes the closing delimiter: boundary B gives a newline, --B--, then a newline.
     */
    protected void appendEndData(StringBuilder form)
    {
        form.append("\n").append("--").append(boundary);
        form.append("--");
        form.append("\n");
    }

    /**
     * Returns the closing delimiter on its own, in a form that can be passed to setPostDataLast.
     */
    public String getLastData()
    {
        StringBuilder form = new StringBuilder();
        appendEndData(form);

        return form.toString();
    }

}
