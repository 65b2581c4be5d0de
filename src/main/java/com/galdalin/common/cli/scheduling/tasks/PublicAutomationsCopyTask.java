package com.galdalin.common.cli.scheduling.tasks;

import com.galdalin.cli.cli.helpers.AutomationHelper;
import com.galdalin.common.cli.AbstractClient;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.web.cli.WebClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 Task to copy a remote public repository to a local client cache.
 */
public class PublicAutomationsCopyTask implements Runnable
{
    /**
     * The system property or environment variable that names the git repository of the public automations.
     */
    public static final String REPOSITORY_PROPERTY = "ACLI_AUTOMATIONS_REPOSITORY";

    private Logger logger = LoggerFactory.getLogger(getClass());
    private boolean isCloned = false;
    private AbstractClient client;
    /**
     * Passed to the clone as its network timeout in seconds.
     */
    private int timeoutSeconds = 15;

    public PublicAutomationsCopyTask()
    {
        super();
    }

    public PublicAutomationsCopyTask(AbstractClient client)
    {
        this();
        this.client = client;
    }

    @Override
    public void run()
    {
        // A failed check, including a cache that was never cloned, falls through to a full copy
        // instead of ending the task.
        try
        {
            // When local main already matches the remote, the copy is skipped and the task still
            // counts as cloned.
            if(isLocalCurrentWithRemote())
            {
                isCloned = true;
                return;
            }
        }
        catch(Exceptions.ClientException exception)
        {
            //--------------------------------
            // Catch to leave original clone
            // logic unaffected
            //--------------------------------
            logMessage("Error verifying status of locally cloned copy of public automation repository: " + exception);
        }

        //--------------
        // Copy remote
        //--------------
        copyRemoteToLocal();
    }

    /**
     Force checkout of remote public repository to local cache location, aka, home user cache folder.
     */
    public boolean copyRemoteToLocal()
    {
        Path repositoryDirectoryPath = AutomationHelper.getAutomationCacheDirectory();
        // Both methods build the same "repository" folder under the cache directory and must stay
        // in step.
        File repositoryDirectoryFile = new File(Path.of(repositoryDirectoryPath.toString(), "repository").toString());

        try
        {
            String repositoryUrl = getRepositoryUrl();

            //------------------------------------
            // Ensure cache directory gets created
            //------------------------------------
            if(!Files.exists(repositoryDirectoryPath))
            {
                Files.createDirectories(repositoryDirectoryPath);
            }

            if(repositoryExists(repositoryDirectoryFile))
            {
                logMessage("Performing pull of remote automations repo to local cache...");
                try(Git repository = Git.open(repositoryDirectoryFile))
                {
                    repository.fetch().call();
                    // The hard reset and forced clean discard local edits and untracked files.
                    // setIgnore(false) makes the clean disregard .gitignore, so ignored files go
                    // too.
                    repository.reset().setMode(ResetCommand.ResetType.HARD).setRef("origin/main").call();
                    repository.clean().setForce(true).setCleanDirectories(true).setIgnore(false).call();
                }
            }
            else
            {
                logMessage("Cloning remote automations repo to local cache...");
                // Closed straight away; the repository is reopened below to write its config.
                Git git = Git.cloneRepository()
                        .setDirectory(repositoryDirectoryFile)
                        .setURI(repositoryUrl)
                        .setTimeout(timeoutSeconds)
                        .call();
                if(git != null)
                {
                    git.close();
                }

                try(Git repository = Git.open(repositoryDirectoryFile))
                {
                    // Records main-branch tracking and the origin fetch spec and URL, so later
                    // fetch calls on this clone have an origin to use.
                    StoredConfig config = repository.getRepository().getConfig();
                    config.setString("branch", "main", "merge", "refs/heads/main");
                    config.setString("branch", "main", "remote", "origin");
                    config.setString("remote", "origin", "fetch", "+refs/heads/*:refs/remotes/origin/*");
                    config.setString("remote", "origin", "url", repositoryUrl);
                    config.save();
                }
            }

            // Reached only when every git step succeeded. The caught git and IO failures below
            // leave the flag as it was, and the method returns it.
            isCloned = true;
            logMessage("Locally cached public automation repository up to date with remote.");
        }
        catch(Exceptions.ClientException exception)
        {
            logMessage(exception.getMessage());
        }
        catch(GitAPIException clonedException)
        {
            client.getOut().println(
                    "Error encountered while attempting git operations to copy remote automations repo to local user cache: "
                            + clonedException);
        }
        catch(IOException ioException)
        {
            client.getOut().println(
                    "Error encountered while attempting to access local user cache directory: "
                            + ioException);
        }
        catch(Error illegalStateException)
        {
            client.getOut().println(
                    "Error encountered while attempting to copy remote automations repo to local user cache: "
                            + illegalStateException);
            throw new Error(illegalStateException);
        }

        return isCloned;
    }

