/*
 * Holds the team, team id and user id reported for a token in the inherited json map, beside the
 * ServerInfo fields. It hands these values on as replacement variables and as formatted output
 * lines.
 */
package com.galdalin.slack.cli.objects;

import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;
import com.galdalin.remote.cli.objects.ServerInfo;

import java.util.Map;

/**
 * Server info of Slack: what auth.test tells about the token, its team and user.
 */
public class TokenInfo extends ServerInfo {

    public String getTeam() {

        return JsonUtils.getStringOrNull(json, "team");
    }

    public void setTeam(String team) {

        json.put("team", team);
    }

    public String getTeamId() {

        return JsonUtils.getStringOrNull(json, "teamId");
    }

    public void setTeamId(String teamId) {

        json.put("teamId", teamId);
    }

    public String getUserId() {

        return JsonUtils.getStringOrNull(json, "userId");
    }

    public void setUserId(String userId) {

        json.put("userId", userId);
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        // All four keys are put whatever their values, so missing data still overwrites earlier
        // entries; getUser comes from ServerInfo.
        replaceMap.put("team", getTeam());
        replaceMap.put("teamId", getTeamId());
        replaceMap.put("user", getUser());
        replaceMap.put("userId", getUserId());
    }

    /**
     * The server info lines, then team, team id and user id.
     */
    @Override
    public void appendFormattedOutput(StringBuilder sb, DateFormatHelper dateFormatHelper) {

        // The inherited server lines come first, then the three team lines in a fixed order.
        super.appendFormattedOutput(sb, dateFormatHelper);
        PrettyUtils.appendLineNotNull(sb, "Team", getTeam());
        PrettyUtils.appendLineNotNull(sb, "Team id", getTeamId());
        PrettyUtils.appendLineNotNull(sb, "User id", getUserId());
    }
}
