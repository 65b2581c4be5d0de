package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.bamboo.cli.objects.RemotePlan;
import com.galdalin.bamboo.cli.objects.RemoteRepository;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Linked (global) and plan repositories: listed through REST ({id, name, pluginKey}), read
 * and changed through the repository UI forms, whose fields are the repository's fields.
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

    /**
     * The repositories of a plan, or the linked repositories when the plan is blank, whose name
     * matches; each carries its plugin key as the repositoryPluginKey field.
     */
    protected List<RemoteRepository> getListInternal(String plan, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        RemotePlan remotePlan = StringUtils.isBlank(plan) ? null : client.getPlanHelper().getRemotePlan(plan);
        List<RemoteRepository> list = new ArrayList<>();
        for (JsonEntry entry : getJsonList("repository", remotePlan == null ? "/repository" : "/plan/" + CliUtils.encode(plan) + "/repository",
                null, limit, pattern)) {
            RemoteRepository repository = new RemoteRepository(remotePlan, entry.getId(), entry.getName());
            Map<String, String> fields = new HashMap<>();
            fields.put("repositoryPluginKey", entry.get("pluginKey"));
            repository.setFields(fields);
            list.add(repository);
        }
        return list;
    }

    /**
     * A repository by name or id, of a plan or linked, or null when missing and not required.
     */
    public RemoteRepository getRemoteRepository(String repository, String plan, boolean throwIfMissing) throws ClientException, RemoteRestException {
        RemoteRepository found = RemoteRepository.findByNameOrIdIgnoreCase(repository, getListInternal(plan, Integer.MAX_VALUE, null));
        if (found == null && throwIfMissing) {
            throw new ClientException("Repository " + CliUtils.quoteString(repository) + " not found" + (StringUtils.isBlank(plan) ? "."
                    : " in plan " + plan + "."));
        }
        return found;
    }

    /**
     * List the repositories.
     */
    public String getRepositoryList(String plan, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteRepository> list = getListInternal(plan, limit, pattern);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            RemoteRepository.appendCsvHeader(builder);
            builder.append('\n');
        }
        for (RemoteRepository repository : list) {
            repository.appendCsv(builder);
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " repositories in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each entry of the repository list.
     */
    public String runFromRepositoryList(String plan, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        return new RunTrackingHelper(client, true).run(getListInternal(plan, limit, pattern));
    }

    /**
     * Parameters naming a repository (and its plan) for the UI actions.
     */
    protected Map<String, String> parameters(RemoteRepository repository) {
        Map<String, String> parameters = new HashMap<>();
        if (repository.isPlanRepository()) {
            parameters.put("planKey", repository.getPlan().getKey());
        }
        parameters.put("repositoryId", repository.getIdString());
        parameters.put("bamboo.successReturnMode", "json");
        return parameters;
    }

    /**
     * The action of a repository page: a plan's (/chain/admin/config/) or a linked one's (/admin/).
     */
    protected String action(boolean plan, String name) {
        return (plan ? "/chain/admin/config/" : "/admin/") + name + (plan ? "Repository" : "LinkedRepository") + ".action";
    }

    /**
     * A repository with the fields of its edit form.
     */
    protected RemoteRepository getWithFields(String repository, Long id, String plan) throws ClientException, RemoteRestException {
        RemoteRepository found = getRemoteRepository(id == null ? repository : id.toString(), plan, true);
        found.setFields(getFormFields(action(found.isPlanRepository(), "edit"), parameters(found)));
        return found;
    }

    /**
     * Add a repository (of the plugin key or alias repositoryKey) or update one, from its fields,
     * the name and shared credentials (name or id) and the field parameters. An existing
     * repository is updated on add with replace, or kept with continue.
     */
    public String addOrUpdateRepository(String repository, String name, Long id, String plan, String repositoryKey, String credentials,
            boolean add, boolean replace, boolean doContinue) throws ClientException, RemoteRestException {
        RemoteRepository existing = id == null ? getRemoteRepository(repository, plan, false) : null;
        if (add && existing != null && !replace) {
            if (doContinue) {
                return "Repository " + CliUtils.quoteString(repository) + " already exists. Ignore.";
            }
            throw new ClientException("Repository " + CliUtils.quoteString(repository) + " already exists. Use replace to replace it.");
        }
        boolean update = !add || existing != null;
        RemoteRepository target = update ? getWithFields(repository, id, plan) : null;
        Map<String, String> parameters = update ? target.getFields() : new HashMap<>();
        if (update) {
            parameters.putAll(parameters(target));
        } else {
            REPOSITORY_ALIAS alias = REPOSITORY_ALIAS.toRepositoryAlias(repositoryKey);
            if (StringUtils.isBlank(repositoryKey)) {
                throw new ClientException("A repositoryKey is required to add a repository.");
            }
            parameters.put("selectedRepository", alias == null ? repositoryKey : alias.key);
            if (StringUtils.isNotBlank(plan)) {
                parameters.put("planKey", plan);
            }
        }
        parameters.put("repositoryName", add || StringUtils.isBlank(name) ? (update ? target.getName() : repository) : name);
        if (StringUtils.isNotBlank(credentials)) {
            String credentialsId = client.getCredentialsHelper().getCredentialsInternal(credentials, true).getIdString();
            String prefix = parameters.containsKey("selectedRepository") && parameters.get("selectedRepository").endsWith("bbCloud")
                    ? "repository.bitbucket." : "repository.git.";
            parameters.put(prefix + "authenticationType", "PASSWORD");
            parameters.put(prefix + "passwordSharedCredentials", credentialsId);
        }
        parameters.putAll(client.convertFieldParameters(""));
        boolean planRepository = update ? target.isPlanRepository() : StringUtils.isNotBlank(plan);
        submit(action(planRepository, update ? "update" : "create"), parameters);
        String repositoryName = parameters.get("repositoryName");
        client.getReplaceMap().put("repository", repositoryName);
        return "Repository " + CliUtils.quoteString(repositoryName) + (update ? " updated." : " added.");
    }

    /**
     * Remove a repository; a missing one is ignored with continue.
     */
    public String removeRepository(String repository, Long id, String plan, boolean doContinue) throws ClientException, RemoteRestException {
        RemoteRepository found = getRemoteRepository(id == null ? repository : id.toString(), plan, !doContinue);
        if (found == null) {
            return "Repository " + CliUtils.quoteString(repository) + " not found. Ignore.";
        }
        submit(action(found.isPlanRepository(), "delete"), parameters(found));
        return "Repository " + CliUtils.quoteString(found.getName()) + " removed.";
    }

    /**
     * Get a repository with its fields.
     */
    public String getRepository(String repository, String plan) throws ClientException, RemoteRestException {
        RemoteRepository found = getWithFields(repository, null, plan);
        found.setReplacementVariables(client.getReplaceMap());
        StringBuilder builder = new StringBuilder();
        found.appendFormattedOutput(builder);
        return client.standardFinishNew("Repository " + CliUtils.quoteString(found.getName()) + " found.", builder);
    }

    /**
     * Move a plan repository after another, or first when after is blank.
     */
    public String orderRepository(String repository, String plan, String after) throws ClientException, RemoteRestException {
        RemoteRepository found = getRemoteRepository(repository, plan, true);
        Map<String, String> parameters = parameters(found);
        parameters.put("planKey", plan);
        parameters.put("previousRepositoryId", StringUtils.isBlank(after) ? "-1" : getRemoteRepository(after, plan, true).getIdString());
        submit("/chain/admin/config/moveRepository.action", parameters);
        return "Repository " + CliUtils.quoteString(found.getName()) + " moved" + (StringUtils.isBlank(after) ? " to the top." : " after "
                + CliUtils.quoteString(after) + ".");
    }

    /**
     * Test the connection of a repository with its current fields.
     */
    public String testRepository(String repository, String plan) throws ClientException, RemoteRestException {
        RemoteRepository found = getWithFields(repository, null, plan);
        Map<String, String> parameters = found.getFields();
        parameters.putAll(parameters(found));
        submit(found.isPlanRepository() ? "/chain/admin/config/testRepositoryConnection.action" : "/admin/testLinkedRepositoryConnection.action",
                parameters);
        return "Connection to repository " + CliUtils.quoteString(found.getName()) + " succeeded.";
    }
}
