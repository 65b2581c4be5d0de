package com.galdalin.web.cli.helpers;

import com.galdalin.common.cli.ActionManager;
import com.galdalin.common.cli.Constants;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitCode;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.KeenStream;
import com.galdalin.common.cli.Origin;
import com.galdalin.common.cli.entities.ParameterMap;
import com.galdalin.common.cli.scheduling.Scheduler;
import com.galdalin.common.cli.scheduling.tasks.PublicAutomationsCopyTask;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.system.cli.filemonitor.EventType;
import com.galdalin.system.cli.filemonitor.FileMonitor;
import com.galdalin.system.cli.filemonitor.FileMonitorFunction;
import com.galdalin.system.cli.filemonitor.FileMonitorServiceConfigUpdateFunction;
import com.galdalin.web.cli.ActionRunnable;
import com.galdalin.web.cli.Activity;
import com.galdalin.web.cli.AgentSessionManager;
import com.galdalin.web.cli.Session;
import com.galdalin.web.cli.WebClient;
import com.galdalin.web.cli.WebServerSession;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.ServiceUnavailableResponse;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.StringUtil;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;

/**
 * The purpose of this class is to implement a web service.
 */
public class WebHelper extends Helper
{
    // logging
    protected final Logger  log                     = LoggerFactory.getLogger(this.getClass());

    // the various helpers
    private ShellHelper     shellHelper;
    private LogMessageHandler  logMessageHandler;

    // file monitor for configuration changes
    private FileMonitor     fileMonitor;

    // the web server session
    private final WebServerSession webServerSession;

    // supporting objects
    private AgentSessionManager agentSessionManager;
    private Thread          stopThread;
    private Thread          configMonitorThread;
    private boolean         everythingStopped       = false;
    private boolean         isStopping              = false;
    private boolean         isPublicRepoCurrent     = false;

    // script directory
    protected File          scriptDirectory;

    // true to pretty print JSON
    protected final boolean doPrettyJson;

    // web response codes
    public static final int ENDING_TIMEOUT                  = 5000;
    public static final int RESPONSE_CODE_OK                = HttpURLConnection.HTTP_OK;
    public static final int RESPONSE_CODE_ACCEPTED          = HttpURLConnection.HTTP_ACCEPTED;
    public static final int RESPONSE_CODE_NOT_FOUND         = HttpURLConnection.HTTP_NOT_FOUND;
    public static final int RESPONSE_CODE_SERVICE_UNAVAILABLE = HttpURLConnection.HTTP_UNAVAILABLE;
    /**
     * Used by addHeaderInfo when the webhook request has no event query parameter.
     */
    static final String         HEADER_EVENT_KEY            = "X-Event-Key";
    static final String         PARAMETER_EVENT             = "event";
    
    // directory containing the webserver jars
    public static String JAR_DIRECTORY_NAME          = "libs";

    /**************************************************
     * Creates a web helper
     * @param client            the client
     **************************************************/
    public WebHelper(WebClient client)
    {
        super(client);
        
        // create the web server session
        webServerSession = new WebServerSession();
        
        // other helpers
        this.shellHelper                = new ShellHelper(client);

        // pretty print option
        doPrettyJson = client.doPretty();
    }

    /**************************************************
     * Gets the logMessageHandler.
     * @return          The logMessageHandler
     **************************************************/
    public LogMessageHandler getLogMessageHandler()
    {
        // Created on first use. stopEverything stops it only if it was created.
        if (logMessageHandler == null)
        {
            logMessageHandler = new LogMessageHandler(client);
        }
        return logMessageHandler;
    }

    /**************************************************
     * Handles the web server start command.
     * @param port                      the port number
     * @param waitForPort               true if the start is to be delayed until the port is not in use.
     * @param prefix                    the prefix
     * @param file                      the script directory path
     * @param doContinue                true if the command should continue on error
     * @return                          the exit result
     * @throws Exceptions.ParameterClientException
     **************************************************/
    public ExitResult handleStartAction(int port, boolean waitForPort, String prefix, String file, boolean doContinue) throws Exceptions.ParameterClientException
    {
        ExitResult exitResult;

        try
        {
            setScriptDirectory(file);

            // delay if necessary until the port is free
            if (waitForPort)
            {
                client.getBase().getService().waitForPort(port);
            }
            
            // start the web server
            start(port, prefix);

            // A null code and message mean the start succeeded.
            exitResult = new ExitResult(null, null);
        }
        catch (RuntimeException exception)
        {
            // Only a NullPointerException gets its stack trace printed.
            if (exception instanceof NullPointerException)
            {
                exception.printStackTrace();
            }
            String message = exception.getMessage();
            message = "Web server start failed. " + CliUtils.endWithPeriod(message == null ? exception.toString() : message);
            // With doContinue, a failed start is reported as SUCCESS with " Ignore." appended to
            // the message.
            if (doContinue)
            {
                exitResult = new ExitResult(ExitCode.SUCCESS, message + " Ignore.");
            }
            else
            {
                exitResult = new ExitResult(ExitCode.FAILURE, message);
            }
        }
        
        return exitResult;
    }

