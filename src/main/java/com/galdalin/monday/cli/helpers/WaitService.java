/*
 * Polls for a newly created entity until a supplied finder returns something non-null, printing
 * progress to the given stream. One immediate check is followed by up to three retries, each after
 * a VISIBLE_WAIT_TIME pause. If all of them fail, a warning is printed instead of throwing.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FunctionUtils;

import java.io.PrintStream;

public class WaitService {
    public static final int VISIBLE_WAIT_TIME = 5000;

    private final PrintStream out;

    public WaitService(PrintStream out){
        this.out=out;
    }

    public void doWaitToBeAvailable(JsonIdNameEntity entity, FunctionUtils.ThrowingSupplier2<?, ClientException, RemoteRestException> entityFinder) throws RemoteRestException, ClientException {
        // In the worst case this makes four finder calls (one initial and three retries) and three
        // sleeps.
        int remainingTries=3;
        var found = entityFinder.get();
        while (found==null && remainingTries>0) {
            out.println("Waiting for "+entity.getMessageReference("")+" to be available.");
            CliUtils.sleep(VISIBLE_WAIT_TIME);
            found = entityFinder.get();
            remainingTries--;
        }
        // Time-out only prints a warning, so the caller continues with the entity as created.
        if (found==null){
            out.println("Warning. Time out waiting for "+entity.getMessageReference("")+" to be available.");
        }
    }

}
