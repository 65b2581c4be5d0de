package com.galdalin.common.cli;

import com.galdalin.cli.cli.helpers.Helper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;

/*
 * This object is a single-command application support for providing lines of
 * text from a stream or from the contents of a text file.
 *    Lines will exclude any trailing carriage-return and newline
 * There are three methods supported in addition to the constructor:
 *    initialize() -- prepares stream for reading
 *    next() -- gets the next line, or null if at end
 *    close() -- safely closes the stream and associated streams
 */


public class LineFeeder extends Helper  {
    protected File file;
    protected String encoding;
    protected String fileName;
    protected boolean isParameterInput;
    protected boolean isStandardInput;
    protected InputStream inputStream;
    protected BufferedReader input;
    protected LineFeeder includeFeeder;
    protected String[] inputArray;
    protected int inputIndex;
    protected String doubleQuoteAlternative;
    protected byte[] buffer;
    protected List<String> lineBuffer;
    protected boolean endOfInput;
    /**
     * The trailing space means only "include <name>" matches; a bare "include" line is read as
     * ordinary text.
     */
    static final String INCLUDE = "include ";

    public LineFeeder(AbstractClient client, String fileName, String[] inputArray, String defaultEncoding) {
        super(client);
        this.fileName = fileName;
        // The file reader below always decodes as UTF-8; this encoding is only passed on to
        // include feeders.
        this.encoding = defaultEncoding == null ? "UTF-8" : defaultEncoding;
        this.isStandardInput = fileName.equals("-");
        this.isParameterInput = fileName.equals("+") || inputArray != null;
        // A name starting with "@" but without ":" leaves site null, so it is treated as a file
        // name.
        if (fileName.startsWith("@")) {
            checkForSiteData(fileName);
        }
        this.inputArray = inputArray;
        this.doubleQuoteAlternative = client.getOptionValue("doubleQuoteAlternative");
    }


    /*
     * for site references (@site:file), the @site portion is stripped off and
     * stashed in the site field, and the remainder is stashed in the siteReference
     */

    protected void checkForSiteData(String fileName) {
        // The first group is lazy, so "@a:b:c" gives site "a" and reference "b:c".
        Matcher m = Pattern.compile("@(.*?):(.*)").matcher(fileName);
        if (m.matches()) {
            site = m.group(1);
            siteReference = m.group(2);
        }
    }


    public String getFileErrorMessage(Exception exception) {
        return "Error reading " + getFileMessage() + " " + exceptionMessage(exception);
    }


    public String getFileMessage() {
        return isStandardInput ? "" :  // should never be called, this is just for completeness
                (isParameterInput ? "from input parameters." :
                        (site != null ? "from " + site + ":" + siteReference :
                                "from file " + CliUtils.quoteString(file.getAbsolutePath()) + ".")
                );
    }


    /**
     * The order of checks matters: parameter input wins over standard input, which wins over site
     * data, then file.
     */
    public void initialize() throws Exceptions.ClientException {
        // just establishes readers/streams, handle the IO exceptions for reading inside next()
        if (isParameterInput) {
            initializeWithInputParameters();

        } else if (isStandardInput) {
            initializeWithStandardInput();

        } else if (site != null) {
            initializeWithSiteData();

        } else {
            initializeWithFile();
        }
    }


    protected void initializeWithInputParameters() throws Exceptions.ClientException {
        if (this.inputArray == null) {
            // Falls back to the "input" option only when no array was passed in.
            this.inputArray = client.getStringArray("input");
        }
        inputIndex = 0;
    }


    protected void initializeWithStandardInput() throws Exceptions.ClientException {
        // Bytes are gathered in a 1024-byte buffer, which grows to hold longer lines before they
        // are decoded.
        this.buffer = new byte[1024];
        this.lineBuffer = new ArrayList<>();
        this.endOfInput = false;
    }


