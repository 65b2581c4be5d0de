/*
 * Checks substitution of %name% references in runIf's --value through runIf's message, which
 * quotes the value it evaluated. One test compares runDate with today's date in the given
 * --dateFormat, using both the default and a custom bracket. The other runs a script in which one
 * line sets a variable and the next line uses it.
 */
package com.galdalin.cli.cli.helpers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Run;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Substitution of %name% references in the value of runIf, which shows the value it evaluated.
 */
public class DefaultSubstitutionHelperTest {

    @Test
    void runDateUsesTheDateFormatAndUnknownReferencesStay() {
        // Formats today with the same pattern passed as --dateFormat, so the expected value
        // matches the substituted one.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        // Unknown %nothing% stays as written. With bracket=^^, ^^runDate^^ is substituted while
        // %runDate% stays literal.
        String[][] cases = {
            {"--value \"%runDate% %nothing%\" --dateFormat yyyy/MM/dd", "value \"" + today + " %nothing%\""},
            {"--value ^^runDate^^%runDate% --dateFormat yyyy/MM/dd --options bracket=^^", "value \"" + today + "%runDate%\""}};
        for (String[] c : cases) {
            Run run = Run.of("cli", "-a runIf --regex .* --input \"-a sleep --value 0\" " + c[0]);
            assertTrue(run.success() && run.text().contains(c[1]), run.text());
        }
    }

    @Test
    void variablesSetByAnEarlierLineAreSubstituted(@TempDir Path dir) throws Exception {
        Path script = Files.writeString(dir.resolve("script.txt"), "-a setReplacementVariables --field x=hello\n"
            + "-a runIf --value \"%x% world\" --regex \"hello world\" --input \"-a sleep --value 0\"\n");
        Run run = Run.of("cli", "-a run --file " + script);
        assertTrue(run.success() && run.text().contains("Condition met for running actions. Condition evaluated for value \"hello world\""), run.text());
    }
}
