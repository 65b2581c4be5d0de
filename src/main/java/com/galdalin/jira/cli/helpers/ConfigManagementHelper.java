package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.RemoteConfigEntity;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Lists and deletes server configuration entities (field configurations, schemes and screens) through their
 * administration pages: each table row gives the id (from its links), name, description, whether it can be deleted
 * and the projects (and for issue type schemes the issue types) it relates to.
 */
public class ConfigManagementHelper extends RestHelper {
    private static final Pattern ID = Pattern.compile("[?&](?:id|schemeId)=(\\d+)");
    private static final Pattern PROJECT = Pattern.compile("(?:project-config|browse)/([A-Z][A-Z0-9_]*)");

    /**
     * The kinds of entity, with their list page, delete form and the id and confirm fields of that form.
     */
    public enum TYPE {
        FIELD_CONFIGURATION("ViewFieldLayouts.jspa", "DeleteFieldLayout.jspa", "id", "confirm"),
        FIELD_CONFIGURATION_SCHEME("ViewFieldLayoutSchemes.jspa", "DeleteFieldLayoutScheme.jspa", "id", "confirm"),
        ISSUE_SECURITY_SCHEME("ViewIssueSecuritySchemes.jspa", "DeleteIssueSecurityScheme.jspa", "schemeId", "confirmed"),
        ISSUE_TYPE_SCHEME("ManageIssueTypeSchemes!default.jspa", "DeleteOptionScheme.jspa", "schemeId", "confirm"),
        ISSUE_TYPE_SCREEN_SCHEME("ViewIssueTypeScreenSchemes.jspa", "DeleteIssueTypeScreenScheme.jspa", "id", "confirm"),
        NOTIFICATION_SCHEME("ViewNotificationSchemes.jspa", "DeleteNotificationScheme.jspa", "schemeId", "confirmed"),
        SCREEN("ViewFieldScreens.jspa", "DeleteFieldScreen.jspa", "id", "confirm"),
        WORKFLOW_SCHEME("ViewWorkflowSchemes.jspa", "DeleteWorkflowScheme.jspa", "schemeId", "confirmed");

        private final String listPage;
        private final String deleteForm;
        private final String idField;
        private final String confirmField;

        TYPE(String listPage, String deleteForm, String idField, String confirmField) {
            this.listPage = listPage;
            this.deleteForm = deleteForm;
            this.idField = idField;
            this.confirmField = confirmField;
        }
    }

    public ConfigManagementHelper(JiraClient client) {
        super(client);
    }

    /**
     * The entities of a kind whose names match the pattern, up to the limit, read from the list page.
     */
    public List<RemoteConfigEntity> getEntityList(TYPE type, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        client.doWebSudoLogin();
        DefaultRequestHelper helper = client.getPseudoRequestHelper();
        helper.makeRequest("/secure/admin/" + type.listPage);
        String error = CliUtils.getAuiErrorMessage(helper.getResponseData());
        if (error != null) {
            throw new Exceptions.RemoteRestException(error);
        }
        List<RemoteConfigEntity> list = new ArrayList<>();
        for (Element row : Jsoup.parse(helper.getResponseData()).select("table tbody tr")) {
            Matcher id = ID.matcher(row.html().replace("&amp;", "&"));
            Element nameCell = row.selectFirst("td");
            if (!id.find() || nameCell == null || list.size() >= limit) {
                continue;
            }
            Element strong = nameCell.selectFirst("strong, b, a");
            String name = (strong != null ? strong.text() : nameCell.ownText()).trim();
            Element description = nameCell.selectFirst(".description, .secondary-text");
            if (pattern != null && !pattern.matcher(name).matches()) {
                continue;
            }
            RemoteConfigEntity entity = new RemoteConfigEntity(Long.valueOf(id.group(1)), name, description == null ? "" : description.text().trim(),
                row.html().contains(type.deleteForm.replace(".jspa", "")));
            List<String> projects = type == TYPE.ISSUE_TYPE_SCHEME ? entity.getRelated2List() : entity.getRelatedList();
            for (Matcher project = PROJECT.matcher(row.html()); project.find(); ) {
                if (!projects.contains(project.group(1))) {
                    projects.add(project.group(1));
                }
            }
            if (type == TYPE.ISSUE_TYPE_SCHEME) {
                for (Element issueType : row.select("td:eq(1) li, td:eq(1) .issue-type-name")) {
                    entity.getRelatedList().add(issueType.text().trim());
                }
            }
            list.add(entity);
        }
        return list;
    }

