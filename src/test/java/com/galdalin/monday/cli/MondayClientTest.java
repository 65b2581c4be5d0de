/*
 * Runs a long, ordered script of monday jobs in one separate JVM, then checks each job's slice of
 * the combined output against the fragments written beside it in JOBS. runJobs, the @BeforeAll
 * hook, turns JOBS into a script file and starts Entry with the run action over it. It then cuts
 * the output into OUTPUTS at each "Run: " marker. The parameterized job test looks up its slice by
 * index, so the lines of JOBS, ARGS and OUTPUTS must stay aligned one to one, and later jobs
 * depend on ids and names made by earlier ones. The getAccessToken tests run the command in the
 * background and finish its sign-in by requesting the local callback page from the test thread.
 */
package com.galdalin.monday.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Entry;
import com.galdalin.common.cli.Run;
import com.galdalin.remote.cli.HostedRuns;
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
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import standin.StandIn;

/**
 * The monday client's jobs against the stand-in, which answers as api.monday.com: the code names that host itself, so
 * the jobs run in a JVM of their own with the stand-in's hosts file and trust store, as one script of the run action.
 */
public class MondayClientTest {

    /**
     * Each job: its arguments, then texts its output must hold, joined by " && " (a leading ! for a text it must not
     * hold). @item@ and the like are the ids of what the jobs before made. Each kind is made twice, listed, changed
     * and read back, one removed and listed again.
     */
    static final String JOBS = """
        -a getServerInfo | User name: Ada
        -a getServerInfo --outputFormat 2 | Cloud id  . . . . . . . . . . : 1
        -a addWorkspace --name WS-A --description `Work of A` | Workspace "WS-A" with id
        -a addWorkspace --name WS-B --type closed | Workspace "WS-B" with id
        -a getWorkspaceList | "WS-A" && "WS-B" && "Team space"
        -a removeWorkspace --workspace @workspace@ | Workspace "WS-B" with id @workspace@ removed
        -a getWorkspace --workspace WS-A | Work of A
        -a getWorkspaceList | "WS-A" && !"WS-B"
        -a addBoard --name Board-A --type private | Board "Board-A" with id @board@ added to default workspace
        -a addBoard --name Board-B --workspace WS-A | Board "Board-B" with id @board@ added to workspace "WS-A"
        -a getBoardList --workspace @all | "Board-A","private","active","" && "Board-B","public" && "Roadmap"
        -a getBoardList | "Board-A" && !"Board-B" && !"Roadmap"
        -a updateBoard --board Board-A --description Changed | Board "Board-A" with id
        -a getBoard --board Board-A | Changed
        -a copyBoard --board 1 --name Board-C --toWorkspace 7 --copyItems --copyUpdates | Board "Board-C" with id @board@ added to workspace "Team space"
        -a getItemList --board Board-C --workspace 7 | "Launch" && "Beta"
        -a getUpdateList --item Launch --board Board-C --workspace 7 | "Ready to go" && "Agreed"
        -a getSubitemList --item Launch --board Board-C --workspace 7 --outputFormat 2 | "Check" && "Subitems of Board-C"
        -a removeBoard --board Board-B --workspace WS-A | Board "Board-B" with id
        -a getBoardList --workspace @all | "Board-A" && "Board-C" && !"Board-B"
        -a addGroup --board 1 --name Group-A | Group "Group-A" with id @group@ added to board "Roadmap"
        -a addGroup --board 1 --name Group-B | Group "Group-B" with id @group@ added
        -a getGroupList --board 1 | "topics","Planned" && "done","Shipped" && "Group-A" && "Group-B"
        -a getGroup --board 1 --group done | Name  . . . . . . . . . . . . : Shipped
        -a getGroup --board 1 --group Group-B | Id  . . . . . . . . . . . . . : @group@
        -a removeGroup --board 1 --group Group-B | Group "Group-B" with id @group@ removed from board "Roadmap"
        -a getGroupList --board 1 | "Group-A" && "Planned" && !"Group-B"
        -a addColumn --board 1 --name Col-A --type text | Column "Col-A" with id @column@ added to board "Roadmap"
        -a updateColumn --board 1 --column @column@ --name Col-A2 | Column "Col-A2" with id @column@ updated
        -a addColumn --board 1 --name Col-B --type text --description Second | Column "Col-B" with id @column@ added
        -a getColumnList --board 1 | "Col-A2","text" && "Col-B","text","Second"
        -a getColumn --board 1 --column Col-A2 | Name  . . . . . . . . . . . . : Col-A2
        -a removeColumn --board 1 --column Col-B | Column "Col-B" with id @column@ removed from board "Roadmap"
        -a getColumnList --board 1 | "Col-A2" && !"Col-B"
        -a addItem --board 1 --name Alpha --field Status=Done --field Col-A2=First | Item "Alpha" with id @item@ added to board "Roadmap"
        -a getItem --item @item@ | Status  . . . . . . . . . . . : Done && Col-A2  . . . . . . . . . . . : First && Group . . . . . . . . . . . . : topics
        -a updateItem --item @item@ --field Col-A2=Second | Item "Alpha" with id @item@ updated
        -a moveItem --item @item@ --board 1 --group done | Item "Alpha" with id @item@ moved to group "Shipped"
        -a getItem --item @item@ | Col-A2  . . . . . . . . . . . : Second && Group . . . . . . . . . . . . : done
        -a addSubitem --item @item@ --name Sub-A --field Status=Done | Subitem "Sub-A" with id @subitem@ added to item "Alpha" with id @item@
        -a updateSubitem --subitem @subitem@ --name Sub-A2 | Subitem "Sub-A" with id @subitem@ updated
        -a addSubitem --item @item@ --name Sub-B | Subitem "Sub-B" with id @subitem@ added
        -a getItem --item @item@ | Subitems  . . . . . . . . . . : 2
        -a getSubitemList --item @item@ | "Sub-A2","@item@","Done" && "Sub-B"
        -a removeSubitem --subitem @subitem@ | Subitem "Sub-B" with id @subitem@ removed from item "Alpha"
        -a getSubitemList --item @item@ | "Sub-A2" && !"Sub-B"
        -a addUpdate --item @item@ --text `First note` | added to item with id @item@
        -a likeUpdate --item @item@ --update @update@ | Update with id @update@ liked
        -a addAsset --item @item@ --update @update@ --file TMP | Asset "notes.txt" with id @asset@ added to update with id @update@
        -a addUpdate --item @item@ --text `Second note` | added to item with id @item@
        -a getUpdateList --item @item@ | "First note" && "Second note"
        -a removeUpdate --item @item@ --update @update@ | Update with id @update@ removed
        -a getUpdateList --item @item@ | "First note" && !"Second note"
        -a addAsset --item @item@ --file TMP | Asset "notes.txt" with id @asset@ added to item with id @item@ to column "Files"
        -a getAssetList --item @item@ | 2 assets in list && "@asset@","notes.txt","item","@item@"
        -a getItem --item @item@ | Files . . . . . . . . . . . . : notes.txt
        -a copyItem --item @item@ --name Alpha-Copy --copyAssets | Item "Alpha-Copy" with id @item@ added to board "Roadmap"
        -a getItem --item @item@ | Alpha-Copy && Col-A2  . . . . . . . . . . . : Second && Files . . . . . . . . . . . . : notes.txt
        -a addUpdate --item 11 --update 41 --text `Reply-A` | Reply with id @update@ added to item with id 11
        -a removeUpdate --item 11 --update @update@ | Reply with id @update@ removed
        -a getUpdateList --item 11 | "Agreed" && !"Reply-A"
        -a addItem --board Board-A --name Echo | Item "Echo" with id @item@ added
        -a addSubitem --item @item@ --name Sub-E | Subitem "Sub-E" with id @subitem@ added
        -a copyItem --item Echo --board Board-A --copySubitems | Item "Echo (copy)" with id @item@ added
        -a getSubitemList --item @item@ | "Sub-E"
        -a addUpdate --item Echo --board Board-A --text `Echo note` | Update with id @update@ added
        -a addUpdate --item Echo --board Board-A --update @update@ --text `Echo reply` | Reply with id @update@ added
        -a copyItem --item Echo --board Board-A --copySubitems --copyAssets --copyUpdates --name Echo-Dup | Item "Echo-Dup" with id @item@ added
        -a getUpdateList --item Echo-Dup --board Board-A | "Echo note" && "Echo reply"
        -a getItemList --board Board-A | "Echo-Dup","topics","Group Title","1"
        -a getSubitemList --item Echo-Dup --board Board-A | "Sub-E"
        -a addBoard --name Board-F --workspace WS-A | Board "Board-F" with id @board@ added
        -a copyItem --item Echo --board Board-A --toBoard Board-F --toWorkspace WS-A --copySubitems --copyAssets --name Echo-F | Item "Echo-F" with id @item@ added to board "Board-F"
        -a getSubitemList --item @item@ --outputFormat 2 | "Sub-E" && "Subitems of Board-F"
        -a addItem --board 1 --name Bravo --field Col-A2=Third | Item "Bravo" with id @item@ added
        -a addSubitem --item @item@ --name Sub-C | Subitem "Sub-C" with id @subitem@ added to item "Bravo"
        -a getItemList --board 1 | "Alpha","done","Shipped","Done" && "Alpha-Copy" && "Bravo","topics" && "Launch"
        -a addBoard --name Board-D --workspace 7 | Board "Board-D" with id @board@ added to workspace "Team space"
        -a moveItemToBoard --item @item@ --toBoard Board-D --autoColumn | Item "Bravo" with id @item@ moved to board "Board-D"
        -a getItemList --board Board-D --workspace 7 | "Bravo" && "Third"
        -a getSubitemList --item @item@ --outputFormat 2 | "Sub-C" && "Subitems of Board-D"
        -a removeItem --item @item@ | Item "Bravo" with id @item@ removed
        -a getItemList --board Board-D --workspace 7 | 0 items in list
        -a getItemList --board `Subitems of Board-D` --workspace 7 | 0 items in list
        -a removeBoard --board Board-D --workspace 7 | Board "Board-D" with id @board@ removed
        -a getGraphqlResult --query `query { boards { name } }` | "Subitems of Board-C" && !"Subitems of Board-D"
        -a archiveBoard --board Board-C --workspace 7 | Board "Board-C" with id @board@ updated
        -a getBoard --board Board-C --workspace 7 | archived
        -a getItemList --board 1 --select groupname:Ship | 3 items in list
        -a runFromItemList --board 1 --common `-a sleep --value 0` | Run completed. 4 actions successful
        -a removeGroup --board 1 --group done | Group "Shipped" with id done removed from board "Roadmap"
        -a getGroupList --board 1 | "Planned" && !"Shipped"
        -a addTag --name tag-a --board Board-A | Tag "tag-a" with id @tag@ added to board "Board-A"
        -a addTag --name tag-b | Tag "tag-b" with id @tag@ added
        -a getTagList | "tag-b" && "urgent"
        -a getTagList --board Board-A | "tag-a"
        -a addColumn --board Board-A --name Link --type link | Column "Link" with id @column@ added
        -a addColumn --board Board-A --name Country --type country | Column "Country" with id @column@ added
        -a addColumn --board Board-A --name Owner --type people | Column "Owner" with id @column@ added
        -a addColumn --board Board-A --name Conn --type board_relation | Column "Conn" with id @column@ added
        -a addColumn --board Board-A --name Tags --type tags | Column "Tags" with id @column@ added
        -a addItem --board Board-A --name Fox --field Tags=urgent | Id(s) urgent not valid for column 'tags'. Valid ids are: && 61.
        -a addItem --board Board-A --name Fox --field `Link=https://x.org Site` --field Country=FR --field Owner=Bob,Ada --field Conn=11 --field Tags=61 | Item "Fox" with id @item@ added
        -a getItem --item @item@ | Link  . . . . . . . . . . . . : https://x.org Site && Country . . . . . . . . . . . : France && Conn  . . . . . . . . . . . . : 11 && Owner . . . . . . . . . . . . : Bob, Ada && Tags  . . . . . . . . . . . . : urgent
        -a getItem --item @item@ --options style=key | Country . . . . . . . . . . . : FR && Owner . . . . . . . . . . . . : person/6, person/5 && Tags  . . . . . . . . . . . . : 61
        -a addDoc --doc Doc-A --workspace WS-A | Doc "Doc-A" with id @doc@ and objectid @docObjectId@ added to workspace "WS-A"
        -a addDoc --doc Doc-B --workspace WS-A | Doc "Doc-B" with id @doc@
        -a getDocList --workspace WS-A | "Doc-A" && "Doc-B"
        -a getDoc --doc @doc@ | Doc-B
        -a addBlock --doc @doc@ --type normal_text --value `{\\"text\\":\\"One\\"}` | Block with id @block@ added to doc "Doc-B" with id @doc@
        -a updateBlock --block @block@ --value `{\\"text\\":\\"Uno\\"}` | Block with id @block@ updated
        -a addBlock --doc @doc@ --type normal_text --value `{\\"text\\":\\"Two\\"}` | Block with id @block@ added
        -a getBlockList --doc @doc@ | Uno && Two
        -a removeBlock --block @block@ | Block with id @block@ removed
        -a getBlockList --doc @doc@ | Uno && !Two
        -a addDoc --name Doc-C --workspace WS-A | Doc "Doc-C" with id
        -a getDocList --workspace WS-A | "Doc-C"
        -a addDoc --item 11 --board 1 | Doc "Launch" with id @doc@ and objectid @docObjectId@ added to column "Spec"
        -a getItem --item 11 | Spec  . . . . . . . . . . . . : Launch (objectId @docObjectId@)
        -a addDoc --item 11 --board 1 | Item "Launch" with id 11 already has a doc in column "Spec"
        -a runFromWorkspaceList --common `-a getBoardList --workspace @workspace@` | Run completed. 3 actions successful
        -a runFromBoardList --common `-a getGroupList --board @board@` | Run completed
        -a getActivityList --board 1 | "a1","create_pulse","pulse","5"
        -a getBoardViewList --board 1 | "51","Timeline","TimelineBoardView","1","Roadmap"
        -a runFromBoardViewList --board 1 --common `-a sleep --value 0` | Run completed. 1 action successful
        -a runFromGroupList --board 1 --common `-a sleep --value 0` | Run completed. 2 actions successful
        -a runFromColumnList --board 1 --common `-a sleep --value 0` | Run completed. 7 actions successful
        -a getGraphqlResult --query `mutation ($t: String!, $d: JSON) { create_column(board_id: 1, title: $t, column_type: dropdown, defaults: $d) { id } }` --field t=Drop --field `d={\\"settings\\":{\\"labels\\":[{\\"id\\":1,\\"name\\":\\"one\\"},{\\"id\\":2,\\"name\\":\\"two\\"}]}}` | "id": "dropdown
        -a addColumn --board 1 --name Drop2 --type dropdown | Column "Drop2" with id @column@ added
        -a addItem --board 1 --name Golf --field Drop=two | Item "Golf" with id @item@ added
        -a updateItem --item @item@ --field Drop2=three --createLabelsIfMissing | Item "Golf" with id @item@ updated
        -a getItem --item @item@ | Drop  . . . . . . . . . . . . : two && Drop2 . . . . . . . . . . . . : three
        -a getItem --item @item@ --options style=key | Drop  . . . . . . . . . . . . : 2
        -a getUser --user Ada | Email . . . . . . . . . . . . : ada@example.com
        -a getUserList | "6","Bob","bob@example.com","Dev","Yes","No","No","UTC"
        -a runFromUserList --common `-a sleep --value 0` | Run completed. 2 actions successful
        -a addUserToWorkspace --user Bob --workspace 7 | User "Bob" with id 6 added to workspace "Team space"
        -a removeUserFromWorkspace --user Bob --workspace 7 | User "Bob" with id 6 removed from workspace "Team space"
        -a addUserToBoard --user Bob --board 1 | User "Bob" with id 6 added to board "Roadmap"
        -a addUserToBoard --user Bob --board 1 --type owner | User "Bob" with id 6 added to board "Roadmap"
        -a getGraphqlResult --query `query { boards(ids: 1) { owners { name } subscribers { email } } }` | "name": "Bob" && "email": "bob@example.com"
        -a addUserToBoard --user Bob --board 1 --type subscriber | User "Bob" with id 6 added
        -a getGraphqlResult --query `query { boards(ids: 1) { owners { name } subscribers { email } } }` | !"name": "Bob" && "email": "bob@example.com"
        -a removeUserFromBoard --user Bob --board 1 | User "Bob" with id 6 removed from board "Roadmap"
        -a getTeam --team Builders | Name  . . . . . . . . . . . . : Builders
        -a getTeamList | "81","Builders"
        -a runFromTeamList --common `-a sleep --value 0` | Run completed. 1 action successful
        -a addTeamToWorkspace --team Builders --workspace 7 | Team "Builders" with id 81 added to workspace "Team space"
        -a getGraphqlResult --query `query { workspaces(ids: 7) { teams_subscribers { name } } }` | "name": "Builders"
        -a removeTeamFromWorkspace --team Builders --workspace 7 | Team "Builders" with id 81 removed from workspace "Team space"
        -a getAuditLogList --monitorToken m --regex delete.* | "2024-04-02T11:00:00Z","delete_board","6","Bob"
        -a getGraphqlResult --query users_me | "email": "ada@example.com"
        -a runFromGraphqlResult --query users --list data.users --common `-a sleep --value 0` | Run completed. 2 actions successful
        -a sendNotification --user Bob --item 11 --text Look | notification sent
        -a getWorkspaceList --options mondayApiVersion=deprecated -v | Query: workspaces (DEPRECATED)
        -a getGraphqlResult --query items | falling back to older api 2023-07
        -a getGraphqlResult --query nosuch | Built-in query nosuch not found. Valid built-in queries are: activities_by_boards,
        -a addBoard --name X --type open | Invalid type "open". Valid types are: public, private, share.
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
        // StandIn serves HTTPS on the default port, so the child JVM can reach the API host by its
        // plain name once the hosts file maps that name. Its trust store is passed to the child
        // below so the TLS connection is accepted.
        StandIn standIn = StandIn.shared().https(443);
        // This is the file that addAsset uploads. Its path replaces TMP in the arguments, which is
        // why the expectations name the asset notes.txt.
        String notes = Files.writeString(dir.resolve("notes.txt"), "notes").toString();
        // Backticks in JOBS become double quotes in the script, so multi-word values such as `Work
        // of A` arrive as one quoted argument. ARGS keeps the backticks. Every occurrence of TMP
        // is replaced, so no other argument may contain that text.
        List<String> lines = ARGS.stream().map(args -> args.replace('`', '"').replace("TMP", notes)).toList();
        // There is one script line per job, in JOBS order, so script line n belongs to ARGS.get(n)
        // and later to OUTPUTS.get(n).
        Path script = Files.write(dir.resolve("jobs.txt"), lines);
        // The child uses the current JVM's java binary and class path, and starts Entry directly.
        // jdk.net.hosts.file sends name lookups to the hosts file under stubs/standin, and the
        // trust-store properties let TLS accept the StandIn certificate. --continue keeps the run
        // going past failing jobs, which the jobs that expect error messages need.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djdk.net.hosts.file=" + new File("stubs/standin/hosts").getAbsolutePath(),
            "-Djavax.net.ssl.trustStore=" + standIn.getTrustStore(), "-Djavax.net.ssl.trustStorePassword=standin",
            "-cp", System.getProperty("java.class.path"), Entry.class.getName(),
            "monday", "--token", "t", "-a", "run", "--file", script.toString(), "--continue").redirectErrorStream(true);
        // ACLI_CONFIG points the child at a configuration file path inside the temporary
        // directory.
        builder.environment().put("ACLI_CONFIG", dir.resolve("acli.properties").toString());
        // Reading the merged stdout and stderr until end of stream waits for the child to close
        // its output. It also keeps the child from blocking on a full pipe.
        String output = new String(builder.start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The run action prints "Run: <line>" (with variables replaced) before each line's output.
        int start = output.indexOf(marker(lines.get(0)));
        // Each job's slice runs from its own marker to the next job's marker. The next one is
        // searched from start + 1, so two jobs with the same action find their own separate
        // markers in turn. For example, consecutive getWorkspaceList jobs find the second "Run: -a
        // getWorkspaceList\n" after the first. The last job's slice runs to the end of the output.
        for (int i = 0; i < lines.size(); i++) {
            int end = i + 1 < lines.size() ? output.indexOf(marker(lines.get(i + 1)), start + 1) : output.length();
            // If the next marker is missing, end is -1 and this job records "Not run.". start then
            // becomes -1, so the following job records "Not run." too. The search after that
            // restarts from offset 0.
            OUTPUTS.add(start < 0 || end < 0 ? "Not run." : output.substring(start, end));
            start = end;
        }
    }

    /** The start of what the run action prints for a line: its action. */
    static String marker(String line) {
        // Script lines begin with "-a ", so the first space from index 3 ends the action name. "-a
        // getBoard --board Board-A" becomes "Run: -a getBoard " and a bare "-a getServerInfo"
        // becomes "Run: -a getServerInfo\n". The trailing space or newline keeps getBoard from
        // matching the marker of getBoardList.
        int cut = line.indexOf(' ', 3);
        return "Run: " + (cut < 0 ? line + "\n" : line.substring(0, cut + 1));
    }

    /**
     * Each job's index is paired with its arguments. The index picks both its OUTPUTS slice and
     * its JOBS line.
     */
    static Stream<Arguments> jobs() {
        return IntStream.range(0, ARGS.size()).mapToObj(i -> Arguments.of(i, ARGS.get(i)));
    }

    /**
     * name = "{1}" shows each case under its arguments rather than its index.
     */
    @ParameterizedTest(name = "{1}")
    @MethodSource("jobs")
    void job(int line, String args) {
        // OUTPUTS is fully filled by runJobs, in script order, before any case runs.
        String output = OUTPUTS.get(line);
        // The expectations start after the arguments plus the three characters of " | ", and are
        // split on " && ". ARGS was cut from the same line, backticks included, so this offset
        // lands exactly after the separator.
        for (String expected : JOBS.lines().toList().get(line).substring(args.length() + 3).split(" && ")) {
            // The leading ! is dropped from the text, but below it still decides whether a match
            // is required or forbidden. DEPRECATED becomes the name of
            // ApiVersion.deprecatedVersion(), so that expectation follows whichever version the
            // enum marks as deprecated.
            String text = expected.replaceFirst("^!", "").replace("DEPRECATED", ApiVersion.deprecatedVersion().getName());
            // The text is matched literally through Pattern.quote, except each @name@ placeholder.
            // Closing and reopening the \Q...\E quote turns the placeholder into one or more word
            // characters or hyphens. For example, "with id @item@ added" matches "with id 12345
            // added". The placeholder's name is not compared, so each one accepts any id.
            Pattern pattern = Pattern.compile(Pattern.quote(text).replaceAll("@\\w+@", "\\\\E[\\\\w-]+\\\\Q"));
            // Whether the pattern was found is compared with whether it was expected. So !"WS-B"
            // passes only when the slice lacks "WS-B". The message gives the job, the expectation
            // and the whole slice.
            assertEquals(!expected.startsWith("!"), pattern.matcher(output).find(), args + ": " + expected + "\n" + output);
        }
    }

    /** The page of the local sign-in callback with the query and the state of the printed sign-in address, once getAccessToken serves it. */
    static String callback(Supplier<String> printed, String query) throws Exception {
        // The loop polls up to 200 times, 100 ms apart, or about 20 seconds in all. It waits both
        // for a state value to appear in the printed text and for the callback page to answer.
        for (int i = 0; i < 200; i++) {
            // The printed text is read afresh on each pass, because the state appears only after
            // getAccessToken prints its sign-in address.
            Matcher state = Pattern.compile("state=([\\w-]+)").matcher(printed.get());
            try {
                if (state.find()) {
                    // This returns the given query and the matching state to the local callback,
                    // as a browser would after sign-in. The returned page text is left for the
                    // caller to check.
                    return new String(new URL("http://127.0.0.1:8765/oauth/callback?" + query + "&state=" + state.group(1)).openStream().readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                // not yet served
            }
            Thread.sleep(100);
        }
        // null means no page came back in time. The first caller checks page != null, and the
        // second uses String.valueOf, which turns null into "null".
        return null;
    }

    @Test
    void getAccessTokenReportsAnAuthorizationTheUserDenied() throws Exception {
        // The Run is created up front so its output can be read through started.output while
        // again(...) is still running on another thread.
        Run started = new Run();
        CompletableFuture<Run> run = CompletableFuture.supplyAsync(() -> started.again(null, "monday -a getAccessToken --clientId c --clientSecret s"));
        // Answering error=access_denied instead of a code makes the command end with the denial
        // checked below.
        String page = callback(() -> started.output.toString(StandardCharsets.UTF_8), "error=access_denied");
        assertTrue(page != null && page.contains("You can close this page"), page);
        // run.get() waits for the command, which can finish only after the callback above was
        // answered.
        String text = run.get().text();
        // The printed address must carry the client id and the percent-encoded redirect URI of the
        // local callback, and the text must then report the denial.
        assertTrue(text.contains("https://auth.monday.com/oauth2/authorize?client_id=c&redirect_uri=http%3A%2F%2Flocalhost%3A8765%2Foauth%2Fcallback")
            && text.contains("Could not get an access token: access_denied"), text);
    }

    @Test
    void getAccessTokenExchangesTheCodeForAToken(@TempDir Path dir) throws Exception {
        // HostedRuns hands the printed text to printed::set, and callback reads it through
        // printed::get to find the state.
        AtomicReference<String> printed = new AtomicReference<>("");
        CompletableFuture<String> run = CompletableFuture.supplyAsync(() -> {
            try {
                return HostedRuns.start(dir, "", Entry.class, "monday -a getAccessToken --clientId c --clientSecret s", printed::set);
            } catch (Exception e) {
                // A Supplier cannot throw checked exceptions, so they are wrapped here. run.get()
                // rethrows them inside an ExecutionException.
                throw new IllegalStateException(e);
            }
        });
        // Answering code=abc lets the command exchange that code for a token. The final output
        // must then report the retrieved token and its scope.
        assertTrue(String.valueOf(callback(printed::get, "code=abc")).contains("You can close this page"));
        assertTrue(run.get().contains("Access token retrieved with scope \"me:read boards:read"), run.get());
    }

    @Test
    void metadataListsEveryAction() {
        // Only the metadata text is checked here, not run.success(). Each Action constant must
        // appear quoted, ignoring case.
        Run run = Run.of(null, "monday -a getClientInfo --outputFormat 11");
        for (Action action : Action.values()) {
            assertTrue(run.text().toLowerCase().contains('"' + action.name().toLowerCase() + '"'), action.name());
        }
    }

    @Test
    void connectVariantNeedsAnAdapter() {
        // The mondayconnect variant, run without an adapter, must print that no connect adapter is
        // available to authorize the request.
        Run run = Run.of(null, "mondayconnect -a getBoardList");
        assertTrue(run.text().contains("No connect adapter is available to authorize the request."), run.text());
    }
}
