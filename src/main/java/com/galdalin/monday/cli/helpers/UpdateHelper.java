/*
 * Turns update and reply operations from UpdateService into CLI results. Each public method calls
 * the service, builds a message from the returned RemoteUpdate or its static message helpers, and
 * hands it to the client's result helper or to the inherited standardFinish. Lookups by id that
 * find nothing go through handleMissing, which either throws NotDefinedException or returns the
 * not-found text with " Ignore." appended, depending on doContinue. New updates and replies get
 * the client's replacement variables set before their add message is built.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.objects.RemoteItem;
import com.galdalin.monday.cli.objects.RemoteUpdate;

import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class UpdateHelper extends Helper {
    private final UpdateService updateService;

    private static String getMessageNotFound(Long id) {
        return String.format("Update or Reply with id %s not found.", id.toString());
    }

    public UpdateHelper(MondayClient client, UpdateService updateService) {
        super(client);
        this.updateService = updateService;
    }

    public ExitResult2 getUpdatesAndRepliesList(@Nullable RemoteItem item, int limit, RemoteUpdate.Type type, Pattern pattern) throws ClientException, RemoteRestException {
        var list = updateService.getUpdateAndReplies(item, limit, type, Set.of(), pattern);

        // Counts the fetched entries per type in one pass. A type with no entries is absent from
        // the map, so getOrDefault yields 0 for it. For example, two updates and one reply give
        // {UPDATE=2, REPLY=1}.
        var counts = list.stream().collect(Collectors.groupingBy(RemoteUpdate::getType, Collectors.counting()));
        var updates = counts.getOrDefault(RemoteUpdate.Type.UPDATE, 0L);
        var replies = counts.getOrDefault(RemoteUpdate.Type.REPLY, 0L);

        var message = RemoteUpdate.getMessageGetList(updates, replies);
        return standardFinish(message, list);
    }

    public RemoteUpdate getUpdateOrReplyById(RemoteItem item, Long id) throws ClientException, RemoteRestException {
        // An empty result from the service becomes a NotDefinedException rather than a null
        // return.
        return updateService.findById(item, id)
                .orElseThrow(() -> new NotDefinedException(getMessageNotFound(id)));
    }

    public ExitResult2 addUpdate(RemoteItem item, String text) throws ClientException, RemoteRestException {
        var update = updateService.addUpdate(item, text);
        // Called before getMessageAdd, so the message is built after the client's replacement
        // variables are set on the new update.
        update.setReplacementVariables(client);
        return client.getResultHelper().getResult(update.getMessageAdd());
    }

    public ExitResult2 addReply(RemoteUpdate parentUpdate, String text) throws ClientException, RemoteRestException {
        var reply = updateService.addReply(parentUpdate, text);
        reply.setReplacementVariables(client);
        return client.getResultHelper().getResult(reply.getMessageAdd());
    }

    public ExitResult2 removeAllUpdatesAndReplies(RemoteItem item) throws RemoteRestException, ClientException {
        updateService.removeAllUpdatesAndReplies(item);
        return client.getResultHelper().getResult(RemoteUpdate.getMessageClear(item));
    }

    public ExitResult2 removeUpdateOrReply(RemoteItem item, long updateOrReplyId, boolean doContinue) throws ClientException, RemoteRestException {
        var removed = updateService.removeUpdateOrReply(item, updateOrReplyId);
        // An empty Optional sends the not-found path, which decides between throwing and
        // continuing. Otherwise the removed entry's message is used, and orElseThrow cannot throw
        // because presence was just checked.
        var message = removed.isEmpty() ? handleMissing(updateOrReplyId, doContinue) : removed.orElseThrow().getMessageRemove();
        return client.getResultHelper().getResult(message);
    }

    private String handleMissing(long updateOrReplyId, boolean doContinue) throws NotDefinedException {
        var message = getMessageNotFound(updateOrReplyId);
        // With doContinue false the call aborts. With true the caller gets a message such as
        // "Update or Reply with id 42 not found. Ignore." and carries on.
        if (!doContinue) throw new NotDefinedException(message);
        return message + " Ignore.";
    }

    public ExitResult likeUpdateOrReply(RemoteItem item, long updateOrReplyId, boolean doContinue) throws RemoteRestException, ClientException {
        var liked = updateService.likeUpdateOrReply(item, updateOrReplyId);
        // Same branch as removal: missing ids go through handleMissing, and found ones produce
        // their like message.
        var message = liked.isEmpty() ? handleMissing(updateOrReplyId, doContinue) : liked.orElseThrow().getMessageLike();
        return client.getResultHelper().getResult(message);
    }

}
