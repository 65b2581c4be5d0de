package com.galdalin.csv.cli;

/**
 * Actions for CLI Client.
 */

@SuppressWarnings("CheckReturnValue")
public enum Action  {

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

    /**
     * Actions specific to this client; every entry above is shared with the other clients.
     */
    CONVERTCSV,
    COPYCSV,
    ;

    /**
     * Returns the Action based on the string parameter.
     * If the parameter does not match any command, null is returned.
     * @param action action parameter.
     * @return command matching action parameter
     */
    public static Action toAction(String action) {
        try {
            // Matching ignores case, so "convertCsv" resolves to CONVERTCSV. Unknown names and a
            // null argument both return null.
            return Action.valueOf(action.toUpperCase());
        } catch (Exception ignore) {}
        return null;
    }

}
