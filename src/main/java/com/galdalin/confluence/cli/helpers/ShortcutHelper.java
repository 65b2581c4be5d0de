/*
 * Manages the sidebar links (shortcuts) of a space through the /rest/ia REST API, version 1.0,
 * with every call going through linkRequest. getShortcuts reads all links of a space, hidden ones
 * included, and keeps those of one category: main links carry a non-blank resourceId, and all
 * others count as quick links. Listing, running and findShortcut build on that read. Removing,
 * showing, hiding and moving first locate the link with findShortcut, which reads both categories
 * from the server again on every call. addShortcut publishes the id of the new link as the
 * shortcutId replacement variable.
 */
package com.galdalin.confluence.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.Constants;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.Options;
import com.galdalin.confluence.cli.objects.ContentIdentifier;
import com.galdalin.confluence.cli.objects.RemoteContent;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * Space shortcuts: the links of the space sidebar, main (pinned content) or quick links.
 */
public class ShortcutHelper extends ConfluenceHelper {

    /**
     * Helper for the client.
     */
    public ShortcutHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * The category of the options: main, or else quick.
     */
    public String getCategoryFromParameters() {

        // Main wins whenever its option is present; no option, or only the quick option, gives
        // quick.
        return client.hasOption(Options.MAIN) ? Options.MAIN : Options.QUICK;
    }

    /**
     * Make a sidebar link request and give its answer.
     */
    protected Object linkRequest(RequestType type, String api, JSONAware body) throws ClientException, RemoteRestException {

        // Each call builds its own helper rooted at /rest/ia, so the request type and post data
        // set below apply to this request alone.
        DefaultRequestHelper helper = new DefaultRequestHelper(client, "/rest/ia");
        helper.setRequestType(type);
        // GET and DELETE callers pass null, and no post data is set for them.
        if (body != null) {
            helper.setPostData(body.toJSONString());
        }
        helper.makeStandardRequest(api, "1.0");
        // The answer may be an object (a created link) or an array (a link listing), and callers
        // test which one with instanceof.
        return JsonUtils.getJsonObjectOrJsonArray(helper.getResponseData());
    }

    /**
     * The links of a space in a category, filtered by title, as entities with id and name that set the variables shortcut,
     * shortcutId and shortcutUrl.
     */
    @SuppressWarnings("unchecked")
    protected List<JsonIdNameEntity> getShortcuts(String space, String category, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {

        List<JsonIdNameEntity> list = new ArrayList<>();
        // includeHidden=true puts hidden links in the result, so they can be listed with their
        // Hidden value and found again to be shown.
        Object links = linkRequest(RequestType.GET, "link?spaceKey=" + CliUtils.encode(space) + "&includeHidden=true", null);
        // Any answer that is not an array is treated as no links, and the method returns an empty
        // list.
        for (Object entry : links instanceof JSONArray ? (JSONArray) links : new JSONArray()) {
            JSONObject json = (JSONObject) entry;
            // The category is judged from the link itself: a non-blank resourceId means main, and
            // anything else means quick.
            boolean main = StringUtils.isNotBlank(JsonUtils.getStringOrNull(json, "resourceId"));
            // The title is also stored under name, so the entity built from this JSON carries the
            // link title as its name.
            json.put("name", JsonUtils.getString(json, "title"));
            // Any category string other than main selects quick links. The limit counts only
            // accepted links, so a limit of 2 with 5 matching links keeps the first 2 in server
            // order.
            if (main == Options.MAIN.equals(category) && list.size() < limit && matches(JsonUtils.getString(json, "title"), pattern, null)) {
                list.add(new JsonIdNameEntity(json) {
                    @Override
                    public void setReplacementVariables(Map<String, String> replaceMap) {

                        // These variables are set per shortcut, for example when the run action
                        // processes each entry of the list.
                        replaceMap.put("shortcut", getName());
                        replaceMap.put("shortcutId", getIdString());
                        replaceMap.put("shortcutUrl", JsonUtils.getString(getJson(), "url"));
                    }
                });
            }
        }
        return list;
    }

    /**
     * CSV list of the shortcuts of a space.
     */
    public String getShortcutList(String space, String category, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        List<JsonIdNameEntity> list = getShortcuts(space, category, limit, pattern);
        StringBuilder sb = new StringBuilder();
        // The header is left out when output is appended to an existing file, so it appears only
        // once.
        if (!client.isExistingFileWithAppend()) {
            // The five columns match the five values of each row; the last value has no trailing
            // comma.
            sb.append("\"Id\",\"Name\",\"Url\",\"Position\",\"Hidden\"\n");
        }
        for (JsonIdNameEntity link : list) {
            CliUtils.appendDoubleQuoteStringWithComma(sb, link.getIdString());
            CliUtils.appendDoubleQuoteStringWithComma(sb, link.getName());
            CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(link.getJson(), "url"));
            CliUtils.appendDoubleQuoteStringWithComma(sb, JsonUtils.getString(link.getJson(), "position"));
            CliUtils.appendDoubleQuoteString(sb, JsonUtils.getString(link.getJson(), "hidden"));
            sb.append('\n');
        }
        return client.standardFinishNew(list.size() + " shortcuts in list for space " + space, list.size() > 0, sb);
    }

    /**
     * Run the action of the run parameters for each shortcut.
     */
    public String runFromShortcutList(String space, String category, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        // The run action works on exactly the entries the CSV listing would show for the same
        // arguments.
        return new RunTrackingHelper(client, true).run(getShortcuts(space, category, limit, pattern));
    }

