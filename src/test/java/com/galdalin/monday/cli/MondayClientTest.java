package com.galdalin.monday.cli;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Entry;
import com.galdalin.common.cli.Run;
import com.galdalin.monday.cli.enums.ApiVersion;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.StandIn;

/**
 * The monday client's jobs against the stand-in, which answers as api.monday.com: the code names that host itself, so
 * the jobs run in a JVM of their own with the stand-in's hosts file and trust store, as one script of the run action.
 */
public class MondayClientTest {

    /** Each job: its arguments, then a text its output must hold. */
    static final String JOBS = """
        -a getServerInfo | User name: Ada
        -a getServerInfo --outputFormat 2 | Cloud id  . . . . . . . . . . : 1
        -a getWorkspace --workspace `Team space` | Work of the team
        -a addWorkspace --name `New space` --type closed | Workspace "New space" with id 8 added
        -a removeWorkspace --workspace 7 | Workspace "Team space" with id 7 removed
        -a getWorkspaceList | 2 workspaces in list
        -a runFromWorkspaceList --common `-a getBoardList --workspace @workspace@` | Run completed. 2 actions successful
        -a getBoard --board Roadmap | Plans
        -a addBoard --name Backlog --type private | Board "Backlog" with id 3 added to default workspace
        -a copyBoard --board Roadmap --name `Roadmap copy` --toWorkspace 7 --copyItems | Board "Roadmap copy" with id 4 added to workspace "Team space"
        -a updateBoard --board 1 --description New | Board "Roadmap" with id 1 updated
        -a archiveBoard --board 1 | Board "Roadmap" with id 1 updated
        -a removeBoard --board 1 | Board "Roadmap" with id 1 removed from workspace "Team space" with id 7
        -a getBoardList --workspace @all | "3","Backlog","private","active","","7","Team space"
        -a runFromBoardList --common `-a getGroupList --board @board@` | Run completed. 2 actions successful
        -a getActivityList --board 1 | "a1","create_pulse","pulse","5"
        -a getBoardViewList --board 1 | "51","Timeline","TimelineBoardView","1","Roadmap"
        -a runFromBoardViewList --board 1 --common `-a sleep --value 0` | Run completed. 1 action successful
        -a getItem --item 11 | Status  . . . . . . . . . . . : Working on it
        -a addItem --board 1 --name Docs --field status=Done | Item "Docs" with id 13 added to board "Roadmap" with id 1
        -a updateItem --item 11 --field status=Done | Item "Launch" with id 11 updated
        -a moveItem --item 11 --board 1 --group topics | Item "Launch" with id 11 moved to group "Planned"
        -a moveItemToBoard --item 11 --toBoard 3 | Item "Launch" with id 11 moved to board "Backlog"
        -a removeItem --item 11 | Item "Launch" with id 11 removed
        -a copyItem --item 11 --copySubitems --copyUpdates --copyAssets | Item "Launch (copy)" with id 14 added to board "Roadmap"
        -a getItemList --board 1 | "12","Beta","done","Shipped","Done","2024-05-01"
        -a getItemList --board 1 --columns id,status,subitems --options style=key | "11","0","1"
        -a getItemList --board 1 --select groupname:Ship | 1 items in list
        -a runFromItemList --board 1 --common `-a sleep --value 0` | Run completed. 2 actions successful
        -a getGroup --board 1 --group Planned | Color . . . . . . . . . . . . : #579bfc
        -a addGroup --board 1 --name Later | Group "Later" with id new_group added to board "Roadmap"
        -a removeGroup --board 1 --group topics | Group "Planned" with id topics removed from board "Roadmap"
        -a getGroupList --board 1 | "done","Shipped","#00c875","1","Roadmap"
        -a runFromGroupList --board 1 --common `-a sleep --value 0` | Run completed. 2 actions successful
        -a getColumn --board 1 --column Status | Description . . . . . . . . . : Progress
        -a addColumn --board 1 --name Notes --type text | Column "Notes" with id text9 added to board "Roadmap"
        -a updateColumn --board 1 --column name --name Title | Column "Title" with id name updated
        -a removeColumn --board 1 --column name | Column "Name" with id name removed from board "Roadmap"
        -a getColumnList --board 1 | "status","Status","status","Progress","1","Roadmap"
        -a runFromColumnList --board 1 --common `-a sleep --value 0` | Run completed. 6 actions successful
        -a getUser --user Ada | Email . . . . . . . . . . . . : ada@example.com
        -a getUserList | "6","Bob","bob@example.com","Dev","Yes","No","No","UTC"
        -a runFromUserList --common `-a sleep --value 0` | Run completed. 2 actions successful
        -a addUserToWorkspace --user Bob --workspace 7 | User "Bob" with id 6 added to workspace "Team space"
        -a removeUserFromWorkspace --user Bob --workspace 7 | User "Bob" with id 6 removed from workspace "Team space"
        -a addUserToBoard --user Bob --board 1 --type owner | User "Bob" with id 6 added to board "Roadmap"
        -a removeUserFromBoard --user Bob --board 1 | User "Bob" with id 6 removed from board "Roadmap"
        -a getTeam --team Builders | Name  . . . . . . . . . . . . : Builders
        -a getTeamList | "81","Builders"
        -a runFromTeamList --common `-a sleep --value 0` | Run completed. 1 action successful
        -a addTeamToWorkspace --team Builders --workspace 7 | Team "Builders" with id 81 added to workspace "Team space"
        -a removeTeamFromWorkspace --team Builders --workspace 7 | Team "Builders" with id 81 removed from workspace "Team space"
        -a getAuditLogList --monitorToken m --regex delete.* | "2024-04-02T11:00:00Z","delete_board","6","Bob"
        -a getGraphqlResult --query users_me | "email": "ada@example.com"
        -a runFromGraphqlResult --query users --list data.users --common `-a sleep --value 0` | Run completed. 2 actions successful
        -a sendNotification --user Bob --item 11 --text Look | notification sent
        -a getUpdateList --item 11 | "42","reply","11","41","Ada"
        -a addUpdate --item 11 --text Shipped | Update with id 43 added to item with id 11
        -a removeUpdate --item 11 --update 41 | Update with id 41 removed
        -a likeUpdate --item 11 --update 41 | Update with id 41 liked
        -a getSubitemList --item 11 | "21","Check","11","Done"
        -a getSubitem --subitem 21 | Parent item . . . . . . . . . : 11
        -a updateSubitem --subitem 21 --field status=Done | Subitem "Check" with id 21 updated
        -a addSubitem --item 11 --name Review | Subitem "Review" with id 22 added to item "Launch" with id 11
        -a addSubitemsColumn --board 1 --name Notes --type text | Column "Notes" with id text9 added to board "Subitems of Roadmap"
        -a removeSubitem --subitem 21 | Subitem "Check" with id 21 removed from item "Launch" with id 11
        -a getAssetList --item 11 --update 41 | "31","plan.txt","update","11","41"
        -a addAsset --item 11 --file TMP | Asset "notes.txt" with id 32 added to item with id 11 to column "Files"
        -a addAsset --item 11 --update 41 --file TMP | Asset "notes.txt" with id 33 added to update with id 41
        -a getTagList | "61","urgent","#ff0000"
        -a addTag --name later --board 3 | Tag "later" with id 62 added to board "Backlog" with id 3
        -a getDocList --workspace @all | "71","72","Spec","public","7","Team space"
        -a getDoc --doc 71 | Object id . . . . . . . . . . : 72
        -a addDoc --doc Notes --workspace 7 | Doc "Notes" with id 73 and objectid 74 added to workspace "Team space"
        -a addDoc --item 11 --board 1 | Doc "Notes" with id 73 and objectid 74 added to column "Spec"
        -a getBlockList --doc 71 | "b1","normal_text"
        -a addBlock --doc 71 --type normal_text --value Hi | Block with id b2 added to doc "Spec" with id 71
        -a removeBlock --block b1 | Block with id b1 removed
        -a updateBlock --block b1 --value Hello | Block with id b1 updated
        -a getWorkspaceList --options mondayApiVersion=deprecated -v | Query: workspaces (DEPRECATED)
        -a getGraphqlResult --query items | falling back to older api 2023-07
        -a getGraphqlResult --query nosuch | Built-in query nosuch not found. Valid built-in queries are: activities_by_boards,
        -a addBoard --name X --type open | Invalid type "open". Valid types are: public, private, share.
        -a addColumn --board 1 --name X --type color | Column "Notes" with id text9 added
        -a addColumn --board 1 --name X --type bogus | Invalid column type "bogus". Valid types are: button,
        -a addBlock --doc 71 --type bogus | Invalid block type "bogus". Valid types are: normal_text,
        -a addTag --name later --board 1 | Adding private tag to public board creates confusing behavior
        """;

