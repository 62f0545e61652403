/*
 * Renders structure reports with HtmlReport.structure into a temporary report.dir and checks the
 * HTML text of the file whose path it returns. Report rows are eight-column string arrays: schema,
 * object, subobject, type, location, reason, a built-in flag and the Oracle status. row builds one
 * of these from a StructureRecord after an IndexRules pass has changed it. tag cuts out a row's
 * opening <tr> element so that the data-* attributes the page filters read can be checked.
 */
package com.aliyun.polardb.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlReportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only report.dir is set, so the report file is written inside the temporary folder.
     */
    private VerifyConfig config() {
        Properties p = new Properties();
        p.setProperty("report.dir", tmp.getRoot().getPath());
        return new VerifyConfig(p);
    }

    private static String[] row(StructureRecord r) {
        // The built-in flag is fixed at "N", so only the record's own fields decide how the row is
        // flagged.
        return new String[] {r.schema, r.objectName, r.subobjectName, r.objectType, r.location, r.reason, "N", r.oracleStatus};
    }

    @Test
    public void indexColumnMismatchIsCountedAndLabelledDifferent() throws Exception {
        // Map keys join the upper-case schema and index name with the U+001F separator. The column
        // lists (NAME, DEPT) and (NAME) differ, so the pass returns 1 and moves the record to
        // DIFF. The report then counts that record under the Different card and badge.
        StructureRecord index = new StructureRecord("hr", "emp_name_idx", "INDEX", "IN_BOTH");
        Map<String, IndexRules.Info> oracle = new HashMap<String, IndexRules.Info>(), polar = new HashMap<String, IndexRules.Info>();
        oracle.put("HR\u001fEMP_NAME_IDX", new IndexRules.Info("HR", "EMP", Arrays.asList("NAME", "DEPT")));
        polar.put("HR\u001fEMP_NAME_IDX", new IndexRules.Info("HR", "EMP", Arrays.asList("NAME")));
        assertEquals(1, IndexRules.annotateSameNameColumnMismatches(Collections.singletonList(index), oracle, polar));
        List<String[]> rows = new ArrayList<String[]>();
        rows.add(row(index));
        String html = ToolRun.read(new File(HtmlReport.structure(rows, new ArrayList<String[]>(), config(), "log")));
        assertTrue(html.contains("<div class=\"stat-card diff\"><div class=\"stat-number\">1</div><div class=\"stat-label\">Different</div>"));
        assertTrue(html.contains("<tr data-location=\"DIFF\""));
        assertTrue(html.contains("<span class=\"badge diff\">Different</span>"));
    }

    /** The opening tag of the report row whose second cell is name. */
    private static String tag(String html, String name) {
        // Splitting on "<tr " makes each fragment begin with a row's attributes. The sequence
        // "</td><td>name</td>" holds only when name is the second cell, and the text before the
        // first '>' is the opening tag.
        for (String row : html.split("<tr ")) if (row.contains("</td><td>" + name + "</td>")) return row.substring(0, row.indexOf('>'));
        throw new AssertionError("no row " + name);
    }

    @Test
    public void cellsAreEscapedAndRowsFlagged() throws Exception {
        // The rows cover a name full of markup with a lower-case "invalid" status, built-in by
        // reason text, built-in by a lower-case "y" flag, a null status, a SYS_LOB...$$ name with
        // VALID status, and a non-empty subobject.
        List<String[]> rows = Arrays.asList(
            new String[] {"APP", "<T&\"1\">", "", "TABLE", "ONLY_IN_ORACLE", "", "N", "invalid"},
            new String[] {"APP", "T2", "", "TABLE", "IN_BOTH", "PolarDB Built-in object", "N", null},
            new String[] {"APP", "T3", "", "TABLE", "IN_BOTH", "", "y", "VALID"},
            new String[] {"APP", "SYS_LOB12C3$$", "", "LOB", "ONLY_IN_ORACLE", "", "N", "VALID"},
            new String[] {"APP", "T4", "P1", "TABLE", "IN_BOTH", "", "N", "VALID"});
        String html = ToolRun.read(new File(HtmlReport.structure(rows, new ArrayList<String[]>(), config(), "log")));
        // e escapes <, >, & and the double quote, and maps null to an empty string.
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;", HtmlReport.e("<a href=\"x\">&"));
        assertEquals("", HtmlReport.e(null));
        String escaped = tag(html, "&lt;T&amp;&quot;1&quot;&gt;");
        assertTrue(escaped, escaped.contains("data-builtin=\"false\"") && escaped.contains("data-invalid=\"true\""));
        assertTrue(tag(html, "T2").contains("data-builtin=\"true\""));
        // The Object Type filter reads data-f1, so it must hold the Type column.
        assertTrue(tag(html, "T2").contains("data-f1=\"TABLE\""));
        assertTrue(tag(html, "T3").contains("data-builtin=\"true\""));
        String lob = tag(html, "SYS_LOB12C3$$");
        // The LOB segment is flagged as storage while its VALID status keeps data-invalid false.
        assertTrue(lob, lob.contains("data-storage=\"true\"") && lob.contains("data-invalid=\"false\""));
        // The non-empty subobject P1 marks the row as a partition.
        assertTrue(tag(html, "T4").contains("data-partition=\"true\""));
    }
}
