package com.galdalin.jsm.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.NotDefinedException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.jsm.cli.JsmClient;
import com.galdalin.jsm.cli.objects.RemoteProject;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Service desks, called projects here as users know them by their Jira project.
 */
public class ProjectHelper extends Helper {

    /**
     * Constructor
     */
    public ProjectHelper(JsmClient client) {

        super(client);
    }

    /**
     * Get the service desks whose project key or name the regex matches.
     */
    protected List<RemoteProject> getProjects(int limit, Pattern regex) throws ClientException, RemoteRestException {

        return getValues("/servicedesk", limit, RemoteProject::new,
                project -> regex == null || regex.matcher(project.getKey()).matches() || regex.matcher(project.getName()).matches());
    }

    /**
     * List the service desks.
     *
     * @param limit maximum number of entries
     * @param regex filter on project key or name, may be null
     * @return message and CSV
     * @throws ClientException
     * @throws RemoteRestException
     */
    public String getProjectList(int limit, Pattern regex) throws ClientException, RemoteRestException {

        StringBuilder header = new StringBuilder();
        RemoteProject.appendCsvHeader(header);
        return finishList("projects", header.toString(), getProjects(limit, regex), (builder, project) -> project.appendCsv(builder));
    }

    /**
     * Run actions for each service desk. The flags are read by RunTrackingHelper itself.
     */
    public String runFromProjectList(boolean doContinue, boolean quiet, boolean simulate, int limit, Pattern regex)
            throws ClientException, RemoteRestException {

        return new RunTrackingHelper(client, true).run(getProjects(limit, regex));
    }

    /**
     * Find the service desk of a project given by key, name, project id or service desk id.
     *
     * @param project project
     * @return service desk
     * @throws ClientException NotDefinedException when none matches
     * @throws RemoteRestException
     */
    public RemoteProject getRemoteProject(String project) throws ClientException, RemoteRestException {

        for (RemoteProject entry : getProjects(Integer.MAX_VALUE, null)) {
            if (project.equalsIgnoreCase(entry.getKey()) || project.equalsIgnoreCase(entry.getName())
                    || project.equals(entry.getProjectId()) || project.equals(entry.getServiceDeskId())) {
                return entry;
            }
        }
        throw new NotDefinedException("Project " + CliUtils.quoteString(project) + " not found.");
    }
}
