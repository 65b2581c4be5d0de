/*
 * Runs the confluence command-line clients end to end against the server from StandIn.shared(),
 * mostly by handing a confluencecloud command line to Run and checking success and the printed
 * text. The server keeps state between calls: within a test the jobs run in order, so later jobs
 * read pages, spaces, groups, comments and files that earlier jobs wrote, starting from data the
 * server already holds such as space DS, page 65540 and blog post 65541. Some tests skip the
 * command line: runClient parses options into the client registered on the Run's base and then
 * calls a helper method directly, and others build a GraphqlRequestHelper subclass or a
 * ConfluenceConnectClient themselves.
 */
package com.galdalin.confluence.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Run;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.confluence.cli.helpers.TopicHelper;
import com.galdalin.confluence.cli.helpers.WebhookHelper;
import com.galdalin.confluence.cli.objects.RemoteBlog;
import com.galdalin.confluence.cli.objects.RemoteContent;
import com.galdalin.confluence.cli.objects.SelectionCriteria;
import com.galdalin.confluence.cli.requesthelpers.GraphqlRequestHelper;
import com.galdalin.remote.cli.requesthelpers.ConnectAdapter;

import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.StandIn;

/**
 * The confluence clients against the stand-in: the plain client is refused at the licence check, the jobs run through
 * confluencecloud.
 */
class ConfluenceClientTest {

    static String cloud(String args) throws Exception {

        // Every cloud job shares this prefix of client name, server URL with /confluence appended,
        // user and token, so job strings carry only the action and its options. The prefix
        // "confluencecloud " is 16 characters long, which is why runClient and the GraphQL test
        // strip it with substring(16) to leave only the options.
        return "confluencecloud --server " + StandIn.shared().getUrl() + "/confluence --user ada@example.com --token t " + args;
    }

    static Run run(String args) throws Exception {

        // Each call makes a new Run for one job; tests that chain jobs on one Run call run.again
        // with cloud(...) instead.
        return Run.of(null, cloud(args));
    }

    /**
     * Run each job on its own and check that its text holds every part of the expected text (parts joined by " && ");
     * a leading "!" expects a failure.
     */
    static void steps(String[][] jobs) throws Exception {

        for (String[] job : jobs) {
            Run run = run(job[0]);
            // A leading "!" turns the expectation around: substring drops it and the run must then
            // fail, e.g. "!Space NOPE not found." passes only for a failed run whose text holds
            // "Space NOPE not found.".
            boolean fails = job[1].startsWith("!");
            // The separator includes the spaces, so a part such as "&focusedCommentId=" stays
            // whole; an expected part cannot itself contain " && ".
            for (String part : job[1].substring(fails ? 1 : 0).split(" && ")) {
                // run.success() != fails checks the outcome once for every part; the message
                // carries the job and the whole output so a failing step shows what was printed.
                assertTrue(run.success() != fails && run.text().contains(part), job[0] + " -> " + run.text());
            }
        }
    }

    @Test
    void plainClientIsRefusedAtTheLicenceCheck() throws Exception {

        // The plain "confluence" client with a password instead of cloud(); it must fail, and its
        // output must hold StandIn.LICENSE_MESSAGE.
        Run run = Run.of(null, "confluence --server " + StandIn.shared().getUrl() + "/confluence --user admin --password x -a getSpaceList");
        assertFalse(run.success());
        assertTrue(run.text().contains(StandIn.LICENSE_MESSAGE), run.text());
    }

