/*
 * Drives the Jira cloud command line end to end, one job string at a time, and reads every write
 * back through a later job. check runs a job through JiraHelpersTest.run, asserts success plus
 * wanted and unwanted text, and returns the output. find then pulls a generated key or id out of
 * that output, so later steps can target what earlier steps made. Each test is an ordered script
 * in which every step relies on the state the steps before it left behind. Summaries carry a word
 * unique to the test, such as Quokka or Wombat, and JQL searches filter on that word so counts
 * only see that test's issues.
 */
package com.galdalin.jira.cli;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Run;
import com.galdalin.jira.cli.objects.RemoteWork;
import com.galdalin.remote.cli.RemoteClients;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Issue work through the cloud client against the stand-in, each job read back: create two, list both, change one,
 * get it, remove one and list again.
 */
class JiraIssueWorkTest {

    /** Signed in as Mia Krystof in place of the stand-in's default user, Alana Grant. */
    static final String MIA = " --user mia@example.com --token t";

    /** Run a job that must succeed; each expected text must show, the text after ! must not. */
    static String check(String args, String... expected) throws Exception {
        // On failure the full job output becomes the assertion message, so a broken step shows
        // what the command line printed.
        Run run = JiraHelpersTest.run(args);
        assertTrue(run.success(), run.text());
        for (String text : expected) {
            // A leading "!" flips the check to absence: "!Quokka kid" passes only when "Quokka
            // kid" does not appear anywhere in the output.
            assertTrue(text.startsWith("!") ? !run.text().contains(text.substring(1)) : run.text().contains(text), run.text());
        }
        // Returns the output so a caller can feed it straight into find.
        return run.text();
    }

    /** The first group of the pattern in the text of a job. */
    static String find(String regex, String text) {
        // find() searches anywhere in the text, so the pattern does not need to match the whole
        // output.
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // A missing match fails here with the output as message, before group(1) could throw.
        assertTrue(matcher.find(), text);
        return matcher.group(1);
    }

    static String create(String summary) throws Exception {
        // The summary is wrapped in quotes so a phrase like "Wombat one" stays one argument, and
        // the returned key is the ABC-n that the job reports.
        return find("Issue (ABC-\\d+) created", check("-a createIssue --project ABC --type Task --summary \"" + summary + "\""));
    }

