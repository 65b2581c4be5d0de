/*
 * Lists and downloads files from a Bitbucket Cloud repository, using a client resolved from a
 * named site configuration entry. The constructor resolves that client and caches its source
 * helper, so the other methods can read bbcClient directly once construction succeeds. Each
 * listing or download first resolves a revision from the client's "revision" parameter, then a
 * path at that revision, and then hands the work to the source helper.
 */
package com.galdalin.cli.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.helpers.SourceHelper;
import com.galdalin.bitbucketcloud.cli.objects.RemotePath;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.cli.cli.CliClient;
import com.galdalin.cli.cli.objects.Automation;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.ActionManager;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.List;
import java.util.regex.Pattern;

public class BitbucketCloudHelper extends Helper {
   protected BitbucketCloudClient bbcClient;
   protected SourceHelper sourceHelper;
   protected String site;

   /**
    * Construction fails with a ParameterClientException when the site does not resolve to a
    * Bitbucket Cloud client, so a built helper always holds a non-null bbcClient.
    */
   public BitbucketCloudHelper(AbstractClient client, String site) throws Exceptions.RemoteRestException, Exceptions.ClientException {
      super(client);
      this.site = site;
      this.sourceHelper = this.getBitbucketCloudClient().getSourceHelper();
   }

   /**
    * Resolves the client once and caches it, so later calls skip the site lookup.
    */
   public BitbucketCloudClient getBitbucketCloudClient() throws Exceptions.ClientException {
      if (this.bbcClient == null) {
         String message;
         CliClient tempClient = ActionManager.getClientForSite(this.client.getBase(), this.site);
         if (!(tempClient instanceof BitbucketCloudClient)) {
            // The message depends on why the lookup failed: a client of another kind gives "must
            // reference a Bitbucket Cloud client.", while no client at all gives "is not a valid
            // configuration entry."
            message = "directory parameter " + CliUtils.quoteString(this.site);
            message += (tempClient != null ? " must reference a Bitbucket Cloud client." : " is not a valid configuration entry.");
            throw new Exceptions.ParameterClientException(message);
         }

         this.bbcClient = (BitbucketCloudClient) tempClient;
      }
      return bbcClient;
   }

   /**
    * Lists entries under the "path" parameter at the chosen revision, filtered by pattern, with no
    * upper limit on results. The "descendents" flag controls how deep the listing goes, and a path
    * naming a single file raises a ClientException.
    */
   public List<RemotePath> getFileList(Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
      RemoteRepository repository = this.bbcClient.getRequiredRepository();
      RemotePath remotePath = this.sourceHelper.getPath(repository, this.bbcClient.getString("path"), this.sourceHelper.getRevision(repository, this.bbcClient.getString("revision")));
      if (remotePath.isFile()) {
         throw new Exceptions.ClientException(this.sourceHelper.pathIsFileErrorMessage());
      } else {
         return this.sourceHelper.getFileList(remotePath, this.bbcClient.getFlag("descendents"), 1, Integer.MAX_VALUE, pattern);
      }
   }

   /**
    * Works like getFileList, but the directory comes from the automation, no pattern is applied
    * and a file path is not checked first.
    */
   public List<RemotePath> getFileListFromAutomation(Automation automation, RemoteRepository repository) throws Exceptions.RemoteRestException, Exceptions.ClientException {
      RemotePath remotePath = this.sourceHelper.getPath(repository, automation.getDirectory(), this.sourceHelper.getRevision(repository, this.bbcClient.getString("revision")));
      return this.sourceHelper.getFileList(remotePath, this.bbcClient.getFlag("descendents"), 1, Integer.MAX_VALUE, null);
   }

   public void getSourceData(RemotePath path) throws Exceptions.ClientException, Exceptions.RemoteRestException {
      this.sourceHelper.getSourceData(path);
   }

   /**
    * Resolves path at the "revision" parameter's revision before fetching its source into
    * fileName.
    */
   public void downloadFile(RemoteRepository repository, String path, String fileName) throws Exceptions.ClientException, Exceptions.RemoteRestException {
       RemotePath remotePath = this.sourceHelper.getPath(repository, path, this.sourceHelper.getRevision(repository, this.bbcClient.getString("revision")));

       this.sourceHelper.getSource(repository, remotePath, fileName, true);
   }
}
