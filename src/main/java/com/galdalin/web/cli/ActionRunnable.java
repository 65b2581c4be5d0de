package com.galdalin.web.cli;

import com.galdalin.common.cli.ActionManager;
import com.galdalin.common.cli.ExitCode;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.Origin;
import com.galdalin.common.cli.entities.ParameterMap;
import com.galdalin.common.cli.utils.CliUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the action file that a webhook request names (query parameter file, in the script directory) with the cli run
 * action. The other query parameters and the payload become replacement variables of the run (payload holds the
 * request body).
 */
public class ActionRunnable implements Runnable {

    protected static final Logger log = LoggerFactory.getLogger(ActionRunnable.class);

    protected final WebClient client;
    protected final ParameterMap query;
    protected final String payload;
    protected final File scriptDirectory;
    protected final Origin origin;
    protected final String originId;
    protected volatile ExitResult exitResult;

    /**
     * Initialiser.
     *
     * @param client The web client.
     * @param query The request's query parameters.
     * @param payload The request body.
     * @param scriptDirectory The directory that action files are taken from.
     * @param origin The origin of the run.
     * @param originId The id of the server's session.
     */
    public ActionRunnable(WebClient client, ParameterMap query, String payload, File scriptDirectory, Origin origin,
                          String originId) {

        this.client = client;
        this.query = query;
        this.payload = payload;
        this.scriptDirectory = scriptDirectory;
        this.origin = origin;
        this.originId = originId;

    }

    /**
     * Run the action file and keep its result.
     */
    @Override
    public void run() {

        try {

            exitResult = runActionFile();

        } catch (IOException | RuntimeException e) {

            exitResult = new ExitResult(ExitCode.FAILURE, "Webhook action failed. " + CliUtils.exceptionMessage(e));

        }
        log.info("Webhook action result: {}", exitResult.getMessage());

    }

    /**
     * Run the action file named by the query.
     *
     * @return The result of the run.
     * @throws IOException When the file's path can't be resolved.
     */
    protected ExitResult runActionFile() throws IOException {

        String name = query.getFirst("file");
        if (StringUtils.isBlank(name)) {

            return new ExitResult(ExitCode.PARAMETER_PROBLEM, "Webhook request must name an action file with query parameter file.");

        }
        File file = new File(scriptDirectory, name);
        String directory = scriptDirectory.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(directory + File.separator) || !file.isFile()) {

            return new ExitResult(ExitCode.PARAMETER_PROBLEM, "Action file " + CliUtils.quoteString(name) + " not found in " + directory + ".");

        }
        List<String> args = new ArrayList<>(Arrays.asList("--action", "run", "--file", file.getPath()));
        args.addAll(query.convertToFieldList(Arrays.asList("file", "wait")));
        args.addAll(Arrays.asList("--field", "payload = " + StringUtils.defaultString(payload)));
        return ActionManager.getActionManager(client.getBase().clone(), "cli", args, false, origin, originId).getExitResult();

    }

    public ExitResult getExitResult() {

        return exitResult;

    }

    public void setExitResult(ExitResult exitResult) {

        this.exitResult = exitResult;

    }
}