    /**
     * The field configurations.
     */
    public List<RemoteConfigEntity> getFieldConfigurationList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return getEntityList(TYPE.FIELD_CONFIGURATION, limit, pattern);
    }

    /**
     * The field configuration schemes.
     */
    public List<RemoteConfigEntity> getFieldConfigurationSchemeList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return getEntityList(TYPE.FIELD_CONFIGURATION_SCHEME, limit, pattern);
    }

    /**
     * The issue type schemes (issue types in the related list, projects in the second).
     */
    public List<RemoteConfigEntity> getIssueTypeSchemeList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return getEntityList(TYPE.ISSUE_TYPE_SCHEME, limit, pattern);
    }

    /**
     * The issue type screen schemes.
     */
    public List<RemoteConfigEntity> getIssueTypeScreenSchemeList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return getEntityList(TYPE.ISSUE_TYPE_SCREEN_SCHEME, limit, pattern);
    }

    /**
     * The screens.
     */
    public List<RemoteConfigEntity> getScreenList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return getEntityList(TYPE.SCREEN, limit, pattern);
    }

    /**
     * The workflow schemes.
     */
    public List<RemoteConfigEntity> getWorkflowSchemeList(int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return getEntityList(TYPE.WORKFLOW_SCHEME, limit, pattern);
    }

    /**
     * Action: the entities of a kind as CSV with id, name, description and a column for each heading given.
     */
    public String getList(TYPE type, int limit, Pattern pattern, String relatedHeading, String related2Heading) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteConfigEntity> list = getEntityList(type, limit, pattern);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append("\"Id\",\"Name\",\"Description\"");
            for (String heading : new String[] {relatedHeading, related2Heading}) {
                if (heading != null) {
                    builder.append(',').append(CliUtils.doubleQuoteString(heading));
                }
            }
            builder.append('\n');
        }
        for (RemoteConfigEntity entity : list) {
            entity.appendCsv(builder);
            if (relatedHeading != null) {
                builder.append(',').append(CliUtils.doubleQuoteString(CliUtils.listToSeparatedString(entity.getRelatedList())));
            }
            if (related2Heading != null) {
                builder.append(',').append(CliUtils.doubleQuoteString(CliUtils.listToSeparatedString(entity.getRelated2List())));
            }
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " entries in list", list.size() > 0, builder);
    }

    /**
     * Action: run the action lines for each entity, with the variable and its id variable (for example scheme and
     * schemeId).
     */
    public String runFromList(TYPE type, int limit, Pattern pattern, String varName) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RestHelper.Entry> entries = new ArrayList<>();
        for (RemoteConfigEntity entity : getEntityList(type, limit, pattern)) {
            JSONObject json = new JSONObject();
            json.put("name", entity.getName());
            json.put("id", entity.getIdString());
            entries.add(new RestHelper.Entry(json, varName, "name", varName + "Id", "id"));
        }
        return new RunTrackingHelper(client, true).run(entries);
    }

    /**
     * Delete an entity through its delete form.
     *
     * @param verify First check that the list page shows the entity and offers to delete it; a missing one is then an
     *               error, or with continue an ignored request.
     */
    public String deleteEntity(TYPE type, Long id, boolean doContinue, boolean verify) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (verify) {
            RemoteConfigEntity entity = getEntityList(type, Integer.MAX_VALUE, null).stream().filter(entry -> entry.getId().equals(id)).findFirst().orElse(null);
            if (entity == null || Boolean.FALSE.equals(entity.isDeleteEnabled())) {
                return failOrIgnore("Entry " + id + (entity == null ? " not found." : " cannot be deleted."), doContinue);
            }
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put(type.idField, id.toString());
        parameters.put(type.confirmField, "true");
        parameters.put("Delete", "Delete");
        try {
            postForm("/secure/admin/" + type.deleteForm, parameters);
        } catch (Exceptions.RemoteRestException exception) {
            return failOrIgnore(CliUtils.exceptionMessage(exception), doContinue);
        }
        return "Entry " + id + " deleted.";
    }
}
