package com.galdalin.jira.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.fields.FieldMeta;
import com.galdalin.jira.cli.objects.CopyParameters;
import com.galdalin.jira.cli.objects.RemoteIssue;
import com.galdalin.jira.cli.objects.RemoteIssueLink;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * After issues are cloned, gives each clone the links of its original, pointing to the clone of the other end when
 * that was cloned too, and moves clones whose epic was cloned to the cloned epic (the parent field on Cloud, the Epic
 * Link field on server).
 */
public class CopyLinksHelper extends Helper {
    private static final String EPIC_LINK = "Epic Link";

    /**
     * Original key to clone key, in the order cloned.
     */
    protected final Map<String, String> keyMap = new LinkedHashMap<>();

    public CopyLinksHelper(JiraClient client) {
        super(client);
    }

    /**
     * Record a clone of an issue.
     */
    public void add(RemoteIssue original, RemoteIssue clone) {
        keyMap.put(original.getKey(), clone.getKey());
    }

    /**
     * Record the clones of subtasks (original key to clone key).
     */
    public void addSubtaskCloneMap(Map<String, String> subtaskCloneMap) {
        keyMap.putAll(subtaskCloneMap);
    }

    /**
     * Original key to clone key.
     */
    public Map<String, String> getKeyMap() {
        return keyMap;
    }

    /**
     * Give each clone the links of its original when the copy parameters ask for links. A link between two cloned
     * issues is made once, between the clones.
     */
    public void copyLinks() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (!new CopyParameters(client).copyLinks()) {
            return;
        }
        Set<String> done = new HashSet<>();
        for (Map.Entry<String, String> entry : keyMap.entrySet()) {
            for (RemoteIssueLink link : client.getLinkHelper().getIssueLinks(entry.getKey())) {
                String other = keyMap.getOrDefault(link.getToIssue(), link.getToIssue());
                boolean inward = "inward".equals(link.getDirection());
                String id = (inward ? other + ">" + entry.getValue() : entry.getValue() + ">" + other) + ":" + link.getTypeName();
                if (done.add(id)) {
                    try {
                        client.getLinkHelper().addLink(entry.getValue(), other, link.getTypeName(), inward, null);
                        client.logMessageVerbose(client.getText(I18n.completion_links_copied, link.getText(false)));
                    } catch (Exceptions.RemoteRestException exception) {
                        client.logMessage(client.getText(I18n.error_links_notCopied, link.getText(false), CliUtils.exceptionMessage(exception)));
                    }
                }
            }
        }
    }

    /**
     * Cloud: a clone whose original's parent was cloned gets the parent's clone as parent.
     */
    public void correctEpicLinksCloud() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        correctEpicLinks("parent", true);
    }

    /**
     * Server: a clone whose original's epic was cloned gets the epic's clone in its Epic Link field.
     */
    public void correctEpicLinks() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        FieldMeta epicLink = client.getFieldHelper().getFieldMeta(EPIC_LINK, true, false);
        if (epicLink != null) {
            correctEpicLinks(epicLink.getId(), false);
        }
    }

    /**
     * Point the field of each clone to the clone of the epic its original names.
     *
     * @param asObject Send the epic as an object with a key rather than as a key.
     */
    private void correctEpicLinks(String field, boolean asObject) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        for (Map.Entry<String, String> entry : keyMap.entrySet()) {
            RemoteIssue original = client.getIssueHelper().getRemoteIssueRestWithSpecificFields(entry.getKey(), field);
            String epic = asObject ? StringUtils.defaultString(original.getParentKey()) : original.getFields().getString(field);
            if (keyMap.containsKey(epic)) {
                JSONObject fields = new JSONObject();
                fields.put(field, asObject ? JsonUtils.getElementJson("key", keyMap.get(epic)) : keyMap.get(epic));
                try {
                    client.getIssueHelper().putIssue(entry.getValue(), fields, null, true);
                    client.logMessageVerbose(client.getText(I18n.completion_links_epicUpdated, entry.getValue()));
                } catch (Exceptions.RemoteRestException exception) {
                    client.logMessage(client.getText(I18n.error_links_epicFailedUpdate, entry.getValue(), CliUtils.exceptionMessage(exception)));
                }
            }
        }
    }
}