    /**************************************************
     * Starts the web server listening on the port.
     * @param port              the port number
     * @param prefix            the prefix
     **************************************************/
    protected void start(int port, String prefix)
    {
        // reset stopping status
        isStopping = false;
        
        // This is the managed service exactly when the port equals the configured service port.
        boolean isManagedService = (port == client.getBase().getService().getPort());
        // The managed service always accepts stop requests. Other services do so only with the
        // enableStop option.
        boolean enableStop = client.hasOption("enableStop") || isManagedService;
        
        // the API path specified
        String path;
        
        // determine the path
        if (isManagedService)
        {
            // override the path for the managed service
            path = getPathWithLeadingSlash(client.getBase().getService().getPathOrDefault());
        }
        else
        {
            // use the path specified
            path = getPathWithLeadingSlash(client.getPathParameter()); 
        }
        
        // create the web server
        Javalin server;
        
        if (isManagedService)
        {
            // managed service, constrain connections to the loopback address (127.0.0.1)
            Server jetty = new Server(new InetSocketAddress("127.0.0.1", port));
            server = Javalin.create(config -> config.jetty.server(() -> jetty)).start(port);
        }
        else
        {
            // normal service; when only 127.0.0.1 is allowed, listen on the loopback address alone
            String host = client.getIpAllowlistHelper().getIpAllowPattern(false).pattern().equals("127.0.0.1") ? "127.0.0.1" : null;
            server = Javalin.create().start(host, port);
        }

        // context before requests
        server.before(IpAllowlistHelper.verifyIp(client, log, isManagedService));
        // While stopping, every request has its status set to 503. This keeps repeated stop
        // requests from being accepted.
        server.before(context -> 
        {
            if (isStopping)
            {
                // report service not available when in the process of stopping to prevent multiple stop requests
                context.status(RESPONSE_CODE_SERVICE_UNAVAILABLE);
                throw new ServiceUnavailableResponse();
            }
        });

        // stopping thread
        stopThread = new Thread(() -> 
            {
                try
                {
                    // normal thread ending
                    
                    // sleep 200 ms to allow response to be returned
                    CliUtils.sleep(200L);
                    
                    // stop the server
                    server.stop();
                }
                catch (Error ignore)
                {
                    // exit on error
                    System.exit(1);
                }
                catch (Exception exception)
                {
                    // problems stopping the server
                    log.info("Problems encountered while stopping the web server. " + exception.getMessage());
                    System.exit(1);
                }
            }
        );

        // thread to monitor for local file updates
        if (!client.hasOption("disableFileMonitor"))
        {
            // The file monitor gets the stop thread so it can stop the service when a watched file
            // changes. The thread is created here but started only after all routes are
            // registered.
            configMonitorThread = new Thread(() -> configMonitor(stopThread));
        }
        
        // exit handler
        Runtime.getRuntime().addShutdownHook(stopThread);
        
        // log the pid
        logPid(isManagedService);

        log.info("path: {}", path);
        log.info("web stop enabled: {}", enableStop);
        log.info("log {}", client.getBase().getService().getOutputFile());
        log.info("script directory: {}", getScriptDirectory());
        
        // log the session start
        sendSessionAnalytics(webServerSession);

        // ending logic
        server.events(event ->
        {
            // Javalin fires both serverStopping and serverStopped, so stopEverything can be called
            // twice. Its synchronized everythingStopped guard makes the second call do nothing.
            event.serverStopping(() -> stopEverything());

            event.serverStopped(() ->
            { 
                try
                {
                    stopEverything();
                }
                finally
                {
                    // The exit sits in finally, so the process ends with code 0 even when
                    // stopEverything throws.
                    System.exit(0);
                }
            });
        });        

        // handle Ctrl+C
        handleCtrlC(stopThread);

        // handle stop API
        if (enableStop)
        {
            // perform authentication
            server.before(path, AuthHelper.verifyToken(client, log, isManagedService));
            
            // stop request
            server.delete(path, context ->
                {
                    log.info("Stop request received for this service on {}", path);
                    
                    // response
                    context.status(RESPONSE_CODE_ACCEPTED);
                    
                    // stop request
                    beginStopServer();
                }                
            );
        }
        
        if (isManagedService)
        {
            log.info("This is the managed service.");
            
            // handle shell agent session log
            server.before("/acli/log/ash", AuthHelper.verifyToken(client, log, isManagedService));
            server.post("/acli/log/ash", context ->
                {
                    // response message
                    String message = getAgentEndResponse("/acli/log/ash");
                    
                    // response
                    context.status(RESPONSE_CODE_ACCEPTED).result(message.toString());
                    
                    // message body
                    String body = context.body();

                    if (client.getDebug())
                    {
                        // log the agent session end
                        logDebugMessage("agent session", "end", body);
                    }
                    else
                    {
                        // log the agent session end 
                        log.info(message);
                    }
                    
                    // get the agent activity type
                    Activity.TYPE type = Activity.getAgentType(body);
                    
                    // A body with no recognised agent activity type registers no activity.
                    if (type != null)
                    {
                        // register activity
                        Activity activity = registerActivity(type, context);
                        activity.debug(log);
                        
                        // must end this child session when agent ends as any further session activity should be ignored
                        if (type == Activity.TYPE.END)
                        {
                            // This closes the agent's child session, so any later activity for it
                            // is not recorded against it.
                            getAgentSessionManager().finish(activity.getSession(), body, true);
                        }
                        else
                        {
                            endActivity(activity);
                        }
                    }
                }                
            );

            // handle log messages
            server.before("/acli/log", AuthHelper.verifyToken(client, log, isManagedService));
            server.post("/acli/log", context ->
            {
                // response message
                String message = getPostMessage("/acli/log");
                
                // response
                context.status(RESPONSE_CODE_ACCEPTED).result(message);
                
                // message body
                String body = context.body();
                
                if (client.getDebug())
                {
                    // log the agent message
                    logDebugMessage(message, "action log", body);
                }
                else
                {
                    // log the agent message, 
                    log.info(message);
                }

                // process the log message
                getLogMessageHandler().handleMessage(body, KeenStream.action);
            }
            );

            // handle config requests
            server.before("/acli/config", AuthHelper.verifyToken(client, log, isManagedService));
            server.get("/acli/config", context ->
            {
                // parameter map
                ParameterMap parameterMap = new ParameterMap(context.queryParamMap());
                
                // response message
                JSONObject response;
                
                // register activity
                Activity activity = registerActivity(Activity.TYPE.CONFIG_GET, context);

                if (parameterMap.containsKey("shell"))
                {
                    // shell configuration request
                    response = shellHelper.getShellResponse(activity.getSession());
                    
                    // restarts service if levels not a match, will return false if no restart will be done
                    verifyServiceLevel(response);
                }
                else
                {
                    // config request

                    // get the response
                    String site = parameterMap.getFirst("site");
                    response = getConfigResponse(site);
                }
                
                // null means the site is neither configured nor a known client name.
                if (response == null)
                {
                    // response
                    context.status(RESPONSE_CODE_NOT_FOUND);
                }                
                else if (isStopping)
                {
                    // response
                    context.status(RESPONSE_CODE_SERVICE_UNAVAILABLE);
                }                
                else
                {
                    if (client.getDebug())
                    {
                        logDebugResponse(response);
                    }

                    // response
                    context.status(RESPONSE_CODE_OK).result(response.toString());
                }
                
                // end the activity
                endActivity(activity);
            });
            
            // handle config lookup
            server.before("/acli/config", AuthHelper.verifyToken(client, log, isManagedService));
            server.post("/acli/config", context ->
            {
                // response message
                String message = getPostMessage("/acli/config");

                // config parameters
                String body = context.body();

                if (client.getDebug())
                {
                    // log the config action request
                    logDebugMessage(message, "config action parse", body);
                }
                else
                {
                    // log the config action request
                    log.info(message);
                }
                
                // A response without a responseCode is treated as 200 by getResponseCode.
                JSONObject response = ActionManager.getLookupResponse(client.getBase(), JsonUtils.getJson(body));

                // response
                context.status(getResponseCode(response)).result(getResponseMessage(response));
                
                // end the activity
                endActivity(registerActivity(Activity.TYPE.CONFIG, context));
            }
            );
            
            // handle run requests
            server.before("/acli/run", AuthHelper.verifyToken(client, log, isManagedService));
            // Run requests need both the token and the HMAC check. Before-handlers run in
            // registration order, so the token is checked first.
            server.before("/acli/run", HmacHelper.verifyHmac(client, log, isManagedService));
            server.post("/acli/run", context ->
            {
                // response message
                String message = getPostMessage("/acli/run");

                // action parameters
                String body = context.body();

                if (client.getDebug())
                {
                    // log the run action request
                    logDebugMessage(message, "run action", body);
                }
                else
                {
                    // log the run action request
                    log.info(message);
                }
                
                // run the action
                JSONObject response = ActionManager.getRunResponse(client.getBase().clone(), JsonUtils.getJson(body), Origin.web, webServerSession.getId());

                if (client.getDebug())
                {
                    logDebugResponse(response);
                }

                // response
                context.status(getResponseCode(response)).result(getResponseMessage(response));
                
                // end activity
                endActivity(registerActivity(Activity.TYPE.RUN, context));
            }
            );
            
            // Public automation copying is scheduled only for the managed service.
            publicAutomationsSetup();
        }

        // set the web server session properties
        webServerSession.setManagedService(isManagedService);
        webServerSession.setHasPath(StringUtils.isNotBlank(path));
        
        // For the managed service the path comes from getPathOrDefault, so the fallback only
        // applies when that value is blank.
        if (StringUtils.isNotBlank(path) || isManagedService)
        {
            // get path to use
            String usePath = StringUtils.isNotBlank(path) ? path : client.getBase().getService().getPathOrDefault();
            
            // handle authentication to the path specified
            server.before(usePath, AuthHelper.verifyToken(client, log, isManagedService));
            
            // get responses for the path specified
            server.get(usePath, context ->
                {
                    // parameter map
                    ParameterMap parameterMap = new ParameterMap(context.queryParamMap());
                    
                    // With noWait the reply is 202 and no client information is built.
                    boolean noWait = parameterMap.containsKey("noWait");
                    if (noWait)
                    {
                        // response
                        context.status(RESPONSE_CODE_ACCEPTED);
                    }
                    else
                    {
                        String message = client.getInfoHelper().getClientInfo(Constants.CLIENT_INFO_OUTPUT_FORMAT_DATA, true, false, Integer.MAX_VALUE, null);
                        context.result(message);
                    }
                    
                    // The suffix is concatenated into the format string, and {} is filled with
                    // path.
                    log.info("Get request received for {}" + (noWait ? " with no wait" : ""), path);
                    endActivity(registerActivity(Activity.TYPE.GET, context));
                }                
            );
        }
        
        // handle requests for the path specified
        if (StringUtils.isNotBlank(path))
        {
            // post response for the path specified
            server.before(path, HmacHelper.verifyHmac(client, log, isManagedService));
            server.post(path, context ->
                {
                    // post message
                    String message = getPostMessage(path);
                    
                    // response
                    context.result(message);
                    
                    // post the message
                    log.info(message);
                }
            );

            // handle webhooks for the path specified
            String webhookPath = path + "/webhook";
            server.before(webhookPath, HmacHelper.verifyHmac(client, log, isManagedService));
            server.post(webhookPath, context ->            
                {
                    // get the http payload and parameters
                    String payload = context.body();
                    ParameterMap parameterMap = new ParameterMap(context.queryParamMap());
                    // Without the wait parameter the reply is 202 at once and the action runs on
                    // its own thread. With wait, the request blocks and returns 200 with the
                    // action's exit message.
                    boolean doWait = parameterMap.containsKey("wait");
                    
                    if (!doWait)
                    {
                        // response
                        context.status(RESPONSE_CODE_ACCEPTED);
                    }

                    // log the incoming payload
                    log.info("Webhook payload: \n{}\n", payload);
                    
                    // add event header when necessary to the parameter map
                    addHeaderInfo(context, parameterMap);
                    
                    // run the action
                    ActionRunnable runnable = new ActionRunnable(client, parameterMap, payload, scriptDirectory, Origin.webhook, webServerSession.getId());
                    // The action always runs on a separate thread, even when the caller waits for
                    // it.
                    Thread thread = new Thread(runnable);
                    thread.start();
                    
                    if (doWait)
                    {
                        // wait until complete
                        try
                        {
                            // join(0) waits with no time limit, so this request stays open until
                            // the action thread ends. The TERMINATED check below can only see a
                            // running thread if this wait was interrupted.
                            thread.join(0);
                            context.status(RESPONSE_CODE_OK).result(runnable.getExitResult().getMessage());
                        }
                        catch (InterruptedException exception)
                        {
                            Thread.currentThread().isInterrupted();
                        }
                        
                        if (!thread.getState().equals(Thread.State.TERMINATED))
                        {
                            // not complete, implies a timeout
                            runnable.setExitResult(new ExitResult(ExitCode.FAILURE, "Timeout wait for request to complete."));
                        }
                    }
                    
                    // end activity
                    endActivity(registerActivity(Activity.TYPE.WEBHOOK, context));
                }
            );
        }

        // output information since this is from the command line where no response will be returned, ignore any errors No permissions issues etc.
        try
        {
            // get the info being request
            String message = client.getInfoHelper().getClientInfo(Constants.CLIENT_INFO_OUTPUT_FORMAT_DATA, true, false, Integer.MAX_VALUE, null);
            // The start command returns no response, so the client information goes to the log.
            // ClientExceptions are ignored.
            log.info("\n" + message);
        }
        catch (Exceptions.ClientException exception)
        {
        }

        // The monitor starts last, so a change detected early cannot stop a server whose routes
        // are still being registered.
        if (configMonitorThread != null)
        {
            configMonitorThread.start();
        }
    }

