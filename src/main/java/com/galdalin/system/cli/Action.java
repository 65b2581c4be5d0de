/*
 * Lists the commands the system tool recognises, and toAction maps user text to one of them.
 */
package com.galdalin.system.cli;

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
    SLEEP,

    COPYFILES,
    GETFILELIST,
    GETFILEMONITORLIST,
    GETUPGRADEINFO,
    WRITEFILE,

    UPDATEINSTALLATION,

    RETURN,
    RUNFROMFILELIST,
    RUNFROMFILEMONITORLIST,
    UPDATEPROPERTYFILE,

    CLEARSECUREPROPERTIES,
    EXPORTSECUREPROPERTIES,
    GETSECUREPROPERTY,
    GETSECUREPROPERTYLIST,
    IMPORTSECUREPROPERTIES,
    REMOVESECUREPROPERTY,
    SETSECUREPROPERTY,

    ;

    public static Action toAction(String action)
    {
        try
        {
            // Upper-casing makes matching ignore case, so runFromCsv gives RUNFROMCSV. Unknown
            // names and null input both land in the catch and return null, which callers must
            // handle.
            return Action.valueOf(action.toUpperCase());
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
