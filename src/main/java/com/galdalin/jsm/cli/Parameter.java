/*
 * Holds option names for the JSM client as string constants, alongside those of the shared
 * Parameter base class. JsmClient.handleRequest reads options through literal keys such as
 * "project" and "participants" rather than these constants. A renamed value here therefore has to
 * be matched there by hand.
 */
package com.galdalin.jsm.cli;

public class Parameter extends com.galdalin.cli.cli.Parameter {
    public static final String APPEND = "append";
    /**
     * Read as a flag only by ADDORGANIZATIONUSERS. REMOVEORGANIZATIONUSERS always passes false in
     * its place.
     */
    public static final String AUTOORGANIZATION = "autoOrganization";
    public static final String COMPONENTS = "components";
    public static final String COOKIES = "cookies";
    public static final String CUSTOMER = "customer";
    public static final String DESCRIPTION = "description";
    public static final String FIELD = "field";
    public static final String FIELD1 = "field1";
    public static final String FIELD2 = "field2";
    public static final String FIELDS = "fields";
    public static final String FORUSER = "forUser";
    public static final String HELPTEXT = "helpText";
    public static final String ISSUETYPE = "issueType";
    public static final String ORGANIZATION = "organization";
    /**
     * Read as required by ADDPARTICIPANTS, REMOVEPARTICIPANTS and both organization-user actions,
     * and as optional by CREATEREQUEST.
     */
    public static final String PARTICIPANTS = "participants";
    public static final String PASSWORD = "password";
    public static final String PRIORITY = "priority";
    /**
     * Required by the customer actions, request-type actions and RUNFROMCUSTOMERLIST, but optional
     * for organization and my-request listings.
     */
    public static final String PROJECT = "project";
    public static final String REQUEST = "request";
    public static final String SERVER = "server";
    public static final String SUMMARY = "summary";
    public static final String TOKEN = "token";
    public static final String TYPE = "type";
    public static final String USER = "user";
    public static final String VALUE1 = "value1";
    public static final String VALUE2 = "value2";
}