    /**************************************************
     * Attempts to stop the server via an asynchronous request.
     **************************************************/
    protected void beginStopServer()
    {
        // attempt to stop the web server thread asynchronously
        try
        {
            // The thread is started only when it is not running. isStopping is set first, so
            // requests arriving from now on get 503. If the thread has already finished, start
            // throws and the force-stop fallback below runs.
            if (stopThread != null && !stopThread.isAlive())
            {
                // indicate request received to stop the server
                isStopping = true;

                // stop the server
                stopThread.start();
            }
        }
        catch (IllegalThreadStateException exception)
        {
            log.warn("Warning. Failed attempt to stop the server normally.");

            try
            {
                // Fallback used when the stop thread cannot be started again. Any failure here is
                // ignored.
                if (client.attemptForceStopService())
                {
                    log.info("Server was forced to stop.");
                }
            }
            catch (Exception ignore)
            {
            }
        }
    }

    /**************************************************
     * Logs the web server pid.
     * @param isManagedService      true if this is the managed service
     **************************************************/
    protected void logPid(boolean isManagedService)
    {
        if (isManagedService)
        {
            // get the pid
            try
            {
                // Any failure to get the pid is logged, and the service still starts.
                long pid = ProcessHandle.current().pid();
    
                // write the app pid to a file
                try
                {
                    File pidFile = client.getPidFile();
                    // The pid is written with a trailing newline in UTF-8.
                    client.writeToFile(pid + "\n", pidFile, "UTF-8", false);
                }
                catch (Exceptions.ClientException exception)
                {
                    log.info("Warning problem writing pid file. " + exception.getMessage());
                }
            }
            catch (Exception exception)
            {
                log.info("pid not available. " + exception.toString());
            }
        }
    }
    
