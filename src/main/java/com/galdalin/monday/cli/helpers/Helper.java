/*
 * Base for the monday helpers. It holds the client with its concrete type, the GraphQL variable
 * names the helpers share, a request builder and two common steps: removing by id and polling
 * until a new entity can be found.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FunctionUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.requesthelpers.Request;

public class Helper extends com.galdalin.cli.cli.helpers.Helper{
    public static final String VARIABLE_PAGE = "page";
    public static final String VARIABLE_LIMIT = "limit";
    public static final String VARIABLE_KIND = "kind";
    public static final String VARIABLE_ID = "id";
    public static final String VARIABLE_IDS = "ids";
    public static final String VARIABLE_WORKSPACE_ID = "workspace_id";
    public static final String VARIABLE_WORKSPACE_IDS = "workspace_ids";
    public static final String VARIABLE_BOARD_ID = "board_id";
    public static final String VARIABLE_BOARD_IDS = "board_ids";
    public static final String VARIABLE_ITEM_IDS = "item_ids";

    public static final String VARIABLE_COLUMN_IDS = "column_ids";
    public static final String VARIABLE_GROUP_IDS = "group_ids";
    public static final int VISIBLE_WAIT_TIME = 5000;

    /**
     * Kept with its MondayClient type so subclasses reach monday-specific methods directly; the
     * superclass receives the same object.
     */
    protected final MondayClient client;

    public Helper(MondayClient client) {
        super(client);
        this.client = client;
    }

    public Request.Builder requestBuilder() {
        return Request.builder(client);
    }

    /**
     * Sends only the id variable, so it suits queries whose one required argument is id.
     */
    public void removeById(Query query, Long id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        requestBuilder().queryId(query).
            variable(Helper.VARIABLE_ID, id).
            execute();
    }

    protected void doWaitToBeAvailable(JsonIdNameEntity entity,
                                       FunctionUtils.ThrowingSupplier2<?, Exceptions.ClientException, Exceptions.RemoteRestException> entityFinder)
        throws Exceptions.RemoteRestException, Exceptions.ClientException {

        // One lookup plus up to three retries, each preceded by a wait of VISIBLE_WAIT_TIME: at
        // most four lookups and three waits before the warning.
        int remainingTries = 3;

        // retry a few times until the entity can be found
        Object found = entityFinder.get();
        while (found == null && remainingTries > 0) {
            client.getOut().println("Waiting for " + entity.getMessageReference("") + " to be available.");
            CliUtils.sleep(VISIBLE_WAIT_TIME);
            found = entityFinder.get();
            remainingTries--;
        }
        // A timeout only prints a warning and returns normally, so callers go on with the entity
        // they already hold.
        if (found == null) {
            client.getOut().println("Warning. Time out waiting for " + entity.getMessageReference("") + " to be available.");
        }
    }
}
