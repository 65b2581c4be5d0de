/*
 * Holds one repository path entry read from a JSON object and renders it as CSV or as labelled
 * lines. The constructor copies the path, commit hash, commit link, type, MIME type, size and self
 * link out of the JSON. A caller may later attach a loaded RemoteCommit with setCommit, which
 * switches both output styles from printing the bare revision to printing commit details. The CSV
 * header and row methods take the same pathFormat switch and must be given the same value so the
 * columns line up: format 1 gives a single commit column, and any other value gives the author and
 * commit summary columns.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.io.File;

import org.json.simple.JSONObject;

/**
 * Defines a remote repository path
 */
public class RemotePath extends AbstractEntity
{
    /** server path */
    protected String path;

    /** server path size (bytes) */
    protected Integer size;

    /** repository commit */
    protected String revision;

    /** repository commit type */
    protected String type;

    /** path (self) URL */
    protected String url;

    /** commit's URL */
    protected String commitUrl;

    /** file mime-type */
    protected String mimeType;

    /** repository of this path */
    protected RemoteRepository repository;

    /** revision's commit if loaded */
    protected RemoteCommit commit;

    /** commit directory type name */
    final static String TYPE_DIRECTORY = "commit_directory";

    /** file mime type for binary files */
    final static String MIME_TYPE_BINARY = "application/octet-stream";

    /**
     * Content of the path as text or as raw bytes; the constructor fills neither, so they stay
     * null until setData or setBytes is called.
     */
    protected String data;
    protected byte[] bytes;

    /**
     * Constructor
     */
    public RemotePath(RemoteRepository iRepository, JSONObject object)
    {
        repository = iRepository;
        path = JsonUtils.getString(object, "path");
        // The revision comes from the nested commit.hash key, so a missing commit object leaves it
        // null.
        revision = JsonUtils.getString(object, "commit", "hash");
        // The commit entry is read as a string and then turned back into a JSON object so its self
        // link can be looked up; the null check leaves commitUrl null when no commit object comes
        // back.
        JSONObject commitObject = JsonUtils.getJson(JsonUtils.getString(object, "commit"));
        if (commitObject != null)
        {
            commitUrl = JsonUtils.getString(commitObject, "links", "self", "href");
        }
        type = JsonUtils.getString(object, "type");
        url = JsonUtils.getString(object, "links", "self", "href");
        mimeType = JsonUtils.getString(object, "mimetype");
        size = JsonUtils.getInteger(object, "size");
    }

    //Display and formatting methods
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Appends CSV column headers to a StringBuilder
     */
    public static void appendCsvHeader(StringBuilder out, int pathFormat)
    {
        // Each of the five fixed headers ends with a comma, so whatever commit columns follow
        // start without a leading separator.
        out.append("\"Repository\",\"Path\",\"Directory\",\"MIME Type\",\"Size\",");
        //format 1 shows only the commit id
        if (pathFormat == 1)
        {
            out.append("\"Commit\"");
        }
        else
        {
            RemoteUser.appendCsvSummaryHeader(out, "Author");
            RemoteCommit.appendCsvSummaryHeader(out);
        }
    }
    /**
     * Appends data to a StringBuilder as CSV rows
     */
    public void appendCsv(StringBuilder out, int pathFormat, DateFormatHelper dateFormatHelper)
    {
        // Dereferences the repository without a null check, so a row can only be written once a
        // repository is set.
        CliUtils.appendDoubleQuoteStringWithComma(out, getRepository().getKey());
        CliUtils.appendDoubleQuoteStringWithComma(out, getPath());
        CliUtils.appendDoubleQuoteStringWithComma(out, isDirectory());
        CliUtils.appendDoubleQuoteStringWithComma(out, getMimeType());
        // Size is written without a trailing comma; each branch below adds its own separator
        // before the commit columns.
        CliUtils.appendDoubleQuoteString(out, getSize());
        if (pathFormat == 1)
        {
            out.append(",");
            CliUtils.appendDoubleQuoteString(out, getRevision());
        }
        else if (commit == null)
        {
            // With no commit attached, the commit summary columns are written empty by
            // RemoteCommit.
            RemoteCommit.appendCsvEmpty(out);
        }
        else
        {
            out.append(",");
            commit.appendCsvSummary(out, dateFormatHelper);
        }
    }

