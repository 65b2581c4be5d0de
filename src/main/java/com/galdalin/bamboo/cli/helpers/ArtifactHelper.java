/*
 * Reads and changes artifact definitions, the artifacts of build results and artifact dependencies
 * through the client's request helper. List and lookup methods fetch JSON from REST paths and
 * filter it by job, name pattern and limit. They either return objects or render CSV rows that are
 * handed to the client's standard finish. getArtifactDefinitionList(RemotePlan, ...) is the shared
 * core: getDefinition uses it to find one definition by name, and removeArtifact and
 * addArtifactDependency then use that definition's id. Changes are posted with submit to UI action
 * paths as form parameters, not made through REST calls.
 */
package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.bamboo.cli.objects.RemoteArtifactDefinition;
import com.galdalin.bamboo.cli.objects.RemoteJob;
import com.galdalin.bamboo.cli.objects.RemotePlan;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteResourceNotFoundException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Artifact definitions of plans and jobs.
 */
public class ArtifactHelper extends Helper {

    public ArtifactHelper(BambooClient client) {
        super(client);
    }

    /**
     * The artifact definitions of a plan, or of one of its jobs, whose name matches.
     */
    public List<RemoteArtifactDefinition> getArtifactDefinitionList(RemotePlan plan, RemoteJob job, int limit, Pattern pattern)
            throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        // The expand parameter asks for the artifact entries inline; it is set before the request
        // that uses it.
        helper.setParameters("?expand=artifacts.artifact");
        helper.makeStandardRequest("/plan/" + CliUtils.encode(plan.getKey()) + "/artifact");
        List<RemoteArtifactDefinition> list = new ArrayList<>();
        // The entries are read from the nested path artifacts, then artifact, and turned into a
        // JSON array by getJsonArray.
        for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(helper.getResponseJson(), "artifacts", "artifact"))) {
            JSONObject json = (JSONObject) object;
            RemoteJob producer = null;
            // Scans every job of the plan and keeps the last one whose full key equals
            // producerJobKey; producer stays null when no job of getJobList matches.
            for (RemoteJob planJob : plan.getJobList()) {
                producer = planJob.getFullKey().equals(JsonUtils.getString(json, "producerJobKey")) ? planJob : producer;
            }
            RemoteArtifactDefinition definition = new RemoteArtifactDefinition(producer, json);
            // With no job every definition passes; with a job, only those whose producer was found
            // and has the same full key, so a null producer never matches a given job.
            boolean ofJob = job == null || producer != null && job.getFullKey().equals(producer.getFullKey());
            // The limit check comes first, so once limit entries are kept the rest of the array is
            // still walked but nothing is added; a limit of 0 gives an empty list. The pattern
            // must match the whole name, since matches is used rather than find.
            if (list.size() < limit && ofJob && (pattern == null || pattern.matcher(definition.getName()).matches())) {
                list.add(definition);
            }
        }
        return list;
    }

    /**
     * List the artifact definitions.
     */
    public String getArtifactDefinitionList(String plan, String job, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // A blank job means all jobs; otherwise the job key is built as plan-job, e.g. PRJ-PLAN
        // with JOB1 gives PRJ-PLAN-JOB1.
        RemotePlan remotePlan = client.getPlanHelper().getRemotePlan(plan);
        RemoteJob remoteJob = StringUtils.isBlank(job) ? null : client.getPlanHelper().getRemoteJob(plan + "-" + job);
        List<RemoteArtifactDefinition> list = getArtifactDefinitionList(remotePlan, remoteJob, limit, pattern);
        StringBuilder builder = new StringBuilder();
        // The header row is left out when appending to an existing file, so repeated runs do not
        // repeat it.
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteArtifactDefinition.getCsvHeader()).append('\n');
        }
        for (RemoteArtifactDefinition definition : list) {
            definition.appendCsv(builder);
            builder.append('\n');
        }
        // The second argument tells the finish whether any definition was listed.
        return client.standardFinishNew(list.size() + " artifact definitions in list", list.size() > 0, builder);
    }

    /**
     * The artifacts of a build result: {name, producerJobKey, shared, size, link:{href}}.
     */
    protected List<JSONObject> getArtifacts(String buildResultKey) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setParameters("?expand=artifacts.artifact");
        // The result key is encoded into the path; the artifacts come from the same artifacts,
        // artifact path as the definitions.
        helper.makeStandardRequest("/result/" + CliUtils.encode(buildResultKey));
        List<JSONObject> list = new ArrayList<>();
        for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(helper.getResponseJson(), "artifacts", "artifact"))) {
            list.add((JSONObject) object);
        }
        return list;
    }

    /**
     * The artifacts of a build (of a job when given) whose name matches.
     */
    public String getArtifactList(String build, String job, int number, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        // Build and job are upper-cased before the result name is formed; a null job stays null.
        String resultKey = client.getBuildResultName(build.toUpperCase(), job == null ? null : job.toUpperCase(), number);
        StringBuilder builder = new StringBuilder();
        if (!client.isExistingFileWithAppend()) {
            builder.append("\"Name\",\"Job\",\"Shared\",\"Size\",\"URL\"\n");
        }
        // count, not a list, enforces the limit here, because rows are written straight into the
        // builder.
        int count = 0;
        for (JSONObject json : getArtifacts(resultKey)) {
            if (count < limit && (pattern == null || pattern.matcher(JsonUtils.getString(json, "name")).matches())) {
                // Four columns end with a comma and the link href closes the row, matching the
                // five-column header.
                for (String key : new String[] {"name", "producerJobKey", "shared", "size"}) {
                    CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, key));
                }
                CliUtils.appendDoubleQuoteString(builder, JsonUtils.getString(json, "link", "href"));
                builder.append('\n');
                count++;
            }
        }
        return client.standardFinishNew(count + " artifacts in list for " + resultKey, count > 0, builder);
    }

    /**
     * Download an artifact of a build result to a file; an existing file needs replace.
     */
    public String getArtifact(String buildResultKey, String artifact, String file, boolean replace) throws ClientException, RemoteRestException {
        File target = new File(file);
        // Fails before any request when the file exists and replace is false; with replace, the
        // copy below overwrites it through REPLACE_EXISTING.
        if (target.exists() && !replace) {
            throw new ClientException("File " + CliUtils.quoteString(file) + " already exists. Use replace to replace it.");
        }
        for (JSONObject json : getArtifacts(buildResultKey)) {
            // Names compare ignoring case and the first match wins; later artifacts with the same
            // name are never reached.
            if (artifact.equalsIgnoreCase(JsonUtils.getString(json, "name"))) {
                try {
                    URLConnection connection = new URL(JsonUtils.getString(json, "link", "href")).openConnection();
                    // The client's connection properties are applied before the input stream is
                    // opened.
                    client.getRequestHelper().setConnectionProperties(connection);
                    try (InputStream in = connection.getInputStream()) {
                        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException exception) {
                    throw new ClientException("Unable to download artifact " + CliUtils.quoteString(artifact) + ": " + exception.getMessage());
                }
                return "Artifact " + CliUtils.quoteString(artifact) + " of " + buildResultKey + " written to " + CliUtils.quoteString(file) + ".";
            }
        }
        // Reached only when no artifact name matched.
        throw new RemoteResourceNotFoundException("Artifact " + CliUtils.quoteString(artifact) + " not found for " + buildResultKey + ".");
    }

    /**
     * The artifact dependencies of a plan's jobs, or of one job, whose artifact name matches;
     * each entry carries its job key.
     */
    public String getArtifactDependencyList(String plan, String job, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<JsonEntry> list = new ArrayList<>();
        for (RemoteJob remoteJob : client.getPlanHelper().getRemotePlan(plan).getJobList()) {
            // A blank job keeps every job; otherwise job is compared with equals to the job's
            // short key, so case matters.
            if (StringUtils.isBlank(job) || job.equals(remoteJob.getKey())) {
                // The remaining room, limit minus the entries already kept, is passed as this
                // job's limit, e.g. limit 10 with 7 kept leaves 3 for the next job.
                for (JsonEntry entry : getJsonList("artifactDependency", "/plan/" + CliUtils.encode(remoteJob.getFullKey()) + "/artifact/dependency",
                        null, limit - list.size(), pattern)) {
                    // The job's full key is added to each entry's JSON so the Job column shows
                    // which job owns it.
                    entry.json.put("job", remoteJob.getFullKey());
                    list.add(entry);
                }
            }
        }
        // Headers and JSON keys are paired by position: Job with job, Id with id, Artifact with
        // name, Producer with producerJobKey, Location with location.
        return finishList(list, new String[] {"Job", "Id", "Artifact", "Producer", "Location"}, new String[] {"job", "id", "name",
            "producerJobKey", "location"}, "artifact dependencies");
    }

    /**
     * Define an artifact of a job.
     */
    public String addArtifact(String plan, String job, String artifact, String copyPattern, String location, boolean shared, boolean required)
            throws ClientException, RemoteRestException {
        // Resolving the job first yields its full key, which is used for planKey and for the
        // message.
        String key = client.getPlanHelper().getRemoteJob(plan + "-" + job).getFullKey();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("planKey", key);
        parameters.put("artifactDefinition.name", artifact);
        parameters.put("artifactDefinition.copyPattern", copyPattern);
        parameters.put("artifactDefinition.location", location);
        // The flags are sent as the strings true or false.
        parameters.put("artifactDefinition.sharedArtifact", Boolean.toString(shared));
        parameters.put("artifactDefinition.required", Boolean.toString(required));
        submit("/build/admin/edit/createArtifactDefinition.action", parameters);
        return "Artifact " + CliUtils.quoteString(artifact) + " added to job " + key + ".";
    }

    /**
     * An artifact definition of a plan (of one job when given) by name.
     */
    protected RemoteArtifactDefinition getDefinition(String plan, String job, String artifact) throws ClientException, RemoteRestException {
        RemotePlan remotePlan = client.getPlanHelper().getRemotePlan(plan);
        RemoteJob remoteJob = StringUtils.isBlank(job) ? null : client.getPlanHelper().getRemoteJob(plan + "-" + job);
        // Searches all definitions with no limit and no pattern; findByName picks the one with the
        // given name.
        RemoteArtifactDefinition definition = RemoteArtifactDefinition.findByName(artifact, getArtifactDefinitionList(remotePlan, remoteJob,
                Integer.MAX_VALUE, null));
        if (definition == null) {
            throw new RemoteResourceNotFoundException("Artifact " + CliUtils.quoteString(artifact) + " not found in " + plan + ".");
        }
        return definition;
    }

    /**
     * Remove an artifact definition.
     */
    public String removeArtifact(String plan, String job, String artifact) throws ClientException, RemoteRestException {
        RemoteArtifactDefinition definition = getDefinition(plan, job, artifact);
        Map<String, String> parameters = new HashMap<>();
        // planKey is the producing job's full key, or the plan as given when the definition has no
        // producer job.
        parameters.put("planKey", definition.getJob() == null ? plan : definition.getJob().getFullKey());
        parameters.put("artifactId", definition.getIdString());
        submit("/build/admin/edit/deleteArtifactDefinition.action", parameters);
        return "Artifact " + CliUtils.quoteString(artifact) + " removed.";
    }

    /**
     * Make a job download a shared artifact of the plan into a location.
     */
    public String addArtifactDependency(String plan, String job, String artifact, String location) throws ClientException, RemoteRestException {
        String key = client.getPlanHelper().getRemoteJob(plan + "-" + job).getFullKey();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("planKey", key);
        // The artifact is looked up across the whole plan, with job null, so a job can depend on
        // an artifact that another job produces.
        parameters.put("artifactDefinitionId", getDefinition(plan, null, artifact).getIdString());
        parameters.put("artifactDependency.destinationDirectory", location);
        submit("/build/admin/edit/createArtifactDependency.action", parameters);
        return "Artifact dependency on " + CliUtils.quoteString(artifact) + " added to job " + key + ".";
    }
}
