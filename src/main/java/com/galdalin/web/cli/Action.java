package com.galdalin.web.cli;

/**
 * Actions of the web client: the shared ones of every client, then the web server's own.
 */
public enum Action {

    GETAUTOMATION,
    GETAUTOMATIONLIST,
    GETCLIENTINFO,
    GETREPLACEMENTVARIABLELIST,
    GETSQLRESULTLIST,
    HELP,
    PROVIDEFEEDBACK,
    RENDERREQUEST,
    RUN,
    RUNAUTOMATION,
    RUNFROMAUTOMATIONLIST,
    RUNFROMCSV,
    RUNFROMJSON,
    RUNFROMLIST,
    RUNFROMPROPERTYFILE,
    RUNFROMSQL,
    RUNIF,
    SETREPLACEMENTVARIABLES,
    SLEEP,

    STARTSERVER,
    STOPSERVER,
    WEBREQUEST;

    /**
     * Get the action for a name, ignoring case.
     *
     * @param action The name, for example startServer.
     * @return The action, or null for a null or unknown name.
     */
    public static Action toAction(String action) {

        try {

            return valueOf(action.toUpperCase());

        } catch (Exception e) {

            return null;

        }

    }
}