    /**
     * Add a quick link to a URL, or a main link to the page or blog post of the identifier.
     */
    @SuppressWarnings("unchecked")
    public String addShortcut(ContentIdentifier cid, String name, String url) throws ClientException, RemoteRestException {

        JSONObject body = new JSONObject();
        body.put("spaceKey", cid.getSpace());
        // A page or blog post gives a main link: its content is fetched for the id, the type and
        // the fallback title. Otherwise a quick link is made from name and url, and name is used
        // as given, with no default.
        if (cid.representsPage()) {
            RemoteContent content = client.getContentHelper().getContent(cid, null, null, true, true);
            body.put("resourceId", content.getIdString());
            body.put("resourceType", content.isBlog() ? "blogpost" : "page");
            body.put("title", StringUtils.defaultIfBlank(name, content.getTitle()));
        }
        else {
            body.put("customTitle", name);
            body.put("title", name);
            body.put("url", url);
        }
        Object link = linkRequest(RequestType.POST, "link", body);
        // When the answer is not an object, the id is empty; the message and the variable still
        // get that empty id.
        String id = link instanceof JSONObject ? JsonUtils.getString((JSONObject) link, "id") : "";
        client.getReplaceMap().put("shortcutId", id);
        return "Shortcut " + CliUtils.quoteString(JsonUtils.getString(body, "title")) + " added to space " + cid.getSpace() + " with id " + id + ".";
    }

    /**
     * The shortcut of a space with this id or name, in any category; null (or an error) when there is none.
     */
    protected JsonIdNameEntity findShortcut(String space, String name, Long id, boolean doContinue) throws ClientException, RemoteRestException {

        // Integer.MAX_VALUE and a null pattern make the search cover every link. Main links come
        // first, so a name found in both categories resolves to the main link.
        List<JsonIdNameEntity> all = getShortcuts(space, Options.MAIN, Integer.MAX_VALUE, null);
        all.addAll(getShortcuts(space, Options.QUICK, Integer.MAX_VALUE, null));
        for (JsonIdNameEntity link : all) {
            // A given id takes precedence and the name is then ignored. Names are compared without
            // regard to case, and the first match wins.
            if (id != null ? id.equals(link.getId()) : link.getName().equalsIgnoreCase(name)) {
                return link;
            }
        }
        // With doContinue, callers get null and report "not found. Ignore." instead of failing.
        if (!doContinue) {
            throw new ClientException("Shortcut " + (id != null ? id : CliUtils.quoteString(name)) + " not found in space " + space + ".");
        }
        return null;
    }

    /**
     * Remove a shortcut.
     */
    public String removeShortcut(String space, String name, Long id, boolean doContinue) throws ClientException, RemoteRestException {

        JsonIdNameEntity link = findShortcut(space, name, id, doContinue);
        if (link == null) {
            return "Shortcut " + (id != null ? id : CliUtils.quoteString(name)) + " not found. Ignore.";
        }
        linkRequest(RequestType.DELETE, "link/" + link.getIdString(), null);
        return "Shortcut " + CliUtils.quoteString(link.getName()) + " removed from space " + space + ".";
    }

    /**
     * Show or hide a shortcut.
     */
    @SuppressWarnings("unchecked")
    public String showHideShortcut(String space, String name, Long id, boolean doContinue, boolean show) throws ClientException, RemoteRestException {

        JsonIdNameEntity link = findShortcut(space, name, id, doContinue);
        if (link == null) {
            return "Shortcut " + (id != null ? id : CliUtils.quoteString(name)) + " not found. Ignore.";
        }
        JSONObject body = new JSONObject();
        body.put("id", link.getIdString());
        // Posts to link/{id}/show or link/{id}/hide, sending the id in the body as well.
        linkRequest(RequestType.POST, "link/" + link.getIdString() + (show ? "/show" : "/hide"), body);
        return "Shortcut " + CliUtils.quoteString(link.getName()) + (show ? " shown." : " hidden.");
    }

    /**
     * Move a shortcut after the shortcut named by position, or first (@first) or last (@last, the default).
     */
    @SuppressWarnings("unchecked")
    public String moveShortcut(String space, String name, String position, boolean doContinue) throws ClientException, RemoteRestException {

        JsonIdNameEntity link = findShortcut(space, name, null, doContinue);
        if (link == null) {
            return "Shortcut " + CliUtils.quoteString(name) + " not found. Ignore.";
        }
        // The siblings are the links of the moved link's own category, decided by resourceId as in
        // getShortcuts.
        List<JsonIdNameEntity> siblings = getShortcuts(space, StringUtils.isNotBlank(JsonUtils.getStringOrNull(link.getJson(), "resourceId")) ?
            Options.MAIN : Options.QUICK, Integer.MAX_VALUE, null);
        // The moved link is dropped from its siblings so that "last" means another link. For
        // example, moving A among A, B, C to last leaves siblings B, C, and A goes after C.
        siblings.removeIf(entry -> entry.getIdString().equals(link.getIdString()));
        // @first, or a category with no other links, gives null, which means first. A blank
        // position or @last gives the last sibling. Any other position is looked up by name with
        // doContinue false, so an unknown name throws, and that lookup searches both categories.
        JsonIdNameEntity after = Constants.REFERENCE_FIRST.equalsIgnoreCase(position) || siblings.isEmpty() ? null :
            StringUtils.isBlank(position) || Constants.REFERENCE_LAST.equalsIgnoreCase(position) ? siblings.get(siblings.size() - 1) :
            findShortcut(space, position, null, false);
        JSONObject body = new JSONObject();
        body.put("spaceKey", space);
        body.put("id", link.getIdString());
        // Leaving out the after key is what asks the server to place the link first.
        if (after != null) {
            body.put("after", after.getIdString());
        }
        linkRequest(RequestType.POST, "link/move", body);
        return "Shortcut " + CliUtils.quoteString(link.getName()) + " moved" + (after == null ? " to first." : " after " +
            CliUtils.quoteString(after.getName()) + ".");
    }
}