    /**
     * Each row is the job, then "|", then the expected text; double quotes inside stay literal
     * because CsvSource quotes with single quotes. The jobs only read data the server already
     * holds, so the rows do not depend on each other; the exportData row expects a generated
     * addPermissions command line in its output.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-a getServerInfo | Confluence version: 1000.0.0, build: a1b2c3d",
        "-a getSpaceList | \"DS\",\"Demo space\",\"Space for demonstrations\",\"98305\",\"global\"",
        "-a getSpace --space DS | Space for demonstrations",
        "-a getPageSource --id 65540 | <p>Welcome to the demo space.</p>",
        "-a getSource --id 65540 --type view | <p>Welcome to the demo space.</p>",
        "-a renderPage --id 65540 --clean | <p>Welcome to the demo space.</p>",
        "-a getPage --id 65540 | Version . . . . . . . . . . . : 3",
        "-a getContent --id 65541 | Release notes",
        "-a getContent --id 70001 | /confluence/pages/viewpageattachments.action?pageId=65540&preview=%2F65540%2F70001%2Flogo.png",
        "-a getPageList --space DS | \"Demo home\",\"65540\",\"\",\"557058:aa11\",\"2024-05-01 09:30:00\"",
        "-a getBlogList --space DS | \"Release notes\",\"65541\",\"2024-05-03\"",
        "-a getContentList --cql \"type = blogpost and space = DS\" | \"blogpost\",\"DS\",\"Release notes\"",
        "-a getContentHistoryList --id 65540 | \"2\",\"557058:aa11\",\"2024-05-01 12:00:00\",\"true\",\"typo\"",
        "-a getLabelList --id 65540 | \"1001\",\"welcome\"",
        "-a getPermissionList --id 65540 | \"65540\",\"View\",\"group\",\"confluence-users\"",
        "-a getSpacePermissionList --space DS | \"DS\",\"group\",\"confluence-users\",\"Y\",\"Y\",\"\"",
        "-a getUser | Name  . . . . . . . . . . . . : Ada Admin",
        "-a getUserList --group site-admins | \"557058:aa11\",\"557058:aa11\",\"Ada Admin\",\"ada@example.com\"",
        "-a getGroupList | \"c2\",\"site-admins\"",
        "-a getTrashList --space DS | \"page\",\"DS\",\"Old notes\",\"65542\"",
        "-a getWatchList --id 65540 | \"557058:aa11\",\"557058:aa11\",\"Ada Admin\"",
        "-a getShortcutList --space DS | \"7\",\"Vendor site\",\"https://vendor.example\"",
        "-a getAttachmentList --id 65540 | \"logo.png\",\"70001\",\"65540\",\"69\",\"image/png\",\"2\"",
        "-a getAttachmentVersionList --id 65540 --name logo.png | \"logo.png\",\"1\",\"2024-05-01T10:00:00.000Z\",\"old logo\"",
        "-a getAuditLogList --startDate 2024-05-04 --endDate 2024-05-05 | \"2024-05-04 11:00:00\",\"Space permission added\",\"Permissions\",\"557058:aa11\",\"557058:aa11\",\"10.0.0.7\"",
        "-a getAuditLogList --startDate 2030-01-01 | 0 audit entries in list",
        "-a getPageHistoryList --id 65540 | \"1\",\"557058:aa11\",\"2024-05-01 09:30:00\",\"false\",\"first\"",
        "-a getPageHistoryList --space DS --title \"Release notes\" --dayOfMonth 3 --month 5 --year 2024 | 1 versions in list for \"Release notes\"",
        "-a removeContentVersions --id 65540 --limit 5 --simulate | 2 versions would be removed from \"Demo home\".",
        "-a exportData --space DS --exportType SPACE | -a addPermissions --space DS --group \"confluence-users\" --permissions VIEWSPACE,EDITSPACE",
        "-a render --content abc --clean --noConvert | abc",
        "-a getGraphqlResult --query spaces --name spaces | \"key\": \"DS\"",
        "-a showShortcut --space DS --name \"Vendor site\" | Shortcut \"Vendor site\" shown.",
        "-a moveShortcut --space DS --name \"Vendor site\" --position @first | Shortcut \"Vendor site\" moved to first.",
        "-a getApp --app com.example.macros | Name  . . . . . . . . . . . . : Example macros",
        "-a getApplicationLink --name Tracker | Application URL . . . . . . . : http://tracker.internal:8080",
        "-a convertToStorageFormat --content x --markdown | <ac:structured-macro ac:name=\"markdown\"><ac:plain-text-body><![CDATA[x]]>",
    })
    void readJobs(String args, String expected) throws Exception {

        Run run = run(args);
        // Both conditions sit in one assertion, so any mismatch prints the full run text.
        assertTrue(run.success() && run.text().contains(expected), run.text());
    }

    @Test
    void pageJobsOnANewPage() throws Exception {

        // The first job makes the Run; each later job reuses it through run.again, so the page
        // Plan made here is the target of the whole list.
        Run run = run("-a addPage --space DS --title Plan --content first --parent @home");
        assertTrue(run.text().startsWith("Page \"Plan\" added in space DS. Page has id "), run.text());
        // Order matters: addPage gives version 1 and storePage version 2, so modifyPage reports
        // version 3; copyPage creates Plan2, which is renamed to Plan3 and removed, and the
        // repeated removePage with --continue must then only report it missing.
        String[][] jobs = {
            {"-a getPageSource --space DS --title Plan", "first"},
            {"-a addPage --space DS --title Plan --content again --continue", "Page \"Plan\" already exists in space DS. Ignore."},
            {"-a storePage --space DS --title Plan --content second --labels red,blue", "Page \"Plan\" updated in space DS with 2 labels."},
            {"-a getPageSource --space DS --title Plan", "second"},
            {"-a modifyPage --space DS --title Plan --content third", "Page \"Plan\" modified in space DS. Version is 3."},
            {"-a storePage --space DS --title Plan --content \"h1. 4\" --type wiki", "Page \"Plan\" updated"},
            {"-a getPageSource --space DS --title Plan", "h1. 4"},
            {"-a addLabels --space DS --title Plan --labels green", "1 labels added to \"Plan\"."},
            {"-a addPermissions --space DS --title Plan --permissions View --group site-admins", "1 permissions added to \"Plan\"."},
            {"-a addWatch --space DS --title Plan", "Watch added to \"Plan\" for user \"557058:aa11\"."},
            {"-a removeWatch --space DS --title Plan", "Watch removed from \"Plan\" for user \"557058:aa11\"."},
            {"-a setEntityProperty --space DS --title Plan --name color --value \"{\\\"a\\\":1}\"", "Property \"color\" added to content"},
            {"-a getEntityProperty --space DS --title Plan --name color", "Property information"},
            {"-a removeEntityProperty --space DS --title Plan --name color", "Property \"color\" removed."},
            {"-a convertToV2Format --space DS --title Plan", "\"Plan\" converted to the new editor format."},
            {"-a addAttachment --space DS --title Plan --name notes.txt --content text", "Attachment \"notes.txt\" added to \"Plan\"."},
            {"-a copyLabels --space DS --title \"Demo home\" --newTitle Plan", "1 labels copied from \"Demo home\" to \"Plan\"."},
            {"-a getCommentList --space DS --title Plan", "0 comments associated with page \"Plan\" in space DS."},
            {"-a publishPage --space DS --title Plan --newTitle Published --parent @source --content pub", "Page \"Published\" published in space DS."},
            {"-a copyPageHierarchy --space DS --title Published --parent Plan", "0 pages of the hierarchy of \"Published\" created in space DS."},
            {"-a addShortcut --space DS --title Plan", "Shortcut \"Plan\" added to space DS with id"},
            {"-a removeShortcut --space DS --name Plan", "Shortcut \"Plan\" removed from space DS."},
            {"-a copyPage --space DS --title Plan --newTitle Plan2", "1 pages copied from \"Plan\" to space DS."},
            {"-a movePage --space DS --title Plan2 --parent Plan", "Page \"Plan2\" moved to space DS under \"Plan\"."},
            {"-a renamePage --space DS --title Plan2 --newTitle Plan3", "Page \"Plan2\" renamed to \"Plan3\"."},
            {"-a removePage --space DS --title Plan3", "Page \"Plan3\" removed from space DS."},
            {"-a removePage --space DS --title Plan3 --continue", "Page \"Plan3\" not found. Ignore."},
            {"-a archivePage --space DS --title Plan --options noWait", "Page \"Plan\" archived."},
        };
        for (String[] job : jobs) {
            run.again(null, cloud(job[0]));
            // Checks run.result.getMessage() rather than the printed text, so the expected words
            // must be in the action's result message itself.
            assertTrue(run.success() && run.result.getMessage().contains(job[1]), job[0] + " -> " + run.text());
        }
        // Plan3, removed above, must show up in the space's trash list.
        assertTrue(run.again(null, cloud("-a getTrashList --space DS")).text().contains("\"page\",\"DS\",\"Plan3\""), run.text());
    }

    @Test
    void commentJobs() throws Exception {

        Run run = run("-a addComment --space DS --title \"Demo home\" --comment Fine");
        // The add message starts "Comment with id N added"; the regex keeps only N, which every
        // following job targets.
        String id = run.result.getMessage().replaceFirst("Comment with id (\\d+) added.*", "$1");
        // The second addComment with --id adds a reply to comment N; the Id,"Parent id" listing
        // must then hold a row ending in ,"N" followed by a newline, which is the reply's parent
        // column.
        String[][] jobs = {
            {"-a getCommentSource --id " + id, "Fine"},
            {"-a updateComment --id " + id + " --comment Better", "Comment with id " + id + " updated."},
            {"-a getCommentSource --id " + id, "Better"},
            {"-a addComment --id " + id + " --comment Reply", "Comment with id"},
            {"-a getCommentList --space DS --title \"Demo home\" --columns Id,\"Parent id\"", ",\"" + id + "\"\n"},
            {"-a removeComment --id " + id, "Comment " + id + " removed."},
        };
        for (String[] job : jobs) {
            run.again(null, cloud(job[0]));
            assertTrue(run.success() && run.text().contains(job[1]), job[0] + " -> " + run.text());
        }
    }

    @Test
    void searchesAndChildViewsShowWhatWasWritten() throws Exception {

        // Builds space LV from nothing, so counts are exact: getPageList sees the home page "Lists
        // Home" that addSpace made plus One and Two, 3 pages. The CQL label query matches One
        // (red) and Two (red, blue, green), whose labels together are red, blue and green, 3
        // labels. After One becomes Uno, renaming Two to Uno must fail, and --parent Uno still
        // finds Two.
        steps(new String[][] {
            {"-a addSpace --space LV --name Lists", "Space \"Lists\" created with key LV."},
            {"-a addPage --space LV --title One --content 1 --labels red", "Page \"One\" added in space LV with 1 labels."},
            {"-a render --space LV --title One", "<html><head><title>One</title></head><body>1</body></html>"},
            {"-a addPage --space LV --title Two --content 2 --parent One --labels red,blue,green", "with 3 labels"},
            {"-a getPageList --space LV", "3 pages in list && \"Lists Home\" && \"One\" && \"Two\""},
            {"-a getPageList --space LV --labels blue", "1 pages in list && \"Two\""},
            {"-a getPageList --space LV --parent One", "1 pages in list && \"Two\""},
            {"-a getContentList --cql \"space = LV and title = One\"", "1 content items in list && \"One\""},
            {"-a addBlog --space LV --title Log --content \"h1. x\" --type wiki", "Blog \"Log\" added"},
            {"-a getBlogSource --space LV --title Log", "h1. x"},
            {"-a getBlogList --space LV", "1 blogs in list && \"Log\""},
            {"-a getLabelList --space LV --title Two", "3 labels in list && \"blue\" && \"green\" && \"red\""},
            {"-a getLabelList --cql \"space = LV and label in (red)\"", "3 labels in list"},
            {"-a removeLabels --space LV --title Two --labels blue", "1 labels removed from \"Two\"."},
            {"-a getPageList --space LV --labels blue", "0 pages in list"},
            {"-a renamePage --space LV --title One --newTitle Uno", "Page \"One\" renamed to \"Uno\"."},
            {"-a renamePage --space LV --title Two --newTitle Uno", "!A page with this title already exists"},
            {"-a getPageList --space LV --parent Uno", "1 pages in list && \"Two\""},
            {"-a removePage --space LV --title Two", "Page \"Two\" removed from space LV."},
            {"-a getPageList --space LV", "2 pages in list && \"Uno\""},
            {"-a getPageList --space NOPE", "!Space NOPE not found."},
        });
    }

    @Test
    void commentsAttachmentsAndWatchesOfAPage(@TempDir Path directory) throws Exception {

        // Base path for downloads; each getAttachment adds its own suffix (1, 7, b1, b), so every
        // saved version lands in a separate file.
        String file = directory.resolve("a.txt").toString();
        // Attachment name with a space, "+", "&", "%", "#" and a non-ASCII letter; the surrounding
        // quotes keep it one argument and also appear in the expected messages.
        String odd = "\"b c+&%#\u00fc.txt\"";
        // Sizes follow the content written last: a.txt ends as "second", 6 bytes at version 2, and
        // the odd name as "bbb", 3 bytes at version 2. Version 7 never existed and version 1 of
        // a.txt is removed midway, so both 404 downloads must fail. Both comments are copied to
        // Copies before being removed from Files, and user 557058:bb22 is listed as Bo Builder.
        steps(new String[][] {
            {"-a addPage --space DS --title Files --content f --parent @home", "Page \"Files\" added"},
            {"-a addPage --space DS --title Copies --content c --parent @home", "Page \"Copies\" added"},
            {"-a addComment --space DS --title Files --comment First", "Comment with id && /pages/viewpage.action?pageId= && &focusedCommentId="},
            {"-a addComment --space DS --title Files --comment Second", "Comment with id"},
            {"-a getComments --space DS --title Files", "Data for 2 comments && First && Second"},
            {"-a copyComments --space DS --title Files --newTitle Copies", "2 comments copied from page \"Files\" to \"Copies\""},
            {"-a removeComments --space DS --title Files", "2 comments removed"},
            {"-a getCommentList --space DS --title Files", "0 comments associated"},
            {"-a getCommentList --space DS --title Copies", "2 comments associated && &focusedCommentId="},
            {"-a addAttachment --space DS --title Files --name a.txt --content first", "Attachment \"a.txt\" added to \"Files\"."},
            {"-a addAttachment --space DS --title Files --name " + odd + " --content bb --comment b", "Attachment " + odd + " added"},
            {"-a addAttachment --space DS --title Files --name a.txt --content second --comment again", "Attachment \"a.txt\" added"},
            {"-a addAttachment --space DS --title Files --name " + odd + " --content bbb", "Attachment " + odd + " added"},
            {"-a getAttachmentList --space DS --title Files", "2 attachments in list && \"6\",\"text/plain\",\"2\",\"557058:aa11\",\"20"},
            {"-a getAttachmentList --space DS --title Files --columns Name,Size,Version", odd + ",\"3\",\"2\""},
            {"-a getAttachment --space DS --title Files --name a.txt --version 1 --file " + file + "1", "Attachment \"a.txt\" version 1 saved"},
            {"-a getAttachment --space DS --title Files --name a.txt --version 7 --file " + file + "7", "!Response code: 404"},
            {"-a removeAttachmentVersion --space DS --title Files --name a.txt --version 1", "Version 1 of attachment \"a.txt\" removed."},
            {"-a getAttachment --space DS --title Files --name a.txt --version 1 --file " + file + "7", "!Response code: 404"},
            {"-a getAttachmentList --space DS", odd + " && \"logo.png\""},
            {"-a getAttachment --space DS --title Files --name " + odd + " --version 1 --file " + file + "b1", "Attachment " + odd + " version 1 saved"},
            {"-a getAttachment --space DS --title Files --name a.txt --file " + file, "Attachment \"a.txt\" saved"},
            {"-a copyAttachments --space DS --title Files --newTitle Copies", "2 attachments copied from \"Files\" to \"Copies\"."},
            {"-a getAttachment --space DS --title Copies --name " + odd + " --file " + file + "b", "Attachment " + odd + " saved"},
            {"-a removeAttachment --space DS --title Files --name " + odd, "Attachment " + odd + " removed from \"Files\"."},
            {"-a getAttachmentList --space DS --title Files", "1 attachments in list"},
            {"-a addWatch --space DS --title Files", "Watch added to \"Files\" for user \"557058:aa11\"."},
            {"-a addWatch --space DS --title Files --userId 557058:bb22", "Watch added"},
            {"-a getWatchList --space DS --title Files", "2 watchers in list && \"Ada Admin\" && \"Bo Builder\""},
            {"-a removeWatch --space DS --title Files --userId 557058:bb22", "Watch removed from \"Files\" for user \"557058:bb22\"."},
            {"-a getWatchList --space DS --title Files", "1 watchers in list"},
            {"-a addWatch --space DS --userId 557058:bb22", "Watch added to space DS"},
            {"-a getWatchList --space DS", "1 watchers in list && \"Bo Builder\""},
            {"-a addWatch --space DS --title Files --userId nobody", "!User \"nobody\" not found."},
        });
        // Without --version the latest content is saved, "second" rather than "first".
        assertEquals("second", Files.readString(directory.resolve("a.txt")));
        assertEquals("first", Files.readString(directory.resolve("a.txt1")));
        // Neither 404 download may leave a file behind.
        assertFalse(Files.exists(directory.resolve("a.txt7")));
        assertEquals("bb", Files.readString(directory.resolve("a.txtb1")));
        // Copies got the odd attachment at its latest content "bbb" through copyAttachments.
        assertEquals("bbb", Files.readString(directory.resolve("a.txtb")));
    }

    @Test
    void usersGroupsAndPermissions() throws Exception {

        // Group ops exists, so addGroup OPS must fail, showing that group names clash regardless
        // of case. On space PV, site-admins get VIEWSPACE and EDITSPACE and bb22 gets VIEWSPACE,
        // then EDITSPACE is taken back, leaving 2 entries with site-admins at Y and an empty
        // column. EDITSPACE for confluence-users on DS is removed and then added back, so DS ends
        // with the grants it started with. Page Locked keeps only bb22's Edit after View is
        // removed, and then gets the permissions of "Demo home" copied in.
        steps(new String[][] {
            {"-a getUser --userId 557058:bb22", "Bo Builder"},
            {"-a addGroup --group devs", "Group \"devs\" added."},
            {"-a addGroup --group ops", "Group \"ops\" added."},
            {"-a addGroup --group OPS", "!A group with name ops already exists."},
            {"-a addUserToGroup --userId 557058:bb22 --group nope", "!Resource not found: /rest/api/latest/group/nope"},
            {"-a addUserToGroup --userId 557058:bb22 --group devs", "User \"557058:bb22\" added to group \"devs\"."},
            {"-a addUserToGroup --userId 557058:aa11 --group devs", "added to group"},
            {"-a getUserList --group devs", "2 users in list && \"Bo Builder\""},
            {"-a getGroupList --userId 557058:bb22", "1 groups in list && \"devs\""},
            {"-a removeUserFromGroup --userId 557058:bb22 --group devs", "User \"557058:bb22\" removed from group \"devs\"."},
            {"-a getUserList --group devs", "1 users in list"},
            {"-a removeGroup --group devs", "Group \"devs\" removed."},
            {"-a getGroupList --regex \"devs|ops\"", "1 groups in list && \"ops\""},
            {"-a addSpace --space PV --name Perms", "created with key PV"},
            {"-a addPermissions --space PV --group site-admins --permissions VIEWSPACE,EDITSPACE", "2 space permissions added to space PV."},
            {"-a addPermissions --space PV --userId 557058:bb22 --permissions VIEWSPACE", "1 space permissions added"},
            {"-a removePermissions --space PV --group site-admins --permissions EDITSPACE", "1 space permissions removed"},
            {"-a getSpacePermissionList --space PV", "2 space permission entries && \"PV\",\"group\",\"site-admins\",\"Y\",\"\","},
            {"-a removePermissions --space DS --group confluence-users --permissions EDITSPACE", "1 space permissions removed"},
            {"-a getSpacePermissionList --space DS", "\"confluence-users\",\"Y\",\"\","},
            {"-a addPermissions --space DS --group confluence-users --permissions EDITSPACE", "1 space permissions added"},
            {"-a addPage --space PV --title Locked --content l", "added"},
            {"-a addPermissions --space PV --title Locked --permissions View --group site-admins", "1 permissions added to \"Locked\"."},
            {"-a addPermissions --space PV --title Locked --permissions Edit --userId 557058:bb22", "1 permissions added"},
            {"-a removePermissions --space PV --title Locked --permissions View --group site-admins", "1 permissions removed from \"Locked\"."},
            {"-a getPermissionList --space PV --title Locked", "1 permissions for && \"Edit\",\"user\",\"557058:bb22\""},
            {"-a copyPermissions --space DS --title \"Demo home\" --newSpace PV --newTitle Locked", "2 permissions copied to \"Locked\"."},
            {"-a getPermissionList --space PV --title Locked", "2 permissions for && \"View\",\"group\",\"confluence-users\""},
            {"-a addPermissions --space PV --group g --permissions NOPE", "!Invalid space permission \"NOPE\"."},
        });
    }

    @Test
    void longTasksExportsAndApplicationLinks(@TempDir Path directory) throws Exception {

        // Application links count 3 after two are added because the server already holds Tracker,
        // read in readJobs; removing Builds a second time must fail.
        steps(new String[][] {
            {"-a addPage --space DS --title Old --content o --parent @home", "added"},
            {"-a archivePage --space DS --title Old", "Page \"Old\" archived."},
            {"-a exportPage --space DS --title \"Demo home\" --file " + directory.resolve("p.pdf"), "Page exported to"},
            {"-a exportSpace --space DS --exportType XML --file " + directory.resolve("s.xml"), "Space exported with URL"},
            {"-a exportSite --file " + directory.resolve("site.zip"), "Site export copied to file"},
            {"-a addApplicationLink --name Builds --url http://builds.example", "Application link \"Builds\" with id"},
            {"-a addApplicationLink --name Code --url http://code.example", "added"},
            {"-a getApplicationLinkList", "3 application links in list && \"Builds\" && \"Code\""},
            {"-a removeApplicationLink --name Builds", "removed"},
            {"-a getApplicationLinkList", "2 application links in list"},
            {"-a removeApplicationLink --name Builds", "!Application link \"Builds\" not found."},
        });
        // An archived page must drop out of the DS page list.
        assertFalse(run("-a getPageList --space DS").text().contains("\"Old\""), "an archived page is no longer listed");
        // Each exported file is read back as text and must hold content from DS.
        assertTrue(Files.readString(directory.resolve("p.pdf")).contains("Welcome to the demo space."));
        assertTrue(Files.readString(directory.resolve("s.xml")).contains("\"title\":\"Release notes\""));
        assertTrue(Files.readString(directory.resolve("site.zip")).contains("\"key\":\"DS\""));
    }

    @Test
    void blogJobs() throws Exception {

        Run run = run("-a addBlog --space DS --title Diary --content day");
        assertTrue(run.result.getMessage().startsWith("Blog \"Diary\" added in space DS. Blog has id "), run.text());
        // addBlog gives version 1, so modifyBlog reports 2; the copy Journal stays in place while
        // Diary is removed.
        String[][] jobs = {
            {"-a getBlogSource --space DS --title Diary", "day"},
            {"-a modifyBlog --space DS --title Diary --content night", "Blog \"Diary\" modified in space DS. Version is 2."},
            {"-a renderBlog --space DS --title Diary", "<html><head><title>Diary</title></head><body>night</body></html>"},
            {"-a copyBlog --space DS --title Diary --newTitle Journal", "Blog \"Diary\" copied to \"Journal\" in space DS."},
            {"-a removeBlog --space DS --title Diary", "Blog \"Diary\" removed from space DS."},
        };
        for (String[] job : jobs) {
            run.again(null, cloud(job[0]));
            assertTrue(run.success() && run.text().contains(job[1]), job[0] + " -> " + run.text());
        }
    }

    @Test
    void commentListsOfABlogPost() throws Exception {

        // Options that pick the blog post "Release notes" by space, title and publication date, 3
        // May 2024; used both to add the comment and to list it.
        String date = " --space DS --title \"Release notes\" --dayOfMonth 3 --month 5 --year 2024";
        // The comment id is cut from "Comment with id N added..." as in commentJobs.
        String id = run("-a addComment --comment Noted" + date).result.getMessage().replaceFirst("Comment with id (\\d+) added.*", "$1");
        // Selecting the post by id 65541 or by title and date must list the same comment.
        steps(new String[][] {
            {"-a getCommentList --id 65541", "1 comments associated with page \"Release notes\" in space DS. && \"" + id + "\","},
            {"-a getCommentList" + date, "1 comments associated && \"" + id + "\","},
        });
        Run run = new Run();
        // The common job lists replacement variables named comment...; runFromCommentList runs it
        // for the comments of the post that getExistingPageOrBlog finds, and the new id must
        // appear in the Run's text.
        ConfluenceClient client = runClient(run, "runFromCommentList", "--id 65541 --common \"-a getReplacementVariableList --regex comment.*\"");
        String message = client.getCommentHelper().runFromCommentList(client.getPageHelper().getExistingPageOrBlog(), 10, null);
        assertTrue(run.text().contains(id), message + run.text());
    }

    @Test
    void newSpacesVersionsAncestorChainsAndShortcuts() throws Exception {

        // Space AN gets the chain A, B, C plus a separate D, and --parent lists every descendant:
        // 2 under A, then none once B moves under D. After B moves before A and is removed, C
        // lists with an empty parent id. Space AC ends with 7 pages: its home page, Root, the
        // copies B, C and D, and F with child G moved in from AN, while AN keeps A, C, Chains Home
        // and D. Shortcut Two is hidden and Three moved first, so the list reads Three, One, Two.
        steps(new String[][] {
            {"-a addSpace --space AN --name Chains", "created with key AN"},
            {"-a getSpaceList", "\"AN\",\"Chains\",\"\", && \"global\",\"http://127.0.0.1:" + StandIn.shared().getPort() + "/confluence/spaces/AN\""},
            {"-a addPage --space AN --title A --content a", "added"},
            {"-a addPage --space AN --title B --content b --parent A", "added"},
            {"-a addPage --space AN --title C --content c --parent B --labels red", "added"},
            {"-a addPage --space AN --title D --content d", "added"},
            {"-a getPageList --space AN --parent A", "2 pages in list && \"B\" && \"C\""},
            {"-a movePage --space AN --title B --parent D", "moved"},
            {"-a getPageList --space AN --parent A", "0 pages in list"},
            {"-a getPageList --space AN --parent D", "2 pages in list && \"C\""},
            {"-a modifyPage --space AN --title C --content c2 --comment again", "Version is 2."},
            {"-a getPageHistoryList --space AN --title C", "2 versions in list && \"2\",\"557058:aa11\", && \"again\""},
            {"-a addAttachment --space AN --title C --name a.txt --content 1", "added"},
            {"-a addAttachment --space AN --title C --name a.txt --content 2 --comment again", "added"},
            {"-a getAttachmentVersionList --space AN --title C --name a.txt", "2 versions of attachment && \"a.txt\",\"2\", && \"again\""},
            {"-a addSpace --space AC --name Copies", "created with key AC"},
            {"-a addPage --space AC --title Root --content r", "added"},
            {"-a copyPageHierarchy --space AN --title C --newSpace AC --parent Root --copyLabels", "3 pages of the hierarchy of \"C\" created in space AC."},
            {"-a getLabelList --space AC --title C", "1 labels in list && \"red\""},
            {"-a getPageList --space AC --parent Root", "3 pages in list && \"B\" && \"C\" && \"D\""},
            {"-a movePage --space AN --title B --referencePage A --position before", "Page \"B\" moved before \"A\"."},
            {"-a getPageList --space AN --parent D", "0 pages in list"},
            {"-a removePage --space AN --title B", "removed"},
            {"-a getPageList --space AN --columns Title,\"Parent id\"", "\"C\",\"\"\n"},
            {"-a addPage --space AN --title F --content f --parent A", "added"},
            {"-a addPage --space AN --title G --content g --parent F", "added"},
            {"-a modifyPage --space AN --title A --content a2", "Version is 2."},
            {"-a movePage --space AN --title F --newSpace AC", "Page \"F\" moved to space AC"},
            {"-a getPageList --space AN --columns Title", "4 pages in list && \"A\"\n\"C\"\n\"Chains Home\"\n\"D\""},
            {"-a getPageList --space AC --columns Title,\"Parent id\"", "7 pages in list && \"F\", && \"G\","},
            {"-a movePage --space AN --title A --newSpace AC", "Page \"A\" moved to space AC"},
            {"-a getPageSource --space AC --title F", "f"},
            {"-a addShortcut --space AN --name One --url http://one.example", "added"},
            {"-a addShortcut --space AN --name Two --url http://two.example", "added"},
            {"-a addShortcut --space AN --name Three --url http://three.example", "added"},
            {"-a hideShortcut --space AN --name Two", "hidden"},
            {"-a moveShortcut --space AN --name Three --position @first", "moved to first"},
            {"-a getShortcutList --space AN --columns Name,Hidden", "\"Three\",\"false\"\n\"One\",\"false\"\n\"Two\",\"true\""},
        });
    }

    @Test
    void loadFilesMakesTheDirectoryTreeAPageTree(@TempDir Path directory) throws Exception {

        // Directory guide holds usage.md and intro.txt sits at the top level, so loadFiles makes 3
        // pages, one of them for the directory itself.
        Files.createDirectories(directory.resolve("guide"));
        Files.writeString(directory.resolve("intro.txt"), "h1. Intro");
        Files.writeString(directory.resolve("guide/usage.md"), "# Usage");
        Run run = run("-a loadFiles --space DS --file " + directory + " --parent @home");
        assertEquals("3 pages loaded from \"" + directory + "\" into space DS.", run.result.getMessage(), run.text());
        // The page is titled from the file name without its extension, and the Markdown text
        // arrives inside a CDATA section.
        assertTrue(run.again(null, cloud("-a getPageSource --space DS --title usage")).text().contains("<![CDATA[# Usage]]>"), run.text());
    }

    @Test
    void runFromSpaceListRunsForEachSpaceBehindTheLicenceCheck() throws Exception {

        Run run = new Run();
        // Calls the helper directly instead of the action; the common job lists variables named
        // space... for each space, and its output in the Run's text must include the DS row.
        ConfluenceClient client = runClient(run, "runFromSpaceList", "--common \"-a getReplacementVariableList --regex space.*\"");
        String message = client.getSpaceHelper().runFromSpaceList(false, 10, null, null);
        assertTrue(run.text().contains("\"space\",\"DS\""), message + run.text());
    }

    /**
     * The cloud client that the program set up for a run action, behind the licence check that the action's switch
     * case makes.
     */
    static ConfluenceClient runClient(Run run, String action, String args) throws Exception {

        // The client comes from the Run's base rather than a new instance, so it carries the
        // program's own setup.
        ConfluenceClient client = (ConfluenceClient) run.base.getClientByName("confluencecloud");
        // cloud(...) builds the usual command line, and substring(16) drops "confluencecloud " so
        // only the options reach the client's parser.
        client.getParseHelper().doParseOnly(CliUtils.argStringToList(cloud("-a " + action + " " + args).substring(16)));
        // The helper is called directly rather than through the action, so the action's metadata
        // is set on the client here.
        client.setActionMetadata(run.base.getMetadataManager().getActionMetadata("confluencecloud", action));
        return client;
    }