    protected void initializeWithFile() throws Exceptions.ClientException {
        this.file = FileUtilities.getFile(fileName);
        String errorMsg = "";
        boolean fileExists = file.exists();

        if (!fileExists) {
            // An include feeder arrives with an alternate already set from the including file's
            // directory. Otherwise the lookup falls back to the previous run file directory.
            if (alternateFileName == null) {
                // look relative to the previous run file directory
                final String dir = client.getRunHelper().getPreviousRunFileDirectory();
                if (dir != null) {
                    alternateFileName = safelyConcatenateFileNames(dir, fileName);
                }
            }

            // try the alternate file, if we stashed one
            if (alternateFileName != null) {
                File f = FileUtilities.getFile(alternateFileName);
                fileExists = f.exists();
                if (fileExists) {
                    file = f;

                } else {
                    errorMsg = " Relative lookup for file " + CliUtils.quoteString(f.getAbsolutePath()) + " also failed.";
                }
            }
        }

        // The listed byte order marks are stripped so that the first line does not start with one.
        if (fileExists) {
            try {
                inputStream = new BOMInputStream(new FileInputStream(file),
                        ByteOrderMark.UTF_8,
                        ByteOrderMark.UTF_16LE,
                        ByteOrderMark.UTF_16BE,
                        ByteOrderMark.UTF_32LE,
                        ByteOrderMark.UTF_32BE
                );
                input = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            } catch(IOException exception) {
                if (client.getDebug()) {
                    exception.printStackTrace(client.getErr());
                }
                // Releases whatever was opened before the failure; close ignores streams that were
                // never created.
                close();
                throw new Exceptions.ClientException(getFileErrorMessage(exception));
            }

        } else {
            throw new Exceptions.ClientException("File " + CliUtils.quoteString(file.getAbsolutePath()) + " not found." + errorMsg);
        }
    }


    protected void initializeWithSiteData() throws Exceptions.ClientException {
        String[] args;
        if (client.getVerbose()) {
            // Passes verbosity on to the sub-manager through -v.
            String[] values = { site, "-a", "renderRequest", "--quiet", "--url", siteReference, "-v" };
            args = values;

        } else {
            String[] values = { site, "-a", "renderRequest", "--quiet", "--url", siteReference };
            args = values;
        }

        // The sub-manager runs renderRequest for the site reference, and its message text becomes
        // this feeder's lines.
        ActionManager mgr = new ActionManager(client.getBase(), args);  // use a sub-manager

        mgr.initialize();
        // Each stage runs only if the previous one set no exit code.
        if (mgr.getExitCode() == null) {
            mgr.determineClient();

            if (mgr.getExitCode() == null) {
                mgr.runActionWithClient();
            }
        }

        if (mgr.isSuccess()) {
            // CRLF is normalized first so that lines keep no "\r". String.split drops trailing
            // empty lines.
            this.inputArray = getLineListHandleContinuation(mgr.getMessage().replace("\r\n", "\n").split("\n"))
                    .toArray(new String[0]);

        } else {
            throw new Exceptions.ClientException(mgr.getMessage());
        }
    }


    /**
     * Process the {@param text} lines handling the continuation character backslash (\).
     * @param text the text to process
     * @return an updated list processed for continuation.
     */
    protected static List<String> getLineListHandleContinuation(String[] text){

        // Lines `a \`, `  b \` and `c` become the single line `a b c`. The leading whitespace of
        // each continued line is stripped, and the trailing backslash is removed.
        List<String> lines = new ArrayList<>();

        for (int i = 0; i < text.length; i++) {

            // A backslash on the final line is kept as written, because there is nothing to join.
            boolean done = i == text.length - 1;
            String line = text[i];

            // detect a continuation
            if (!done && line.endsWith("\\")) {

                StringBuilder builder = new StringBuilder();

                // strip off trailing backslash
                builder.append(line.substring(0, line.length() - 1));

                boolean lineContinuation = true;
                while (lineContinuation) {

                    // prepare next line
                    i++;
                    // A continuation on the last line ends the join with nothing appended.
                    done = i == text.length;
                    line = done ? "" : text[i];

                    if (done) {
                        lineContinuation = false;
                        builder.append(line);

                    } else {

                        lineContinuation = line.endsWith("\\");
                        if (line != null) {

                            String tmp = line;
                            if (lineContinuation) {
                                // strip off trailing backslash
                                tmp = line.substring(0, line.length() - 1);
                            }

                            // remove spaces at the beginning
                            tmp = StringUtils.stripStart(tmp, null);  // strip whitespace

                            // over chopped? put back one in case the leading part intended to show spaces (`\n `)
                            if (lineContinuation && tmp.startsWith("\\n ") && line.startsWith(" ")) {
                                // For example, `   \n x\` strips to "\n x" and gets one space
                                // back, giving " \n x".
                                tmp = " " + tmp;
                            }

                            builder.append(tmp);
                        }
                    }
                }

                // update the line to updated data
                line = builder.toString();
            }

            // Joined lines consume their continuations, so the result can be shorter than the
            // input.
            lines.add(line);
        }

        return lines;
    }

