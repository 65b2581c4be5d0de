package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;

/**
 * Linked and plan repositories.
 */
public class RepositoryHelper extends Helper {

    /**
     * Repository kinds by the server's repository plugin key.
     */
    public enum REPOSITORY_ALIAS {
        GIT("com.atlassian.bamboo.plugins.atlassian-bamboo-plugin-git:gitv2"),
        BITBUCKET_CLOUD("com.atlassian.bamboo.plugins.atlassian-bamboo-plugin-bitbucket:bbCloud"),
        BITBUCKET_SERVER("com.atlassian.bamboo.plugins.stash.atlassian-bamboo-plugin-stash:stash-rep"),
        MERCURIAL("com.atlassian.bamboo.plugins.atlassian-bamboo-plugin-hg:hg");

        private final String key;

        REPOSITORY_ALIAS(String key) {
            this.key = key;
        }

        /**
         * The alias of a plugin key or alias name; null for blank or unknown values.
         */
        public static REPOSITORY_ALIAS toRepositoryAlias(String keyOrAlias) {
            for (REPOSITORY_ALIAS alias : values()) {
                if (alias.key.equals(keyOrAlias) || alias.name().equalsIgnoreCase(keyOrAlias)) {
                    return alias;
                }
            }
            return null;
        }
    }

    public RepositoryHelper(BambooClient client) {
        super(client);
    }
}