    @Test
    void runFromShortcutListSetsEachShortcutsVariables() throws Exception {

        Run run = new Run();
        // Options.QUICK resolves within this package; the common job prints the variables set for
        // each shortcut of DS, so shortcut 7 and its URL must appear.
        String message = runClient(run, "runFromShortcutList", "--space DS --common \"-a getReplacementVariableList --regex shortcut.*\"")
            .getShortcutHelper().runFromShortcutList("DS", Options.QUICK, 10, null);
        assertTrue(run.text().contains("\"shortcutId\",\"7\"") && run.text().contains("\"shortcutUrl\",\"https://vendor.example\""), message + run.text());
    }

    @Test
    void graphqlRequestLogEntryAfterARequest() throws Exception {

        Run run = new Run();
        ConfluenceClient client = (ConfluenceClient) run.base.getClientByName("confluencecloud");
        // Only the options are parsed; the query below then goes to the server and token given by
        // cloud().
        client.getParseHelper().doParseOnly(CliUtils.argStringToList(cloud("-a getGraphqlResult").substring(16)));
        // An anonymous subclass gives the test a method inside the helper: it sends the query
        // first and only then reads currentQuery to build the log entry.
        String entry = new GraphqlRequestHelper(client) {
            String entry() throws Exception {
                queryRequest("{ confluence { spaces { nodes { key } } } }", null, null);
                return getLogEntry(currentQuery, null, null);
            }
        }.entry();
        // The log entry must hold a Results section with the key written as "key": "DS".
        assertTrue(entry.contains("Results:\n{") && entry.contains("\"key\": \"DS\""), entry);
    }

