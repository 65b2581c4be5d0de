/*
 * Wraps one pipeline cache entry read from JSON with its repository and renders it as CSV or as
 * replacement variables. The constructor reads the path, creation time, source pipeline and step
 * UUIDs and the size in bytes; name and UUID are read through the superclass, which receives the
 * whole object first. The url field is not filled by the constructor, so getUrl and the
 * pipelineCacheUrl variable stay null until setUrl is called. Static helpers build the caches API
 * path under the repository request URL.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.UuidNameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Defines a Pipeline Cache on the remote server.
 *
 */
public class RemotePipelineCache extends UuidNameEntity
{
    protected RemoteRepository repository;
    protected String path;
    protected String created;
    protected String pipelineUuid;
    protected String stepUuid;
    protected int size;
    protected String url;

    /**
     * Constructor
     */
    public RemotePipelineCache(RemoteRepository iRepository, JSONObject cacheObject)
    {
        super(cacheObject);

        repository = iRepository;

        path = JsonUtils.getString(cacheObject, "path");
        created = JsonUtils.getString(cacheObject, "created_on");
        pipelineUuid = JsonUtils.getString(cacheObject, "pipeline_uuid");
        stepUuid = JsonUtils.getString(cacheObject, "step_uuid");
        // Size in bytes from file_size_bytes, held as an int.
        size = JsonUtils.getInteger(cacheObject, "file_size_bytes");
    }

    /**
     * Updates replacement variable Map used to replace values in replacement text strings
     */
    @Override
    public void setReplacementVariables(Map<String,String> replaceMap)
    {
        replaceMap.put("pipelineCache", getName());
        replaceMap.put("pipelineCacheUuid", getUuid());
        // Null unless setUrl has been called, since the constructor does not fill the URL.
        replaceMap.put("pipelineCacheUrl", getUrl());
    }

    //Display and formatting methods
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Appends CSV column headers to a StringBuilder
     */
    public static void appendCsvHeader(StringBuilder out)
    {
        RemoteWorkspace.appendCsvSummaryHeader(out);
        RemoteRepository.appendCsvSummaryHeader(out);

        // Column order must match appendCsv: workspace and repository summaries, then the cache
        // columns ending with URL.
        out.append("\"Cache\",\"UUID\",\"Path\",\"Created\",\"Size\",\"Pipeline UUID\",\"Step UUID\",\"URL\"");
    }

    /**
     * Appends CSV column data to a StringBuilder
     */
    @Override
    public void appendCsv(StringBuilder out, DateFormatHelper dateFormatHelper)
    {
        // Dereferences the repository and its workspace with no null check, so both must be set
        // before a row is written.
        getRepository().getWorkspace().appendCsvSummary(out);
        getRepository().appendCsvSummary(out);
        // The superclass summary fills the columns headed Cache and UUID, between the repository
        // summary and Path.
        super.appendCsvSummary(out);

        CliUtils.appendDoubleQuoteStringWithComma(out, getPath());
        CliUtils.appendDoubleQuoteStringWithComma(out, getCreated(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(out, getSize());
        CliUtils.appendDoubleQuoteStringWithComma(out, getPipelineUuid());
        CliUtils.appendDoubleQuoteStringWithComma(out, getStepUuid());
        // URL is the last cell and has no trailing comma, closing the row.
        CliUtils.appendDoubleQuoteString(out, getUrl());
    }

    //Property methods
    //------------------------------------------------------------------------------------------------------------------
    public RemoteRepository getRepository()
    {
        return repository;
    }
    public void setRepository(RemoteRepository iRepository)
    {
        repository = iRepository;
    }

    public String getPath()
    {
        return path;
    }
    public void setPath(String iPath)
    {
        path = iPath;
    }
    public String getCreated(DateFormatHelper dateFormatHelper)
    {
        // Converts the raw created_on timestamp through the helper; the plain getter below returns
        // it unchanged.
        return(dateFormatHelper.getJsonDateAsString(getCreated(), true));
    }
    public String getCreated()
    {
        return created;
    }
    public void setCreated(String iCreated)
    {
        created = iCreated;
    }
    public String getPipelineUuid()
    {
        return pipelineUuid;
    }
    public void setPipelineUuid(String iPipelineUuid)
    {
        pipelineUuid = iPipelineUuid;
    }
    public String getStepUuid()
    {
        return stepUuid;
    }
    public void setStepUuid(String stepUuid)
    {
        this.stepUuid = stepUuid;
    }
    public int getSize()
    {
        return size;
    }
    public void setSize(int size)
    {
        this.size = size;
    }
    @Override
    public String getUrl()
    {
        return url;
    }
    public void setUrl(String iUrl)
    {
        url = iUrl;
    }

    /**
     *  Returns base URL for Caches for the specified repository
     */
    public static String getRequestBase(RemoteRepository repoToAddTo)
    {
        // For a repository request URL R this returns R/pipelines-config/caches/, the prefix for a
        // single cache request.
        String urlBase
                = repoToAddTo.getRequest() +
                "/pipelines-config/caches/";

        return(urlBase);
    }

    /**
     *  Returns URL for the specified repository and Cache
     */
    public static String getRequest(RemoteRepository repoToAddTo, String uuid)
    {
        // Appends the encoded cache UUID to the caches base path for this repository.
        return(getRequestBase(repoToAddTo) + CliUtils.encode(uuid));
    }
}
