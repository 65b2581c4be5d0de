/*
 * Reads and changes spaces through the client's REST request helper, and uses JSON-RPC only to
 * create personal spaces. getRemoteSpace is the shared lookup: it turns a 404 into null or a
 * ClientException, and the other methods use it to check that a space exists before acting. The
 * home page is always set last through setHome, which looks up an existing page by title in the
 * space. copySpace chains these steps on a target client: it creates the space with addSpace, then
 * copies top-level page trees, then blogs and permissions when asked, and finally sets the home
 * page.
 */
package com.galdalin.confluence.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.objects.ContentIdentifier;
import com.galdalin.confluence.cli.objects.CopyParameters;
import com.galdalin.confluence.cli.objects.RemoteBlog;
import com.galdalin.confluence.cli.objects.RemotePage;
import com.galdalin.confluence.cli.objects.RemoteSpace;
import com.galdalin.confluence.cli.requesthelpers.RpcRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Spaces: get, list, add, update, remove and copy.
 */
public class SpaceHelper extends ConfluenceHelper {

    /**
     * Asks for the plain description and the home page to be included in the space JSON that
     * RemoteSpace is built from.
     */
    protected static final String EXPAND = "description.plain,homepage";

    /**
     * Helper for the client.
     */
    public SpaceHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * The space with this key; throws when it does not exist.
     */
    public RemoteSpace getRemoteSpace(String space) throws ClientException, RemoteRestException {

        return getRemoteSpace(space, true);
    }

    /**
     * The space with this key, or null (or an error when asked) when it does not exist.
     */
    public RemoteSpace getRemoteSpace(String space, boolean throwIfNotFound) throws ClientException, RemoteRestException {

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters(params("expand", EXPAND));
        // Error printing is turned off because a 404 is an expected answer when callers only check
        // whether a space exists.
        helper.setShouldPrintErrorMessages(false);
        try {
            helper.makeStandardRequest("space/" + CliUtils.encode(space));
            return new RemoteSpace(helper.getResponseJsonLegacy());
        }
        catch (RemoteRestException exception) {
            // Only a 404 means the space is missing; any other failure is rethrown as is.
            if (helper.getResponseCode() != 404) {
                throw exception;
            }
        }
        // This point is reached only after a 404.
        if (throwIfNotFound) {
            throw new ClientException("Space " + space + " not found.");
        }
        return null;
    }

    /**
     * Formatted output of a space.
     */
    public String getSpace(String space) throws ClientException, RemoteRestException {

        RemoteSpace remote = getRemoteSpace(space, true);
        remote.setReplacementVariables(client);
        return client.standardFinishNew("Space " + remote.getKey() + " " + CliUtils.quoteString(remote.getName()), remote.getFormattedOutput());
    }

    /**
     * The global or personal spaces, filtered by key or name.
     */
    protected List<RemoteSpace> getSpaceListInternal(boolean personal, int limit, Pattern filter, Pattern omit)
            throws ClientException, RemoteRestException {

        List<RemoteSpace> list = new ArrayList<>();
        // All results are fetched with Integer.MAX_VALUE; the caller's limit is applied
        // afterwards, to the filtered list.
        for (JSONObject json : getResults("space", params("type", personal ? "personal" : "global", "expand", EXPAND), Integer.MAX_VALUE)) {
            RemoteSpace space = new RemoteSpace(json);
            // An empty type is accepted; otherwise the type must equal the kind that was asked
            // for.
            boolean typeMatches = space.getType().isEmpty() || space.getType().equals(personal ? "personal" : "global");
            // A space is kept when either its key or its name passes the filter and omit patterns.
            // The limit counts kept spaces only.
            if (list.size() < limit && typeMatches && (matches(space.getKey(), filter, omit) || matches(space.getName(), filter, omit))) {
                list.add(space);
            }
        }
        return list;
    }

    /**
     * CSV list of spaces.
     */
    public String getSpaceList(boolean personal, int limit, Pattern filter, Pattern omit) throws ClientException, RemoteRestException {

        List<RemoteSpace> list = getSpaceListInternal(personal, limit, filter, omit);
        return finishCsvList(list, RemoteSpace::appendCsvHeader, list.size() + " spaces in list");
    }