    @Test
    void serverOnlyHelpersOnAClientThatTheProgramSetUp() throws Exception {

        Run run = new Run();
        // The plain "confluence" client with a password; the server is set after parsing, pointing
        // it at /confluence on the shared server.
        ConfluenceClient client = (ConfluenceClient) run.base.getClientByName("confluence");
        client.getParseHelper().doParseOnly(CliUtils.argStringToList("-a getTopicList --user admin --password x"));
        client.setServer(StandIn.shared().getUrl() + "/confluence");
        TopicHelper topics = client.getTopicHelper();
        // Topic Builds is added, listed by regex B.*, updated and removed in that order, so each
        // call finds the state the previous one left.
        assertTrue(topics.addTopic("Builds", "CI questions", true, "", false).startsWith("Topic \"Builds\" added with id "));
        assertTrue(topics.getTopicList("B.*", 10).contains("\"Builds\",\"CI questions\",\"true\""));
        assertEquals("Topic \"Builds\" updated.", topics.updateTopic("Builds", null, null, "All CI", null, null));
        assertEquals("Topic \"Builds\" removed.", topics.removeTopic("Builds", null));
        WebhookHelper webhooks = client.getWebhookHelper();
        // getJsonForAdd builds the body that addWebhook sends; the list must then show the hook's
        // URL.
        assertTrue(webhooks.addWebhook(webhooks.getJsonForAdd("hook", "", "http://hooks.example", null, false)).contains("hook"));
        assertTrue(webhooks.getWebhookList(10, null).contains("http://hooks.example"), run.text());
    }

