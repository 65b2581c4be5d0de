/*
 * Adds, removes, copies and lists the labels of Confluence content through the REST label
 * endpoints of a content id. getLabelTarget resolves the content, or an attachment of it, before
 * add and remove act on that id. copyLabelsInternal reads the source labels here and adds them
 * through the target client's helper. getLabelList gathers names from a JSON-RPC call or from each
 * content's labels into a name-sorted map, then writes a filtered CSV.
 */
package com.galdalin.confluence.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.IdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.objects.ContentIdentifier;
import com.galdalin.confluence.cli.objects.RemoteContent;
import com.galdalin.confluence.cli.objects.RemoteLabel;
import com.galdalin.confluence.cli.objects.RemoteLabelRpc;
import com.galdalin.confluence.cli.requesthelpers.RpcRequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Labels of content: add, remove, copy and list.
 */
public class LabelHelper extends ConfluenceHelper {

    /**
     * Helper for the client.
     */
    public LabelHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * The content of the identifier, or the named attachment of it.
     */
    protected RemoteContent getLabelTarget(ContentIdentifier cid, String name) throws ClientException, RemoteRestException {

        RemoteContent content = client.getContentHelper().getContent(cid, cid.getType(), null, true, true);
        // A blank name yields the content itself; any other name yields that attachment of the
        // content, so the labels land on the attachment's id instead.
        return StringUtils.isBlank(name) ? content : client.getAttachmentHelper().getAttachment(content.getId(), name, true);
    }

    /**
     * Add labels to content (or an attachment of it).
     */
    public String addLabels(ContentIdentifier cid, List<String> labels, String name) throws ClientException, RemoteRestException {

        RemoteContent content = getLabelTarget(cid, name);
        int count = addLabelsInternal(content, labels);
        return count + " labels added to " + CliUtils.quoteString(content.getTitle()) + ".";
    }

    /**
     * Add labels to content and give how many were added.
     */
    @SuppressWarnings("unchecked")
    public int addLabelsInternal(RemoteContent content, List<String> labels) throws ClientException, RemoteRestException {

        // Every label is sent with the global prefix, and all of them go in one array, so a single
        // POST adds the whole list.
        JSONArray array = new JSONArray();
        for (String label : labels) {
            JSONObject json = new JSONObject();
            json.put("prefix", "global");
            json.put("name", label);
            array.add(json);
        }
        // An empty list sends no request and returns 0.
        if (!array.isEmpty()) {
            request(RequestType.POST, "content/" + content.getId() + "/label", null, array);
        }
        // The count is the number of entries sent, not a server result, so ["a","a"] reports 2.
        return array.size();
    }

    /**
     * Remove labels from content (or an attachment of it).
     */
    public String removeLabels(ContentIdentifier cid, List<String> labels, String name) throws ClientException, RemoteRestException {

        RemoteContent content = getLabelTarget(cid, name);
        for (String label : labels) {
            // Each label takes its own DELETE, with the name encoded into the path; the message
            // reports labels.size() whatever the server did with each one.
            request(RequestType.DELETE, "content/" + content.getId() + "/label/" + CliUtils.encode(label), null, null);
        }
        return labels.size() + " labels removed from " + CliUtils.quoteString(content.getTitle()) + ".";
    }

    /**
     * Copy the labels of content to other content, possibly on the target server.
     */
    public String copyLabels(RemoteContent from, RemoteContent to) throws ClientException, RemoteRestException {

        return client.addTargetMessageFragment(copyLabelsInternal(from, to) + " labels copied from " + CliUtils.quoteString(from.getTitle()) +
            " to " + CliUtils.quoteString(to.getTitle()) + ".");
    }

    /**
     * Copy the labels of content to other content and give the count.
     */
    public Integer copyLabelsInternal(RemoteContent from, RemoteContent to) throws ClientException, RemoteRestException {

        List<String> names = new ArrayList<>();
        for (RemoteLabel label : getContentLabels(from)) {
            names.add(label.getName());
        }
        // The source labels are read through this client, but they are added through the target
        // client's helper, so the copy can go to another server. A source with no labels returns 0
        // and sends nothing.
        return client.getClientForTarget().getLabelHelper().addLabelsInternal(to, names);
    }

    /**
     * The labels of content.
     */
    protected List<RemoteLabel> getContentLabels(RemoteContent content) throws ClientException, RemoteRestException {

        List<RemoteLabel> list = new ArrayList<>();
        // Integer.MAX_VALUE lets getResults collect every label, not just the first batch.
        for (JSONObject json : getResults("content/" + content.getId() + "/label", params(), Integer.MAX_VALUE)) {
            list.add(new RemoteLabel(json));
        }
        return list;
    }

    /**
     * CSV list of labels: of the content a CQL query finds, of one piece of content, or the recently used or most
     * popular labels of a server; the labels parameter keeps only the names it lists.
     */
    public String getLabelList(String cql, ContentIdentifier cid, String labels, boolean recentlyUsed, boolean mostPopular,
            int outputFormat, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        // The filter is lowercased and split on runs of commas and spaces, so "Foo, bar baz" gives
        // [foo, bar, baz]; names are compared against these entries exactly as the server returns
        // them.
        List<String> only = StringUtils.isBlank(labels) ? null : List.of(labels.toLowerCase().split("[, ]+"));
        // The TreeMap keeps names in sorted order and one id per name; a name seen again on later
        // content overwrites the id stored before.
        TreeMap<String, String> names = new TreeMap<>();
        if (recentlyUsed || mostPopular) {
            RpcRequestHelper rpc = client.getRpcRequestHelper();
            // When both flags are set, the recently used call wins; limit is passed to the server
            // call as well.
            Object result = rpc.rpcCall(recentlyUsed ? "/getRecentlyUsedLabels" : "/getMostPopularLabels", RpcRequestHelper.params(limit));
            // A result that isn't a JSON array is treated as empty.
            for (Object json : result instanceof JSONArray ? (JSONArray) result : new JSONArray()) {
                String name = new RemoteLabelRpc((JSONObject) json).getName();
                names.put(name, JsonUtils.getString((JSONObject) json, "id"));
            }
        }
        else {
            // A non-blank CQL query takes precedence over the content identifier.
            List<RemoteContent> contents = StringUtils.isNotBlank(cql) ?
                client.getContentHelper().getContentList(cql, null, outputFormat, Integer.MAX_VALUE, null, null) :
                List.of(client.getContentHelper().getContent(cid, cid.getType(), null, true, true));
            for (RemoteContent content : contents) {
                for (RemoteLabel label : getContentLabels(content)) {
                    names.put(label.getName(), label.getIdString());
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        // The header is skipped when output is appended to an existing file, so it appears only
        // once.
        if (!client.isExistingFileWithAppend()) {
            IdNameEntity.appendCsvHeader(sb);
            sb.append('\n');
        }
        int count = 0;
        for (String name : names.keySet()) {
            // The limit counts only the rows written after filtering: with limit 2 and sorted
            // matching names a, b, c, only a and b are output.
            if (count < limit && (only == null || only.contains(name)) && matches(name, pattern, null)) {
                CliUtils.appendDoubleQuoteStringWithComma(sb, names.get(name));
                CliUtils.appendDoubleQuoteString(sb, name);
                sb.append('\n');
                count++;
            }
        }
        // A count of 0 is passed on as false, marking the list as empty.
        return client.standardFinishNew(count + " labels in list", count > 0, sb);
    }
}