    /**************************************************
     * Handles Ctrl+C to stop the server.
     * @param stopThread            the thread that stops the server
     **************************************************/
    protected void handleCtrlC(Thread stopThread)
    {
        // A custom INT handler replaces the JVM's default Ctrl+C handling, so the process does not
        // exit on the signal by itself. It ends through server.stop, whose serverStopped event
        // calls System.exit(0).
        Signal.handle(new Signal("INT"), signal ->
        {
            try
            {
                // start the stop thread when not alive
                if (!stopThread.isAlive())
                {
                    stopThread.start();
                }
    
                // wait for the stop thread to complete
                try
                {
                    // Waits at most ENDING_TIMEOUT (5000 ms) for the stop thread before the signal
                    // handler returns.
                    stopThread.join(ENDING_TIMEOUT);
                }
                catch (InterruptedException exception)
                {
                    Thread.currentThread().isInterrupted();
                }
            }
            catch (Exception ignore)
            {
                // stop logic will also be invoked as shutdown hook
            }
        });
    }

    /**************************************************
     * Get the configuration response JSON.
     * @param site          when not null, site being requested, otherwise the entire site list is returned
     * @return              the corresponding JSON to return in the respone
     **************************************************/
    protected JSONObject getConfigResponse(String site)
    {
        JSONObject json = null;
        
        log.info("Config site request for: {}", site);
        
        // A blank or null site reloads the configuration and returns every likely site with its
        // count. It also records that count on the session.
        if (StringUtil.isNotBlank(site))
        {
            // trim site name
            site = site.trim();
            
            String value = client.getBase().getConfig().lookup(site);
            
            // get site value
            boolean isSite = value != null;
            boolean isClient = false;
            
            if (isSite)
            {
                // is a site
                String client = CliUtils.getFirstWord(value.trim()).toLowerCase();
                
                // verify it is one of our clients
                if (!Arrays.asList("agile, agilecloud, bamboo, bitbucket, bitbucketcloud, cli, confluence, confluencecloud, csv, jira, jiracloud, jsm, jsmcloud, keen, marketplace, monday, segment, slack, system, tempo, tempocloud, trello, upm, upmcloud, web".split(", ")).contains(client)) 
                {
                    // not valid so don't include it
                    client = "";
                }
                
                // create element
                json = JsonUtils.getElementJson("client", client);
            }
            else
            {
                // Not a configured site. The name itself is lowercased and checked against the
                // client list. If it is not listed, json stays null and the caller answers 404.
                site = site.toLowerCase();
                
                // not a site so is it a client?
                isClient = Arrays.asList("agile, agilecloud, bamboo, bitbucket, bitbucketcloud, cli, confluence, confluencecloud, csv, jira, jiracloud, jsm, jsmcloud, keen, marketplace, monday, segment, slack, system, tempo, tempocloud, trello, upm, upmcloud, web".split(", ")).contains(site);
                if (isClient)
                {
                    // create element
                    json = JsonUtils.getElementJson("client", site);
                }
            }
            
            if (json != null)
            {
                json.put("isSite", isSite);
                json.put("isClient", isClient);
            }
        }
        else
        {
            // get the config
            client.getBase().loadConfig();
            JSONArray array = client.getBase().getConfig().getLikelySiteArray();
            json = JsonUtils.getElementJson("sites", array);
            json.put("size", Integer.valueOf(array.size()));
            
            // set the session site count
            webServerSession.setSiteCount(array.size());
        }
        
        return json;
    }
    