    @Test
    void issues() throws Exception {
        // This issue is made under the default login with an explicit --reporter, while the next
        // one is made under the MIA login, and the list below expects the same reporter name on
        // both rows.
        String one = find("Issue (ABC-\\d+) created", check("-a createIssue --project ABC --type Task --summary \"Quokka one\" --comment Hi --reporter mia@example.com"));
        String two = find("Issue (ABC-\\d+) created", check("-a createIssue --project ABC --type Task --summary \"Quokka two\"" + MIA));
        // With --outputFormat 2 each issue is a CSV row of key, project, type, summary, status,
        // two empty columns, reporter and a timestamp, of which only the leading "20" is compared
        // because the exact time differs per run.
        check("-a getIssueList --jql \"summary ~ Quokka and project = ABC\" --outputFormat 2", "2 issues in list",
            "\"" + one + "\",\"ABC\",\"Task\",\"Quokka one\",\"To Do\",\"\",\"\",\"Mia Krystof\",\"20", "\"" + two + "\",\"ABC\",\"Task\",\"Quokka two\",\"To Do\",\"\",\"\",\"Mia Krystof\",\"20");
        check("-a getCommentList --issue " + one, "\"Hi\"");
        check("-a updateIssue --issue " + one + " --summary \"Quokka 1\" --priority Medium" + MIA, "Issue " + one + " updated.");
        check("-a getIssue --issue " + one, "Summary . . . . . . . . . . . : Quokka 1", "Type  . . . . . . . . . . . . : Task", "Priority  . . . . . . . . . . : Medium",
            "Reporter  . . . . . . . . . . : Mia Krystof", "Created . . . . . . . . . . . : 20", "Updated . . . . . . . . . . . : 20");
        // Changing two fields in one update yields two history entries, one per field, each with
        // old and new value, and priority's old value is empty.
        check("-a getIssueHistoryList --issue " + one, "2 history entries", "\"Mia Krystof\",\"20", "\"priority\",\"\",\"Medium\"", "\"summary\",\"Quokka one\",\"Quokka 1\"");
        // A numeric priority is accepted as an id: the read-back below shows 1 resolving to
        // Highest, with --withId appending the id in parentheses.
        check("-a updateIssue --issue " + one + " --priority 1");
        // An unknown priority name must make the job fail rather than be ignored.
        assertFalse(JiraHelpersTest.run("-a updateIssue --issue " + one + " --priority Nope").success());
        check("-a getFieldValue --issue " + one + " --field priority --withId", "Priority  . . . . . . . . . . : Highest (1)");
        // The JQL matches the renamed issue only, so createOrUpdateIssue updates it instead of
        // creating a new one and reports the existing key.
        check("-a createOrUpdateIssue --jql \"summary ~ 'Quokka 1'\" --project ABC --type Task --description Found", "Issue " + one + " updated.");
        check("-a getIssue --issue " + one, "Description . . . . . . . . . : Found");
        check("-a getFieldValue --issue " + one + " --field description", "Description . . . . . . . . . : Found");
        // The assignee is given as an account id, and the JQL search below must find exactly that
        // one issue.
        check("-a assignIssue --issue " + two + " --assignee 5b10ac8d82e05b22cc7d4ef5", "assigned");
        check("-a getIssueList --jql \"assignee = 5b10ac8d82e05b22cc7d4ef5\"", "1 issues in list", "\"" + two + "\"");
        // An empty assignee unassigns, so the Assignee line that follows ends right after the
        // colon and space.
        check("-a assignIssue --issue " + two + " --assignee \"\"", "unassigned.");
        check("-a getIssue --issue " + two, "Assignee  . . . . . . . . . . : \n");
        check("-a getIssueCount --jql \"summary ~ Quokka\"", "2 issues found.");
        check("-a createIssue --parent " + two + " --type Sub-task --summary \"Quokka kid\"");
        check("-a linkIssue --issue ABC-1 --toIssue " + two + " --link Blocks");
        check("-a deleteIssue --issue " + two, "Issue " + two + " deleted.");
        // Deleting the parent also removes its sub-task "Quokka kid", and the link from ABC-1
        // disappears with it.
        check("-a getIssueList --jql \"summary ~ Quokka\"", "1 issues in list", "!\"" + two + "\"", "!Quokka kid");
        check("-a getLinkList --issue ABC-1", "!\"" + two + "\"");
        // A project with no issues lists zero rather than failing.
        check("-a getIssueList --jql \"project = XYZ\"", "0 issues in list");
    }

    @Test
    void transitionsAndLabels() throws Exception {
        String one = create("Wombat one");
        String two = create("Wombat two");
        // The transition row holds id 21, name Close, an empty column, target status Done and a
        // last column of 3.
        check("-a getTransitionList --issue " + one, "\"21\",\"Close\",\"\",\"Done\",\"3\"");
        // One transition job also adds a comment, sets the resolution by name and sets a fix
        // version, each of which is read back below.
        check("-a transitionIssue --issue " + one + " --transition Close --comment Shut --field resolution=Fixed --fixVersions 2.0", "with transition \"Close\".");
        check("-a getFieldValue --issue " + one + " --field resolution --withId", "Resolution  . . . . . . . . . : Fixed (10002)");
        check("-a getIssueList --jql \"fixVersion = 2.0 and resolution = Fixed\"", "1 issues in list", "\"" + one + "\"");
        // An invalid resolution value makes the whole transition fail, so the second issue stays
        // out of Done, as the status search below confirms.
        assertFalse(JiraHelpersTest.run("-a transitionIssue --issue " + two + " --transition Close --field resolution=Nope").success());
        check("-a getCommentList --issue " + one, "1 comments", "\"Shut\"");
        check("-a getIssueHistoryList --issue " + one, "\"status\",\"To Do\",\"Done\"");
        check("-a getIssueList --jql \"summary ~ Wombat and status = Done\"", "1 issues in list", "\"" + one + "\"", "!\"" + two + "\"");
        // Reopening clears the resolution, so its value line comes back empty.
        check("-a transitionIssue --issue " + one + " --transition Reopen");
        check("-a getFieldValue --issue " + one + " --field resolution", "Resolution  . . . . . . . . . : \n");
        // Labels in one quoted, space-separated value are split, so "wa wb" adds two labels.
        check("-a addLabels --issue " + two + " --labels \"wa wb\"", "2 labels added");
        check("-a removeLabels --issue " + two + " --labels wa", "1 labels removed");
        check("-a getIssue --issue " + two, "Labels  . . . . . . . . . . . : wb");
        // Once its only label is removed, wa no longer appears in the site-wide label list.
        check("-a getLabelList", "\"wb\"", "!\"wa\"");
        check("-a getIssueList --jql \"labels = wb\"", "1 issues in list", "\"" + two + "\"");
    }