    /** The arguments of each job, as typed in JOBS. */
    static final List<String> ARGS = JOBS.lines().map(line -> line.substring(0, line.indexOf(" | "))).toList();

    /** What each job printed. */
    static final List<String> OUTPUTS = new ArrayList<>();

    /** Runs every job in one JVM of the program, with api.monday.com served by the stand-in. */
    @BeforeAll
    static void runJobs(@TempDir Path dir) throws Exception {
        StandIn standIn = StandIn.shared().https(443);
        String notes = Files.writeString(dir.resolve("notes.txt"), "notes").toString();
        List<String> lines = ARGS.stream().map(args -> args.replace('`', '"').replace("TMP", notes)).toList();
        Path script = Files.write(dir.resolve("jobs.txt"), lines);
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djdk.net.hosts.file=" + new File("stubs/standin/hosts").getAbsolutePath(),
            "-Djavax.net.ssl.trustStore=" + standIn.getTrustStore(), "-Djavax.net.ssl.trustStorePassword=standin",
            "-cp", System.getProperty("java.class.path"), Entry.class.getName(),
            "monday", "--token", "t", "-a", "run", "--file", script.toString(), "--continue").redirectErrorStream(true);
        builder.environment().put("ACLI_CONFIG", dir.resolve("acli.properties").toString());
        String output = new String(builder.start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The run action prints "Run: <line>" (with variables replaced) before each line's output.
        int start = output.indexOf(marker(lines.get(0)));
        for (int i = 0; i < lines.size(); i++) {
            int end = i + 1 < lines.size() ? output.indexOf(marker(lines.get(i + 1)), start + 1) : output.length();
            OUTPUTS.add(start < 0 || end < 0 ? "Not run." : output.substring(start, end));
            start = end;
        }
    }

