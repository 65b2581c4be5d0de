package com.galdalin.common.cli;

/*
 * Maps each client family to the key of its documentation space, shown in the help for an action.
 */
public enum BanSpaceKey {
    cli("CLI"), csv("CSV"), system("SYSTEM"), web("WEB"), jira("JIRA"), agile("AGILE"), jsm("JSM"), tempo("TEMPO"),
    upm("UPM"), confluence("CONFLUENCE"), bamboo("BAMBOO"), bitbucket("BITBUCKET"), bitbucketcloud("BITBUCKETCLOUD"),
    monday("MONDAY"), slack("SLACK"), marketplace("MARKETPLACE"), keen("KEEN"), segment("SEGMENT"), trello("TRELLO");

    private final String key;

    BanSpaceKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Find the entry for a client name. Cloud and connect variants share the entry of their family, and an unknown or
     * null name gives the cli entry.
     * @param clientName the client name, for example jiracloud.
     * @return the entry, never null.
     */
    public static BanSpaceKey to(String clientName) {
        String name = clientName == null ? "" : clientName.toLowerCase();
        // bitbucketcloud is a family of its own, so the whole name is tried before the family name.
        for (String candidate : new String[] {name, name.replaceFirst("(connect|cloud)$", "")}) {
            for (BanSpaceKey value : values()) {
                if (value.name().equals(candidate)) {
                    return value;
                }
            }
        }
        return cli;
    }
}