    @Test
    void cloneAndCopy() throws Exception {
        String one = create("Bilby one");
        check("-a addLabels --issue " + one + " --labels bl");
        // A custom field is set by its display name with name=value, and the option is stored with
        // id 10300, as the clone's read-back shows.
        check("-a updateIssue --issue " + one + " --field Severity=High");
        assertFalse(JiraHelpersTest.run("-a updateIssue --issue " + one + " --field Severity=Nope").success());
        check("-a createIssue --parent " + one + " --type Sub-task --summary \"Bilby kid\"");
        // The clone must carry the labels, the Severity option and, through --copySubtasks, the
        // one sub-task. The report line supplies the new key.
        String clone = find("cloned to (ABC-\\d+)", check("-a cloneIssue --issue " + one + " --summary \"Bilby clone\" --copySubtasks", "1 subtasks copied"));
        check("-a getIssue --issue " + clone, "Summary . . . . . . . . . . . : Bilby clone", "Labels  . . . . . . . . . . . : bl");
        check("-a getIssueList --jql \"parent = " + clone + "\"", "1 issues in list", "\"Sub-task\",\"Bilby kid\"");
        check("-a getFieldValue --issue " + clone + " --field Severity --withId", "Severity  . . . . . . . . . . : High (10300)");
        String two = create("Bilby two");
        // copyIssue overwrites the target's summary and labels with the source's, so "Bilby two"
        // reads back as "Bilby one".
        check("-a copyIssue --issue " + one + " --toIssue " + two, "copied");
        check("-a getIssue --issue " + two, "Summary . . . . . . . . . . . : Bilby one", "Labels  . . . . . . . . . . . : bl");
        // Values are copied from ABC-1, so the read-back expects that issue's Severity High and
        // priority Medium, and --field may be repeated to read several fields at once.
        check("-a copyFieldValue --issue ABC-1 --toIssue " + two + " --field Severity", "copied");
        check("-a copyFieldValue --issue ABC-1 --toIssue " + two + " --field priority", "copied");
        check("-a getFieldValue --issue " + two + " --field Severity --field priority --withId", "High (10300)", "Medium (3)");
        // A key that does not exist must fail the job.
        Run run = JiraHelpersTest.run("-a getIssue --issue ABC-999");
        assertFalse(run.success(), run.text());
    }

