package com.galdalin.tempo.cli.objects;

import com.galdalin.common.cli.entities.AbstractJsonEntity;
import com.galdalin.common.cli.entities.JsonStringIdEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * An object of the Tempo API (account, account link, category, customer, team, member, role, program, permission
 * role, work attribute or worklog). Its kind gives its collection path, id field and output columns.
 */
public class RemoteTempoObject extends JsonStringIdEntity {

    /**
     * Kinds: the singular name (also the replacement variable), the collection path, the id field and the output
     * columns as label and JSON path.
     */
    public enum Kind {
        ACCOUNT("account", "accounts", "id", "Id:id", "Key:key", "Name:name", "Status:status", "Global:global", "Lead:lead.accountId",
                "Category:category.key", "Customer:customer.key"),
        ACCOUNT_LINK("accountLink", "account-links", "id", "Id:id", "Scope type:scope.type", "Scope:scope.id", "Account:account.key", "Default:default"),
        CATEGORY("category", "account-categories", "id", "Id:id", "Key:key", "Name:name", "Type:type.name"),
        CUSTOMER("customer", "customers", "id", "Id:id", "Key:key", "Name:name"),
        TEAM("team", "teams", "id", "Id:id", "Name:name", "Summary:summary", "Lead:lead.accountId", "Program:program.name"),
        MEMBER("member", "team-memberships", "member.accountId", "Account id:member.accountId", "Name:member.displayName",
                "Membership id:memberships.active.id", "Role:memberships.active.role.name", "Availability:memberships.active.commitmentPercent",
                "From:memberships.active.from", "To:memberships.active.to"),
        ROLE("role", "roles", "id", "Id:id", "Name:name", "Default:default"),
        PROGRAM("program", "programs", "id", "Id:id", "Name:name", "Manager:manager.accountId"),
        PERMISSION_ROLE("permission", "permission-roles", "id", "Id:id", "Name:name", "Access type:accessType", "Editable:editable"),
        WORK_ATTRIBUTE("workAttribute", "work-attributes", "key", "Key:key", "Name:name", "Type:type", "Required:required"),
        WORKLOG("worklog", "worklogs", "tempoWorklogId", "Id:tempoWorklogId", "Issue:issue.key", "Date:startDate", "Start time:startTime",
                "Time spent seconds:timeSpentSeconds", "Billable seconds:billableSeconds", "Author:author.accountId", "Description:description");

        public final String name;
        public final String path;
        public final String idField;
        final String[] columns;

        Kind(String name, String path, String idField, String... columns) {

            this.name = name;
            this.path = path;
            this.idField = idField;
            this.columns = columns;
        }

        /**
         * The plural of the name for messages, like "accounts".
         */
        public String plural() {

            return StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(name.endsWith("y") ? name.substring(0, name.length() - 1) + "ie" : name), ' ').toLowerCase() + "s";
        }
    }

    protected final Kind kind;

    /**
     * Constructor from the object's JSON.
     */
    public RemoteTempoObject(Kind kind, JSONObject json) {

        super(json, (String) AbstractJsonEntity.getValueOrNullFromPath(json, kind.idField));
        this.kind = kind;
    }

    public Kind getKind() { return kind; }
    public String getKey() { return JsonUtils.getString(json, "key"); }
    public String getName() { return JsonUtils.getString(json, "name"); }

    /**
     * The value of a JSON path, "" when absent.
     */
    public String getValue(String path) {

        Object value = AbstractJsonEntity.getValueOrNullFromPath(json, path);
        return value == null ? "" : value.toString();
    }

    /**
     * Sets the kind's variable to the key, else the name, else the id, and kind + "Id" to the id.
     */
    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        replaceMap.put(kind.name, StringUtils.firstNonBlank(getKey(), getName(), getId()));
        replaceMap.put(kind.name + "Id", getId());
    }

    /**
     * Appends the CSV header of a kind that matches appendCsv.
     */
    public static void appendCsvHeader(StringBuilder builder, Kind kind) {

        for (int i = 0; i < kind.columns.length; i++) {
            builder.append(i == 0 ? "" : ",").append(CliUtils.doubleQuoteString(StringUtils.substringBefore(kind.columns[i], ":")));
        }
    }

    /**
     * Appends the CSV values.
     */
    @Override
    public void appendCsv(StringBuilder builder) {

        for (int i = 0; i < kind.columns.length; i++) {
            builder.append(i == 0 ? "" : ",").append(CliUtils.doubleQuoteString(getValue(StringUtils.substringAfter(kind.columns[i], ":"))));
        }
    }

    /**
     * Appends the details as label and value lines.
     */
    @Override
    public void appendFormattedOutput(StringBuilder builder) {

        for (String column : kind.columns) {
            PrettyUtils.appendLine(builder, StringUtils.substringBefore(column, ":"), getValue(StringUtils.substringAfter(column, ":")));
        }
    }
}
