/*
 * Drives the verification tool end to end for integration tests: it starts a child JVM, captures
 * its exit status, standard output and standard error, and then scrapes the HTML report whose path
 * the tool printed into tab titles and flattened rows. The static helpers write a properties file
 * pointing the tool at a local database and run setup SQL over plain PostgreSQL JDBC. report()
 * must follow a successful run and caches its parse.
 */
package com.aliyun.polardb.verify;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs Main in its own JVM, as the command line does, and reads what it wrote. */
final class ToolRun {
    /** The stand-in clusters of stubs/start-standins.sh: the target here, a PolarDB source on the next port. */
    static final int PORT = Integer.parseInt(System.getenv().getOrDefault("STANDIN_PORT", "54330"));
    /**
     * Takes the first non-blank token after the marker as the report path, either absolute or
     * relative to dir.
     */
    private static final Pattern REPORT = Pattern.compile("Report generated:\\s+(\\S+)");
    /**
     * Each tab is a button with id btn-tabN whose text is a title and a count in parentheses, such
     * as Users (12); group 1 is tabN, used to find the matching section, and group 2 is the title
     * without the count.
     */
    private static final Pattern TAB = Pattern.compile("<button id=\"btn-(tab\\d+)\"[^>]*>([^<]*) \\(\\d+\\)</button>");
    /**
     * A row must carry data-location before data-builtin on one line, since dot does not match
     * newlines here; the lazy body stops at the first closing tr.
     */
    private static final Pattern ROW = Pattern.compile("<tr data-location=[^>]*data-builtin=\"(\\w+)\"[^>]*>(.*?)</tr>");
    private static final Pattern CELL = Pattern.compile("<td[^>]*>(.*?)</td>");

    final int status;
    final String out;
    final String err;
    final File dir;
    /**
     * Filled by the first report() call and reused after.
     */
    private Map<String, List<String>> tabs;

    private ToolRun(int status, String out, String err, File dir) {
        this.status = status;
        this.out = out;
        this.err = err;
        this.dir = dir;
    }

    /**
     * Prefers the class path Surefire hands the tests, falling back to this JVM's own, so the
     * child loads the same classes; args follow the main class.
     */
    static ToolRun main(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.add("com.aliyun.polardb.verify.Main");
        for (String arg : args) command.add(arg);
        return start(dir, command);
    }

    static ToolRun start(File dir, List<String> command) throws Exception {
        // Output goes to temporary files, so the child never blocks on a full pipe; waitFor has no
        // time limit.
        File out = File.createTempFile("tool", ".out"), err = File.createTempFile("tool", ".err");
        Process process = new ProcessBuilder(command).directory(dir).redirectOutput(out).redirectError(err).start();
        int status = process.waitFor();
        return new ToolRun(status, read(out), read(err), dir);
    }

    /** A configuration in dir, with logs and reports kept in dir too. */
    static File config(File dir, String... lines) throws IOException {
        // Backslashes become slashes because a properties file treats backslash as an escape;
        // caller lines are appended after these defaults.
        StringBuilder text = new StringBuilder("log.dir=" + new File(dir, "logs").getPath().replace('\\', '/') + "\n"
                + "report.dir=" + new File(dir, "reports").getPath().replace('\\', '/') + "\n"
                + "polar.url=jdbc:polardb://127.0.0.1:" + PORT + "/polar\npolar.username=postgres\n");
        for (String line : lines) text.append(line).append('\n');
        File file = new File(dir, "verify.properties");
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static void sql(int port, String database, String... statements) throws SQLException {
        // Connects as postgres with an empty password; statements run in order, and the first
        // failure throws and skips the rest.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/" + database, "postgres", "");
             Statement s = c.createStatement()) {
            for (String statement : statements) s.execute(statement);
        }
    }

    /** The report's rows by tab title: cells joined by " | ", led by "[built-in] " where the row is flagged so. */
    Map<String, List<String>> report() throws IOException {
        if (tabs != null) return tabs;
        if (status != 0) fail("run failed: " + err);
        Matcher path = REPORT.matcher(out);
        if (!path.find()) fail("no report in " + out);
        File report = new File(path.group(1));
        String html = read(report.isAbsolute() ? report : new File(dir, path.group(1)));
        tabs = new LinkedHashMap<String, List<String>>();
        Matcher tab = TAB.matcher(html);
        while (tab.find()) {
            // Only the text up to the first closing section tag is searched, so rows of one tab
            // never leak into the next.
            String section = html.substring(html.indexOf("<section id=\"" + tab.group(1) + "\""));
            section = section.substring(0, section.indexOf("</section>"));
            List<String> rows = new ArrayList<String>();
            Matcher row = ROW.matcher(section);
            while (row.find()) {
                StringBuilder text = new StringBuilder("true".equals(row.group(1)) ? "[built-in] " : "");
                Matcher cell = CELL.matcher(row.group(2));
                for (int i = 0; cell.find(); i++) {
                    // Tags are stripped and entities decoded with &amp; last, so &amp;lt; becomes
                    // the text &lt; rather than <.
                    text.append(i == 0 ? "" : " | ").append(cell.group(1).replaceAll("<[^>]*>", "")
                            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&"));
                }
                rows.add(text.toString());
            }
            // Keyed by title in button order; a repeated title keeps only its last tab's rows.
            tabs.put(tab.group(2), rows);
        }
        return tabs;
    }

    /** The one row of the tab that starts with the given text. */
    String row(String tab, String start) throws IOException {
        List<String> rows = report().get(tab);
        // Returns the first match; fail throws, so the return after it is never reached.
        for (String row : rows) if (row.startsWith(start)) return row;
        fail("no row '" + start + "' in " + tab + ": " + rows);
        return null;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
