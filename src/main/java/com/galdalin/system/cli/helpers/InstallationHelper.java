package com.galdalin.system.cli.helpers;

import com.galdalin.cli.cli.helpers.Helper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.system.cli.Options;
import com.galdalin.system.cli.SystemClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Downloads a version of this program from the download site and installs it in a directory, by
 * default the directory of the running jar.
 */
public class InstallationHelper extends Helper {

    /**
     * The download site; a version's files are under /{version}/, the latest under /latest/.
     */
    public static final String DOWNLOAD_URL = "https://downloads.example";

    /**
     * What is downloaded: the program jar alone, or the zip of the jar with its lib directory.
     */
    public enum TYPE {
        JAR,
        ZIP;

        /**
         * Case-insensitive; null when unknown.
         */
        public static TYPE toType(String type) {

            try {
                return valueOf(type.toUpperCase());
            } catch (Exception exception) {
                return null;
            }
        }

        /**
         * The values as typed, comma separated.
         */
        public static String getListOfValues() {

            return Arrays.stream(values()).map(type -> type.name().toLowerCase()).collect(Collectors.joining(", "));
        }
    }

    protected final SystemClient client;

    public InstallationHelper(SystemClient client) {

        super(client);
        this.client = client;
    }

    /**
     * Downloads cli.jar or cli.zip of the version option (default latest) into the directory
     * parameter's directory. A jar replaces cli.jar there; a zip is unpacked over the directory.
     */
    public ExitResult updateInstallation(TYPE type) throws ClientException, RemoteRestException {

        String version = StringUtils.defaultIfBlank(client.getOptionValue(Options.VERSION), "latest");
        String url = DOWNLOAD_URL + "/" + version + "/cli." + type.name().toLowerCase();
        String directoryName = client.getDirectoryParameter();
        File directory = StringUtils.isBlank(directoryName) ? client.getBase().getConfig().getAppDirectory()
                                                            : FileUtilities.getDirectory(directoryName);
        Path download = new File(directory, "cli." + type.name().toLowerCase() + ".download").toPath();
        int count = 1;
        try {
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, download, StandardCopyOption.REPLACE_EXISTING);
            }
            if (type == TYPE.JAR) {
                Files.move(download, directory.toPath().resolve("cli.jar"), StandardCopyOption.REPLACE_EXISTING);
            } else {
                count = unzip(download, directory.toPath());
            }
        } catch (IOException exception) {
            throw new ClientException("Installation from " + url + " failed. " + exception);
        } finally {
            download.toFile().delete();
        }
        return client.getResultHelper().getResult("Installed " + count + (count == 1 ? " file" : " files") + " of version " + version
                                                  + " from " + url + " in " + CliUtils.quoteString(directory.getPath()));
    }

    /**
     * Writes each file of the zip under the directory. Returns the number of files written.
     */
    protected int unzip(Path zip, Path directory) throws IOException {

        int count = 0;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                Path target = directory.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    count++;
                }
            }
        }
        return count;
    }
}
