/*
 * Implements pipeline-cache commands for repositories: downloading one cache's data to a file,
 * deleting a cache by name or bracketed UUID, and listing caches as CSV. Every name lookup and
 * listing goes through the private per-repository lister. It pages through a repository's caches
 * newest first, skips non-object entries and names that fail the filter, and makes a separate
 * content-uri request for each kept cache to store its download location. The public list method
 * spreads one limit across several repositories.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.UuidUtilities;
import com.galdalin.bitbucketcloud.cli.objects.RemotePipelineCache;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.requesthelpers.PagedRequestHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

public class PipelineCacheHelper extends Helper {
  public PipelineCacheHelper( final BitbucketCloudClient client) {
    super(client);
  }

  //---------- GetPipelineCache-type Methods ------------------
  public String getPipelineCache( RemoteRepository repository, final String cacheFileOption,
      final String cacheOption) throws Exceptions.ClientException, Exceptions.RemoteRestException {
    // Passing true makes a missing cache throw NotDefinedException, so cache is non-null below,
    // and its URL was already set while listing.
    RemotePipelineCache cache = getPipelineCacheInternal( repository, cacheOption, true);
    cache.setReplacementVariables( client);
    File file = new File( cacheFileOption);

    // The returned File, not the one built from the option, is the path reported to the user; the
    // cache name with ".gz" appended is passed along with it.
    file = CliUtils.copyUrlToFile( client, cache.getUrl(), file, cache.getName() + ".gz",
        client.getString( "encoding"));

    return "Cache data written to file " + CliUtils.quoteString( file.getAbsolutePath()) + ".";
  }

  protected RemotePipelineCache getPipelineCacheInternal( RemoteRepository repository,
      final String cacheName, final boolean isThrowNotDefined)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {

    // Lists every cache in the repository (limit Integer.MAX_VALUE, no filter), costing one
    // content-uri request per cache, before matching cacheName with findUuidNameEntity.
    RemotePipelineCache cache = RemotePipelineCache.findUuidNameEntity(
        cacheName, getPipelineCacheListInternal( repository, Integer.MAX_VALUE, null));

    // With isThrowNotDefined false a missing cache is returned as null for the caller to handle.
    if( isThrowNotDefined && cache == null) {
      throw new Exceptions.NotDefinedException( "Pipeline cache " +
          CliUtils.quoteString( cacheName) + " not found.");
    }
    return cache;
  }

  // Requests the content-uri of the cache and stores the returned download location on it.
  protected void setPipelineCacheUrl( RemotePipelineCache cache) throws
      Exceptions.ClientException, Exceptions.RemoteRestException {

    DefaultRequestHelper requestHelper = client.getRequestHelper();
    requestHelper.makeRequest( RemotePipelineCache.getRequest(
        cache.getRepository(), cache.getUuid()) + "/content-uri");

    final String url = JsonUtils.getStringOrNull( requestHelper.getResponseJson(), "uri");
    // Without a "uri" string the raw response is shown only in verbose mode, and the cache is left
    // without a URL because the exception stops the caller.
    if( url == null) {
      if( client.getVerbose()) {
        client.getOut().println( "Unexpected data returned from request: " +
            requestHelper.getResponseData());
      }

      throw new Exceptions.ClientException( "Unable to retrieve location of cache data. " +
          "Use -v for more information.");
    }

    cache.setUrl( url);
  }

  //---------- RemovePipelineCache-type Methods ------------------
  public String removePipelineCache( RemoteRepository repository, final String cacheName,
      final boolean isIgnore) throws Exceptions.ClientException, Exceptions.RemoteRestException {

    String uuid = null;
    // A bracketed UUID skips the listing entirely, so whether it exists is only learned from the
    // DELETE result.
    if( UuidUtilities.isValidWithBrackets( cacheName)) {
      uuid = cacheName;
    }
    else {
      final RemotePipelineCache cache = RemotePipelineCache.
          findUuidNameEntity( cacheName, getPipelineCacheListInternal( repository, Integer.MAX_VALUE, null));
      if( cache != null) {
        uuid = cache.getUuid();
      }
    }

    String message = null;
    if( uuid != null) {
      try {
        removePipelineCacheInternal( repository, uuid);
        message = "Pipeline cache " + CliUtils.quoteString( cacheName) +
            " removed from repository " + repository.getFullKey() + ".";
      }
      catch( Exceptions.RemoteResourceNotFoundException exception) {
        // Cache no longer exists; treat it as not found.
        uuid = null;
      }
    }

    // A null uuid covers both a name with no match and a DELETE that reported not found, for
    // example a bracketed UUID of an already removed cache.
    if( uuid == null) {
      message = getPipelineCacheNotFoundMessage( repository, cacheName);
      // isIgnore turns the failure into a returned message ending in " Ignore." instead of an
      // exception.
      if( !isIgnore) {
        throw new Exceptions.NotDefinedException( message);
      }
      else {
        message = message + " Ignore.";
      }
    }

    return message;
  }

  protected void removePipelineCacheInternal( RemoteRepository repository, final String uuid)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {

    DefaultRequestHelper requestHelper = client.getRequestHelper();
    // The request type is set on the helper before makeRequest so the call goes out as a DELETE.
    requestHelper.setRequestType( DefaultRequestHelper.RequestType.DELETE);
    requestHelper.makeRequest( RemotePipelineCache.getRequest( repository, uuid));
  }

  protected String getPipelineCacheNotFoundMessage( RemoteRepository repository,
      final String cacheName) {
    return "Pipeline cache " + CliUtils.quoteString( cacheName) + " not found in repository " +
        repository.getFullKey() + ".";
  }

  //---------- ListPipelineCache-type Methods ------------------
  public String getPipelineCacheList( List<RemoteRepository> repositoryList,
      final int limit, final Pattern filter) throws Exceptions.RemoteRestException, Exceptions.ClientException {

    List<RemotePipelineCache> list = getPipelineCacheListInternal( repositoryList, limit, filter);

    StringBuilder builder = new StringBuilder();
    // The CSV header is written only when not appending to an existing file, so appended output
    // does not repeat it.
    if( !client.isExistingFileWithAppend()) {
      RemotePipelineCache.appendCsvHeader( builder);
      builder.append( '\n');
    }

    for( RemotePipelineCache cache : list) {
      cache.appendCsv( builder, client.getDateFormatHelper());
      builder.append( '\n');
    }

    final String message = list.size() + " pipelines in list";
    // The second argument tells the finisher whether any rows were produced.
    return client.standardFinishNew( message, list.size() > 0, builder);
  }

  public List<RemotePipelineCache> getPipelineCacheListInternal(
      final List<RemoteRepository> repositoryList, Integer limit, Pattern filter)
      throws Exceptions.RemoteRestException, Exceptions.ClientException {

    List<RemotePipelineCache> output = new ArrayList<>();
    for( RemoteRepository repository : repositoryList) {
      // Each repository gets only the remaining budget: with limit 10, a first repository yielding
      // 7 caches leaves 3 for the next, and the loop stops once the total reaches the limit.
      output.addAll( getPipelineCacheListInternal(
          repository, limit - output.size(), filter));
      if( output.size() >= limit) {
        break;
      }
    }
    return output;
  }

  private List<RemotePipelineCache> getPipelineCacheListInternal(
      RemoteRepository repository, int limit, final Pattern filter)
      throws Exceptions.ClientException, Exceptions.RemoteRestException {

    List<RemotePipelineCache> list = new ArrayList<>();

    PagedRequestHelper requestHelper;
    Map<String, String> paramMap = new HashMap<>();
    // Newest-first order means a limit keeps the most recently created caches.
    paramMap.put( "sort", "-created_on");

    requestHelper = new PagedRequestHelper( this,
        RemotePipelineCache.getRequestBase( repository), paramMap);
    requestHelper.setUsePage( true);

    RemotePipelineCache cache;
    while( requestHelper.hasNext()) {
      for( Object object : requestHelper.getNextValueArray()) {
        if( !( object instanceof JSONObject)) {
          continue;
        }

        cache = new RemotePipelineCache( repository, (JSONObject)object);
        // When a filter is given, caches without a name are dropped, and matches() requires the
        // whole name to match, not just a substring.
        if( filter != null && ( cache.getName() == null || !filter.matcher( cache.getName()).matches())) {
          continue;
        }
        // The URL is fetched only for caches that pass the filter; a failure here aborts the
        // entire listing.
        setPipelineCacheUrl( cache);

        list.add( cache);
        // This break only leaves the current page, so the same check after the loop is needed to
        // stop requesting further pages.
        if( list.size() >= limit) {
          break;
        }
      }

      if( list.size() >= limit) {
        break;
      }
    }

    return list;
  }
}