    /**************************************************
     * Registers the activity
     * @param type      the activity request type
     * @param context   the context being serviced
     * @return          the activity instance
     **************************************************/
    protected synchronized Activity registerActivity(Activity.TYPE type, Context context)
    {
        // Requests use the web server session unless they carry an X-Correlation-ID header. They
        // also need a User-Agent that starts, ignoring case, with one of the two agent prefixes.
        Session session = webServerSession;

        try
        {
            // get the correlation id from the headers
            String id = context.header("X-Correlation-ID");
            
            // analyze the header information when present
            if (id != null)
            {
                // get the calling user agent for the request
                String agent = context.header("User-Agent");

                if (StringUtils.startsWithIgnoreCase(agent, "ACLI Shell") || StringUtils.startsWithIgnoreCase(agent, "ACLI VSCode Extension"))
                {
                    // manage session activity from this agent
                    session = getAgentSessionManager().getSession(id, agent);
                    
                    if (session.isFirst())
                    {
                        // log the first call for the session being managed
                        sendSessionAnalytics(session);
                    }
                }
            }
        }
        catch (Exception exception)
        {
            // Any failure here is only logged, and the activity falls back to the web server
            // session.
            log.info("exception: {}", exception);
        }
        
        // create the request Activity
        return new Activity(type, session);
    }
    
    
    /**************************************************
     * Terminate the activity.
     * @param activity          the activity being terminated
     **************************************************/
    protected void endActivity(Activity activity)
    {
        // create the activity JSON
        JSONObject json = activity.getJson();
        
        // send the information to the log stream defined for the session
        getLogMessageHandler().handleMessage(json, activity.getSession().getStream());
    }
    