    @Test
    void connectClientReachesTheServerOfItsAdapter() throws Exception {

        Run run = new Run();
        String url = StandIn.shared().getUrl() + "/confluence";
        // The adapter supplies the base URL, a fixed JWT authorization header and user
        // 557058:aa11; no --server, --user or --token is parsed for this client.
        ConfluenceConnectClient client = new ConfluenceConnectClient(run.base, new ConnectAdapter() {
            public String getBaseUrl() {
                return url;
            }

            public String getAuthorizationHeader(HttpURLConnection connection) {
                return "JWT standin";
            }

            public String getUser() {
                return "557058:aa11";
            }
        });
        client.getParseHelper().doParseOnly(CliUtils.argStringToList("-a getSpace --space DS"));
        assertTrue(client.getSpaceHelper().getSpace("DS").contains("Demo space"));
    }

    @Test
    void spaceJobs() throws Exception {

        // NEW is created, renamed and removed; after removeSpace both getSpace and a CQL search
        // over NEW must come back empty, so its home page Fresh Home goes with it.
        Run run = run("-a addSpace --space NEW --name Fresh --description d");
        assertEquals("Space \"Fresh\" created with key NEW.", run.result.getMessage());
        // The copy of DS brings 1 top-level page tree, which is read back from NEW2 under the
        // title "Demo space Home".
        assertEquals("Space DS copied to NEW2 with 1 top level page trees and 0 blogs.",
            run.again(null, cloud("-a copySpace --space DS --newSpace NEW2")).result.getMessage(), run.text());
        assertTrue(run.again(null, cloud("-a getPageSource --space NEW2 --title \"Demo space Home\"")).text().contains("Welcome to the demo space."), run.text());
        assertEquals("Space NEW updated.", run.again(null, cloud("-a updateSpace --space NEW --name Renamed")).result.getMessage());
        assertTrue(run.again(null, cloud("-a getSpace --space NEW")).text().contains("Renamed"), run.text());
        assertTrue(run.again(null, cloud("-a getContentList --cql \"space = NEW\"")).text().contains("\"Fresh Home\""), run.text());
        assertEquals("Space NEW removed.", run.again(null, cloud("-a removeSpace --space NEW")).result.getMessage());
        assertTrue(run.again(null, cloud("-a getSpace --space NEW")).text().contains("Space NEW not found."), run.text());
        assertTrue(run.again(null, cloud("-a getContentList --cql \"space = NEW\"")).text().startsWith("0 content items"), run.text());
    }

