package com.galdalin.jsm.cli.helpers;

import com.galdalin.cli.cli.I18n;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteInvalidRequestException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.objects.RemoteUser;
import com.galdalin.jsm.cli.JsmClient;
import com.galdalin.jsm.cli.objects.RemoteProject;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Customers (Cloud): portal-only accounts and the customers of a service desk.
 */
public class CustomerHelper extends Helper {

    /**
     * Constructor
     */
    public CustomerHelper(JsmClient client) {

        super(client);
    }

    /**
     * The customers path of a project's service desk.
     */
    protected String getPath(RemoteProject project) {

        return "/servicedesk/" + project.getServiceDeskId() + "/customer";
    }

    /**
     * Find a customer of a service desk by account id, e-mail or display name.
     *
     * @throws ClientException NotDefinedException when none matches
     */
    protected RemoteUser getRemoteCustomer(String customer, RemoteProject project) throws ClientException, RemoteRestException {

        for (RemoteUser user : getUsers(getPath(project), Integer.MAX_VALUE, null)) {
            if (customer.equals(user.getUserKey()) || customer.equalsIgnoreCase(user.getEmailAddress()) || customer.equals(user.getDisplayName())) {
                return user;
            }
        }
        throw new NotDefinedException("Customer " + CliUtils.quoteString(customer) + " not found in project " + project.getKey() + ".");
    }

    /**
     * Get a customer of a project.
     */
    public String getCustomer(String customer, String project) throws ClientException, RemoteRestException {

        RemoteUser user = getRemoteCustomer(customer, getProject(project));
        user.setReplacementVariables(client);
        StringBuilder builder = new StringBuilder();
        user.appendFormattedOutput(builder);
        return client.standardFinishNew("Customer " + CliUtils.quoteString(customer) + " information", builder);
    }

    /**
     * Add a customer account (e-mail, display name) and, with a project, add it to the project's customers. With
     * doContinue an existing account is not an error.
     */
    public String addCustomer(String customer, String name, String project, boolean doContinue) throws ClientException, RemoteRestException {

        JSONObject data = new JSONObject();
        data.put("email", customer);
        data.put("displayName", StringUtils.isBlank(name) ? customer : name);
        String message;
        String accountId;
        try {
            accountId = JsonUtils.getString(request(RequestType.POST, "/customer", data), "accountId");
            message = "Customer " + CliUtils.quoteString(customer) + " added with account id " + accountId + ".";
        } catch (RemoteInvalidRequestException exception) {
            if (!doContinue) {
                throw exception;
            }
            accountId = client.getServiceDeskUserName(customer);
            message = "Customer " + CliUtils.quoteString(customer) + " not added. " + exception.getMessage() + client.getText(I18n.segment_misc_ignore);
        }
        client.getReplaceMap().put("userKey", accountId);
        if (StringUtils.isNotBlank(project)) {
            RemoteProject remoteProject = getProject(project);
            request(RequestType.POST, getPath(remoteProject), getAccountIds(accountId));
            message += " Customer added to project " + remoteProject.getKey() + ".";
        }
        return message;
    }

    /**
     * The body of a customer change.
     */
    protected JSONObject getAccountIds(String accountId) {

        JSONArray ids = new JSONArray();
        ids.add(accountId);
        return JsonUtils.getElementJson("accountIds", ids);
    }

    /**
     * Remove a customer from a project's customers.
     */
    public String removeCustomer(String customer, String project) throws ClientException, RemoteRestException {

        RemoteProject remoteProject = getProject(project);
        request(RequestType.DELETE, getPath(remoteProject), getAccountIds(getRemoteCustomer(customer, remoteProject).getUserKey()));
        return "Customer " + CliUtils.quoteString(customer) + " removed from project " + remoteProject.getKey() + ".";
    }

    /**
     * List the customers of a project.
     */
    public String getCustomerList(String project, int limit, Pattern regex) throws ClientException, RemoteRestException {

        return finishUserList("customers", getUsers(getPath(getProject(project)), limit, regex));
    }

    /**
     * Run actions for each customer of a project. The flags are read by RunTrackingHelper itself.
     */
    public String runFromCustomerList(String project, boolean doContinue, boolean quiet, boolean simulate, int limit, Pattern regex)
            throws ClientException, RemoteRestException {

        List<RemoteUser> list = getUsers(getPath(getProject(project)), limit, regex);
        return new RunTrackingHelper(client, true).run(list);
    }
}
