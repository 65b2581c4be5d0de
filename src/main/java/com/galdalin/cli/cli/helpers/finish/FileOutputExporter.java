/*
 * Writes output text to the configured file, or reports it as discarded when no file name is set
 * or the file name is literally "null". After a write, the returned result is null and the map
 * gives the absolute path, the text length and the content.
 */
package com.galdalin.cli.cli.helpers.finish;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FileOutputExporter {

    private final boolean append;

    private final String fileName;

    private final String encoding;

    public FileOutputExporter(boolean append, String fileName, String encoding) {
        this.append = append;
        this.fileName = fileName;
        this.encoding = encoding;
    }

    public ActionResult export(String message, String result) throws Exceptions.ClientException {

        // Only an exactly empty message is replaced by "Data"; a message made only of spaces is
        // kept as it is.
        boolean blankMessage = "".equals(message);
        boolean blankResult = StringUtils.isBlank(result);
        if (StringUtils.isBlank(fileName) || new File((fileName)).getName().equals("null")) {
            String finalMessage = (blankMessage ? "Data" : message) + " discarded";
            return new ActionResult(finalMessage, result, Map.of());
        } else {
            // The path is resolved before writing so that the message and map can report the
            // absolute location.
            File file = CliUtils.getFileWithDirectoryHanding(FileUtilities.getFile(fileName), null);
            String pathName = file.getAbsolutePath();
            String textToWrite = result;
            if (blankResult || textToWrite.endsWith("\n")) {
                textToWrite = textToWrite + "\n";
            }
            FileUtilities.writeToFile(textToWrite, fileName, encoding, append);

            // Content over 10,000,000 characters is replaced by a notice; otherwise one trailing
            // newline is removed from the reported content.
            Map<String, String> additionalData = Map.of("file", file.getAbsolutePath(),
                    "fileSize", Long.toString(textToWrite.length()),
                    "fileContent", textToWrite.length() > 10000000 ? "Content not available as size was over limit." : StringUtils.removeEnd(textToWrite, "\n"));

            // A path containing a space is quoted; for example, an empty message with append off
            // gives "Data written to file: /tmp/out.csv".
            String messageAfter = (blankMessage ? "Data" : message) + (append ? " appended" : " written") + " to file: " + (pathName.contains(" ") ? CliUtils.quoteString(pathName) : pathName);
            return new ActionResult(messageAfter, null, additionalData);
        }
    }
}