    /**************************************************
     * Writes session analytics as JSON to Keen IO.
     * @param session               the session being processed
     **************************************************/
    public void sendSessionAnalytics(Session session)
    {
        // session stream
        KeenStream stream = session.getStream();

        // send the session info to the default stream
        sendSessionAnalytics(session, stream);
    }
    
    /**************************************************
     * Writes session analytics as JSON to Keen IO.
     * @param session               the session being processed
     * @param stream                the Keen.IO stream to send the information to
     **************************************************/
    public void sendSessionAnalytics(Session session, KeenStream stream)
    {
        // the base JSON
        JSONObject json = (JSONObject)session.getJson().clone();
        

        // get the tracking JSON
        json = client.getBase().getAnalyticsHelper().getStandardJson(json);
        
        // add the JSON to the placeholder for later processing
        getLogMessageHandler().handleMessage(json, stream);
    }

    /**************************************************
     * Adds any event header information to the parameter map
     * @param context           the current context
     * @param map               the parameter map to add information to
     **************************************************/
    protected void addHeaderInfo(Context context, ParameterMap map)
    {
        // get the event
        if (map.get(PARAMETER_EVENT) == null)
        {
            // find the event
            String value = context.header(HEADER_EVENT_KEY);
            if (StringUtils.isNotBlank(value))
            {
                // The value is stored as a one-element list, matching multi-valued query
                // parameters.
                map.put(PARAMETER_EVENT, Arrays.asList(value));
            }
        }
    }

    /**************************************************
     * Gets the script directory.
     * @return  the script directory
     **************************************************/
    protected File getScriptDirectory()
    {
        return scriptDirectory;
    }
    
    /**************************************************
     * Sets the scriptDirectory from the file name provided.
     * @param file                          the name of the file
     * @throws Exceptions.ParameterClientException     
     **************************************************/
    protected void setScriptDirectory(String file) throws Exceptions.ParameterClientException
    {
        // Once set, the script directory is kept, and later calls ignore their argument. A null
        // argument means the current directory.
        if (scriptDirectory == null)
        {
            if (file == null)
            {
                file = ".";
            }
            
            // default is the current directory
            scriptDirectory = FileUtils.getFile(file);
            
            if (!scriptDirectory.exists())
            {
                // The field is reset before throwing, so a later call can try again with a
                // different value.
                scriptDirectory = null;
                throw new Exceptions.ParameterClientException("File parameter invalid. " + CliUtils.quoteString(file) + " does not exist.");
            }
            
            if (!scriptDirectory.isDirectory())
            {
                scriptDirectory = null;
                throw new Exceptions.ParameterClientException("File parameter invalid. " + CliUtils.quoteString(file) + " is not a directory.");
            }
        }
    }

    /**************************************************
     * Get the pretty print response as debug.
     * @param response      the response to pretty print
     **************************************************/
    protected void logDebugResponse(JSONObject response)
    {
        log.info("Response \n{}", getDebugResponse(response));
    }

    /**************************************************
     * Get the pretty print using options to determine if doing pretty print.
     * @param response      the response to pretty print
     **************************************************/
    protected String getDebugResponse(JSONObject response)
    {
        // use the pretty print when not a single line
        return doPrettyJson ? JsonUtils.prettyPrint(response) : response.toString();
    }

    /**************************************************
     * Gets the manager of agent sessions.
     **************************************************/
    protected AgentSessionManager getAgentSessionManager()
    {
        // Created on first use. stopEverything finishes it only if it was created.
        if (agentSessionManager == null)
        {
            agentSessionManager = new AgentSessionManager(this, log);
        }
        
        return agentSessionManager;
    }
    
