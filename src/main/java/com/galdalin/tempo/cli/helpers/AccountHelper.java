/*
 * Builds JSON request bodies for Tempo accounts, account links, categories and customers and sends
 * them through the shared Helper methods add, update, remove, getList and finish. Accounts,
 * categories and customers given by the user are resolved with find, which pages through the whole
 * collection and matches the id exactly or the key or name ignoring case, so each resolution costs
 * a full listing. The update methods first read the current object and copy its values into the
 * body, then lay the given changes over them, because update sends the whole body as a PUT. A
 * project given by key is turned into its id through the Jira client.
 */
package com.galdalin.tempo.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;
import com.galdalin.tempo.cli.TempoClient;
import com.galdalin.tempo.cli.objects.RemoteTempoObject;
import com.galdalin.tempo.cli.objects.RemoteTempoObject.Kind;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Accounts, their links to projects, account categories and customers.
 */
public class AccountHelper extends Helper {

    /**
     * Constructor
     */
    public AccountHelper(TempoClient client) {

        super(client);
    }

    /**
     * Add an account; the status defaults to OPEN. Category and customer are given by key, id or name.
     */
    public String addAccount(String key, String name, String lead, String category, String customer, String status, boolean global)
            throws ClientException, RemoteRestException {

        JSONObject data = new JSONObject();
        data.put("key", key);
        data.put("name", name);
        // A blank status becomes OPEN; any other is upper-cased, so "closed" is sent as CLOSED.
        data.put("status", StringUtils.isBlank(status) ? "OPEN" : status.toUpperCase());
        data.put("global", global);
        // Category and customer are resolved before the POST, so an unknown one throws
        // NotDefinedException and nothing is created.
        putAccountFields(data, lead, category, customer);
        return add(Kind.ACCOUNT, data);
    }

    /**
     * Put the lead, category key and customer key of an account.
     */
    protected void putAccountFields(JSONObject data, String lead, String category, String customer) throws ClientException, RemoteRestException {

        // The lead account id is sent as given, without a lookup; a blank lead leaves the field
        // out.
        putNotBlank(data, "leadAccountId", lead);
        if (StringUtils.isNotBlank(category)) {
            // Only the resolved key is sent, so "bill" can select a category whose key is "BILL".
            data.put("categoryKey", find(Kind.CATEGORY, category).getKey());
        }
        if (StringUtils.isNotBlank(customer)) {
            data.put("customerKey", find(Kind.CUSTOMER, customer).getKey());
        }
    }

    /**
     * Change the given fields of an account; the others keep their values.
     */
    public String updateAccount(String account, String name, String lead, String category, String customer, String status, boolean global)
            throws ClientException, RemoteRestException {

        RemoteTempoObject found = find(Kind.ACCOUNT, account);
        JSONObject data = new JSONObject();
        // The key always comes from the found account, so this method cannot rename an account's
        // key.
        data.put("key", found.getKey());
        data.put("name", StringUtils.isBlank(name) ? found.getName() : name);
        data.put("status", StringUtils.isBlank(status) ? found.getValue("status") : status.toUpperCase());
        // The flag can only turn global on: passing false keeps the current value, so a global
        // account stays global.
        data.put("global", global || "true".equals(found.getValue("global")));
        // The current lead is copied even when null; putAccountFields below replaces it only when
        // a new lead is given.
        data.put("leadAccountId", found.getValue("lead.accountId"));
        // Current category and customer keys are copied when present, and putAccountFields
        // overrides them with any newly resolved ones.
        putNotBlank(data, "categoryKey", found.getValue("category.key"));
        putNotBlank(data, "customerKey", found.getValue("customer.key"));
        putAccountFields(data, lead, category, customer);
        // Accounts are addressed by key, so the PUT goes to the account path followed by the found
        // key.
        return update(found, data);
    }

    /**
     * Remove an account.
     */
    public String removeAccount(String account, boolean doContinue) throws ClientException, RemoteRestException {

        // With doContinue a missing account gives a not-found message instead of an exception.
        return remove(Kind.ACCOUNT, account, doContinue);
    }

    /**
     * Get an account by key, id or name.
     */
    public String getAccount(String account) throws ClientException, RemoteRestException {

        return finish(find(Kind.ACCOUNT, account));
    }

    /**
     * List the accounts.
     */
    public String getAccountList(int limit, Pattern regex) throws ClientException, RemoteRestException {

        // Up to limit accounts are kept; the regex is tested against the key, or the name when the
        // key is blank.
        return finish(Kind.ACCOUNT, getList(Kind.ACCOUNT, Kind.ACCOUNT.path, limit, regex));
    }

    /**
     * Run actions for each account.
     */
    public String runFromAccountList(int limit, Pattern regex) throws ClientException, RemoteRestException {

        return run(getList(Kind.ACCOUNT, Kind.ACCOUNT.path, limit, regex));
    }