    /** The start of what the run action prints for a line: its action. */
    static String marker(String line) {
        int cut = line.indexOf(' ', 3);
        return "Run: " + (cut < 0 ? line + "\n" : line.substring(0, cut + 1));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '~', textBlock = JOBS)
    void job(String args, String expected) {
        String output = OUTPUTS.get(ARGS.indexOf(args));
        assertTrue(output.contains(expected.replace("DEPRECATED", ApiVersion.deprecatedVersion().getName())), args + "\n" + output);
    }

    @Test
    void getAccessTokenReportsAnAuthorizationTheUserDenied() throws Exception {
        CompletableFuture<Run> run = CompletableFuture.supplyAsync(() -> Run.of(null, "monday -a getAccessToken --clientId c --clientSecret s"));
        URL callback = new URL("http://127.0.0.1:8765/oauth/callback?error=access_denied");
        String page = null;
        for (int i = 0; i < 100 && page == null; i++) {
            try {
                page = new String(callback.openStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        assertTrue(page != null && page.contains("You can close this page"), page);
        String text = run.get().text();
        assertTrue(text.contains("https://auth.monday.com/oauth2/authorize?client_id=c&redirect_uri=http%3A%2F%2Flocalhost%3A8765%2Foauth%2Fcallback")
            && text.contains("Could not get an access token: access_denied"), text);
    }

    @Test
    void metadataListsEveryAction() {
        Run run = Run.of(null, "monday -a getClientInfo --outputFormat 11");
        for (Action action : Action.values()) {
            assertTrue(run.text().toLowerCase().contains('"' + action.name().toLowerCase() + '"'), action.name());
        }
    }

    @Test
    void connectVariantNeedsAnAdapter() {
        Run run = Run.of(null, "mondayconnect -a getBoardList");
        assertTrue(run.text().contains("No connect adapter is available to authorize the request."), run.text());
    }
}