    /**************************************************
     * Checks to see if the versions are proper. If mismatch is detected and this is not a debug run, this will start a replacement service and stop this one.
     * @param response      the web service repsonse
     * @return              true if the service level check passes, false if a service restart is in progress
     **************************************************/
    protected synchronized boolean verifyServiceLevel(JSONObject response)
    {
        // if there is no build date to compare, don't restart
        String shellBuildDate = (String)response.get("shellBuildDate");
        // The build dates are compared as plain strings. The order is only meaningful when both
        // use the same fixed-width format.
        String serverBuildDate = (String)response.get("serverBuildDate");
        // true means no restart. That holds when either date is missing, when the server date is
        // equal or later, in debug mode, or when the service started under 5 minutes ago.
        boolean result = shellBuildDate == null || serverBuildDate == null;

        if (!result)
        {
            // see if the server and shell build date match
            int compare = serverBuildDate.compareTo(shellBuildDate);
            
            // if the build dates are the same or the server release is newer then consider the service level a match
            result = compare >= 0;
            
            if (result)
            {
                // log if the server level is greater than the shell level
                if (compare > 0)
                {
                    // the server version is more recent than the shell
                    log.info("Service is at a more recent release level than the shell requesting service."); 
                }
            }
            else
            {
                // don't restart if in debug mode
                result = client.getDebug();
                
                if (result)
                {
                    // don't restart when in debug mode
                    log.info("Service level check restart not done when in debug mode.");
                }
                else
                {
                    // determine if restarting
                    result = (System.currentTimeMillis() - webServerSession.getStartTime()) < (5 * 60 * 1000);
                    
                    if (result)
                    {
                        // the service was started within the last 5 minutes, no reason to restart as it is new
                        log.info("Service level check restart not done as service was recently started.");
                    }
                    else
                    {
                        // request start a new service to replace this one
                        log.info("Restarting service due to service level check.");
                        // The replacement is started asynchronously before this service begins
                        // stopping. If starting it fails, this service keeps running.
                        try
                        {
                            // start server asynchronously
                            client.startServerAsync(0, null, false, false, true, false, false, null, client.getFlag("quiet"), false);
                            
                            // stop server
                            beginStopServer();
                        }
                        catch (Exceptions.RemoteRateLimitException | Exceptions.ClientException exception)
                        {
                            // log failure to start the service replacement
                            log.warn("Failed to restart service. " + exception.getMessage());
                        }
                    }
                }
            }
        }
        
        log.info("Service level check: {}, server build date: {}, shell build date: {}", result, serverBuildDate, shellBuildDate);

        // service will be restarted when result is false
        response.put("serverRestart", !result);
        return result;
    }
    
    /**************************************************
     * Returns a JSON with the error.
     * @param responseCode      the response code
     * @param errorMessage      the error message
     * @return                  the error response JSON
     **************************************************/
    public static JSONObject getErrorResponse(int responseCode, String errorMessage)
    {
        // The code is stored as a decimal string, for example 404 becomes "404".
        JSONObject json = JsonUtils.getElementJson("responseCode", Integer.toString(responseCode));
        json.put("error", errorMessage);

        return json;
    }
    
    /**************************************************
     * Gets the response code. If absent, a code of 200 is used.
     * @param responseJson      the response JSON
     * @return                  the response code to include in the response
     **************************************************/
    public static int getResponseCode(JSONObject responseJson)
    {
        Integer code = JsonUtils.getIntegerOrNull(responseJson, "responseCode");
        // A missing responseCode means 200.
        return code == null ? RESPONSE_CODE_OK : code;
    }
    
    /**************************************************
     * Gets the response message: the whole JSON when the response code is 200, otherwise the error.
     * @param responseJson      the response JSON
     * @return                  the response message to be used for the response
     **************************************************/
    public static String getResponseMessage(JSONObject responseJson)
    {
        // Non-200 responses return only the error text, not the JSON.
        return getResponseCode(responseJson) == RESPONSE_CODE_OK ? responseJson.toString() : JsonUtils.getString(responseJson, "error");
    }
    
    /**************************************************
     * Output a debug statement with the message provided.
     * @param message           message to be displayed
     * @param title             message to be displayed
     * @param body              JSON content as a string
     **************************************************/
    protected void logDebugMessage(String message, String title, String body)
    {
        Object json = JsonUtils.getJsonObjectOrNullAsObject(body);
        log.info("{} - {}:\n{}\n", message, title, doPrettyJson ? JsonUtils.prettyPrint(json) : json);
    }
    

    /**************************************************
     * Sets up the public automation schedule tasks
     **************************************************/
    protected void publicAutomationsSetup()
    {
       // scheduler tasks
       Scheduler scheduler = Scheduler.getInstance();
       
       // Copy the public repo on startup and once an hour.
       PublicAutomationsCopyTask publicAutomationsCopyTask = new PublicAutomationsCopyTask(client);
       // An initial delay of 0 runs the copy at startup, then it repeats every hour.
       scheduler.scheduleTask(publicAutomationsCopyTask, 0, 1, TimeUnit.HOURS);
    }

