/*
 * Creates, updates, deletes, looks up and lists repositories through the client's shared request
 * helper, returning a message or a finished result. Single lookups go through getRemoteRepository:
 * for "@all" it searches every project, and otherwise it resolves one project and calls
 * getRemoteRepositoryInternal. That method tries a direct request and falls back to
 * getRemoteRepositoryLookup, which pages the project's list and matches by id or name. Write calls
 * set the request type, and for POST or PUT the body, on the helper from client.getRequestHelper()
 * right before makeStandardRequest. They then read the response from that same helper.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.objects.RemoteProject;
import com.galdalin.bitbucket.cli.objects.RemoteRepository;
import com.galdalin.bitbucket.cli.requesthelpers.PagedRequestHandler;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.cli.cli.helpers.SelectHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.ExitResult;
import com.galdalin.common.cli.ExitResult2;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RepositoryHelper extends Helper {
    public RepositoryHelper(BitbucketClient bitbucketClient) {
        super(bitbucketClient);
    }

    /**
     * The project is resolved first, raising if it is missing, so its key builds the POST URL. The
     * response JSON becomes the RemoteRepository whose slug, id and URL fill the returned message.
     */
    public String createRepository(String projectKey, String repositoryName, String scm, boolean isPublic, boolean isForkable) throws ClientException, RemoteRestException {
        RemoteProject project = client.getProjectHelper().getRemoteProject(projectKey, true);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", repositoryName);
        jsonObject.put("scmId", scm);
        jsonObject.put("public", isPublic);
        jsonObject.put("forkable", isForkable);

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        requestHelper.setPostData(jsonObject);
        requestHelper.makeStandardRequest(RemoteRepository.getRequestBase(project.getKey()));
        RemoteRepository repository = new RemoteRepository(project, requestHelper.getResponseJsonLegacy());
        repository.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());
        repository.setReplacementVariables(client);

        return "Repository " + repository.getSlug() + " created with name: '" + repository.getName() + "', id: " + repository.getId() + ", URL: " + repository.getUrl();
    }

    /**
     * Null arguments mean unchanged: a null name keeps the name read from the server, and null
     * flags are left out of the PUT body.
     */
    public String updateRepository(String projectKey, String repositoryName, String name, Boolean isPublic, Boolean isForkable) throws ClientException, RemoteRestException {
        RemoteProject project = client.getProjectHelper().getRemoteProject(projectKey, true);
        RemoteRepository repository = getRemoteRepositoryInternal(project, repositoryName, true);
        if (name != null) {
            repository.setName(name);
        }

        // The body always carries a name, either the new one or the current one, so the PUT sends
        // a name even when only a flag changes.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", repository.getName());
        if (isPublic != null) {
            jsonObject.put("public", isPublic);
        }
        if (isForkable != null) {
            jsonObject.put("forkable", isForkable);
        }

        DefaultRequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        requestHelper.setPostData(jsonObject);
        requestHelper.makeStandardRequest(repository.getRequest());
        requestHelper.getResponseJsonLegacy();
        repository = new RemoteRepository(project, requestHelper.getResponseJsonLegacy());
        repository.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());

        return "Repository: " + repository.getSlug() + " updated with name: '" + repository.getName() + "'.";
    }

    /**
     * With doContinue set, a RemoteResourceNotFoundException raised anywhere in the try block
     * becomes a message ending in " Ignore.". This covers the lookup and the DELETE. Any other
     * exception propagates.
     */
    public String deleteRepository(String projectKey, String repositoryName, boolean doContinue) throws ClientException, RemoteRestException {
        RemoteRepository repository = null;
        String result;
        try {
            repository = getRemoteRepository(projectKey, repositoryName, true);
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
            requestHelper.makeStandardRequest(repository.getRequest());
            result = "Repository " + repository.getSlug() + " deleted.";
        } catch (RemoteResourceNotFoundException e) {
            if (doContinue) {
                result = e.getMessage() + " Ignore.";
            } else {
                throw e;
            }
        }
        return result;
    }

    public ExitResult2 getRepository(String projectKey, String repositoryKey, String messageSegment) throws ClientException, RemoteRestException {
        RemoteRepository repository = getRemoteRepository(projectKey, repositoryKey,true);
        repository.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());
        repository.setReplacementVariables(client);

        StringBuilder result = new StringBuilder();
        repository.appendFormattedOutput(result);

        messageSegment = "Data for repository: " + repository.getSlug();
        return standardFinish(messageSegment, repository);
    }

    public RemoteRepository getRemoteRepository(String projectKey, String repositoryKey, boolean exceptionOnNotFound) throws RemoteRestException, ClientException {
        RemoteRepository repository = null;
        if (projectKey.equals("@all")) {
            // A maximum of 2 is enough to tell a unique match from an ambiguous one without
            // listing every repository. The literal pattern must match a whole name or slug, so
            // key "api" does not match "api-docs".
            List<RemoteRepository> possibles = getRepositoryListInternal(projectKey, 2, Pattern.compile(repositoryKey, Pattern.LITERAL), null);
            if (possibles.size() == 1) {
                repository = possibles.get(0);
            } else if (possibles.size() > 1) {
                throw new ClientException("More than one repository matching " + CliUtils.quoteString(repositoryKey) + " was found.");
            }
        } else {
            RemoteProject project = client.getProjectHelper().getRemoteProject(projectKey, true);
            repository = getRemoteRepositoryInternal(project, repositoryKey, true);
        }

        if (repository == null) {
            String message = "Repository " + CliUtils.quoteString(repositoryKey) + " not found.";
            if (exceptionOnNotFound) {
                throw new ClientException(message);
            } else {
                client.getOut().println(message + " Ignore.");
            }
        }
        return repository;
    }

    /**
     * A key containing a space is never tried as a direct request and goes straight to the list
     * lookup. Other keys are first requested by project key and repository key. A not-found
     * response falls back to the list lookup, so a name or numeric id still resolves. Any other
     * REST error is rethrown only when throwExceptionOnNotFound is set; otherwise null is
     * returned.
     */
    public RemoteRepository getRemoteRepositoryInternal(RemoteProject project, String repositoryKey, boolean throwExceptionOnNotFound) throws RemoteRestException, ClientException {
        RemoteRepository repository = null;
        if (repositoryKey.contains(" ")) {
            repository = getRemoteRepositoryLookup(project, repositoryKey, throwExceptionOnNotFound);
        } else {
            DefaultRequestHelper requestHelper = client.getRequestHelper();
            try {
                // Error printing is turned off on the shared helper before the direct request,
                // because a not-found here is handled by the fallback lookup.
                requestHelper.setShouldPrintErrorMessages(false);
                requestHelper.makeStandardRequest(RemoteRepository.getRequest(project.getKey(), repositoryKey));
                repository = new RemoteRepository(project, requestHelper.getResponseJson());
                repository.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());
            } catch (RemoteResourceNotFoundException e) {
                repository = getRemoteRepositoryLookup(project, repositoryKey, throwExceptionOnNotFound);
            } catch (RemoteRestException e) {
                if (throwExceptionOnNotFound) {
                    throw e;
                }
            }
        }

        return repository;
    }

    /**
     * Stops at the first entry that matches. A numeric key is compared as an exact string with
     * each "id", and any other key with each "name", ignoring case. Example: "17" matches id 17
     * but never a repository named "17", and "My Repo" matches "my repo". With the flag set and no
     * match, it throws RemoteResourceNotFoundException, which deleteRepository catches.
     */
    public RemoteRepository getRemoteRepositoryLookup(RemoteProject project, String repositoryKey, boolean throwExceptionOnNotFound) throws RemoteRestException, ClientException {
        RemoteRepository repository = null;
        boolean isId = CliUtils.isNumeric(repositoryKey);
        PagedRequestHandler pagedRequestHandler = new PagedRequestHandler(client, RemoteRepository.getRequestBase(project.getKey()), null);
        boolean found = false;
        // The found flag stops further page requests, since the inner break only leaves the
        // current page.
        while (pagedRequestHandler.hasNext() && !found) {
            JSONObject jsonObject = pagedRequestHandler.getNext();
            JSONArray jsonArray = JsonUtils.getJsonArray(jsonObject, "values");
            if (jsonArray != null) {
                for (Object object : jsonArray) {
                    if (object instanceof JSONObject) {
                        JSONObject listedRepository = (JSONObject) object;
                        if ((isId && JsonUtils.getString(listedRepository, "id").equals(repositoryKey)) || (!isId && JsonUtils.getString(listedRepository, "name").equalsIgnoreCase(repositoryKey))) {
                            repository = new RemoteRepository(project, listedRepository);
                            repository.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
        if (throwExceptionOnNotFound && repository == null) {
            throw new RemoteResourceNotFoundException("Repository: " + repositoryKey + " not found.");
        }
        return repository;
    }

    protected List<RemoteRepository> getRepositoryListInternal(String repositoryOrAll, int maximum, Pattern pattern, SelectHelper selectHelper) throws ClientException, RemoteRestException {
        List<RemoteRepository> results;
        if (repositoryOrAll.equals("@all")) {
            results = new ArrayList<>();
            List<RemoteProject> projects = client.getProjectHelper().getProjectListInternal(null, 1, Integer.MAX_VALUE, null, null);
            int fillAmount = maximum;
            for (RemoteProject project : projects) {
                results.addAll(getRepositoryListInternal(project, fillAmount, pattern, selectHelper));
                fillAmount = maximum - results.size();
                if (fillAmount <= 0) {
                    break;
                }
            }
        } else {
            RemoteProject project = client.getProjectHelper().getRemoteProject(repositoryOrAll, true);
            results = getRepositoryListInternal(project, maximum, pattern, selectHelper);
        }
        return results;
    }

    public ExitResult2 getRepositoryList(String repositoryOrAll, int maximum, Pattern pattern, SelectHelper selectHelper) throws ClientException, RemoteRestException {
        List<RemoteRepository> repositories = getRepositoryListInternal(repositoryOrAll, maximum, pattern, selectHelper);
        String result = RemoteRepository.getMessageGetList(repositories.size());
        return standardFinish(result, repositories);
    }

    /**
     * An entry is kept when the pattern, if given, fully matches its name or its slug, and the
     * SelectHelper, if given, selects it. The limit is checked per entry and again per page, so no
     * further page is requested once maximum is reached.
     */
    public List<RemoteRepository> getRepositoryListInternal(RemoteProject project, int maximum, Pattern pattern, SelectHelper selectHelper) throws ClientException, RemoteRestException {
        List<RemoteRepository> repositories = new ArrayList<>();
        PagedRequestHandler pagedRequestHandler = new PagedRequestHandler(this, RemoteRepository.getRequestBase(project.getKey()), null);
        while (pagedRequestHandler.hasNext()) {
            JSONObject jsonObject = pagedRequestHandler.getNext();
            JSONArray jsonArray = JsonUtils.getJsonArray(jsonObject, "values");
            if (jsonArray != null) {
                for (Object object : jsonArray) {
                    if (object instanceof JSONObject) {
                        RemoteRepository repository = new RemoteRepository(project, (JSONObject) object);
                        repository.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());
                        if (pattern != null && !pattern.matcher(repository.getName()).matches() && !pattern.matcher(repository.getSlug()).matches()) {
                            continue;
                        }
                        if (selectHelper != null && !selectHelper.select(repository)) {
                            continue;
                        }
                        repositories.add(repository);
                        if (repositories.size() >= maximum) {
                            break;
                        }
                    }
                }
            }
            if (repositories.size() >= maximum) {
                break;
            }
        }
        // String.compareTo makes the order case-sensitive: "Zeta" sorts before "alpha".
        Collections.sort(repositories, new Comparator<RemoteRepository>() {
            @Override
            public int compare(RemoteRepository first, RemoteRepository second) {
                return first.getName().compareTo(second.getName());
            }
        });

        return repositories;
    }

    /**
     * Collects repositories with the same filters and limit as getRepositoryList and passes them
     * to a RunTrackingHelper. The text it returns becomes the finish message.
     */
    public ExitResult runFromRepositoryList(String repositoryOrAll, int maximum, Pattern pattern, SelectHelper selectHelper) throws ClientException, RemoteRestException {
        List<RemoteRepository> repositories = getRepositoryListInternal(repositoryOrAll, maximum, pattern, selectHelper);
        RunTrackingHelper runHelper = new RunTrackingHelper(client, true);
        String result = runHelper.run(repositories);
        return standardFinish(result, repositories);
    }
}
