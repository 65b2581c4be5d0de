package com.galdalin.common.cli.utils;

import com.galdalin.common.cli.Exceptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ResourceUtils {

    private ResourceUtils() {

    }

    /**
     * List the files (not sub-folders) in the given classpath directory
     *
     * @param classpathDir the directory path in the classpath
     * @return a list of file paths
     * @throws Exceptions.ClientException if there is an error listing files
     */
    public static List<Path> listFilesInDirectory(final String classpathDir) throws Exceptions.ClientException {
        // A missing folder raises an unchecked IllegalStateException, not a ClientException. The
        // path resolves relative to this class's package unless it starts with "/".
        final URL uri = ResourceUtils.class.getResource(classpathDir);
        if (uri == null) {
            throw new IllegalStateException("Could not find folder " + classpathDir + " in classpath");
        }
        return listFilesInDirectory(uri);
    }

    /**
     * List the files contained in the given {@link URL}, up to two levels deep
     * @param uri the {@link URL}
     * @return a list of file paths
     * @throws Exceptions.ClientException if there is an error listing the files
     */
    private static List<Path> listFilesInDirectory(final URL uri) throws Exceptions.ClientException {
        // Depth 2 covers files directly in the folder and in its immediate sub-folders;
        // directories are dropped. Paths.get needs a file system for the URI scheme: file: URLs
        // work, but a jar: URL needs its zip file system to be open already.
        try (final Stream<Path> stream = Files.walk(Paths.get(uri.toURI()), 2)) {
            return stream.filter(file -> !Files.isDirectory(file)).collect(Collectors.toList());
        } catch (IOException | URISyntaxException e) {
            throw new Exceptions.ClientException("Unable to list files in directory " + uri, e);
        }
    }

    /**
     * Gets the content of the given file as a String, if it exists
     *
     * @param resourcePath the resource path
     * @return the file content as a String, or {@link Optional#empty()} if the
     * resource does not exist
     * @throws Exceptions.ClientException if there is an error reading the file
     */
    @SuppressWarnings ("resource")
    public static Optional<String> getFileContent(final String resourcePath) throws Exceptions.ClientException {
        // Uses the same resolution rule as getResource. The content is read as UTF-8 and trimmed,
        // so surrounding whitespace and a trailing newline are lost.
        final InputStream inputStream = ResourceUtils.class.getResourceAsStream(resourcePath);
        if (inputStream == null) {
            return Optional.empty();
        }
        return Optional.of(FileUtilities.getStreamAsString(inputStream, "UTF-8"))
            .map(String::trim);
    }
}
