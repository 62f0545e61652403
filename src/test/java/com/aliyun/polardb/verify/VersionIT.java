/*
 * Runs the packaged jar with --version in a child JVM and checks that it exits with status 0 and
 * prints one line with a three-part version, an abbreviated lower-case commit hash and a UTC build
 * time.
 */
package com.aliyun.polardb.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class VersionIT {
    @Test
    public void versionComesFromTheJarManifest() throws Exception {
        File jar = new File("target/polar-verification-tool.jar");
        ToolRun run = ToolRun.start(new File("."),
                Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", jar.getAbsolutePath(), "--version"));
        assertEquals(run.err, 0, run.status);
        assertTrue(run.out, run.out.matches("polardb-schema-verification version: v\\d+\\.\\d+\\.\\d+ "
                + "\\(commit [0-9a-f]{7,}, build time \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ\\)\\s*"));
    }
}
