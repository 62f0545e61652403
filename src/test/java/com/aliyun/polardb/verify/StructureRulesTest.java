/*
 * Checks the structure-annotation passes of StructureRules and the partition rules of
 * PartitionRules on hand-built StructureRecord lists. The first test runs four passes over one
 * shared list and only then checks each record, so it pins both which records a pass changes and
 * whether it keeps a reason already set. The other tests check the partition reason strings and
 * the matching of partitions by position alone.
 */
package com.aliyun.polardb.verify;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class StructureRulesTest {
    private static StructureRecord record(String name, String type, String location, String reason) {
        StructureRecord r = new StructureRecord("APP", name, type, location);
        r.reason = reason;
        return r;
    }

    /** The passes in the order StructureVerifier runs them. */
    @Test
    public void laterPassesSkipOrOverwriteEarlierReasons() {
        // M1 appears twice, as a TABLE in both databases and as a MATERIALIZED VIEW only in
        // Oracle; the index I2 on it must still get the materialized-view message.
        StructureRecord explained = record("V1", "VIEW", "ONLY_IN_ORACLE", "custom"), linked = record("V2", "VIEW", "ONLY_IN_ORACLE", ""),
            table = record("T1", "TABLE", "ONLY_IN_ORACLE", ""), onTable = record("I1", "INDEX", "ONLY_IN_ORACLE", ""),
            mvTable = record("M1", "TABLE", "IN_BOTH", ""), mv = record("M1", "MATERIALIZED VIEW", "ONLY_IN_ORACLE", ""),
            onMv = record("I2", "INDEX", "ONLY_IN_ORACLE", ""), explainedIndex = record("I3", "INDEX", "ONLY_IN_ORACLE", "custom"),
            migratedBase = record("I4", "INDEX", "ONLY_IN_ORACLE", ""), base = record("T4", "TABLE", "IN_BOTH", ""),
            invalid = record("P1", "PROCEDURE", "ONLY_IN_ORACLE", "custom"), invalidBoth = record("P2", "PROCEDURE", "IN_BOTH", ""),
            directory = record("DATA_PUMP_DIR", "DIRECTORY", "IN_BOTH", "custom"), ownDirectory = record("MY_DIR", "DIRECTORY", "ONLY_IN_ORACLE", "");
        invalid.oracleStatus = "invalid";
        invalidBoth.oracleStatus = "INVALID";
        List<StructureRecord> records = Arrays.asList(explained, linked, table, onTable, mvTable, mv, onMv, explainedIndex,
            migratedBase, base, invalid, invalidBoth, directory, ownDirectory);
        Map<String, String[]> bases = new HashMap<String, String[]>();
        // Index keys join owner and name with U+001F and map to the base owner and name; I1's
        // lower-case base app.t1 still finds the Oracle-only table T1.
        bases.put("APP\u001fI1", new String[] {"app", "t1"});
        bases.put("APP\u001fI2", new String[] {"APP", "M1"});
        bases.put("APP\u001fI3", new String[] {"APP", "T1"});
        bases.put("APP\u001fI4", new String[] {"APP", "T4"});
        Map<String, String> links = new HashMap<String, String>();
        links.put("APP\u001fV1", "HQ");
        links.put("APP\u001fV2", "HQ");
        // Each pass returns how many records it wrote. Indexes: I1 and I2 have Oracle-only bases,
        // I3 keeps its custom reason and I4's base is in both, giving 2. Dblinks: only V2, giving
        // 1. Invalid objects: P1, whose custom reason is overwritten, giving 1. Directories:
        // DATA_PUMP_DIR, overwritten although it is in both, giving 1.
        assertEquals(2, StructureRules.annotateMissingBaseTableIndexes(records, bases));
        assertEquals(1, StructureRules.annotateDblinkDependencies(records, links));
        assertEquals(1, StructureRules.annotateInvalidOnlyInOracleObjects(records));
        assertEquals(1, StructureRules.markOracleBuiltinDirectories(records));
        assertEquals("Base table APP.T1 exists in Oracle but was not migrated to PolarDB; the index cannot be created until its base "
            + "table is migrated to PolarDB", onTable.reason);
        assertEquals("Base materialized view APP.M1 exists in Oracle but was not migrated to PolarDB; the index cannot be created until "
            + "its base materialized view is migrated to PolarDB", onMv.reason);
        assertEquals("custom", explainedIndex.reason);
        assertEquals("", migratedBase.reason);
        assertEquals("custom", explained.reason);
        assertEquals("Dependency on non-existent dblink \"HQ\"", linked.reason);
        assertEquals("Object is INVALID in Oracle; not migrated to PolarDB", invalid.reason);
        assertEquals("", invalidBoth.reason);
        assertEquals(StructureRules.BUILTIN_DIRECTORY_REASON, directory.reason);
        assertEquals("", ownDirectory.reason);
    }

    @Test
    public void partitionReasonsFollowTheParent() {
        // For an Oracle-only partition the parent's state on the PolarDB side picks the reason,
        // and the record type picks the table or index wording.
        assertEquals("Parent table does not exist in PolarDB", PartitionRules.oracleOnlyReason("TABLE SUBPARTITION", "NOT_EXISTS"));
        assertEquals("Parent index does not exist in PolarDB", PartitionRules.oracleOnlyReason("INDEX PARTITION", "NOT_EXISTS"));
        assertEquals("Table is not partitioned in PolarDB", PartitionRules.oracleOnlyReason("TABLE PARTITION", "NO_PARTITIONS"));
        assertEquals("Index is a global index in PolarDB (no partitions)", PartitionRules.oracleOnlyReason("INDEX PARTITION", "NO_PARTITIONS"));
        assertEquals("PolarDB has fewer partitions than Oracle", PartitionRules.oracleOnlyReason("TABLE PARTITION", "HAS_PARTITIONS"));
        // A PolarDB-only index partition gets the global-versus-local note only when the flag is
        // false; with the flag set, or for a table partition, it is just an extra partition.
        assertEquals("Oracle uses global index by default, PolarDB uses local index by default",
            PartitionRules.polarOnlyReason("INDEX PARTITION", false));
        assertEquals("Extra partition in PolarDB", PartitionRules.polarOnlyReason("INDEX PARTITION", true));
        assertEquals("Extra partition in PolarDB", PartitionRules.polarOnlyReason("TABLE PARTITION", false));
    }

    @Test
    public void partitionsReconcileByPositionAlone() {
        StructureRecord p1 = record("SALES", "TABLE PARTITION", "ONLY_IN_ORACLE", "reason"), p2 = record("SALES", "TABLE PARTITION", "ONLY_IN_ORACLE", "");
        p1.subobjectName = "p1";
        p2.subobjectName = "P2";
        Map<String, Integer> oracle = new HashMap<String, Integer>();
        oracle.put("P1", 1);
        oracle.put("P2", 2);
        // P1 sits at position 1 in Oracle and PolarDB has a partition at position 1 under another
        // name, SALES_2020, so p1 moves to IN_BOTH, loses its reason and gets its name
        // upper-cased; position 2 has no match, so the count is 1.
        assertEquals(1, PartitionRules.reconcileByPosition(Arrays.asList(p1, p2), oracle, Collections.singletonMap(1, "SALES_2020")));
        assertEquals("IN_BOTH", p1.location);
        assertEquals("", p1.reason);
        assertEquals("P1", p1.subobjectName);
        assertEquals("ONLY_IN_ORACLE", p2.location);
    }
}