    /**
     * Link an account to a project, given by key or id.
     */
    public String addAccountLink(String account, String project, boolean isDefault) throws ClientException, RemoteRestException {

        String accountKey = find(Kind.ACCOUNT, account).getKey();
        String projectId = project;
        // A value that does not parse as a non-negative number is treated as a project key: "ABC"
        // is looked up through Jira's /project/ABC and its "id" is used, while "10001" is used
        // directly.
        if (CliUtils.getLong(project, -1L) < 0) {
            DefaultRequestHelper helper = client.getJiraClient().getRequestHelper();
            helper.makeStandardRequest("/project/" + project);
            projectId = JsonUtils.getString(helper.getResponseJson(), "id");
        }
        JSONObject data = new JSONObject();
        data.put("scopeType", "PROJECT");
        // The scope id is sent as a number; a value that still does not parse becomes 0.
        data.put("scopeId", CliUtils.getLong(projectId, 0L));
        data.put("accountKey", accountKey);
        data.put("default", isDefault);
        // Only the " added." ending of the add message is rewritten, to name the account key and
        // the project as the user gave it.
        return add(Kind.ACCOUNT_LINK, data).replace(" added.", " added to account " + accountKey + " for project " + project + ".");
    }

    /**
     * Remove an account link by id.
     */
    public String removeAccountLink(String id) throws ClientException, RemoteRestException {

        // The id goes straight into the path without a lookup, and the message does not depend on
        // the response.
        request(RequestType.DELETE, Kind.ACCOUNT_LINK.path + "/" + id, null);
        return "Account link " + id + " removed.";
    }

    /**
     * List the links of an account.
     */
    public String getAccountLinkList(String account, int limit, Pattern regex) throws ClientException, RemoteRestException {

        // Links are listed under the resolved account's key, as accounts/<key>/links, so an
        // unknown account throws before any link request.
        List<RemoteTempoObject> list = getList(Kind.ACCOUNT_LINK, Kind.ACCOUNT.path + "/" + find(Kind.ACCOUNT, account).getKey() + "/links", limit, regex);
        return finish(Kind.ACCOUNT_LINK, list);
    }

    /**
     * Add an account category of a type (BILLABLE, CAPITALIZED, INTERNAL or OPERATIONAL).
     */
    public String addCategory(String key, String name, String type) throws ClientException, RemoteRestException {

        JSONObject data = new JSONObject();
        data.put("key", key);
        data.put("name", name);
        // A null type stays null and, like a blank one, leaves typeName out of the body.
        putNotBlank(data, "typeName", type == null ? null : type.toUpperCase());
        return add(Kind.CATEGORY, data);
    }

    /**
     * Change the name or type of a category.
     */
    public String updateCategory(String category, String name, String type) throws ClientException, RemoteRestException {

        RemoteTempoObject found = find(Kind.CATEGORY, category);
        JSONObject data = new JSONObject();
        data.put("key", found.getKey());
        data.put("name", StringUtils.isBlank(name) ? found.getName() : name);
        // Without a new type the category keeps its current type.name.
        putNotBlank(data, "typeName", StringUtils.isBlank(type) ? found.getValue("type.name") : type.toUpperCase());
        return update(found, data);
    }

    /**
     * Remove a category.
     */
    public String removeCategory(String category, boolean doContinue) throws ClientException, RemoteRestException {

        // With doContinue a missing category gives a message instead of an exception.
        return remove(Kind.CATEGORY, category, doContinue);
    }

    /**
     * List the categories.
     */
    public String getCategoryList(int limit, Pattern regex) throws ClientException, RemoteRestException {

        return finish(Kind.CATEGORY, getList(Kind.CATEGORY, Kind.CATEGORY.path, limit, regex));
    }

    /**
     * Add a customer.
     */
    public String addCustomer(String key, String name) throws ClientException, RemoteRestException {

        JSONObject data = new JSONObject();
        data.put("key", key);
        data.put("name", name);
        return add(Kind.CUSTOMER, data);
    }

    /**
     * Change the key or name of a customer.
     */
    public String updateCustomer(String customer, String key, String name) throws ClientException, RemoteRestException {

        RemoteTempoObject found = find(Kind.CUSTOMER, customer);
        JSONObject data = new JSONObject();
        // Unlike accounts, the customer key can change here, because update addresses customers by
        // id rather than by key.
        data.put("key", StringUtils.isBlank(key) ? found.getKey() : key);
        data.put("name", StringUtils.isBlank(name) ? found.getName() : name);
        return update(found, data);
    }

    /**
     * Remove a customer.
     */
    public String removeCustomer(String customer, boolean doContinue) throws ClientException, RemoteRestException {

        // With doContinue a missing customer gives a message instead of an exception.
        return remove(Kind.CUSTOMER, customer, doContinue);
    }

    /**
     * List the customers.
     */
    public String getCustomerList(int limit, Pattern regex) throws ClientException, RemoteRestException {

        return finish(Kind.CUSTOMER, getList(Kind.CUSTOMER, Kind.CUSTOMER.path, limit, regex));
    }
}
