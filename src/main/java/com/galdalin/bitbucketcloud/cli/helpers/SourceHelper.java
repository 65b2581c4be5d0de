/*
 * Reads files and directories from a repository's source tree through the REST API and turns them
 * into a CSV listing, a file's text or bytes, or a wiki page published to Confluence. The
 * operations that take a repository, a path and a requested revision first resolve the revision
 * with getRevision, then fetch the path's metadata with getPath, and then branch on whether that
 * metadata describes a file or a directory. Directory contents come from getFileList, which walks
 * paged listings and recurses into subdirectories. File contents are loaded onto the RemotePath
 * itself by getSourceData. All requests go through the client's shared request helper, so
 * parameters and byte settings are placed on it just before the request they belong to.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemotePath;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.requesthelpers.RequestHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SourceHelper extends Helper {

    public static final String   GENERATED_FILE_NAME_PREFIX     = "source";

    public SourceHelper(BitbucketCloudClient client) {
       super(client);
    }

   /**
    * Lists a directory as CSV. The directory itself goes first when it passes the regex, followed
    * by its entries in listing order, with descendants placed after each subdirectory when
    * descendents is set. An outputNeeds value above 1 adds commit data, which costs one extra
    * commit request per row. The directory row is inserted after the limit is applied, so the
    * result can hold maxResults plus one rows.
    */
   public String getFileList(RemoteRepository repository, String path, String requestedRevision, boolean descendents, int outputNeeds, int maxResults, Pattern regex)
                   throws Exceptions.ClientException, Exceptions.RemoteRestException {
       String revision = getRevision(repository, requestedRevision);
       RemotePath remotePath = getPath(repository, path, revision);
       List<RemotePath> remotePaths;

       // A file path is rejected here; file content is read through getSource instead.
       if (remotePath.isFile()) {
          throw new Exceptions.ClientException(pathIsFileErrorMessage());
       }

       remotePaths = getFileList(remotePath, descendents, outputNeeds, maxResults, regex);
       // The top-level path never passes through the entry loop of getFileList, so its commit is
       // fetched separately.
       if (outputNeeds > 1) {
          remotePath.setCommit(client.getCommitHelper().getCommitFromUrl(remotePath.getRepository(), remotePath.getCommitUrl()));
       }

       // check top level directory - user may want to exclude it's imnformation from the list
       if (regex == null || regex.matcher(remotePath.getPath()).matches()) {
          // The regex is matched against the whole path with matches(), so a pattern such as
          // ".*\.java" also decides whether the root directory row appears.
          remotePaths.add(0, remotePath);
       }

       StringBuilder sb = new StringBuilder();
       // When appending to an existing output file the header row is left out, so only data rows
       // are written.
       if (!client.isExistingFileWithAppend()) {
          RemotePath.appendCsvHeader(sb, outputNeeds);
          sb.append('\n');
       }

       for (RemotePath remotePath1 : remotePaths) {
          remotePath1.appendCsv(sb, outputNeeds, client.getDateFormatHelper());
          sb.append('\n');
       }
       String message = remotePaths.size() + " files in list";

       // The boolean tells the finish step whether any rows were produced.
       return client.standardFinishNew(message, remotePaths.size() > 0, sb);
   }

    /**
     * Only a blank revision on a Git repository is defaulted, to HEAD. A non-Git repository gets a
     * blank revision back unchanged, and a given revision is always passed through as it is.
     */
    public String getRevision(RemoteRepository repository, String revision) {
        if (StringUtils.isBlank(revision) && repository.isGit()) {
            revision = "HEAD";
        }

        return revision;
    }

   /**
    * The path's segments are URL-encoded. Workspace "ws", repository "r", revision "HEAD" and
    * path "docs/a b.md" give /repositories/ws/r/src/HEAD/docs/a%20b.md.
    */
   protected String getPathRequest(RemoteRepository repository, String path, String revision) {
       return "/repositories/" + repository.getWorkspace().getKey() + "/" + repository.getKey() + "/src/" + revision + "/" + CliUtils.encode(path).replace("%2F", "/");
   }

    /**
     * Requests the path's metadata (format=meta) rather than its content. A not-found response
     * becomes a ClientException that names the path and the repository, while other REST errors
     * propagate.
     */
    public RemotePath getPath(RemoteRepository repository, String path, String revision)
                    throws Exceptions.ClientException, Exceptions.RemoteRestException {
        Map<String, String> parameterMap = new HashMap<>();

        parameterMap.put("format", "meta");

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setParameters(parameterMap);

        try {
           requestHelper.makeRequest(getPathRequest(repository, path, revision));
        } catch (Exceptions.RemoteResourceNotFoundException e1) {
           throw new Exceptions.ClientException("Source not found with path " + CliUtils.quoteString(path) + " in repository " + repository.getKey() + ".");
        }
        return new RemotePath(repository, requestHelper.getResponseJson());
    }

   /**
    * Pages through the listing by following each response's next link until none is left or
    * maxResults paths have been collected. The regex decides only which entries are kept: a
    * directory that fails the regex is still descended into when descendents is set. Entries in
    * values that are not JSON objects are skipped.
    */
   public List<RemotePath> getFileList(RemotePath remotePath, boolean descendents, int outputNeeds, int maxResults, Pattern regex)
                   throws Exceptions.ClientException, Exceptions.RemoteRestException {
       List<RemotePath> paths = new ArrayList<>();
       DefaultRequestHelper requestHelper = client.getRequestHelper();
       String url = remotePath.getUrl();

       do {
          requestHelper.makeUrlRequest(url);
          JSONObject jsonObject = requestHelper.getResponseJson();

          JSONArray jsonArray = JsonUtils.getJsonArray(jsonObject, "values");
          if (jsonArray != null) {
             for (Object o1 : jsonArray) {
                if (o1 instanceof JSONObject) {
                   RemotePath remotePath1 = new RemotePath(remotePath.getRepository(), (JSONObject) o1);
                   if (regex == null || regex.matcher(remotePath1.getPath()).matches()) {
                      if (outputNeeds > 1) {
                         remotePath1.setCommit(client.getCommitHelper().getCommitFromUrl(remotePath.getRepository(), remotePath1.getCommitUrl()));
                      }
                      paths.add(remotePath1);

                      // This break leaves only the for loop; the check after that loop then stops
                      // the paging as well.
                      if (paths.size() >= maxResults) {
                         break;
                      }
                   }

                   if (descendents && remotePath1.isDirectory()) {
                      // The child call gets only the remaining budget. For example, with
                      // maxResults 5 and 3 paths already collected, the subdirectory may add at
                      // most 2.
                      int newMax = maxResults - paths.size();
                      List<RemotePath> children = getFileList(remotePath1, descendents, outputNeeds, newMax, regex);
                      paths.addAll(children);
                      if (paths.size() >= maxResults) {
                         break;
                      }
                   }
                }
             }
             if (paths.size() >= maxResults) {
                break;
             }
          }

          // A missing next link ends the loop, which happens on the last page.
          url = JsonUtils.getStringOrNull(jsonObject, "next");
       } while (url != null);

       return paths;
   }

    /**
     * Loads a single file with writeFile false, so text is not written to a file by the inner
     * call; the fetched text is passed to standardFinishNew together with the message.
     */
    public String getSource(RemoteRepository repository, String path, String requestedRevision, String fileName)
                    throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String revision = getRevision(repository, requestedRevision);
        RemotePath remotePath = getPath(repository, path, revision);
        String message = getSource(repository, remotePath, fileName, false);

        return client.standardFinishNew(message, remotePath.getData());
    }

    /**
     * Fetches the file's content and either writes it to fileName or leaves it on remotePath.
     * Binary content is written whenever a file name is given, and it is rejected when no file
     * name is given. Text is written only when writeFile is true. A directory path is rejected
     * before any content request is made.
     */
    public String getSource(RemoteRepository repository, RemotePath remotePath, String fileName, boolean writeFile)
                    throws Exceptions.ClientException, Exceptions.RemoteRestException {
        File file = new File(fileName);

        if (remotePath.isDirectory()) {
            throw new Exceptions.ClientException(this.pathIsDirectoryErrorMessage());
        }

        getSourceData(remotePath);
        String message = "Source for " + CliUtils.quoteString(remotePath.getPath()) + " with " + remotePath.getSize() + " bytes";

        if (StringUtils.isBlank(fileName)) {
           if (remotePath.isBinary()) {
              throw new Exceptions.ClientException("Binary data requires file parameter to be specified.");
           }
        } else {
           String message2 = " written to file: " + file.getAbsolutePath() + ".";
           if (remotePath.isBinary()) {
              FileUtilities.writeToFile(remotePath.getBytes(), file, null, client.getString("encoding"));
              return message + message2;
           }
           if (writeFile) {
              FileUtilities.writeToFile(remotePath.getData(), file, client.getString("encoding"), false);
              return message + message2;
           }
        }

        // The caller finishes with the data, so it is shown or written once.
        return message;
    }

   /**
    * Fetches content from the RemotePath's own URL and stores it on that same object, as bytes or
    * as text depending on its binary flag. For a binary file the helper is switched to byte mode
    * and given the expected size before the request.
    */
   public void getSourceData(RemotePath source)
                   throws Exceptions.ClientException, Exceptions.RemoteRestException {
      RequestHelper requestHelper = client.getRequestHelper();

      if (source.isBinary()) {
         requestHelper.setNeedBytes(true);
         requestHelper.setByteSize(source.getSize());
      }

      try {
         requestHelper.makeUrlRequest(source.getUrl());
      } catch (Exceptions.RemoteResourceNotFoundException e) {
         // A not-found response is reported the same way as in getPath, naming the path and the
         // repository key.
         throw new Exceptions.ClientException("Source not found with path " + CliUtils.quoteString(source.getPath()) + " in repository " + source.getRepository().getKey() + ".");
      }

      if (source.isBinary()) {
         source.setBytes(requestHelper.getResponseBytes());
      } else {
         source.setData(requestHelper.getResponseData());
      }
   }

   /**
    * Builds one Confluence wiki page from a file, or from every listed file under a directory, and
    * publishes it. Each file becomes its own code block, concatenated in listing order. Directory
    * listings use outputNeeds 1, so no commit requests are made. The section count in the message
    * counts every listed path, directories included, although only files produce content.
    */
   public String publishSource(RemoteRepository repository, String path, String requestedRevision, String space, String title, String parent, boolean descendents, boolean replace, int maxResults, Pattern regex)
           throws Exceptions.ClientException, Exceptions.RemoteRestException {
       String revision = getRevision(repository, requestedRevision);
       RemotePath remotePath = getPath(repository, path, revision);
       String content;

       // A binary top-level path is refused before any content is fetched.
       if (remotePath.isBinary())
           throw new Exceptions.ClientException("Binary data cannot be published.");

       String sectionsMessage = "";
       List<RemotePath> remotePaths = new ArrayList<>();

       if (remotePath.isDirectory()) {
           remotePaths = getFileList(remotePath, descendents, 1, maxResults, regex);
           sectionsMessage = " with " + remotePaths.size() + " sections";
       } else {
           remotePaths.add(remotePath);
       }

       content = "";
       for (RemotePath sourcePath: remotePaths) {
           if (sourcePath.isFile()) {
               getSourceData(sourcePath);
               content += getWikiContent(sourcePath);
           }
       }

       ConfluenceClient confluenceClient = client.getConfluenceTargetClient();

       // The Confluence target client is marked as requiring its connector and is given this
       // client's verbose setting before the page is published.
       confluenceClient.setConnectorRequired(true);
       confluenceClient.setVerbose(client.getVerbose());

       String message = "Path " + CliUtils.quoteString(remotePath.getPath()) + " published" + sectionsMessage + ". ";

       // The text returned by the publish helper is appended to this client's summary.
       message += confluenceClient.getPublishHelper().publishPage(space, title, content, space, title, parent, replace, true);

       return message;
   }

   /**
    * Wraps one file's text in a code macro. The name option (file name) takes precedence over the
    * path option (full path). With h1 set, the name becomes a heading line; otherwise it becomes
    * the macro's title. For example, "scripts/run.sh" with no options produces
    * "{code:|language=bash}", then the text, then a closing "{code}".
    */
   protected String getWikiContent(RemotePath source) {
       StringBuilder wikiContent = new StringBuilder();
       String extension;
       boolean showHeader = client.hasOption("h1");
       String name = null;

       if (client.hasOption("name")) {
          name = source.getName();
       } else if (client.hasOption("path")) {
          name = source.getPath();
       }

       if (showHeader && name != null) {
          wikiContent.append("h1. " + name + "\n");
       }

       String language = client.getOptionValue("language");
       // An explicit language option is used verbatim and bypasses the mapping in
       // getDefaultLanguage.
       if (language != null) {
          extension = language;
       } else {
          // The extension is lowercased first, so "App.JS" maps through "js" to javascript.
          extension = FilenameUtils.getExtension(source.getPath()).toLowerCase();
          extension = getDefaultLanguage(extension);
       }

       wikiContent.append("{code:|language=").append(extension);
       if (!showHeader && name != null) {
          wikiContent.append("|title=").append(name);
       }

       if (client.hasOption("linenumbers")) {
           wikiContent.append("|linenumbers=true");
       }
       if (client.hasOption("collapse")) {
           wikiContent.append("|collapse=true");
       }

       String theme = client.getOptionValue("theme");
       if (StringUtils.isNotBlank(theme)) {
           wikiContent.append("|theme=").append(theme);
       }
       wikiContent.append("}\n");

       wikiContent.append(source.getData());

       wikiContent.append("\n{code}\n");
       return wikiContent.toString();
   }

   /**
    * Maps a lowercased extension to a code-macro language. A few aliases are renamed, the listed
    * names pass through unchanged, and anything else becomes text, including the empty extension
    * of a name without a dot.
    */
   protected String getDefaultLanguage(String extension) {
      switch (extension) {
      case "bat":
         extension = "powershell";
         break;
      case "js":
         extension = "javascript";
         break;
      case "html":
         extension = "xml";
         break;
      case "sh":
         extension = "bash";
         break;
      case "gy":
         extension = "groovy";
         break;
      case "php":
      // php and scala fall through to the break and keep their names.
      case "scala":
      // below are pre-defined language specifications
      case "java":
      case "javascript":
      case "groovy":
      case "perl":
      case "sql":
      case "bash":
      case "css":
      case "xml":
      case "python":
      case "ruby":
          break;
      default:
         extension = "text";
         break;
      }

      return extension;
   }

   protected String pathIsDirectoryErrorMessage() {
      return "Path represents a directory and not a file.";
   }

   public String pathIsFileErrorMessage() {
      return "Path represents a file and not a directory.";
   }

}
