/*
 * Enumerates the action names this client handles and maps a user-supplied action string onto one
 * of them, ignoring case.
 */
package com.galdalin.cli.cli;

/**
 * Actions handled by this client.
 */
public enum Action 
{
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
    SLEEP;
    
    
    public static Action toAction(String action)
    {
        try
        {
            // Upper-casing lets "runFromCsv" match RUNFROMCSV; an unknown or null name throws
            // inside valueOf, and the catch returns null, which callers treat as not handled here.
            return Action.valueOf(action.toUpperCase());
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