    /**
     * Run the action of the run parameters for each space.
     */
    public String runFromSpaceList(boolean personal, int limit, Pattern filter, Pattern omit) throws ClientException, RemoteRestException {

        return new RunTrackingHelper(client, true).run(getSpaceListInternal(personal, limit, filter, omit));
    }

    /**
     * Add a space, or a personal space for a user (server), optionally with a home page title.
     */
    @SuppressWarnings("unchecked")
    public String addSpace(String key, String name, String description, String home, String blueprint, boolean personal,
            boolean doContinue) throws ClientException, RemoteRestException {

        // Personal spaces skip the existence check; the check is made only for global spaces.
        RemoteSpace existing = personal ? null : getRemoteSpace(key, false);
        if (existing != null) {
            String message = "Space " + key + " already exists.";
            // With doContinue, an existing space is reported and left unchanged; otherwise the
            // call fails.
            if (doContinue) {
                return message + " Ignore.";
            }
            throw new ClientException(message);
        }
        RemoteSpace space;
        if (personal) {
            RpcRequestHelper rpc = client.getRpcRequestHelper();
            // The RPC gets a name element (the name, or the key when the name is blank) followed
            // by the key.
            JSONObject json = rpc.rpcRequest("/addPersonalSpace", RpcRequestHelper.params(
                JsonUtils.getElementJson("name", StringUtils.defaultIfBlank(name, key)), key));
            space = new RemoteSpace(json);
        }
        else {
            JSONObject body = new JSONObject();
            body.put("key", key);
            body.put("name", StringUtils.defaultIfBlank(name, key));
            body.put("description", getDescriptionJson(description));
            // The blueprint is sent as the type only when one is given.
            if (StringUtils.isNotBlank(blueprint)) {
                body.put("type", blueprint);
            }
            space = new RemoteSpace(request(RequestType.POST, "space", null, body));
        }
        // The home page is set after creation, by page title, so that page must already exist in
        // the new space.
        if (StringUtils.isNotBlank(home)) {
            setHome(space, home);
        }
        space.setReplacementVariables(client);
        return "Space " + CliUtils.quoteString(space.getName()) + " created with key " + space.getKey() + ".";
    }

    /**
     * The description JSON of a plain text description.
     */
    @SuppressWarnings("unchecked")
    protected static JSONObject getDescriptionJson(String description) {

        JSONObject plain = new JSONObject();
        // A null description becomes an empty plain-text value, so the description JSON is always
        // complete.
        plain.put("value", StringUtils.defaultString(description));
        plain.put("representation", "plain");
        return JsonUtils.getElementJson("plain", plain);
    }

    /**
     * Make the page with this title the home page of the space.
     */
    @SuppressWarnings("unchecked")
    protected void setHome(RemoteSpace space, String home) throws ClientException, RemoteRestException {

        // The page is looked up by space key and title.
        RemotePage page = client.getPageHelper().getExistingPage(new ContentIdentifier(space.getKey(), home));
        JSONObject body = new JSONObject();
        body.put("homepage", JsonUtils.getElementJson("id", page.getIdString()));
        // The PUT body carries only the home page id.
        request(RequestType.PUT, "space/" + space.getKey(), null, body);
    }

    /**
     * Change the name, description or home page of a space; nulls keep the current values.
     */
    @SuppressWarnings("unchecked")
    public String updateSpace(String space, String name, String description, String home) throws ClientException, RemoteRestException {

        RemoteSpace remote = getRemoteSpace(space, true);
        JSONObject body = new JSONObject();
        body.put("key", remote.getKey());
        // Only null keeps the current value; an empty string is sent as given and replaces the
        // name or description.
        body.put("name", name != null ? name : remote.getName());
        body.put("description", getDescriptionJson(description != null ? description : remote.getDescription()));
        request(RequestType.PUT, "space/" + remote.getKey(), null, body);
        if (StringUtils.isNotBlank(home)) {
            setHome(remote, home);
        }
        return "Space " + remote.getKey() + " updated.";
    }

