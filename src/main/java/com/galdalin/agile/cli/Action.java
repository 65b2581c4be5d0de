package com.galdalin.agile.cli;

/**
 * Actions supported by the CLI program.
 *
 */
public enum Action {
    GETAUTOMATION, GETAUTOMATIONLIST, GETCLIENTINFO, GETREPLACEMENTVARIABLELIST, GETSQLRESULTLIST, HELP,
    PROVIDEFEEDBACK, RENDERREQUEST, RUN, RUNAUTOMATION, RUNFROMAUTOMATIONLIST, RUNFROMCSV, RUNFROMJSON,
    RUNFROMLIST, RUNFROMPROPERTYFILE, RUNFROMSQL, RUNIF, SETREPLACEMENTVARIABLES, SLEEP,
    ADDBOARDADMINISTRATORS, ADDBOARDCOLUMN, ADDISSUESTOSPRINT, ADDQUICKFILTER, COMPLETESPRINT, COPYBOARD,
    CREATEBOARD, CREATESPRINT, DELETEBOARD, DELETESPRINT, GETBOARD, GETBOARDLIST, GETBOARDCOLUMNLIST,
    GETQUICKFILTER, GETQUICKFILTERLIST, GETSERVERINFO, GETSPRINT, GETSPRINTLIST, RELEASEVERSION,
    REMOVEBOARDCOLUMN, REMOVEQUICKFILTER, RUNFROMBOARDLIST, RUNFROMQUICKFILTERLIST, RUNFROMSPRINTLIST,
    SETBOARDADMINISTRATORS, STARTSPRINT, UPDATEBOARD, UPDATEBOARDCARD, UPDATEBOARDCOLUMN, UPDATEQUICKFILTER,
    UPDATESPRINT, VALIDATELICENSE;

    /**
     * Converts the string that was passed on the command-line into an <code>Action</code>, returning null
     * if the string is not recognized.
     */
    public static Action toAction(String string) {
        try {
            // toUpperCase makes the match case-insensitive. Unknown names make valueOf throw, and
            // a null string throws from toUpperCase, so both return null instead of an exception.
            return valueOf(string.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }
}
