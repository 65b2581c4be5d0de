/*
 * Sends a notification from a user to a project or post target through the notify query and
 * reports the fixed text "notification sent". NotificationTarget pairs the target id with the type
 * string that the query expects.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.objects.RemoteUser;

public class NotificationHelper extends Helper {

    /**
     * The constructor is private, so the type is only ever "Project" or "Post", set by the two
     * factory methods.
     */
    public static class NotificationTarget {
        private final Long id;
        private final String type;

        public static NotificationTarget project(Long id) {
            return new NotificationTarget(id, "Project");
        }

        public static NotificationTarget post(Long id) {
            return new NotificationTarget(id, "Post");
        }

        private NotificationTarget(Long id, String type) {
            this.id = id;
            this.type = type;
        }

        public Long getId() {
            return id;
        }

        public String getType() {
            return type;
        }
    }

    public NotificationHelper(MondayClient client) {
        super(client);
    }


    public ExitResult sendNotification(RemoteUser sourceUser,
                                       NotificationTarget target,
                                       String text) throws Exceptions.RemoteRestException, Exceptions.ClientException {

        // The user, target id, text and target type all go into one request, and no response data
        // is read from it.
        requestBuilder()
                .queryId(Query.notify)
                .variable("user_id", sourceUser.getId())
                .variable("target_id", target.getId())
                .variable("text", text)
                .variable("target_type", target.getType())
                .execute();

        return client.getResultHelper()
                .getResult("notification sent");
    }

}
