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

    private VerifyConfig config() {
        Properties p = new Properties();
        p.setProperty("report.dir", tmp.getRoot().getPath());
        return new VerifyConfig(p);
    }

    private static String[] row(StructureRecord r) {
        return new String[] {r.schema, r.objectName, r.subobjectName, r.objectType, r.location, r.reason, "N", r.oracleStatus};
    }

    @Test
    public void indexColumnMismatchIsCountedAndLabelledDifferent() throws Exception {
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
}