    /**
     * Appends CSV row data to a StringBuilder
     */
    @Override
    public void appendCsv(StringBuilder out)
    {
        // Uses format 1, which writes only the commit hash, so the fresh DateFormatHelper is never
        // used by this method.
        appendCsv(out, 1, new DateFormatHelper());
    }

    /**
     * Appends data in pretty format to a StringBuilder
     */
    @Override
    public void appendFormattedOutput(StringBuilder out, DateFormatHelper dateFormatHelper)
    {
        PrettyUtils.appendLine(out, "Repository", getRepository().getKey());
        PrettyUtils.appendLine(out, "Path", getPath());
        PrettyUtils.appendLine(out, "Is directory", isDirectory());
        PrettyUtils.appendLine(out, "Size", getSize());

        // Without a loaded commit only the revision hash is printed; with one, the commit's own
        // formatted block takes the place of that single line.
        if (commit == null)
        {
            PrettyUtils.appendLine(out, "Commit", getRevision());
        }
        else
        {
          commit.appendFormattedOutput(out, dateFormatHelper);
        }
    }

    /**
     * Appends data in pretty format to a StringBuilder
     */
    @Override
    public void appendFormattedOutput(StringBuilder out)
    {
        appendFormattedOutput(out, new DateFormatHelper());
    }

    /**
     * Returns data in pretty format
     */
    @Override
    public String getFormattedOutput()
    {
        StringBuilder out = new StringBuilder();
        appendFormattedOutput(out);
        return (out.toString());
    }

    //Property methods
    //------------------------------------------------------------------------------------------------------------------

    public boolean isFile()
    {
        return(!isDirectory());
    }
    public boolean isDirectory()
    {
        // Only the exact type commit_directory counts as a directory; every other type value makes
        // isFile return true.
        return(type.equals(TYPE_DIRECTORY));
    }
    public boolean isBinary()
    {
        // The constant is the receiver, so a null MIME type gives false instead of an exception.
        return(MIME_TYPE_BINARY.equalsIgnoreCase(mimeType));
    }

    public String getName()
    {
        // Derived from the path on each call rather than stored.
        return(FileUtilities.getNameNoPath(getPath()));
    }
    public String getPath()
    {
        return path;
    }
    public void setPath(String iPath)
    {
        path = iPath;
    }
    public Integer getSize()
    {
        return size;
    }
    public void setSize(Integer iSize)
    {
        size = iSize;
    }
    public String getRevision()
    {
        return revision;
    }
    public void setRevision(String iRevision)
    {
        revision = iRevision;
    }
    public String getType()
    {
        return type;
    }
    public void setType(String iType)
    {
        type = iType;
    }
    public String getUrl()
    {
        return url;
    }
    public void setUrl(String iUrl)
    {
        url = iUrl;
    }
    public String getCommitUrl()
    {
        return commitUrl;
    }
    public void setCommitUrl(String iCommitUrl)
    {
        commitUrl = iCommitUrl;
    }
    public String getMimeType()
    {
        return mimeType;
    }
    public void setMimeType(String iMimeType)
    {
        mimeType = iMimeType;
    }
    public RemoteRepository getRepository()
    {
        return repository;
    }
    public void setRepository(RemoteRepository iRepository)
    {
        repository = iRepository;
    }
    public RemoteCommit getCommit()
    {
        return commit;
    }
    public void setCommit(RemoteCommit iCommit)
    {
        commit = iCommit;
    }
    public String getData()
    {
        return data;
    }
    public void setData(String iData)
    {
        data = iData;
    }
    public byte[] getBytes()
    {
        return bytes;
    }
    public void setBytes(byte[] iBytes)
    {
        bytes = iBytes;
    }
    public File getFile()
    {
        // A java.io.File built from a relative remote path resolves against the process working
        // directory when used for local file access.
        return(new File(getPath()));
    }
}
