/*
 * Lists the command names the CLI accepts. toAction maps free text onto them, case-insensitively,
 * and returns null for anything unknown.
 */
package com.galdalin.tempo.cli;

public enum Action{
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

    ADDACCOUNT,
    ADDACCOUNTLINK,
    ADDCATEGORY,
    ADDCUSTOMER,
    ADDMEMBERS,
    ADDTEAM,
    ADDWORKLOG,
    GETACCOUNT,
    GETACCOUNTLINKLIST,
    GETACCOUNTLIST,
    GETCATEGORYLIST,
    GETCUSTOMERLIST,
    GETMEMBER,
    GETMEMBERLIST,
    GETPERMISSIONLIST,
    GETPROGRAMLIST,
    GETROLELIST,
    GETSERVERINFO,
    GETTEAM,
    GETTEAMLIST,
    GETWORKATTRIBUTELIST,
    GETWORKLOG,
    GETWORKLOGLIST,
    GRANTPERMISSION,
    REMOVEACCOUNT,
    REMOVEACCOUNTLINK,
    REMOVECATEGORY,
    REMOVECUSTOMER,
    REMOVEMEMBERS,
    REMOVETEAM,
    REMOVEWORKLOG,
    REVOKEPERMISSION,
    RUNFROMACCOUNTLIST,
    RUNFROMMEMBERLIST,
    RUNFROMTEAMLIST,
    RUNFROMWORKLOGLIST,
    UPDATEACCOUNT,
    UPDATECATEGORY,
    UPDATECUSTOMER,
    UPDATEWORKLOG,
    VALIDATELICENSE;
    
    /**
     * 
     * @param string
     * @return the action that matches the string. Returns null if no match.
     */
    public static Action toAction(String string){
        try{
            // Upper-casing makes the match case-insensitive, e.g. "runFromCsv" gives RUNFROMCSV.
            // An unknown name throws IllegalArgumentException and a null argument throws
            // NullPointerException; both are caught and become null, so callers must check for
            // null before dispatching.
            return valueOf(string.toUpperCase());
        }catch(Exception exception){
            return null;
        }
    }
}
