/*
 * Parses the command-line options, answers --help or --version and returns early, and otherwise
 * requires a mode of structure or user plus a config file. It then loads the configuration, opens
 * a log for that mode and runs the matching verifier. On success it prints the report and log
 * paths. Any exception from parsing, loading or verifying is reported on stderr with its stack
 * trace, and the process exits with status 1.
 */
package com.aliyun.polardb.verify;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

/** Unified command-line entry point for both validation modes. */
public final class Main {
    public static void main(String[] args) {
        Options opts = new Options();
        opts.addOption("h", "help", false, "Print this message");
        opts.addOption("c", "config", true, "Properties configuration file");
        opts.addOption(null, "mode", true, "structure or user");
        opts.addOption(null, "skip-init", false, "Reuse existing staging tables (still refreshes source metadata)");
        opts.addOption(null, "version", false, "Print version");

        try {
            CommandLine cmd = new DefaultParser().parse(opts, args);
            if (cmd.hasOption("help")) {
                new HelpFormatter().printHelp(
                        "java -jar polar-verification-tool.jar --mode <structure|user> --config config.properties",
                        opts);
                return;
            }
            if (cmd.hasOption("version")) {
                System.out.println(Version.banner());
                return;
            }

            String mode = cmd.getOptionValue("mode");
            String file = cmd.getOptionValue("config");
            // Rejects a missing or unknown mode and a missing config path. The exception reaches
            // the outer catch, so the user gets this message and exit status 1.
            if (!("structure".equals(mode) || "user".equals(mode)) || file == null) {
                throw new IllegalArgumentException("--mode must be structure or user, and --config is required");
            }

            VerifyConfig config = VerifyConfig.load(new File(file));
            ToolLog log = ToolLog.open(config, mode);
            // The finally block closes the log even when a verifier throws, and the error still
            // propagates to the outer catch.
            try {
                log.info("Starting " + mode + " validation; config=" + file);
                boolean skipInit = cmd.hasOption("skip-init");
                // Only the two valid modes reach this point, so any mode other than structure
                // selects the privilege verifier. skipInit is passed through to either verifier
                // unchanged.
                String report = "structure".equals(mode)
                        ? new StructureVerifier(config, log, skipInit).run()
                        : new PrivilegeVerifier(config, log, skipInit).run();
                System.out.println("Complete! Report generated:\n  " + report
                        + "\nLog file: " + log.path());
            } finally {
                log.close();
            }
        } catch (Exception error) {
            System.err.println("Execution failed: " + error.getMessage());
            error.printStackTrace(System.err);
            System.exit(1);
        }
    }

}
