/*
 * Shows a Bitbucket user's profile as formatted text. A blank key or "@self" selects the
 * authenticated user through /user and also lists that user's email addresses and workspaces. Any
 * other key looks up /users/{key} and shows only the profile. Every lookup uses the client's
 * shared request helper and builds its result objects from the response JSON.
 */
package com.galdalin.bitbucketcloud.cli.helpers;

import com.galdalin.bitbucketcloud.cli.BitbucketCloudClient;
import com.galdalin.bitbucketcloud.cli.objects.RemoteEmail;
import com.galdalin.bitbucketcloud.cli.objects.RemoteUser;
import com.galdalin.bitbucketcloud.cli.objects.RemoteWorkspace;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UserHelper extends Helper {

    public UserHelper(BitbucketCloudClient client) {
       super(client);
    }

    public String getUser(String key) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        StringBuilder sb = new StringBuilder();
        // The "@self" comparison ignores case, so "@SELF" also selects the current user.
        boolean showFullData = (StringUtils.isBlank(key)) || ("@self".equalsIgnoreCase(key));
        RemoteUser user = (showFullData ? getCurrentUser() : getUserInternal(key));

        user.appendFormattedOutput(sb, client.getDateFormatHelper());

        // The user's values are added to the client's replacement map after the text has been
        // built.
        user.setReplacementVariables(client.getReplaceMap());

        // Emails and workspaces are appended only for the current user. Each email gets a label at
        // indent 1, and its details are written at indent 2.
        if (showFullData) {
            PrettyUtils.appendLine(sb, "Emails", "");
            List<RemoteEmail> emails = getCurrentUserEmailList();
            for (RemoteEmail email : emails) {
                PrettyUtils.appendLine(sb, "Email", "", 1);
                email.appendFormattedOutput(sb, 2);
            }

            // Integer.MAX_VALUE is passed as the workspace limit.
            List<RemoteWorkspace> workspaces = client.getWorkspaceHelper().getWorkspaceListInternal(Integer.MAX_VALUE, null);
            PrettyUtils.appendLine(sb, "Workspaces", "");
            for (RemoteWorkspace workspace : workspaces) {
               workspace.appendFormattedOutputSummary(sb, 1);
            }
       }

       String message = "Data for user";

       return client.standardFinishNew(message, sb);
    }

    public RemoteUser getCurrentUser() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        DefaultRequestHelper requestHelper = client.getRequestHelper();

        requestHelper.makeRequest("/user");

        return new RemoteUser(requestHelper.getResponseJson());
    }

   /**
    * The key is appended to the request path as given.
    */
   protected RemoteUser getUserInternal(String key)
           throws Exceptions.ClientException, Exceptions.RemoteRestException {
      DefaultRequestHelper requestHelper = client.getRequestHelper();

      requestHelper.makeRequest("/users/" + key);

      return new RemoteUser(requestHelper.getResponseJson());
   }

   /**
    * Reads the values array of the /user/emails response. Non-object entries are skipped, and a
    * missing array yields an empty list.
    */
   protected List<RemoteEmail> getCurrentUserEmailList()
                   throws Exceptions.ClientException, Exceptions.RemoteRestException {
      DefaultRequestHelper requestHelper = client.getRequestHelper();
      List<RemoteEmail> emails = new ArrayList<>();

      requestHelper.makeRequest("/user/emails");

      JSONObject jsonObject = requestHelper.getResponseJson();

      JSONArray jsonArray = JsonUtils.getJsonArray(jsonObject, "values");
      if (jsonArray != null) {
         for (Object o1 : jsonArray) {
            if (o1 instanceof JSONObject) {
               RemoteEmail email = new RemoteEmail((JSONObject) o1);
               emails.add(email);
            }
         }
      }

      return emails;
   }
}
