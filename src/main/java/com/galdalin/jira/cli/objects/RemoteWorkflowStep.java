/*
 * Describes one workflow step by its owning workflow, id, name and status, and keeps the inherited
 * json object in step with the workflow and status setters. It also builds user messages from the
 * format constants and feeds step values into replacement maps for text substitution.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.common.cli.entities.AbstractJsonEntity;
import com.galdalin.common.cli.entities.JsonIdNameEntity;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Contains a partial description of a Jira workflow step.
 */
public class RemoteWorkflowStep extends JsonIdNameEntity {

    public static final String JSON_KEY_WORKFLOW = "workflow";
    public static final String JSON_KEY_STATUS = "status";
    public static final String ENTITY_NAME = "Workflow step";
    public static final String ENTITY_NAME_PLURAL = "workflow steps";
    public static final String formatGet = "%s information for %s";
    public static final String formatNotFound = "%s %s not found.";
    public static final String formatList = "%d %s in list";

    protected RemoteWorkflow workflow;
    protected RemoteStatus status;

    public static String getMessageNotFound(final String name) {
        return String.format(formatNotFound, ENTITY_NAME, CliUtils.quoteString(name));
    }
    /**
     * Produces the same text as the one-argument form.
     */
    public static String getMessageNotFound(final String name, final AbstractJsonEntity obj) {
        return String.format(formatNotFound, ENTITY_NAME, CliUtils.quoteString(name));
    }
    /**
     * For example, 3 gives "3 workflow steps in list".
     */
    public static String getMessageGetList(final int num) {
        return String.format(formatList, num, ENTITY_NAME_PLURAL);
    }
    public String getMessageGet() {
        return String.format(formatGet, ENTITY_NAME, getName());
    }
    public String getMessageAdd() {
        return String.format("%s %s with id %s added", getEntityName(), CliUtils.quoteString(getName()), getIdString());
    }


    /**
     * setStatus runs before setWorkflow, and both dereference their argument, so workflow and
     * status must be non-null here.
     */
    public RemoteWorkflowStep(final RemoteWorkflow workflow, final Long id, final String name, final RemoteStatus status) {
        super(id, name);
        setStatus(status);
        setWorkflow(workflow);
    }

    public void setReplacementVariables(Map<String, String> replaceMap) {
        // Workflow values are added first, so the step keys written afterwards replace any
        // workflow keys of the same name.
        workflow.setReplacementVariables(replaceMap);
        replaceMap.put("step", getIdString());
        replaceMap.put("stepName", getName());
        if(status != null) {
            replaceMap.put("stepStatus", status.getIdString());
            replaceMap.put("stepStatusName", status.getName());
        }
    }

    public RemoteWorkflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(final RemoteWorkflow workflow) {
        this.workflow = workflow;
        // Only the workflow name is stored in the json, under the workflow key.
        json.put(JSON_KEY_WORKFLOW, workflow.getName());
    }

    public void setStatus(final RemoteStatus status) {

        this.status = status;

        // The status is stored as a nested object that holds only its id and name.
        JSONObject object = new JSONObject();
        object.put("id", status.getId());
        object.put("name", status.getName());
        json.put(JSON_KEY_STATUS, object);
    }

}
