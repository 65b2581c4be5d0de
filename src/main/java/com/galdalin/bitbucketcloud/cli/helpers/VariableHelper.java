/*
 * Lists, adds, updates and removes pipeline variables that belong to a workspace, a repository or
 * a deployment environment. getVariableRequest picks the REST collection for the entity, and
 * getVariableListInternal reads that collection page by page. addOrRemoveVariables checks the
 * requested key/value pairs against the fetched list, then issues POST, PUT or DELETE calls
 * through addVariable and removeVariable. Individual failures are printed and counted rather than
 * stopping the batch, and any failure makes the whole call end in an exception after every pair
 * has been tried.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemoteEnvironment;
import com.galdalin.bitbucketcloud.cli.objects.RemoteRepository;
import com.galdalin.bitbucketcloud.cli.objects.RemoteVariable;
import com.galdalin.bitbucketcloud.cli.objects.RemoteWorkspace;
import com.galdalin.bitbucketcloud.cli.requesthelpers.PagedRequestHelper;
import com.galdalin.cli.cli.objects.TrackingCounts;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.entities.UuidKeyNameEntity;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class VariableHelper extends Helper {

   public enum VARIABLE_ACTION {ADD, UPDATE, REMOVE}

   public VariableHelper(BitbucketCloudClient client) {
      super(client);
   }

   /**
    * Collects variables across the entities in order, giving each entity only the remaining
    * budget. For example, with max 10 and 4 variables from the first entity, the second entity may
    * add at most 6. The header row is left out when appending to an existing output file.
    */
   public String getVariableList(List<UuidKeyNameEntity> entityList, int max, Pattern regex)
                   throws Exceptions.ClientException, Exceptions.RemoteRestException {
      List<RemoteVariable> variableList = new ArrayList<>();

      for (UuidKeyNameEntity entity : entityList) {
         List<RemoteVariable> variables = getVariableListInternal(entity, max - variableList.size(), regex);
         variableList.addAll(variables);
         if (variableList.size() >= max) {
            break;
         }
      }

      StringBuilder sb = new StringBuilder();
      if (!client.isExistingFileWithAppend()) {
         RemoteVariable.appendCsvHeader(sb);
         sb.append('\n');
      }

      for (RemoteVariable variable : variableList) {
         variable.appendCsv(sb);
         sb.append('\n');
      }

      String message = variableList.size() + " variables in list";

      return client.standardFinishNew(message, variableList.size() > 0, sb);
   }
   
   protected List<RemoteVariable> getVariableListInternal(UuidKeyNameEntity entity, int max, Pattern regex)
         throws Exceptions.ClientException, Exceptions.RemoteRestException {
      List<RemoteVariable> variableList = new ArrayList<>();

      // A budget of zero or less returns an empty list without making any request. The sort
      // parameter asks the server to return variables in key order.
      if (max > 0) {
         PagedRequestHelper requestHelper = new PagedRequestHelper(this, getVariableRequest(entity) + "?sort=key", null);

         while (requestHelper.hasNext()) {
            for (Object o1 : requestHelper.getNextValueArray()) {
               if (o1 instanceof JSONObject) {
                  RemoteVariable variable = new RemoteVariable(entity, (JSONObject) o1);
                  // The regex has to match the whole key, because matches() is used.
                  if (regex == null || regex.matcher(variable.getKey()).matches()) {
                     variableList.add(variable);
                     if (variableList.size() >= max) {
                        return variableList;
                     }
                  }
               }
            }
         }
      }

      return variableList;
   }

   /**
    * Applies one action to many variables. Pairs come first from the field parameters, then from
    * the property file, whose entries overwrite same-named fields after substitution. The existing
    * variables are fetched once and used for every lookup. verb and preposition only shape
    * messages; for example, ADD with replace gives "updated or added" and " to ".
    */
   public String addOrRemoveVariables(UuidKeyNameEntity pathObject, String propertyFile, VARIABLE_ACTION action, boolean allSecured, boolean replace, boolean append)
         throws Exceptions.ClientException, Exceptions.RemoteRestException {
      boolean add = (action == VARIABLE_ACTION.ADD);
      boolean remove = (action == VARIABLE_ACTION.REMOVE);
      boolean update = (action == VARIABLE_ACTION.UPDATE);
      String verb = (add ? (replace ? "updated or " : "") + "added" : (remove ? "removed" : "updated"));
      String preposition = (add ? " to " : (remove ? " from " : " for "));
      Map<String, String> properties = client.convertFieldParameters(null, false);

      if (StringUtils.isNotBlank(propertyFile)) {
         Properties propertyList = FileUtilities.getProperties(propertyFile, client.getEncodingParameterWithUtf8Default());

         for (Map.Entry<Object, Object> property : propertyList.entrySet()) {
            // Property entries whose key or value is not a String are ignored.
            if (property.getKey() instanceof String && property.getValue() instanceof String) {
               properties.put((String) property.getKey(), client.substitutionReplace((String) property.getValue()));
            }
         }
      }

      // get a list of any properties/variables that currently exist
      List<RemoteVariable> variableList = getVariableListInternal(pathObject, Integer.MAX_VALUE, null);
      TrackingCounts counts = new TrackingCounts();

      // removeAll variables optimization.
      boolean removeAllVariables = (remove && (properties.size() == 1) && ((properties.get("@all") != null) || (properties.get("@all".toUpperCase()) != null)));

      // When REMOVE is given "@all" or "@ALL" as its only key, every existing variable is deleted,
      // and the names are not looked up.
      if (removeAllVariables) {
         for (RemoteVariable variable : variableList) {
            try {
               String message = removeVariable(pathObject, variable.getKey(), variableList);

               counts.addGood();
               client.getOut().println(message);
            } catch (Exceptions.RemoteRestException e) {
               counts.addBad();
               client.getOut().println(variable.getName() + " not " + verb + ". Reason: " + e.getMessage());
            }
         }
      } else {
         // start validation and elimination of bad data.
         Set<String> properties2 = new HashSet<>(properties.keySet());
         // Holds existing variables chosen for update, keyed by name and mapped to their UUIDs; a
         // UUID later turns the add into a PUT.
         Map<String, String> reachDownUuidMap = new HashMap<String, String>();

         // The loop runs over a copy of the key set because rejected names are removed from
         // properties inside it.
         for (String property : properties2) {
            if (!remove) {
               RemoteVariable variable = RemoteVariable.lookupVariable(property, variableList);
               String message = null;
   
               // addition or update situations
               if ((!update && !replace) || variable == null) {
                  // This branch is reached for plain adds and whenever no variable exists. A pair
                  // is rejected if it updates a missing name, adds an existing name without
                  // replace, or has an empty value when append and UPDATE are not both set.
                  if (update && variable == null) {
                     message = "Variable does not exist for update. Ignore ";
                  } else if (add && !replace && variable != null) {
                     message = "Variable already exists. Use replace to replace it. Ignore ";
                  } else if ((!append || !update) && properties.get(property).length() == 0) {
                     // the value can only be empty when appending on update
                     message = "Variable has an empty value which is not allowed by Bitbucket. Ignore ";
                  }
               } else {
                  // This branch covers UPDATE, or ADD with replace, of an existing variable; its
                  // UUID is kept for the PUT.
                  reachDownUuidMap.put(property, variable.getUuid());
               }
               if (message != null) {
                  client.getOut().println(message + property + ".");
                  properties.remove(property);
                  counts.addBad();
               }
            }
         }

         // continue elimination of bad data.
         for (String property : properties.keySet()) {
            // Names are checked here for REMOVE too, since the first loop only screened adds and
            // updates.
            try {
               if (!RemoteVariable.isValidVariableName(property)) {
                  client.getOut().println("Variable names must be alphanumeric (a-z, A-Z, 0-9, or underscore) and cannot start with a number. Ignore: " + CliUtils.quoteString(property) + ".");
                  counts.addBad();
                  continue;
               }
   
               // process addition or removal call
               String uuid = reachDownUuidMap.get(property);
               String value = properties.get(property);
               
               // handle append situation.
               if (append && uuid != null) {
                  // uuid is set only for existing variables, so the lookup finds one here. The old
                  // value is placed before the new one. A secured variable raises a
                  // ClientException, which the catch below counts as a failure.
                  RemoteVariable variable = RemoteVariable.lookupVariable(property, variableList);
                  if (variable.isSecured()) {
                     throw new Exceptions.ClientException("Cannot append or modify a secured variable.");
                  }
                  value = variable.getValue() + value;
               }

               // A ":secured" suffix marks the value as secured and is removed; for example,
               // "abc:secured" becomes "abc" with secured true. When appending, the suffix is
               // checked on the combined value.
               boolean secured = value.endsWith(":secured");

               if (secured) {
                  value = value.substring(0, value.length() - ":secured".length());
               }

               // Find-and-replace runs after the suffix has been removed, so a replacement cannot
               // add or remove the secured marker.
               value = client.findReplace(value);

               String message = (remove ? removeVariable(pathObject, property, variableList) : addVariable(pathObject, property, value, secured || allSecured, uuid));

               counts.addGood();
               client.getOut().println(message);
            } catch (Exceptions.RemoteRestException | Exceptions.ClientException e) {
               counts.addBad();
               client.getOut().println(property + " not " + verb + ". Reason: " + e.getMessage());
            }
         }
      }

      // The entity word comes from the object's type. Any failure turns the whole result into a
      // ClientException that carries both counts, even when some changes succeeded.
      String message = counts.getGoodCount() + " variables " + verb + preposition + (pathObject instanceof RemoteEnvironment ? "environment" : (pathObject instanceof RemoteRepository ? "repository" : "workspace")) + ". ";
      if (counts.hasBad()) {
         message += counts.getBadCount() + " not " + verb + ".";
         throw new Exceptions.ClientException(message);
      }

      return (removeAllVariables ? "All variables removed. " : "") + message;
   }

   /**
    * Sends the full variable (type, key, value and secured) as JSON. With a UUID it PUTs to that
    * variable's URL; without one it POSTs to the collection.
    */
   protected String addVariable(UuidKeyNameEntity pathObject, String key, String value, boolean secured, String uuid)
                   throws Exceptions.ClientException, Exceptions.RemoteRestException {
      JSONObject variableObject = new JSONObject();

      variableObject.put("type", RemoteVariable.TYPE);
      variableObject.put("key", key);
      variableObject.put("value", value);
      variableObject.put("secured", secured);

      String request = getVariableRequest(pathObject);
      
      if (uuid != null) {
         request = CliUtils.concatenateUrlSegments(request, CliUtils.encode(uuid));
      }

      DefaultRequestHelper requestHelper = client.getRequestHelper();
      requestHelper.setPostData(variableObject);
      requestHelper.setRequestType(uuid == null ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.PUT);
      requestHelper.makeRequest(request);

      return "Variable " + key + (uuid != null ? " updated" : " added") + (secured ? " as secured." : ".");
   }

   /**
    * Looks up the key in the prefetched list to get the UUID that the DELETE URL needs. An unknown
    * key raises RemoteRestException, which both calling loops catch and count as a failure.
    */
   protected String removeVariable(UuidKeyNameEntity entity, String key, List<RemoteVariable> variableList)
         throws Exceptions.ClientException, Exceptions.RemoteRestException {
      RemoteVariable variable = RemoteVariable.lookupVariable(key, variableList);

      if(variable == null){
         throw new Exceptions.RemoteRestException("Variable not found. Ignore " + key + ".");
      }

      DefaultRequestHelper requestHelper = client.getRequestHelper();

      requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
      requestHelper.makeRequest(CliUtils.concatenateUrlSegments(getVariableRequest(entity), CliUtils.encode(variable.getUuid())));

      return "Variable " + key + " removed.";
   }
   
   /**
    * Environments use the repository's deployments_config path with the encoded environment UUID.
    * Repositories use pipelines_config/variables/ with a trailing slash. Any other entity is cast
    * to RemoteWorkspace and uses pipelines-config/variables.
    */
   protected String getVariableRequest(UuidKeyNameEntity entity) {
      return entity instanceof RemoteEnvironment ? ((RemoteEnvironment)entity).getRepository().getRequest() + "/deployments_config/environments/" + CliUtils.encode(((RemoteEnvironment)entity).getUuid()) + "/variables" : 
         ( entity instanceof RemoteRepository ? ((RemoteRepository)entity).getRequest() + "/pipelines_config/variables/" : ((RemoteWorkspace)entity).getRequest() + "/pipelines-config/variables" );
   }
}