    public String next() throws Exceptions.ClientException {
        String line;
        if (isParameterInput || site != null) {
            if (inputIndex < inputArray.length) {
                // getSpecialDoubleQuote is used as a regular expression here. Both it and
                // doubleQuoteAlternative turn into a plain double quote.
                line = inputArray[inputIndex].trim().replaceAll(client.getSpecialDoubleQuote(), "\"");
                if (doubleQuoteAlternative != null) {
                    line = line.replace(doubleQuoteAlternative, "\"");
                }

            } else {
                line = null;
            }
            // Advances even past the end, so later calls keep returning null.
            inputIndex++;

        } else if (isStandardInput) {
            line = nextWithStandardInput();

        } else {
            line = nextWithFile();
        }

        return line;
    }


    protected String nextWithStandardInput() throws Exceptions.ClientException {
        String line = null;

        // Reads standard input only when earlier lines are used up. One read can queue several
        // lines, which later calls serve from lineBuffer.
        if (!endOfInput && lineBuffer.size() == 0) {
            try {

                /*
                 * read next complete line from stdin as a series of bytes,
                 * handle any end-of-line detections, and handle any
                 * line continuation, and then write the data to lineBuffer.
                 */

                int inValue = 0;
                StringBuilder input = new StringBuilder();
                while (!endOfInput) {
                    // Starts true so that empty physical lines, including the '\n' of a CRLF pair,
                    // are skipped and reading goes on. Blank stdin lines never produce entries.
                    boolean lineContinuation = true;
                    while (lineContinuation && !endOfInput) {
                        int bufferPosition = 0;

                        while ((inValue = System.in.read()) != -1 && (inValue != '\n') && (inValue != '\r')) {
                            buffer[bufferPosition] = (byte)(inValue & 0xFF);
                            // A full buffer is enlarged so that the whole line is decoded at once.
                            if (++bufferPosition >= buffer.length) {
                                buffer = Arrays.copyOf(buffer, buffer.length * 2);
                            }
                        }

                        // -1 from read marks the end; '\n' and '\r' only end the current physical
                        // line.
                        endOfInput = inValue < 0;
                        if (bufferPosition > 0) {
                            input.append(new String(buffer, 0, bufferPosition, Charset.defaultCharset()));
                        }

                        if (input.length() > 0) {
                            // A trailing backslash joins this line with the next physical line,
                            // with nothing inserted between them.
                            lineContinuation = input.charAt(input.length() - 1) == '\\';
                            if (lineContinuation) {
                                input.deleteCharAt(input.length() - 1);
                            }
                        }
                    }

                    if (input.length() > 0) {
                        String newLine = input.toString().trim();
                        // The helper may split the text into several entries, all of which are
                        // queued in lineBuffer.
                        CliUtils.addLinesToListRespectingMultiline(newLine, lineBuffer);

                        break;
                    }
                }

            } catch (Exception ignore) {
                // Any read error counts as end of input; lines already queued are still returned.
                endOfInput = true;
            }
        }

        if (lineBuffer.size() > 0) {
            line = lineBuffer.get(0);
            lineBuffer.remove(0);
        }

        return line;
    }


