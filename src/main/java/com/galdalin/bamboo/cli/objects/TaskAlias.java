/*
 * Maps short alias names to full Bamboo task plugin keys, so tasks can be named either way.
 * getAliasFromKey needs the exact key, while getAliasFromAliasOrKey accepts an alias or a key in
 * any case. Both scan the values in declaration order and return the first match, so the order of
 * constants decides which alias wins for a shared key. getNameList supplies the sorted alias names
 * for display.
 */
package com.galdalin.bamboo.cli.objects;

import com.galdalin.common.cli.utils.CliUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum TaskAlias {

    // Bamboo Core Tasks
    ANT("com.atlassian.bamboo.plugins.ant:task.builder.ant"),
    ARTIFACT_DOWNLOAD("com.atlassian.bamboo.plugins.bamboo-artifact-downloader-plugin:artifactdownloadertask"),
    COMMAND("com.atlassian.bamboo.plugins.scripttask:task.builder.command"),             // aka Custom Command
    CHECKOUT("com.atlassian.bamboo.plugins.vcs:task.vcs.checkout"),
    CLEAN("com.atlassian.bamboo.plugins.bamboo-artifact-downloader-plugin:cleanWorkingDirectoryTask"),          // aka Clean Working Directory
    INJECT_VARIABLES("com.atlassian.bamboo.plugins.bamboo-variable-inject-plugin:inject"),     // aka Inject Variables
    JUNIT_PARSER("com.atlassian.bamboo.plugins.testresultparser:task.testresultparser.junit"),
    MAVEN2("com.atlassian.bamboo.plugins.maven:task.builder.mvn2"),                                // aka Maven 2
    MAVEN3("com.atlassian.bamboo.plugins.maven:task.builder.mvn3"),                                // aka Maven 3
    SCP("com.atlassian.bamboo.plugins.bamboo-scp-plugin:scptask"),
    SSH("com.atlassian.bamboo.plugins.bamboo-scp-plugin:sshtask"),
    SCRIPT("com.atlassian.bamboo.plugins.scripttask:task.builder.script"),

    // ACLI tasks we support
    CLI_BAMBOO("org.swift.bamboo.acli:bamboo"),
    CLI_CONFLUENCE("org.swift.bamboo.acli:confluence"),
    CLI_SLACK("com.galdalin.bamboo.acli:slack"),
    CLI_JIRA("org.swift.bamboo.acli:jira"),
    CLI_BITBUCKET("org.swift.bamboo.acli:bitbucket"),
    CLI_UPM("org.swift.bamboo.acli:upm"),
    CLI_SERVICE_DESK("org.swift.bamboo.acli:servicedesk"),
    /**
     * Because CLI_SERVICE_DESK is declared first, both lookups given this key return
     * CLI_SERVICE_DESK. CLI_JSM is reachable only by its alias name.
     */
    CLI_JSM("org.swift.bamboo.acli:servicedesk"),            // same key as CLI_SERVICE_DESK

    // Groovy tasks
    GANT("org.swift.bamboo.groovy:gant"),
    GINT("org.swift.bamboo.groovy:gint"),
    GRADLE("org.swift.bamboo.groovy:gradle"),
    GRADLEW("org.swift.bamboo.groovy:gradlew"),
    GRADLEWRAPPER("org.swift.bamboo.groovy:gradlewrapper"),
    GROOVY("org.swift.bamboo.groovy:groovy"),

    // Variable Replace
    VARIABLE_REPLACE("org.swift.bamboo.groovy:variable.replace"),

    // SQL task
    SQL("com.galdalin.bamboo.sql:sql");

    TaskAlias(String key) {
        this.key = key;
    }

    /**
     * The key is set once per constant by the constructor and has no setter.
     */
    private String key;

    public String getKey() {
        return key;
    }

    /**
     * Return a sorted list of alias names.
     *
     * @return alias names in a list.
     */
    public static List<String> getNameList() {
        List<String> list = new ArrayList<>();

        for (TaskAlias taskEntry : TaskAlias.values()) {
            list.add(taskEntry.name());
        }
        // Sorting uses natural String order rather than declaration order. For example, CLEAN
        // comes before CLI_BAMBOO because 'E' sorts before 'I'.
        Collections.sort(list);
        return list;
    }

    public static String getNameListAsString() {
        return CliUtils.listToSeparatedString(TaskAlias.getNameList());
    }

    public static TaskAlias getAliasFromKey(final String key) {
        for (TaskAlias taskEntry : TaskAlias.values()) {
            // The match is exact and case-sensitive. Any key with no match, including null,
            // returns null.
            if (taskEntry.key.equals(key)) {
                return taskEntry;
            }
        }
        return null;
    }

    public static TaskAlias getAliasFromAliasOrKey(final String aliasOrKey) {
        for (TaskAlias taskEntry : TaskAlias.values()) {
            // The argument is compared case-insensitively against both the alias name and the key.
            // For example, "maven3" matches MAVEN3. An unmatched or null argument returns null.
            if (taskEntry.name().equalsIgnoreCase(aliasOrKey) || taskEntry.key.equalsIgnoreCase(aliasOrKey)) {
                return taskEntry;
            }
        }
        return null;
    }
}
