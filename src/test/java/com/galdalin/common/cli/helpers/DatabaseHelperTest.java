/*
 * Runs the SQL actions against PostgreSQL and MariaDB, each test once per database through
 * @MethodSource. prepare opens a JDBC connection, aborts the test when that fails, and rebuilds
 * the items table with two rows. It also drops items_copy so table-creating tests start empty.
 * Each test runs an action through Run, then checks both the text and the table contents with
 * query, so a report and the data must agree.
 */
package com.galdalin.common.cli.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Run;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The SQL jobs on PostgreSQL and MariaDB on localhost (user cli, password cli, database clitest, as
 * .ci/databases.sh prepares them); a database that cannot be reached is skipped. The driver is handed over
 * with --dbJar, as a user would.
 */
public class DatabaseHelperTest {

    /** A database: its JDBC URL and the connection arguments a user gives. */
    record Db(String name, String url, String args) {

        /**
         * Gives the parameterized test display the short name instead of the record's full text.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    static Stream<Db> databases() throws Exception {
        // PostgreSQL is reached with --database and --host, MariaDB with a full --url and
        // --driver, so both ways of naming a database are run.
        return Stream.of(
            new Db("postgresql", "jdbc:postgresql://127.0.0.1:5432/clitest",
                "--database clitest --host 127.0.0.1" + credentials("org.postgresql.Driver")),
            new Db("mariadb", "jdbc:mariadb://127.0.0.1:3306/clitest",
                "--url jdbc:mariadb://127.0.0.1:3306/clitest --driver org.mariadb.jdbc.Driver" + credentials("org.mariadb.jdbc.Driver")));
    }

    static String credentials(String driver) throws Exception {
        // Finds the jar that holds the driver class on the test class path and passes it as
        // --dbJar.
        File jar = new File(Class.forName(driver).getProtectionDomain().getCodeSource().getLocation().toURI());
        return " --dbUser cli --dbPassword cli --dbJar " + jar.getPath();
    }

    /** Fresh table items with rows 1 widget and 2 gadget; skips the test when the database is not reachable. */
    static Connection prepare(Db db) throws SQLException {
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(db.url(), "cli", "cli");
        } catch (SQLException e) {
            // abort marks the test as skipped instead of failed, and nothing after it runs.
            Assumptions.abort(db + " not reachable: " + e.getMessage());
        }
        try (Statement statement = connection.createStatement()) {
            // Both tables are dropped so each test starts without rows left by an earlier one.
            statement.executeUpdate("drop table if exists items");
            statement.executeUpdate("drop table if exists items_copy");
            statement.executeUpdate("create table items (id int, name varchar(20), done varchar(3))");
            statement.executeUpdate("insert into items values (1, 'widget', null), (2, 'gadget', null)");
        }
        return connection;
    }