    protected String nextWithFile() throws Exceptions.ClientException {
        try {
            String line = null;
            // Lines from an include are served first. When it runs dry it is closed, and reading
            // resumes in this file within the same call.
            if (includeFeeder != null) {
                line = includeFeeder.next();
                if (line == null) {
                    includeFeeder.close();
                    includeFeeder = null;
                }
            }
            if (includeFeeder == null) {
                line = FileUtilities.readLineHandleContinuation(input);
                if (line != null && line.trim().startsWith(INCLUDE)) {
                    String incString = line.replace(INCLUDE, "").trim();
                    String incFileName = CliUtils.constructFileNameWithPrefix(this.client.getSettings().getFilePrefix(), incString);
                    includeFeeder = new LineFeeder(client, incFileName, null, encoding);

                    // stash the file's path for relative lookups.
                    String incAlternative = safelyConcatenateFileNames(this.file.getParent(), incString);
                    includeFeeder.setAlternateFileName(incAlternative);

                    includeFeeder.initialize();
                    line = includeFeeder.next();
                    if (line == null) {
                        includeFeeder.close();
                        includeFeeder = null;
                        return nextWithFile();
                    }
                }
            }
            // Only trailing whitespace is removed here; leading whitespace is kept.
            return line == null ? null : line.replaceAll("\\s+$", "");

        } catch(IOException exception) {
            if (client.getDebug()) {
                exception.printStackTrace(client.getErr());
            }
            close();
            throw new Exceptions.ClientException(getFileErrorMessage(exception));
        }
    }


    /*
     * Apply file prefix to the parent and child arguments.
     */
    protected String safelyConcatenateFileNames(String parent, String child) {
        // Returns null when either part is null, which leaves no alternate to try.
        String rtn = null;
        if (parent != null && child != null) {

            // file prefix not configured? nothing to change
            if (StringUtils.isBlank(client.getSettings().getFilePrefix())) {
                rtn = CliUtils.concatenateFileNames(parent, child);

            } else {
                rtn = CliUtils.constructFileNameWithPrefix(parent, child);
            }
        }

        return rtn;
    }


    public void close() {
        // Only file-backed feeders own streams. Site feeders have none, so their closes fail and
        // are ignored. Repeated calls are harmless.
        if (!isParameterInput && !isStandardInput) {
            try { this.input.close(); } catch (Exception ignore) {}
            try { this.inputStream.close(); } catch (Exception ignore) {}
        }
    }

    public String exceptionMessage(Exception exception) {
        String m = exception.getLocalizedMessage();
        // Falls back to toString when the exception carries no message.
        return m != null ? m : exception.toString();
    }


    public String getAlternateFileName() {
        return alternateFileName;
    }

    public void setAlternateFileName(String value) {
        alternateFileName = value;
    }


    /**
     * Set by an including feeder before initialize, and filled in from the previous run directory
     * when still null.
     */
    protected String alternateFileName;
    protected String site;
    protected String siteReference;


    /*
     * This is the primary user-consumable method of this object.
     * It will generate the list of all lines from the lineFeeder, given
     * the file name, the input array, and the "-" => use standard input
     * as well as processing any "include" operations within files.
     */

    public static List<String> getLineList(AbstractClient client, String fileName, String[] inputArray, String encoding) throws Exceptions.ClientException {
        List<String> rtn = new ArrayList<>();
        LineFeeder feeder = new LineFeeder(client, fileName, inputArray, encoding);
        try {
            feeder.initialize();
            String line = feeder.next();
            while (line != null) {
                // Each line is trimmed again. close runs even when initialize or next throws.
                rtn.add(line.trim());
                line = feeder.next();
            }

        } finally {
            feeder.close();
        }

        return rtn;
    }

    /**
     * Load properties from {@param client} input to {@param properties}.
     * @param client the client reference
     * @param properties the properties data holder
     */
    public static void loadPropertiesFromInput(AbstractClient client, Properties properties) {
        // Each item is loaded as its own properties text, so later items overwrite earlier keys.
        // Read errors are ignored.
        String[] items = client.getStringArray("input");
        for(String item : items) {
            StringReader reader = new StringReader(item);
            try { properties.load(reader); } catch(IOException ignore) {}
        }
    }


    public static String getInputAsString(AbstractClient client) {
        StringBuilder builder = new StringBuilder();
        for (String string : client.getStringArray("input")) {
            // Every item, including the last, is followed by "\n"; no input yields "".
            builder.append(string).append("\n");
        }

        return builder.toString();
    }
}