    /**
     * Remove a space and wait for the removal to finish.
     */
    public String removeSpace(String space, boolean doContinue) throws ClientException, RemoteRestException {

        // With doContinue, a missing space returns null and is reported as ignored; otherwise
        // getRemoteSpace throws.
        if (getRemoteSpace(space, !doContinue) == null) {
            return "Space " + space + " not found. Ignore.";
        }
        JSONObject task = request(RequestType.DELETE, "space/" + space, null, null);
        // The delete answer may name a task; when it does, the method waits for that task so the
        // removal is finished on return.
        String taskId = JsonUtils.getStringOrNull(task, "id");
        if (taskId != null) {
            client.getSystemHelper().waitForTask(taskId);
        }
        return "Space " + space + " removed.";
    }

    /**
     * Copy a space: make the new space, then copy its pages (with their tree), blogs and permissions as asked.
     */
    public String copySpace(String space, String newSpace, String name, String description, String home, CopyParameters cp)
            throws ClientException, RemoteRestException {

        RemoteSpace source = getRemoteSpace(space, true);
        ConfluenceClient target = client.getClientForTarget();
        // Without a new key, the copy keeps the source key, which works only when copying to
        // another server.
        String key = StringUtils.defaultIfBlank(newSpace, space);
        // Copying onto the same client with the same key (ignoring case) would target the source
        // itself, so it is refused.
        if (target == client && source.getKey().equalsIgnoreCase(key)) {
            throw new ClientException("Specified newSpace or targetServer that is different from the source value.");
        }
        // cp.replace() is passed as doContinue: with it, an existing target space is kept and the
        // copy proceeds into it; without it, addSpace throws.
        target.getSpaceHelper().addSpace(key, name != null ? name : source.getName(),
            description != null ? description : source.getDescription(), null, null, false, cp.replace());
        int pages = 0;
        PageHelper pageHelper = client.getPageHelper();
        // The target's home page id is read after creation so the source home page can be copied
        // onto it.
        Long newHomeId = target.getSpaceHelper().getRemoteSpace(key, true).getHomePageId();
        for (RemotePage page : pageHelper.getSortedPageList(null, new ContentIdentifier(space, null), null, null, 1, Integer.MAX_VALUE, null, null)) {
            // Only top-level pages start a copy, and each one is counted as one page tree.
            if (page.getParentId() == null) {
                // The source's home page goes onto the new space's own home page, its children under it.
                boolean onHome = newHomeId != null && page.getId().equals(source.getHomePageId());
                RemotePage newHome = onHome ? target.getPageHelper().getExistingPage(new ContentIdentifier(newHomeId)) : null;
                if (onHome) {
                    // The source home content, after find-and-replace, is stored onto the target's
                    // existing home page, and its extras are copied to the stored page.
                    pageHelper.copyExtras(page, target.getPageHelper().storePage(newHome, new ContentIdentifier(key, newHome.getTitle(), newHomeId),
                        null, client.findReplace(page.getContent()), true, false, false), cp);
                }
                // copyPage runs for every top-level page; for the home page it targets the new
                // home's title and passes false as its last flag.
                pageHelper.copyPage(null, page, new ContentIdentifier(key, onHome ? newHome.getTitle() : page.getTitle()), null, "", true, true,
                    !onHome, cp);
                pages++;
            }
        }
        int blogs = 0;
        // Blogs are copied only when asked, each keyed by its title and posting date.
        if (cp.copyBlogs()) {
            for (RemoteBlog blog : client.getBlogHelper().getSortedBlogList(space, null, 1, Integer.MAX_VALUE, null, null)) {
                client.getBlogHelper().copyBlog(blog, new ContentIdentifier(key, blog.getTitle(), null, blog.getPostingDate(),
                    RemoteBlog.ContentType.BLOGPOST), "", cp);
                blogs++;
            }
        }
        if (cp.copyPermissions()) {
            client.getPermissionHelper().copyPermissions(target, new ContentIdentifier(space, null), new ContentIdentifier(key, null), true);
        }
        if (StringUtils.isNotBlank(home)) {
            // The requested home page is set last, after the pages exist, using a freshly read
            // target space.
            target.getSpaceHelper().setHome(target.getSpaceHelper().getRemoteSpace(key, true), home);
        }
        // The counts are top-level page trees and blog posts, not every copied page.
        return client.addTargetMessageFragment("Space " + space + " copied to " + key + " with " + pages + " top level page trees and " +
            blogs + " blogs.");
    }
}