    @Test
    void commentsAttachmentsWatchersVotes(@TempDir Path dir) throws Exception {
        String issue = create("Numbat");
        // The numeric comment id is captured so the same comment can be updated, read and removed.
        String first = find("Comment (\\d+) added", check("-a addComment --issue " + issue + " --comment \"Note A\""));
        check("-a addComment --issue " + issue + " --comment \"Note B\"" + MIA);
        check("-a updateComment --issue " + issue + " --id " + first + " --comment \"Note A2\"", "updated");
        check("-a getComment --issue " + issue + " --id " + first, "Body  . . . . . . . . . . . . : Note A2");
        // Only the first digit of the created and updated times is checked, because the values
        // change per run.
        check("-a getComments --issue " + issue, "Created . . . . . . . . . . . : 2", "Updated . . . . . . . . . . . : 2");
        check("-a removeComment --issue " + issue + " --id " + first, "removed");
        // After removal only the second comment is left, with the MIA login as its author.
        check("-a getCommentList --issue " + issue, "1 comments in list", "\"Mia Krystof\",\"20", "\"Note B\"", "!Note A");
        Files.writeString(dir.resolve("a.txt"), "alpha");
        // The file name contains a space, so the path is quoted when it is added and later fetched
        // by name.
        Files.writeString(dir.resolve("b c.txt"), "bravo!");
        check("-a addAttachment --issue " + issue + " --file " + dir.resolve("a.txt"), "Attachment \"a.txt\" added");
        check("-a addAttachment --issue " + issue + " --file \"" + dir.resolve("b c.txt") + "\"" + MIA);
        // The size column is the byte count of each file's content: 5 for "alpha" and 6 for
        // "bravo!".
        check("-a getAttachmentList --issue " + issue, "2 attachments in list", "\"a.txt\",\"5\"", "\"b c.txt\",\"6\"", "\"Mia Krystof\",\"20");
        // The attachment is fetched by its name and written to a new file, whose content is
        // compared byte for byte next.
        check("-a getAttachment --issue " + issue + " --name \"b c.txt\" --file " + dir.resolve("got.txt"), "saved");
        assertTrue(Files.readString(dir.resolve("got.txt")).equals("bravo!"));
        check("-a removeAttachment --issue " + issue + " --name a.txt", "removed");
        check("-a getAttachmentList --issue " + issue, "1 attachments in list", "!a.txt");
        // Without a user option the signed-in account is added as watcher, so the two logins give
        // two distinct watcher ids.
        check("-a addWatchers --issue " + issue);
        check("-a addWatchers --issue " + issue + MIA);
        check("-a getWatcherList --issue " + issue, "2 watchers", "\"5b10a2844c20165700ede21g\"", "\"5b10ac8d82e05b22cc7d4ef5\"");
        check("-a removeWatchers --issue " + issue + " --userId 5b10ac8d82e05b22cc7d4ef5");
        check("-a getWatcherList --issue " + issue, "1 watchers", "!5b10ac8d82e05b22cc7d4ef5");
        check("-a addVote --issue " + issue);
        check("-a addVote --issue " + issue + MIA);
        check("-a getVoterList --issue " + issue, "2 voters", "\"5b10a2844c20165700ede21g\"", "\"5b10ac8d82e05b22cc7d4ef5\"");
        // Removing the vote under the MIA login drops the ...4ef5 id, which shows that this id
        // belongs to that login.
        check("-a removeVote --issue " + issue + MIA);
        check("-a getVoterList --issue " + issue, "1 voters", "!5b10ac8d82e05b22cc7d4ef5");
        check("-a removeVote --issue " + issue);
        check("-a getVoterList --issue " + issue, "0 voters");
    }

    @Test
    void linksAndWork() throws Exception {
        String one = create("Dingo one");
        String two = create("Dingo two");
        check("-a linkIssue --issue " + one + " --toIssue " + two + " --link Blocks");
        check("-a linkIssue --issue " + one + " --toIssue ABC-1 --link \"is blocked by\"");
        check("-a getLinkList --issue " + one, "2 links", "\"" + one + "\",\"" + two + "\",\"Blocks\",\"10000\",\"blocks\",\"outward\"",
            "\"" + one + "\",\"ABC-1\",\"Blocks\",\"10000\",\"is blocked by\",\"inward\"");
        check("-a getLinkList --issue " + two, "\"" + two + "\",\"" + one + "\",\"Blocks\",\"10000\",\"is blocked by\",\"inward\"");
        check("-a deleteLink --issue " + one + " --toIssue " + two + " --link Blocks", "1 links deleted");
        check("-a getLinkList --issue " + one, "1 links", "!\"" + two + "\"");
        check("-a getRemoteLinkList --issue " + two, "0 remote links");
        check("-a addRemoteLink --issue " + two + " --url http://x.example/a --name A --link \"relates to\"");
        check("-a addRemoteLink --issue " + two + " --url http://x.example/b --name B");
        check("-a removeRemoteLink --issue " + two + " --name A");
        check("-a getRemoteLinkList --issue " + two, "1 remote links", "\"B\",\"\",\"http://x.example/b\"", "!x.example/a");
        // A JiraClient is built directly from command arguments so the work helper can be called
        // as an API, bypassing the action parser.
        JiraClient client = RemoteClients.of("jiracloud", "jira", "-a getWorkList --issue " + one + " -u admin -p secret");
        RemoteWork work = new RemoteWork();
        work.setTimeSpent("2h");
        // The id of the first work entry is kept for the later update and removal.
        String id = client.getWorkHelper().addWork(one, work, null, false, true).getIdString();
        work.setTimeSpent("30m");
        client.getWorkHelper().addWork(one, work, null, false, true);
        // The work list shows spent time next to its length in seconds: 2h is 7200 and 30m is
        // 1800. find here only asserts that the author and timestamp columns sit before the 2h
        // entry.
        find("\"Alana Grant\",\"(\\d{4}-[^\"]+)\",\"2h\",\"7200\"", check("-a getWorkList --issue " + one, "2 work entries", "\"30m\",\"1800\""));
        work.setTimeSpent("3h");
        // The entry keeps its id but its time becomes 3h, that is 10800 seconds, and the old 2h
        // row must be gone.
        client.getWorkHelper().updateWork(one, Long.valueOf(id), work, null, false, true, true);
        check("-a getWorkList --issue " + one, "\"3h\",\"10800\"", "!\"2h\"");
        // Both addWork and updateWork must reject an unparseable duration with the same message.
        for (String bad : new String[] {"-a addWork --issue " + one, "-a updateWork --issue " + one + " --id " + id}) {
            Run run = JiraHelpersTest.run(bad + " --timeSpent soon");
            assertTrue(!run.success() && run.text().contains("Invalid time duration entered."), run.text());
        }
        // The estimate option sets the remaining estimate to 5h, which the timetracking JSON then
        // shows.
        check("-a addWork --issue " + one + " --timeSpent 1d --estimate 5h" + MIA);
        check("-a getWorkList --issue " + one, "\"Mia Krystof\",\"20");
        check("-a getFieldValue --issue " + one + " --field timetracking", "\"remainingEstimate\":\"5h\"");
        // Removing the updated 3h entry with --estimate 2h resets the remaining estimate to 2h and
        // leaves two entries.
        check("-a removeWork --issue " + one + " --id " + id + " --estimate 2h");
        check("-a getFieldValue --issue " + one + " --field timetracking", "\"remainingEstimate\":\"2h\"");
        check("-a getWorkList --issue " + one, "2 work entries", "\"30m\"", "!\"3h\"");
    }

