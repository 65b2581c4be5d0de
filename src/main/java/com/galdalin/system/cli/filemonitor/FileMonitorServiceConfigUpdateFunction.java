/*
 * Reacts to file events for a running service by file name alone. A change to the service's
 * property file resets the service and logs its settings, and a change to the main config file
 * reloads that config. A change to the jar directory or the secure properties file starts the
 * thread given for stopping the server. Files with any other name are ignored.
 */
package com.galdalin.system.cli.filemonitor;

import com.galdalin.common.cli.Service;
import com.galdalin.system.cli.objects.FileEntry;
import com.galdalin.web.cli.helpers.WebHelper;

import java.io.File;

import org.slf4j.Logger;

public class FileMonitorServiceConfigUpdateFunction implements FileMonitorFunction {
    protected final Service service;
    protected final Logger log;
    protected final Thread stopThread;

    public FileMonitorServiceConfigUpdateFunction(Service service, Thread stopThread, Logger log) {
        this.service = service;
        this.log = log;
        this.stopThread = stopThread;
    }

    @Override
    public void run(FileEntry entry) {
        File file = entry.getFile();
        // Only the name is compared, not the full path, so a file with the same name in a watched
        // subdirectory also matches.
        if (file.getName().equals(service.getPropertyFile().getName())) {
            log.info("Update service config data from " + file.getAbsolutePath());
            service.reset();

            log.info("port: {}", service.getPort());
            log.info("path: {}", service.getPath());
            log.info("actionLogging: {}", service.getActionLogging());
            log.info("shareAnalytics: {}", service.getShareAnalytics());
            log.info("installationId: {}", service.getInstallationId());
            log.info("logRetainCount: {}", service.getLogRetainCount());
            log.info("serviceUrl: {}", service.getServiceUrl());
            log.info("ipAllowRegex: {}", service.getIpAllowRegexProperty());
        }
        else if (file.getName().equals(service.getBase().getConfig().getConfigFile().getName())) {
            log.info("Update acli config data from " + file.getAbsolutePath());
            service.getBase().loadConfig();
            service.getBase().getConfig().getLikelySiteArray(); // called for its initialization side effect
        }
        else if (file.getName().equals(WebHelper.JAR_DIRECTORY_NAME) || file.getName().equals(service.getBase().getSecureProperties().getFile().getName())) {
            // A Thread can be started only once, so a second matching event makes start throw
            // IllegalThreadStateException, which is logged as a warning. A null stopThread means
            // these changes are ignored.
            if (stopThread != null) {
                try {
                    stopThread.start();
                } catch (Exception exception) {
                    log.warn("Warning. Failed attempt to stop the server because of terminal file changes. " + exception.toString());
                }
            }
        }
    }
}
