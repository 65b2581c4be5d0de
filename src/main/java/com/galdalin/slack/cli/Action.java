package com.galdalin.slack.cli;

/**
 * The actions of the Slack client: the common ones first, then its own.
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

    ADDFILE,
    ARCHIVECHANNEL,
    CREATECHANNEL,
    DELETECHANNEL,
    GETCHANNEL,
    GETCHANNELHISTORYLIST,
    GETCHANNELLIST,
    GETFILELIST,
    GETMESSAGE,
    GETSERVERINFO,
    REMOVEFILE,
    REMOVEMESSAGE,
    RUNFROMCHANNELHISTORYLIST,
    RUNFROMCHANNELLIST,
    RUNFROMFILELIST,
    SENDMESSAGE,
    SHAREFILE,
    UNARCHIVECHANNEL,
    UPDATECHANNEL,
    UPDATEMESSAGE;

    /**
     * @param action an action name in any case
     * @return the action, or null for a null or unknown name
     */
    public static Action toAction(String action) {

        try {
            return Action.valueOf(action.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }
}
