/*
 * Runs the csv client's convertCsv and copyCsv actions on a small CSV file and checks each run's
 * success flag, its text and, where --file is given, the written file. JUnit gives every test a
 * fresh temporary directory, and makeFiles writes in.csv into it first, so no test sees another's
 * output. Commands go through csv(), which swaps TMP for that directory; the append step passes
 * resolved paths itself because it reruns through run.again.
 */
package com.galdalin.csv.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Run;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The csv client's jobs on CSV files made in a temporary directory.
 */
public class CsvClientTest {

    /** Quoted fields, an embedded comma, an embedded new line and doubled quotes. */
    static final String CSV = "Name,Note,Count\nAnn,\"Hello, world\",3\n\"Bob \"\"B\"\"\",\"line1\nline2\",4\nCy,plain,5\n";

    /**
     * JUnit injects a new directory for each test method, which is why in.csv has to be written
     * again before every test.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void makeFiles() throws Exception {
        Files.writeString(dir.resolve("in.csv"), CSV);
    }

    /** Runs a csv action; TMP in the arguments stands for the temporary directory. */
    Run csv(String args) {
        // Every TMP in the string is replaced, so "--sourceFile TMP/in.csv" becomes the temporary
        // directory followed by /in.csv; an argument that itself contained TMP would be rewritten
        // too.
        return Run.of(null, "csv " + args.replace("TMP", dir.toString()));
    }

    @Test
    void convertCsvGivesQuotedCsv() {
        Run run = csv("-a convertCsv --sourceFile TMP/in.csv");
        assertTrue(run.success(), run.text());
        // The embedded new line stays inside its quoted field, so the count line reads 3 rather
        // than 4, and each field comes back quoted with inner quotes doubled.
        assertTrue(run.text().startsWith("3 rows converted\n\"Name\",\"Note\",\"Count\"\n\"Ann\",\"Hello, world\",\"3\"\n"
                + "\"Bob \"\"B\"\"\",\"line1\nline2\",\"4\"\n"), run.text());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "table     | '| Bob \"B\" | line1        | 4     |'",
        "text      | 'Cy'",
        "html      | '<tr><td>Ann</td><td>Hello, world</td><td>3</td></tr>'",
        "json      | '\"Name\":\"Bob \\\"B\\\"\"'",
        "variables | '[2].name'" })
    void convertCsvToEachOutputType(String type, String expected) {
        Run run = csv("-a convertCsv --sourceFile TMP/in.csv --outputType " + type);
        assertTrue(run.success(), run.text());
        assertTrue(run.text().contains(expected), run.text());
    }

    @Test
    void convertCsvSelectsRowsAndColumnsIntoFile() throws Exception {
        // The regex ^[AC] keeps only the first and third data rows, so 2 rows are counted, and
        // --columns sets the written order to Count before Name.
        Run run = csv("-a convertCsv --sourceFile TMP/in.csv --select Name:^[AC] --columns Count,Name --file TMP/out.csv");
        assertTrue(run.text().contains("2 rows converted written to file"), run.text());
        assertEquals("\"Count\",\"Name\"\n\"3\",\"Ann\"\n\"5\",\"Cy\"\n", Files.readString(dir.resolve("out.csv")));
    }

    @ParameterizedTest
    @CsvSource({
        "file,        Nome-Anne",
        "header-cell, Nome-Ann",
        "data-cell,   Name-Anne",
        "none,        Name-Ann" })
    void findReplaceActsInItsScope(String scope, String expected) {
        Run run = csv("-a convertCsv --sourceFile TMP/in.csv --findReplace Ann:Anne --findReplace Name:Nome "
                + "--findReplaceScope " + scope + " --columns 1");
        // Splitting on the hyphen gives the expected header and first data cell of the single kept
        // column: file scope applies both pairs, header-cell changes only the header, data-cell
        // only the cell, and none changes neither.
        String[] parts = expected.split("-");
        assertTrue(run.text().contains('"' + parts[0] + "\"\n\"" + parts[1] + "\"\n"), run.text());
    }

    @Test
    void augmentsAndPropertyFileShapeTheJson() throws Exception {
        Files.writeString(dir.resolve("p.properties"), "Count.type=number\nNote.name=Comment\n");
        // The quoted augment keeps y,z as one value under heading YZ, and the footing row adds a
        // fourth row whose Count is 12. X is left out of --columns, so its key must not appear.
        Run run = csv("-a convertCsv --sourceFile TMP/in.csv --outputType json --propertyFile TMP/p.properties "
                + "--augments \"x,'y,z'\" --headingAugments X,YZ --footingAugments Total,,12 --columns Name,Note,Count,YZ");
        assertTrue(run.success(), run.text());
        assertTrue(run.text().contains("4 rows converted"), run.text());
        for (String part : new String[] {"\"Comment\":\"Hello, world\"", "\"Count\":3", "\"YZ\":\"y,z\"", "\"Count\":12"}) {
            assertTrue(run.text().contains(part), part + " in " + run.text());
        }
        assertFalse(run.text().contains("\"X\""), run.text());
        // Marking Note as a number makes the first row's text value fail conversion, and the run
        // reports the failure by column name.
        Files.writeString(dir.resolve("p.properties"), "Note.type=number\n");
        assertTrue(csv("-a convertCsv --sourceFile TMP/in.csv --outputType json --propertyFile TMP/p.properties")
                .text().contains("Value \"Hello, world\" of column \"Note\" is not a number."));
    }

    @Test
    void copyCsvWritesThenAppendsWithoutHeader() throws Exception {
        Run run = csv("-a copyCsv --sourceFile TMP/in.csv --file TMP/b.csv --columns -Note");
        assertTrue(run.text().contains("3 rows copied to file: "), run.text());
        // The same Run object runs again, so the assertions that follow read the append's output.
        // --columns 1 keeps the first column, and, as the expected file shows, the appended block
        // has no header.
        run.again(null, "csv -a copyCsv --append --sourceFile " + dir.resolve("in.csv") + " --file " + dir.resolve("b.csv")
                + " --columns 1");
        assertTrue(run.text().contains("3 rows appended to file: "), run.text());
        assertEquals("\"Name\",\"Count\"\n\"Ann\",\"3\"\n\"Bob \"\"B\"\"\",\"4\"\n\"Cy\",\"5\"\n\"Ann\"\n\"Bob \"\"B\"\"\"\n\"Cy\"\n",
                Files.readString(dir.resolve("b.csv")));
    }

    @Test
    void missingSourceFileFails() {
        Run run = csv("-a copyCsv --sourceFile TMP/nope.csv --file TMP/b.csv");
        assertFalse(run.success());
        assertTrue(run.text().contains("File not found: " + dir.resolve("nope.csv")), run.text());
        // Leaving out --file is reported as a missing required parameter.
        assertTrue(csv("-a copyCsv --sourceFile TMP/in.csv").text().contains("required for parameter file"));
    }
}