    static String query(Connection connection, String sql) throws SQLException {
        StringBuilder rows = new StringBuilder();
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                // Joins the first two columns with a space and ends each row with a semicolon. SQL
                // null shows as the word null, as in "1 null;2 null;".
                rows.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(';');
            }
        }
        return rows.toString();
    }

    @ParameterizedTest
    @MethodSource("databases")
    void runFromSqlRunsAnActionPerRowThenAfterSql(Db db) throws Exception {
        try (Connection connection = prepare(db)) {
            // Each row's columns, for example action sleep, value 0 and name widget, become the
            // command through @sqlParameters@. --afterSql runs for each row with that row's
            // @name@, so both rows end up marked yes.
            Run run = Run.of("cli", db.args() + " -a runFromSql --sql \"select 'sleep' as action, '0' as value, name from items order by id\""
                + " --common @sqlParameters@ --afterSql \"update items set done = 'yes' where name = '@name@'\"");
            assertTrue(run.success(), run.text());
            assertTrue(run.text().contains("Run: --action \"sleep\" --value \"0\" --name \"widget\"")
                && run.text().contains("Run: --action \"sleep\" --value \"0\" --name \"gadget\""), run.text());
            assertTrue(run.text().contains("After SQL: \nupdate items set done = 'yes' where name = 'gadget'"), run.text());
            assertEquals("widget yes;gadget yes;", query(connection, "select name, done from items order by id"));
        }
    }

    @ParameterizedTest
    @MethodSource("databases")
    void getSqlResultListListsTheRows(Db db) throws Exception {
        try (Connection connection = prepare(db)) {
            Run run = Run.of("cli", db.args() + " -a getSqlResultList --sql \"select id, name from items order by id\"");
            assertTrue(run.success(), run.text());
            assertTrue(run.text().contains("2 rows in list") && run.text().contains("\"2\",\"gadget\""), run.text());
        }
    }

    @ParameterizedTest
    @MethodSource("databases")
    void dbTableCreatesThenUpdatesByKeys(Db db) throws Exception {
        try (Connection connection = prepare(db)) {
            // The first run creates items_copy and inserts both rows by key id.
            Run run = Run.of("cli", db.args() + " -a getSqlResultList --sql \"select id, name from items\""
                + " --dbTable items_copy --dbCreateTable --comment \"copy of items\" --dbTableKeys id");
            assertTrue(run.text().contains("Table created. Rows deleted: 0, inserted: 2, updated: 0, errors: 0. Table was \"items_copy\"."),
                run.text());
            // The second run's id 1 already exists and is updated to renamed, while id 3 is new
            // and inserted; id 2 is left alone.
            run.again("cli", db.args() + " -a getSqlResultList --sql \"select id, 'renamed' as name from items where id = 1 union select 3, 'new'\""
                + " --dbTable items_copy --dbTableKeys id");
            assertTrue(run.text().contains("inserted: 1, updated: 1, errors: 0."), run.text());
            assertEquals("1 renamed;2 gadget;3 new;", query(connection, "select id, name from items_copy order by id"));
        }
    }

    @ParameterizedTest
    @MethodSource("databases")
    void dbTableKeysDefaultToTheActions(Db db) throws Exception {
        try (Connection connection = prepare(db)) {
            // The same list command is used twice, first with --dbCreateTable; no --dbTableKeys is
            // given, so the key comes from the action.
            String list = " --input \"" + db.args() + " -a getReplacementVariableList --regex item --dbTable items_copy";
            Run run = Run.of("cli", "-a run --input \"-a setReplacementVariables --field item=widget\""
                + list + " --dbCreateTable\"" + list + "\"");
            assertTrue(run.success(), run.text());
            // one row: the second list updated the row of the first by the action's key, Name
            assertEquals("item widget;", query(connection, "select name, value from items_copy"));
        }
    }

    /** Each job once with a mistake: the database's complaint reaches the user and nothing runs on. */
    @ParameterizedTest
    @MethodSource("databases")
    void mistakesAreReported(Db db) throws Exception {
        try (Connection connection = prepare(db)) {
            // Each case fails at a different step: a bad column, a misspelt keyword, a missing
            // table in --afterSql, and a missing target table, reported per row.
            String[][] cases = {
                {"-a runFromSql --sql \"select nosuch from items\" --common @sqlParameters@", "nosuch"},
                {"-a getSqlResultList --sql \"selec id from items\"", "selec"},
                {"-a runFromSql --sql \"select 'sleep' as action, '0' as value from items\" --common @sqlParameters@ --afterSql \"update nosuch set x = 1\"", "nosuch"},
                {"-a getSqlResultList --sql \"select id from items\" --dbTable nosuch", "errors: 1. Row 1:"},
            };
            for (String[] c : cases) {
                Run run = Run.of("cli", db.args() + " " + c[0]);
                assertFalse(run.success(), c[0] + "\n" + run.text());
                assertTrue(run.text().contains(c[1]), c[0] + "\n" + run.text());
            }
            // The done column is still null, so none of the failed cases changed items.
            assertEquals("1 null;2 null;", query(connection, "select id, done from items order by id"));
        }
    }

    @Test
    void aDriverNotFoundIsReported() {
        // Checks the message both for a --dbJar that does not exist and for no --dbJar at all,
        // where the driver is looked for in the lib/jdbc directory.
        String args = "-a getSqlResultList --sql \"select 1\" --url jdbc:nosuch://127.0.0.1/x --driver com.example.NoSuchDriver";
        assertTrue(Run.of("cli", args + " --dbJar target/nosuch.jar").text()
            .contains("Could not load database driver com.example.NoSuchDriver from target/nosuch.jar."));
        assertTrue(Run.of("cli", args).text().contains("Could not load database driver from lib/jdbc directory."));
    }
}
