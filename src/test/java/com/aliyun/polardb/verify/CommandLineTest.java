/*
 * Drives the tool's entry point through ToolRun with a JUnit temporary folder as the working
 * directory, and checks the exit status and the captured output and error text. One test checks
 * that the help text names every option. The other feeds malformed invocations and checks that
 * each one fails the same way and leaves no reports folder in that directory.
 */
package com.aliyun.polardb.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandLineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void helpListsEveryOption() throws Exception {
        ToolRun run = ToolRun.main(tmp.getRoot(), "--help");
        assertEquals(0, run.status);
        // Each option string is also the assertion message, so a failure names the option that is
        // missing from the help output.
        for (String option : new String[] {"--help", "--config <arg>", "--mode <arg>", "--skip-init", "--version"}) {
            assertTrue(option, run.out.contains(option));
        }
    }

    @Test
    public void refusesBadInput() throws Exception {
        File dir = tmp.getRoot();
        File good = ToolRun.config(dir);
        File invalid = new File(dir, "invalid.json");
        Files.write(invalid.toPath(), "{\"source\": {\"url\": [1]}}".getBytes(StandardCharsets.UTF_8));
        // The cases are a mode with a capital letter, no mode, no config, a config path that does
        // not exist, JSON whose source URL is an array, and --config with no value after it.
        String[][] cases = {
            {"--mode", "Structure", "--config", good.getPath()},
            {"--config", good.getPath()},
            {"--mode", "user"},
            {"--mode", "structure", "--config", new File(dir, "missing.properties").getPath()},
            {"--mode", "structure", "--config", invalid.getPath()},
            {"--mode", "user", "--config"},
        };
        for (String[] args : cases) {
            ToolRun run = ToolRun.main(dir, args);
            assertEquals(String.join(" ", args), 1, run.status);
            assertTrue(run.err, run.err.startsWith("Execution failed: "));
            // The missing reports folder shows that each of these failures happens before any
            // report is written.
            assertTrue(String.join(" ", args), !new File(dir, "reports").exists());
        }
    }
}
