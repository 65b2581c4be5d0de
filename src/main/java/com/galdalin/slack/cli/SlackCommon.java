/*
 * Static helpers for the Slack CLI: fixed too-long error texts, posting a text file's content
 * through a MessageProcessor, spotting file replacement by file key, writing message text to a
 * temporary file, and building short excerpts. sendFromFile reads through a BOM-skipping reader in
 * one of three modes chosen by timeLimit: a single pass, a timed polling window, or an endless
 * follow that reopens the path whenever its file key changes.
 */
package com.galdalin.slack.cli;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.slack.cli.helpers.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Implements common functionality for all commands for Slack CLI.
 */
public class SlackCommon {
    public static String getMessageTooLongError() {
        return "Message is too long. Message is limited to 4000 characters.";
    }

    public static String getNotificationMessageTooLongError() {
        return "Message is too long. Message is limited to 10000 characters.";
    }

    /**
     * timeLimit must be non-null. A value of -1 follows the file until it disappears, a positive
     * value polls for that many seconds, and 0 or any other negative value reads it once; the
     * result reports the processor's total count of sent messages.
     */
    public static String sendFromFile(Helper helper, String channel, String file, String blockStart, String blockExclude, Pattern contentReplaceRegExPattern, String replaceWith,
                                      String format, String defaultColor, boolean notify, Integer timeLimit, String encoding) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        File importFile = FileUtilities.getFile(file);
        String fileInfo = "from file: " + importFile.getAbsolutePath();
        boolean runForever = timeLimit.intValue() == -1;
        boolean runOnce = false;
        MessageProcessor processor;

        // Get path of file for detecting changes
        Path path = FileSystems.getDefault().getPath(file);

        if (!importFile.exists()) {
            throw new Exceptions.ClientException("File not found: " + importFile.getAbsolutePath());
        }

        processor = new MessageProcessor(helper, channel, contentReplaceRegExPattern, replaceWith, format, defaultColor, notify);

        processor.setBlockStartPattern(blockStart);
        processor.setExcludePattern(blockExclude);

        // Progress is logged to the client's output unless the quiet flag is set.
        if (!helper.getClient().getFlag("quiet")) {
            processor.setOutLog(helper.getClient().getOut());
        }

        // Only follow mode leaves runOnce false, so only that mode loops back to reopen the file,
        // and it stops once the file no longer exists.
        while (!runOnce && importFile.exists()) {
            // A leading UTF-8, UTF-16 or UTF-32 byte order mark is skipped before the bytes are
            // decoded with the given encoding.
            try (InputStream inputStream = new BOMInputStream(new FileInputStream(importFile),
                     ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_32LE, ByteOrderMark.UTF_32BE);
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding))) {
                processor.setBufferedReader(bufferedReader);

                if (runForever) {
                    // Key of the file as opened; a different key later means the path now names
                    // another file.
                    Object fileKey = getFileKey(helper, path);

                    if (helper.getClient().getDebug()) {
                        helper.getClient().getOut().println("Start reading file with key: " + fileKey);
                    }

                    // changed is set at the end of one round but checked only after the next read,
                    // so one more sendFromReader drains the old file before the loop breaks and
                    // the outer loop reopens the path.
                    boolean changed = false;

                    while (true) {
                        // If blocking, try a few times to detect whether ready not just immediately after file change but also later
                        if (processor.areBlocking()) {

                            // Waits through up to three one-second sleeps for the reader to become
                            // ready, stopping early once it is, then sends.
                            for (int i = 0; i < 3; i++) {
                                if (!bufferedReader.ready()) {
                                    CliUtils.sleep(1000);
                                } else {
                                    break;
                                }
                            }

                            processor.send();
                        }

                        processor.sendFromReader();

                        if (changed) {
                            // Stop sending
                            processor.logInformation("File replaced. Restart processing on file. Total of " + processor.getNumberSent() + " messages sent so far.");
                            break;
                        }

                        // Check if replaced
                        changed = !Objects.equals(fileKey, getFileKey(helper, path));

                        // If file keys cannot be read, both keys are null and compare equal, so a
                        // replacement goes unnoticed; an unchanged file is polled again after two
                        // seconds.
                        if (!changed) {
                            // Test if ready to send more
                            CliUtils.sleep(2000);
                        }
                    }
                } else if (timeLimit > 0) {
                    runOnce = true;

                    // The limit is given in seconds and becomes milliseconds here: 30 gives a
                    // 30000 ms window from start, with a read and a one-second sleep in each
                    // round.
                    long seconds = timeLimit * 1000;
                    long start = System.currentTimeMillis();
                    long now = start;

                    while (now < start + seconds) {
                        processor.sendFromReader();
                        now = System.currentTimeMillis();

                        CliUtils.sleep(1000);
                    }
                } else {
                    runOnce = true;
                    processor.sendFromReader();
                }

                // Sends whatever the processor still holds at the end of each pass.
                processor.send();
            } catch (IOException ex) {
                // A read failure ends processing with a ClientException naming the file; the stack
                // trace is printed only in debug mode.
                if (helper.getClient().getDebug()) {
                    ex.printStackTrace(helper.getClient().getErr());
                }

                throw new Exceptions.ClientException("Error reading " + fileInfo + "\n" + CliUtils.exceptionMessage(ex));
            }

            if (runForever && !importFile.exists()) {
                helper.getClient().getOut().println("Processing ended. File is no longer available: "
                        + importFile.getAbsolutePath());
            }
        }

        return processor.getNumberSent() + " messages sent to '" + channel + "'.";
    }

    // Method to detect whether file changed
    protected static Object getFileKey(Helper helper, Path path) {
        // Null is returned when the attributes cannot be read or the file system offers no file
        // key.
        Object key = null;

        try {
            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
            key = attrs.fileKey();
        } catch (IOException ex) {
            if (helper.getClient().getDebug()) {
                ex.printStackTrace();
            }
        }

        return key;
    }

    public static File generateTempFile(String messageText) throws Exceptions.ClientException {
        File tempFile = null;

        try {
            // Deleted at JVM exit. Creation or write failures are reported as a client exception.
            tempFile = File.createTempFile("message-content", ".txt");
            tempFile.deleteOnExit();

            FileUtilities.writeToFile(messageText, tempFile, "", false);
        }
        catch (IOException ex) {
            throw new Exceptions.ClientException("Error writing temporary file\n" + CliUtils.exceptionMessage(ex));
        }

        return tempFile;
    }

    public static String getMessageExcerpt(String allText) {
        // The excerpt is the first line when a line break falls at index 1 to 74, otherwise the
        // first 75 characters, followed by " ...": "Hello\nworld" gives "Hello ...". Text with
        // neither an early line break nor 75 characters makes substring throw
        // StringIndexOutOfBoundsException.
        int threshold = 75;
        int firstLineBreak = allText.indexOf('\n');

        String excerpt = allText.substring(0, (firstLineBreak > 0 && firstLineBreak < threshold) ? firstLineBreak : threshold) + " ...";

        return excerpt;
    }
}