    @Test
    void exportAndImport(@TempDir Path dir) throws Exception {
        // The export is only checked for being written and non-empty.
        check("-a exportSite --file " + dir.resolve("site.zip"), "Site export copied");
        assertTrue(Files.size(dir.resolve("site.zip")) > 0);
        // Two projects are imported, and the regex Ib.* then has to list both.
        Files.writeString(dir.resolve("i.json"), "{\"projects\": [{\"key\": \"IMA\", \"name\": \"Ibis\"}, {\"key\": \"IMB\", \"name\": \"Ibex\"}]}");
        check("-a import --file " + dir.resolve("i.json"), "2 items imported");
        check("-a getProjectList --regex Ib.*", "2 projects", "\"IMA\",", "\"IMB\",");
        // exportData prints the commands that would recreate a project, so the output contains a
        // createProject line with its key and name.
        check("-a exportData --project IMB", "--action createProject --project \"IMB\" --name \"Ibex\"");
        // Truncated JSON must make the import fail.
        Files.writeString(dir.resolve("bad.json"), "{\"projects\": ");
        Run run = JiraHelpersTest.run("-a import --file " + dir.resolve("bad.json"));
        assertFalse(run.success(), run.text());
    }

    @Test
    void filters() throws Exception {
        // The filter id is captured from the create message and must show in the list row next to
        // the name.
        String id = find("created with id (\\d+)", check("-a createFilter --name \"Open bugs\" --jql \"project = ABC\" --favorite"));
        check("-a createFilter --name Closed --jql \"status = Done\"" + MIA);
        check("-a getFilterList", "\"Open bugs\",\"" + id + "\"", "\"Closed\"");
        // --favorite limits the list to favourite filters, so the one made without that flag is
        // excluded.
        check("-a getFilterList --favorite", "\"Open bugs\"", "!\"Closed\"");
        check("-a updateFilter --filter Closed --description Gone", "updated");
        // Filters are looked up by name, and the owner is the account that created the filter
        // under the MIA login.
        check("-a getFilter --filter Closed", "Description . . . . . . . . . : Gone", "Owner . . . . . . . . . . . . : Mia Krystof");
        String share = find("Filter permission (\\d+) added", check("-a addFilterPermission --filter Closed --project ABC --role Developers --permission edit"));
        // The permission row starts with the captured id and type projectRole and ends with the
        // project key and role name.
        check("-a getFilterPermissionList --filter Closed", "\"" + share + "\",\"projectRole\",\"Yes\",\"Yes\",\"\",\"\",\"\",\"ABC\",\"Developers\"");
        check("-a deleteFilter --filter \"Open bugs\"", "deleted");
        check("-a getFilterList", "\"Closed\"", "!Open bugs");
        Run run = JiraHelpersTest.run("-a getFilter --filter Nope");
        assertFalse(run.success(), run.text());
        // An unknown filter name must fail with a message that quotes the name.
        assertTrue(run.text().contains("Filter \"Nope\" not found."), run.text());
    }
}
