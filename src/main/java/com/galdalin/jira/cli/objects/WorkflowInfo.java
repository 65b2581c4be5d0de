/*
 * Scrapes a workflow's HTML view page to learn its steps and transitions, then works out which
 * transition id a caller means for a given step. The constructor fills three maps from the table
 * with id steps_table: step id to step name, transition id to transition name, and step id to the
 * ids of the transitions leaving that step. getTransitionId reads only those maps, so it depends
 * on the page having that table. The client's debug and verbose settings print the table and the
 * resulting maps.
 */
package com.galdalin.jira.cli.objects;

import com.galdalin.cli.cli.CliClient;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.CliUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.lang3.RegExUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Defines information about a workflow.
 *
 * <p>
 *     Workflow information is loaded via HTML scraping.
 * </p>
 */
public class WorkflowInfo {

    protected final Map<String,String> transitionIdToName;
    /**
     * A bidirectional map keeps each name under one step id, so when two steps share a name, only
     * the step put last keeps it.
     */
    protected final BidiMap<String,String> stepIdToName;
    protected final Map<String,List<String>> stepIdToTransitionList;

    public WorkflowInfo(final CliClient jira, final String html) {

        transitionIdToName = new HashMap<>();
        stepIdToName = new DualHashBidiMap<>();
        stepIdToTransitionList = new HashMap<>();

        Document htmlDoc = Jsoup.parse(html);
        Element tableTop = htmlDoc.getElementById("steps_table");
        if(jira.getDebug()) {
            jira.getOut().println("\nStep table: " + tableTop);
        }

        // When the table is missing, all three maps stay empty, including the create entry added
        // below.
        if(tableTop != null) {

            String key;
            String stepId;
            String transitionId;
            // Captures the digits after workflowTransition= in a link, so the example href below
            // yields 100101. An href without that text does not match, and replaceFirst then
            // leaves the whole href as the id.
            Pattern pattern = Pattern.compile(".*?workflowTransition=(\\d+).*");

            // Example format:
            //  <tr class="rowNormal">
            //   <td><a id="step_link_1" href="/plugins/servlet/workflow/view-workflow-step?id=100&amp;workflow=TestWorkflow&amp;stepId=1"  class="" title="View properties, conditions, validators, post-functions for the step">Open</a>
            //   <td>Open</td>
            //   <td><a href="/plugins/servlet/workflow/view-workflow-transition?workflowName=TestWorkflow&workflowMode=live&originatingStepId=1&workflowTransition=100101">Start Progress</a></td>
            //  </tr>

            Elements rowList = tableTop.select("tbody > tr");
            for(Element row : rowList) {

                Elements cellList = row.select("td");
                // Rows with fewer than three cells are skipped, since the step link sits in the
                // first cell and the transition links in the third.
                if(cellList.size() > 2) {

                    Element stepNode = cellList.get(0).select("a").first();
                    // The step id is the anchor id with the step_link_ prefix removed, so
                    // step_link_1 gives 1.
                    stepId = stepNode.attr("id").replace("step_link_", "");
                    key = stepNode.text();
                    stepIdToName.put(stepId, key);

                    List<String> transitionEntry = new ArrayList<>();
                    Elements transList = cellList.get(2).select("a");
                    for(Element trans : transList) {
                        transitionId = RegExUtils.replaceFirst(trans.attr("href"), pattern, "$1");
                        transitionIdToName.put(transitionId, trans.text());
                        transitionEntry.add(transitionId);
                    }

                    stepIdToTransitionList.put(stepId, transitionEntry);

                }
            }

            // Add entry for create
            ArrayList<String> createList = new ArrayList<>();
            // Step id 0 gets the single transition id 1, the same id getTransitionId returns for
            // @CREATE, so a create request validates only against step 0.
            createList.add("1");
            stepIdToTransitionList.put("0", createList);
        }

        if(jira.getVerbose()) {
            jira.getOut().println("Transition id to name: " + transitionIdToName);
            jira.getOut().println("Step id to name: " + stepIdToName);
            jira.getOut().println("Step to transition list: " + stepIdToTransitionList);
        }
    }

    public String getTransitionId(final RemoteWorkflowStep step, final String transition, final boolean throwOnError)
            throws Exceptions.ClientException {

        assert step != null;

        String transitionId = null;
        if("@CREATE".equalsIgnoreCase(transition)) {
            transitionId = "1";
        } else {
            // A value that is already a known transition id is taken as is, before any name
            // lookup.
            if(transitionIdToName.keySet().contains(transition)) {
                transitionId = transition;
            } else {
                // Names are matched exactly, only against the step's own transitions, in table
                // order, and the first match wins; a step absent from the map yields no
                // candidates.
                for(String entry : stepIdToTransitionList.getOrDefault(step.getIdString(), new ArrayList<>())) {
                    if(transition.equals(transitionIdToName.get(entry))) {
                        transitionId = entry;
                        break;
                    }
                }
            }
        }
        if(transitionId == null && throwOnError) {
            throw new Exceptions.ClientException("Transition " + CliUtils.quoteString(transition) + " not found.");
        }

        // For example, when step 1 lists only 100101, asking for @CREATE on step 1 resolves to 1,
        // which is not in that list, so the call throws or returns null.
        if(transitionId != null) {
            // A step whose id is not a key in stepIdToTransitionList has no transitions. A transition that is not
            // listed for this step throws, or returns null when throwOnError is false.
            if (!stepIdToTransitionList.getOrDefault(step.getIdString(), new ArrayList<>()).contains(transitionId)) {
                if (throwOnError) {
                    throw new Exceptions.ClientException("Transition " + CliUtils.quoteString(transition) + " not valid for step " + CliUtils.quoteString(step.getName()) + " for workflow " + step.getWorkflow().getName() + ".");
                } else {
                    transitionId = null;
                }
            }
        }

        return transitionId;
    }

    public Map<String, String> getTransitionIdToName() {
        return transitionIdToName;
    }

    public Map<String, List<String>> getStepIdToTransitionList() {
        return stepIdToTransitionList;
    }

    public BidiMap<String, String> getStepIdToName() {
        return stepIdToName;
    }
}
