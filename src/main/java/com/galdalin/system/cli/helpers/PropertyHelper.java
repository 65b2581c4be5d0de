package com.galdalin.system.cli.helpers;

import com.galdalin.cli.cli.helpers.Helper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.system.cli.SystemClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sets properties in an existing property file from the field parameters, keeping its other lines.
 */
public class PropertyHelper extends Helper {

    /**
     * The key of a property line: the text before the first separator, after leading blanks.
     */
    protected static final Pattern KEY_PATTERN = Pattern.compile("^\\s*([^#!=:\\s][^=:\\s]*)");

    protected final SystemClient client;

    public PropertyHelper(SystemClient client) {

        super(client);
        this.client = client;
    }

    /**
     * Each field "name=value" replaces the line of that property, with its continuation lines, or
     * is added at the end when the file has no such property.
     */
    public ExitResult updatePropertyFile(String propertyFile) throws ClientException, RemoteRestException {

        File file = FileUtilities.getFile(propertyFile);
        if (!file.isFile()) {
            throw new ClientException(FileUtilities.getFileNotFoundMessage(file));
        }
        Map<String, String> fields = client.convertFieldParameters(null, false);
        Charset charset = Charset.forName(client.getEncodingParameterWithUtf8Default());
        List<String> lines = new ArrayList<>();
        Set<String> replaced = new HashSet<>();
        boolean continuation = false;
        boolean skip = false;
        try {
            for (String line : Files.readAllLines(file.toPath(), charset)) {
                if (!continuation) {
                    Matcher matcher = KEY_PATTERN.matcher(line);
                    String key = matcher.find() ? matcher.group(1) : null;
                    skip = fields.containsKey(key);
                    if (skip) {
                        lines.add(key + "=" + escape(fields.get(key)));
                        replaced.add(key);
                    }
                }
                // A line ending in an odd number of backslashes continues on the next line.
                continuation = (line.length() - line.replaceAll("\\\\+$", "").length()) % 2 == 1;
                if (!skip) {
                    lines.add(line);
                }
            }
            int added = 0;
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                if (!replaced.contains(entry.getKey())) {
                    lines.add(entry.getKey() + "=" + escape(entry.getValue()));
                    added++;
                }
            }
            Files.write(file.toPath(), lines, charset);
            return client.getResultHelper().getResult("Property file " + CliUtils.quoteString(file.getPath()) + " updated with "
                                                      + replaced.size() + " properties replaced and " + added + " added");
        } catch (IOException exception) {
            throw new ClientException("Error updating property file " + CliUtils.quoteString(file.getPath()) + ". " + exception);
        }
    }

    /**
     * Escapes a value so that reading the file as properties gives it back.
     */
    protected static String escape(String value) {

        String escaped = value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
        return escaped.startsWith(" ") ? "\\" + escaped : escaped;
    }
}
