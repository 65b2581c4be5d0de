package com.galdalin.system.cli.helpers;

import com.galdalin.cli.cli.helpers.Helper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.ParameterClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.system.cli.SystemClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.apache.commons.lang3.StringUtils;

/**
 * Copies files and directory trees, and writes text to a file.
 */
public class CopyHelper extends Helper {

    protected final SystemClient client;

    public CopyHelper(SystemClient client) {

        super(client);
        this.client = client;
    }

    /**
     * Copies a file to the target file, or into the target when it is a directory. A directory
     * source has its files (below it with recurse) that match the regex copied to the same relative
     * paths under the target. With append the content is added to the end of existing targets. With
     * doContinue a failed file is reported and the copy goes on.
     */
    public ExitResult copyFiles(String sourceFile, String file, boolean append, boolean recurse, boolean includeHidden,
                                String regex, boolean doContinue) throws ClientException, RemoteRestException {

        File source = FileUtilities.getFile(sourceFile);
        if (!source.exists()) {
            throw new ClientException(FileUtilities.getFileNotFoundMessage(source));
        }
        if (StringUtils.isBlank(file)) {
            throw new ParameterClientException("A file parameter naming the target is required.");
        }
        File target = FileUtilities.getFile(file);
        String verb = append ? " appended to " : " copied to ";
        if (source.isFile()) {
            copy(source, target.isDirectory() ? new File(target, source.getName()) : target, append);
            return client.getResultHelper().getResult("File " + CliUtils.quoteString(source.getPath()) + verb + CliUtils.quoteString(target.getPath()));
        }
        int count = 0;
        int failed = 0;
        for (File child : client.getFileHelper().getFileList(source, recurse, false, includeHidden, Integer.MAX_VALUE, regex)) {
            try {
                copy(child, new File(target, source.toPath().relativize(child.toPath()).toString()), append);
                count++;
            } catch (ClientException exception) {
                if (!doContinue) {
                    throw exception;
                }
                getOut().println(exception.getMessage());
                failed++;
            }
        }
        return client.getResultHelper().getResult(count + " files" + verb + CliUtils.quoteString(target.getPath())
                                                  + (failed > 0 ? ". " + failed + " files failed" : ""));
    }

    /**
     * Writes the data to the file. An existing file is refused unless replace or append is set.
     */
    public ExitResult writeFile(String file, String data, boolean replace, boolean append) throws ClientException, RemoteRestException {

        File target = FileUtilities.getFile(file);
        if (target.exists() && !replace && !append) {
            throw new ClientException("File " + CliUtils.quoteString(target.getPath()) + " already exists. Use replace or append to change it.");
        }
        client.writeToFile(data, target, null, append);
        return client.getResultHelper().getResult("Data" + (append ? " appended" : " written") + " to file: " + target.getAbsolutePath());
    }

    /**
     * Copies one file, creating the target's parent directories.
     */
    protected void copy(File source, File target, boolean append) throws ClientException {

        try {
            Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
            if (append) {
                Files.write(target.toPath(), Files.readAllBytes(source.toPath()), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            throw new ClientException("Failed to copy " + CliUtils.quoteString(source.getPath()) + " to "
                                      + CliUtils.quoteString(target.getPath()) + ". " + exception);
        }
    }
}
