/*
 * Checks PrettyConverter, which turns "label . . : value" text into JSON, and the variables output
 * built from it. Client info is run with --outputType json and variables and the output is parsed
 * back. Hand-written text and label/value arrays then show how labels become camel-case keys,
 * repeats become arrays and indented lines become nested objects.
 */
package com.galdalin.common.cli.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.common.cli.Run;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Label and value output turned into JSON, variables and rows.
 */
public class PrettyConverterTest {

    @Test
    void clientInfoAsJsonAndVariables() {
        Run json = Run.of("cli", "-a getClientInfo --outputFormat 2 --outputType json");
        // Run.text() starts with the message and a line break, so parsing starts at the first
        // brace.
        JSONObject info = JsonUtils.getJson(json.text().substring(json.text().indexOf('{')).trim());
        assertEquals("CLI", info.get("clientName"), json.text());
        assertTrue(((JSONObject) info.get("serviceConfiguration")).containsKey("actionLogging"), json.text());

        Run variables = Run.of("cli", "-a getClientInfo --outputFormat 2 --outputType variables");
        // The variables output names the label client_name, with dot leaders before the value.
        assertTrue(variables.text().matches("(?s).*\nclient_name[ .]*: CLI\n.*"), variables.text());
    }

    @Test
    void sectionsRepeatsAndTheJsonForm() {
        // The title line is dropped, the indented line under Fields becomes a nested object, and
        // the repeated Issue type becomes the array ["Bug","Task"].
        String text = "Title\nIssue type . . : Bug\nFields . . . . : \n  Field one  . : 1\nIssue type . . : Task\n";
        assertEquals(JsonUtils.getJson("{\"issueType\":[\"Bug\",\"Task\"],\"fields\":{\"fieldOne\":\"1\"}}"), new PrettyConverter("x", true, text).generateJson(0));
        // For getSubstitutionValues the label %summary% is kept as the key instead of being
        // camel-cased.
        assertEquals(JsonUtils.getJson("{\"%summary%\":\"Hi\"}"), new PrettyConverter("getSubstitutionValues", true, " %summary% . . : Hi").generateJson(0));

        JSONArray section = new JSONArray();
        PrettyUtils.appendJson(section, "Field one", "1");
        JSONArray data = new JSONArray();
        PrettyUtils.appendJson(data, "Issue type", "Bug");
        PrettyUtils.appendJson(data, "Fields", section);
        PrettyConverter converter = new PrettyConverter("x", true, "");
        assertEquals(JsonUtils.getJson("{\"issueType\":\"Bug\",\"fields\":{\"fieldOne\":\"1\"}}"), converter.convertJson(data));
        List<List<String>> rows = new ArrayList<>();
        // Rows are flattened in order: the Fields row gets an empty value and is followed by its
        // section's rows.
        converter.convertJsonArray(data, rows, false);
        assertEquals("[[Issue type, Bug], [Fields, ], [Field one, 1]]", rows.toString());
    }
}