    /**
     * Each row must fail with the message given; e.g. version 3 of page 65540 is its current
     * version, so it cannot be removed as an earlier one.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "-a addPage --space DS --title \"Demo home\" --content x | Page \"Demo home\" already exists in space DS. Use --replace to replace it.",
        "-a addPage --space NONE --title T --content x | Space NONE not found.",
        "-a addSpace --space my-notes --name Notes | Space key my-notes is not valid",
        "-a getPageSource --space DS --title Missing | Page \"Missing\" in space DS not found.",
        "-a removePageVersion --id 65540 --version 3 | Version 3 is not an earlier version of \"Demo home\". Current version is 3.",
        "-a removePageVersion --space DS --title \"Release notes\" --dayOfMonth 3 --month 5 --year 2024 --version 1 | Version 1 is not an earlier version of \"Release notes\".",
        "-a addPermissions --space DS --title \"Demo home\" --permissions Delete --group g | Invalid page permission \"Delete\". Use View or Edit.",
        "-a removeAttachment --id 65540 --name missing.txt | Attachment \"missing.txt\" not found.",
        "-a removeAttachmentVersion --id 65540 --name logo.png --version 2 | Version 2 is not an earlier version of \"logo.png\".",
        "-a validateLicense | No valid license for org.swift.confluence.cli.",
        "-a removeTrash --space DS --title Nope | Trash item \"Nope\" not found in space DS.",
        "-a addUser --userId u --userEmail u@example.com | Action not available for Cloud.",
        "-a getUser --userId nobody | User \"nobody\" not found.",
        "-a getApp --app com.example.none | Resource not found: /rest/plugins/1.0/com.example.none-key",
    })
    void errors(String args, String expected) throws Exception {

        Run run = run(args);
        assertFalse(run.success());
        assertTrue(run.text().contains(expected), run.text());
    }

    @Test
    @SuppressWarnings("unchecked")
    void contentTypesAndSelections() {

        // A bare JSON object with only id and type is enough for getInstance to pick the subclass
        // by its type.
        JSONObject json = new JSONObject();
        json.put("id", "5");
        json.put("type", "blogpost");
        assertTrue(RemoteContent.getInstance(json) instanceof RemoteBlog);
        // ContentType.BLOGPOST prints as the lower-case name "blogpost".
        assertEquals("type=blogpost", "type=" + RemoteContent.ContentType.BLOGPOST);
        // toType trims its input and maps "last" to LAST; an unknown name gives null rather than
        // an exception.
        assertEquals(SelectionCriteria.TYPE.LAST, SelectionCriteria.TYPE.toType(" last "));
        assertEquals(null, SelectionCriteria.TYPE.toType("middle"));
    }
}
