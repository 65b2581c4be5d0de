/*
 * Resolves a deployment environment by project and environment name, then builds the
 * environment-specific REST list path and action parameters that the inherited notification list,
 * add and remove routines run against. Each public method looks up the environment first and uses
 * its id string in both the path and the parameters.
 */
package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.bamboo.cli.objects.RemoteEnvironment;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Notifications of deployment environments.
 */
public class EnvironmentNotificationHelper extends NotificationHelper {

    public EnvironmentNotificationHelper(BambooClient client) {

        super(client);
    }

    /**
     * The environment of a deployment project.
     */
    protected RemoteEnvironment getEnvironment(String deploymentProject, String environment) throws ClientException, RemoteRestException {

        // Delegates to the client's environment helper; every public method here goes through this
        // lookup before any notification request is built.
        return client.getEnvironmentHelper().getEnvironmentInternal(deploymentProject, environment);
    }

    /**
     * The REST list of an environment's notifications.
     */
    protected String getRequest(RemoteEnvironment environment) {

        // The id string is put into the path as given, so an id of 42 gives
        // /deploy/environment/42/notification.
        return "/deploy/environment/" + environment.getIdString() + "/notification";
    }

    /**
     * List the notifications of an environment whose event matches.
     */
    public String getNotificationList(String deploymentProject, String environment, Pattern pattern) throws ClientException, RemoteRestException {

        // Passes null as the last argument of the inherited list routine and hands its result to
        // finish for the output text.
        return finish(getListInternal(getRequest(getEnvironment(deploymentProject, environment)), pattern, null));
    }

    /**
     * Add a notification to an environment.
     */
    public String addNotification(String deploymentProject, String environment, String event, String recipientType, String recipient)
            throws ClientException, RemoteRestException {

        RemoteEnvironment remoteEnvironment = getEnvironment(deploymentProject, environment);
        // The single-entry Map.of map is immutable, so it is copied into a HashMap and the
        // inherited add routine gets a map it can change.
        return add("/deploy/config/addEnvironmentNotification.action", new HashMap<>(Map.of("environmentId", remoteEnvironment.getIdString())),
                event, recipientType, recipient);
    }

    /**
     * Remove notifications of an environment.
     */
    public String removeNotification(String deploymentProject, String environment, Long id, String event, String recipientType,
            boolean doContinue) throws ClientException, RemoteRestException {

        RemoteEnvironment remoteEnvironment = getEnvironment(deploymentProject, environment);
        // Passes both the REST list path and the delete action path, with a mutable map holding
        // the environment id, and hands on the id, event, recipient type and doContinue arguments
        // unchanged.
        return remove(getRequest(remoteEnvironment), "/deploy/config/deleteEnvironmentNotification.action", new HashMap<>(Map.of("environmentId",
                remoteEnvironment.getIdString())), id, event, recipientType, doContinue);
    }
}