    /**************************************************
     * Ensures the path begins with a leading slash.
     * @param path      the path, may be null or blank
     * @return          a path that begins with a leading /.
     **************************************************/
    public String getPathWithLeadingSlash(String path)
    {
        // Null or blank paths are returned unchanged. For example, "acli" becomes "/acli" and
        // "/acli" stays as it is.
        return StringUtils.isBlank(path) || path.startsWith("/") ? path : "/" + path;
    }
    
    /**************************************************
     * Gets a post response message.
     * @param path              the response path to be noted
     **************************************************/
    protected String getPostMessage(String path)
    {
        return "Post request received for " + path + '.';
    }
    
    /**************************************************
     * Gets a post response message as a JSON.
     * @param path              the response path to be noted
     **************************************************/
    protected JSONObject getPostMessageJson(String path)
    {
        return JsonUtils.getElementJson("message", getPostMessage(path));
    }
    
    /**************************************************
     * Gets the post message for the end request.
     * @param path              the response path to be noted
     **************************************************/
    protected String getAgentEndResponse(String path)
    {
        // add a flag to the response whether or not to report errors
        JSONObject json = getPostMessageJson(path);
        // The report flag tells the agent whether to share error analytics.
        json.put("report", client.getBase().getService().getShareErrorAnalytics());

        return json.toString();
    }

    /**************************************************
     * Monitors for changes to the service configuration, configuration and secure properties files and the jar directory.
     * @param serviceThread     service thread, will be stopped if resources change
     **************************************************/
    protected void configMonitor(Thread serviceThread)

    {
        // get monitored file names
        File serviceConfigFile = client.getBase().getService().getPropertyFile();
        // These three files and the jar directory are watched through the parent directory of the
        // service configuration file. Only modify events are watched.
        File configFile = client.getBase().getConfig().getConfigFile();
        File securePropertiesFile = client.getBase().getSecureProperties().getFile();
        
        // timeout in seconds, negative is infinite but use shutdown hook etc to end monitoring
        int timeout = -1;
        
        Set<EventType> eventTypes = new HashSet<EventType>();
        // Only modifications fire the monitor function. Creations and deletions do not.
        eventTypes.add(EventType.modify);

        // create the file monitoring function to be fired on any event
        FileMonitorFunction function = new FileMonitorServiceConfigUpdateFunction(client.getBase().getService(), serviceThread, log);
        
        // initialize the file monitor
        fileMonitor = new FileMonitor(client, function);
        
        // start a file monitor for on the parent directory filtering for a change to the path file chosen
        if (serviceConfigFile.exists() || configFile.exists() || securePropertiesFile.exists())
        {
            try
            {
                // set up the directories, depth to search, and timeout
                String parent = serviceConfigFile.getParent();
                // File.getParent returns null for a bare file name, which means the current
                // directory.
                if (parent == null)
                {
                    // file in the current directory
                    parent = ".";
                }

                // file name pattern
                String pattern = ".*((" + serviceConfigFile.getName() + ")|(" + configFile.getName() + ")|(" + securePropertiesFile.getName() + ")|(" + JAR_DIRECTORY_NAME + ")).*";

                // monitor the local filesystem for changes to the service, jar or local configuration file
                fileMonitor.start(eventTypes, parent, false, timeout, Integer.MAX_VALUE, pattern);
            }
            catch (Exceptions.ClientException | Exceptions.RemoteRestException exception)
            {
                // Monitor start failures are logged and printed. The service keeps running without
                // file monitoring.
                log.info("Exception: {}", exception);
                exception.printStackTrace();
            }
            catch (Exception exception)
            {
                log.error("Unexpected exception: {}", exception);
                exception.printStackTrace();
            }
        }
    }
    
    /**************************************************
     * Shuts down all processing when stopping everything for the service.
     **************************************************/
    protected synchronized void stopEverything()
    {
        // intended to be done once when ending and only one thread should be responsible
        if (!everythingStopped)
        {
            // The delayStop option waits ENDING_TIMEOUT * 2 = 10000 ms before shutting anything
            // down.
            if (client.hasOption("delayStop"))
            {
                // sleep for 10 seconds to allow for user to listen for event notification and monitor stopping of the server, supports debugging
                CliUtils.sleep(ENDING_TIMEOUT * 2);
            }
            
            // stop the file monitor
            if (fileMonitor != null)
            {
                // The order is: file monitor, then agent sessions, then the final service session
                // analytics, and the log message handler last. The final analytics are queued
                // through the handler, so it must still be running for them.
                fileMonitor.stopProcessing(log);
            }
            
            // close any background asynchronous threads managing session data
            if (agentSessionManager != null)
            {
                agentSessionManager.finish();
            }

            // when ending, end the service session
            webServerSession.finish(true, null);
            sendSessionAnalytics(webServerSession);

            // stop the log message handler
            if (logMessageHandler != null)
            {
                logMessageHandler.stop();
            }
            
            // The flag is set only after every step succeeds. If a step throws, a later call runs
            // the whole sequence again.
            everythingStopped = true;
        }
    }
}
