package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.iterators.ActivityIterator;
import com.galdalin.monday.cli.objects.RemoteActivity;
import com.galdalin.monday.cli.objects.RemoteBoard;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The activity log of a board.
 */
public class ActivityHelper extends Helper {

    public ActivityHelper(MondayClient client) {

        super(client);
    }

    /**
     * Lists the activities of a board, up to the limit and matching the pattern.
     */
    public ExitResult2 getActivityList(RemoteBoard board, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        List<RemoteActivity> list = new ActivityIterator(client, board, limit, pattern, true).toList();
        return standardFinish(RemoteActivity.getMessageGetList(list.size()), list);
    }
}