    /**
     If local exists, verify local Git HEAD ref is local current with that of the remote public repository.

     @return true if the local cached copy of remote automations matches the remote HEAD ref
     @throws Exceptions.ClientException on any error with availability of the public repo or local cached instance.
     */
    public static boolean isLocalCurrentWithRemote() throws Exceptions.ClientException
    {
        Path repositoryDirectoryPath = AutomationHelper.getAutomationCacheDirectory();
        File repositoryDirectoryFile = new File(Path.of(repositoryDirectoryPath.toString(), "repository").toString());

        String repositoryUrl = getRepositoryUrl();

        try
        {
            // Git.open fails with an IOException when the folder holds no repository, and that
            // surfaces as a ClientException.
            try(Git repository = Git.open(repositoryDirectoryFile))
            {
                //--------------------------------------------------------------------
                // Fetch from the public remote, then compare the local main ref
                // with the remote main head
                //--------------------------------------------------------------------
                FetchCommand fetchCommand = repository.fetch().setRemote("origin");
                fetchCommand.call();

                Map<String, Ref> refs = Git.lsRemoteRepository()
                        .setHeads(true)
                        .setRemote(repositoryUrl)
                        .callAsMap();
                // Both sides are compared as ObjectId.toString() strings, so they share one
                // format.
                String remoteMainRefId = refs.get("refs/heads/main").getObjectId().toString();

                Path pathCacheDirectoryGitConfigFile =
                        Path.of(AutomationHelper.getAutomationCacheDirectory().toString(), "repository", ".git");
                try(Repository localRepository = new RepositoryBuilder()
                        .setGitDir(new File(pathCacheDirectoryGitConfigFile.toString())).build())
                {
                    Ref localRef = localRepository.findRef("main");
                    // Stays empty when the local main branch is missing. An empty string cannot
                    // equal the remote id, so a copy follows.
                    String shortLocalRefId = "";
                    if(localRef != null)
                    {
                        shortLocalRefId = localRef.getObjectId().toString();
                    }

                    return shortLocalRefId.contentEquals(remoteMainRefId);
                }
            }
        }
        catch(GitAPIException | IOException exception)
        {
            throw new Exceptions.ClientException(exception);
        }
    }

    /**
     Get the git URL of the public automation repository, a repository that this machine can reach (for example a
     local path), from the ACLI_AUTOMATIONS_REPOSITORY system property or environment variable.

     @return the URL
     @throws Exceptions.ClientException when it is not set.
     */
    public static String getRepositoryUrl() throws Exceptions.ClientException
    {
        String url = CliUtils.resolveRuntimeProperty(REPOSITORY_PROPERTY);
        if(StringUtils.isBlank(url))
        {
            throw new Exceptions.ClientException("No public automation repository is set: " + REPOSITORY_PROPERTY + " names none.");
        }
        return url.trim();
    }

    /**
     Indicate if a Git repository exists under the target repository location.

     @param repositoryDirectoryFile Presumed location of the working Git repository.
     @return boolean indicator if the repository Git configuration exists.
     */
    private boolean repositoryExists(File repositoryDirectoryFile)
    {
        boolean gitDirExists = false;
        FileRepositoryBuilder repositoryBuilder = new FileRepositoryBuilder();
        // The search stops at the cache folder, so a repository around it (a home under git) doesn't count.
        repositoryBuilder.addCeilingDirectory(repositoryDirectoryFile.getParentFile());
        repositoryBuilder.findGitDir(repositoryDirectoryFile);
        // getGitDir stays null when findGitDir locates no repository.
        if(repositoryBuilder.getGitDir() != null)
        {
            gitDirExists = true;
        }
        return gitDirExists;
    }

    /**
     Log message through the server logger when running as a web client; otherwise write it to the client log
     when debug is enabled.

     @param message String of message to write.
     */
    private void logMessage(String message)
    {
        // Web clients log to the server log. Other clients write only when debug is on, so normal
        // runs stay quiet.
        if(client instanceof WebClient)
        {
            logger.info(message);
        }
        else
        {
            if(client.getDebug())
            {
                client.logMessage(message);
            }
        }
    }
}
