/*
 * Lists every action name the command-line client accepts and turns a user-supplied string into
 * one of them. JsmClient.handleRequest switches on the result. When it validates the license, it
 * treats any action whose name starts with RUN differently.
 */
package com.galdalin.jsm.cli;

/**
 * This enum contains the actions available for this program.
 *
 *
 */
public enum  Action {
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

    ADDCUSTOMER,
    ADDORGANIZATION,
    ADDORGANIZATIONUSERS,
    ADDPARTICIPANTS,
    ADDREQUESTTYPE,
    CREATEREQUEST,

    GETCUSTOMER,
    GETCUSTOMERLIST,
    GETFIELDLIST,
    GETMYREQUESTLIST,
    GETORGANIZATIONLIST,
    GETORGANIZATIONUSERLIST,
    GETPARTICIPANTLIST,
    GETPROJECTLIST,
    GETREQUEST,
    GETREQUESTTYPE,
    GETREQUESTTYPELIST,
    GETSERVERINFO,

    REMOVECUSTOMER,
    REMOVEORGANIZATION,
    REMOVEORGANIZATIONUSERS,
    REMOVEPARTICIPANTS,

    RUNFROMCUSTOMERLIST,
    RUNFROMMYREQUESTLIST,
    RUNFROMORGANIZATIONLIST,
    RUNFROMPROJECTLIST,

    VALIDATELICENSE;

    /**
     * Upper-cases the input so matching ignores case, for example "getRequest" becomes GETREQUEST.
     * An unknown name makes valueOf throw, and a null input fails in toUpperCase; both are caught,
     * so the caller gets null instead of an exception.
     */
    public static Action toAction(String action) {
        try {
            return valueOf(action.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }

}
