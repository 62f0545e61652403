/*
 * Calls each IndexRules reconciliation pass directly on a list of StructureRecords, whose location
 * and reason fields the passes rewrite in place. Lookup maps are keyed by schema and object name
 * joined with U+001F. Their values are Info entries, each holding a schema, a table and an ordered
 * column list, or string arrays with table details. Each pass returns how many records it paired
 * or annotated, and the tests check that count as well as the locations and reasons left behind.
 * The helpers build INDEX records and APP-schema Info entries.
 */
package com.aliyun.polardb.verify;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IndexRulesTest {
    private static StructureRecord index(String schema, String name, String location) {
        return new StructureRecord(schema, name, "INDEX", location);
    }

    private static IndexRules.Info info(String table, String... columns) {
        return new IndexRules.Info("APP", table, Arrays.asList(columns));
    }

    @Test
    public void suffixedPolarIndexesJoinTheirBaseOnce() {
        // Three PolarDB-only names add a suffix to EMP_PK, and EMP_PK itself is IN_BOTH in APP.
        // otherSchema has no base in APP2. longestOnly loses "_INDEX_CONSTRAINT" and leaves
        // EMP_PK_INDEX, and plain, which bears that name, was PolarDB-only when the pass began.
        // Even though plain comes earlier in the list and is moved, it does not serve as a base
        // during this pass.
        StructureRecord base = index("APP", "EMP_PK", "IN_BOTH"), combined = index("APP", "EMP_PK_INDEX_CONSTRAINT", "ONLY_IN_POLAR"),
            constraint = index("APP", "EMP_PK_CONSTRAINT", "ONLY_IN_POLAR"), plain = index("APP", "EMP_PK_INDEX", "ONLY_IN_POLAR"),
            otherSchema = index("APP2", "EMP_PK_INDEX", "ONLY_IN_POLAR"), longestOnly = index("APP", "EMP_PK_INDEX_INDEX_CONSTRAINT", "ONLY_IN_POLAR"),
            longestBase = index("APP", "EMP_PK_INDEX_INDEX", "IN_BOTH");
        // The count of 3 is combined, constraint and plain; otherSchema and longestOnly stay
        // PolarDB-only.
        assertEquals(3, IndexRules.reconcileOnlyPolarSuffixes(Arrays.asList(base, combined, constraint, plain, otherSchema, longestOnly, longestBase)));
        assertEquals("IN_BOTH", combined.location);
        assertEquals("PolarDB physical index name has '_INDEX_constraint' suffix (DTS + PolarDB PK/UK naming combined); "
            + "Oracle compat alias 'EMP_PK' is also exposed in all_objects; considered identical", combined.reason);
        assertEquals("IN_BOTH", constraint.location);
        assertEquals("IN_BOTH", plain.location);
        assertEquals("ONLY_IN_POLAR", otherSchema.location);
        // "EMP_PK_INDEX_INDEX" + "_CONSTRAINT" is not tried once "_INDEX_CONSTRAINT" has matched the name.
        assertEquals("ONLY_IN_POLAR", longestOnly.location);
    }

    @Test
    public void crossSchemaIndexesPairOnTheirTable() {
        // In the oracle map, each Oracle index points to the schema and table that own it, here
        // DATA.T. In PolarDB, IDX1_INDEX lives under DATA on that same table, so first pairs with
        // target. second points at the same table but target is already taken, so pairing is
        // one-to-one in list order. source2's IDX2 in DATA sits on table U, not T, so it stays
        // unmatched.
        StructureRecord first = index("APP", "IDX1", "ONLY_IN_ORACLE"), second = index("APP2", "IDX1", "ONLY_IN_ORACLE"),
            target = index("DATA", "IDX1_INDEX", "ONLY_IN_POLAR"), otherTable = index("DATA", "IDX2", "ONLY_IN_POLAR"),
            source2 = index("APP", "IDX2", "ONLY_IN_ORACLE");
        Map<String, String[]> oracle = new HashMap<String, String[]>(), polar = new HashMap<String, String[]>();
        oracle.put("APP\u001fIDX1", new String[] {"DATA", "T"});
        oracle.put("APP2\u001fIDX1", new String[] {"DATA", "T"});
        oracle.put("APP\u001fIDX2", new String[] {"DATA", "T"});
        polar.put("DATA\u001fIDX1_INDEX", new String[] {"DATA", "T"});
        polar.put("DATA\u001fIDX2", new String[] {"DATA", "U"});
        assertEquals(1, IndexRules.reconcileCrossSchemaSameName(Arrays.asList(first, second, target, otherTable, source2), oracle, polar));
        assertEquals("IN_BOTH", first.location);
        assertEquals("IN_BOTH", target.location);
        assertEquals("Cross-schema index: PolarDB stores index under table schema DATA; PolarDB name has '_INDEX' suffix; considered identical",
            first.reason);
        assertEquals("ONLY_IN_ORACLE", second.location);
        assertEquals("ONLY_IN_ORACLE", source2.location);
    }

    @Test
    public void columnEquivalentIndexesPairOneToOne() {
        // A1 and A2 both cover (C1, C2) on APP.T. P1 to P3 have the same columns in lower case, so
        // names compare without case while order still counts. A1 takes P1 and A2 takes P2, so the
        // count is 2 pairs. P3 is left over, and P4 holds the columns in reverse order, so it
        // never matches.
        StructureRecord a1 = index("APP", "A1", "ONLY_IN_ORACLE"), a2 = index("APP", "A2", "ONLY_IN_ORACLE"),
            p1 = index("APP", "P1", "ONLY_IN_POLAR"), p2 = index("APP", "P2", "ONLY_IN_POLAR"), p3 = index("APP", "P3", "ONLY_IN_POLAR"),
            reordered = index("APP", "P4", "ONLY_IN_POLAR");
        Map<String, IndexRules.Info> oracle = new HashMap<String, IndexRules.Info>(), polar = new HashMap<String, IndexRules.Info>();
        oracle.put("APP\u001fA1", info("T", "C1", "C2"));
        oracle.put("APP\u001fA2", info("T", "C1", "C2"));
        for (String name : new String[] {"P1", "P2", "P3"}) polar.put("APP\u001f" + name, info("t", "c1", "c2"));
        polar.put("APP\u001fP4", info("T", "C2", "C1"));
        List<StructureRecord> records = Arrays.asList(a1, a2, p1, p2, p3, reordered);
        assertEquals(2, IndexRules.reconcileColumnEquivalentIndexes(records, oracle, polar));
        // Each reason names its partner from the other side, so both records of a pair carry a
        // reason.
        assertEquals("Same column list (C1, C2) on table APP.T as Oracle index 'A1'; index name differs (column-equivalent match)", p1.reason);
        assertEquals("Same column list (C1, C2) on table APP.T as PolarDB index 'P2'; index name differs (column-equivalent match)", a2.reason);
        assertEquals("ONLY_IN_POLAR", p3.location);
        assertEquals("ONLY_IN_POLAR", reordered.location);
    }

    @Test
    public void constraintNamedIndexesMatchOnTheSameTable() {
        // Each constraint value is the table, the constraint type letter and the backing index
        // name, which may be empty. suffixed loses its suffix and becomes EMP_PK, a P constraint
        // on EMP, and its PolarDB Info is also on EMP, so it matches. EMP_UK matches without any
        // suffix, and its empty backing name prints as "(inline)". DEPT_PK's constraint is on DEPT
        // while its PolarDB index is on EMP, so it stays.
        StructureRecord suffixed = index("APP", "EMP_PK_INDEX_CONSTRAINT", "ONLY_IN_POLAR"), named = index("APP", "EMP_UK", "ONLY_IN_POLAR"),
            elsewhere = index("APP", "DEPT_PK", "ONLY_IN_POLAR");
        Map<String, String[]> constraints = new HashMap<String, String[]>();
        constraints.put("APP\u001fEMP_PK", new String[] {"EMP", "P", "SYS_C0011"});
        constraints.put("APP\u001fEMP_UK", new String[] {"EMP", "U", ""});
        constraints.put("APP\u001fDEPT_PK", new String[] {"DEPT", "P", ""});
        Map<String, IndexRules.Info> polar = new HashMap<String, IndexRules.Info>();
        polar.put("APP\u001fEMP_PK_INDEX_CONSTRAINT", info("EMP", "ID"));
        polar.put("APP\u001fEMP_UK", info("EMP", "NAME"));
        polar.put("APP\u001fDEPT_PK", info("EMP", "ID"));
        assertEquals(2, IndexRules.reconcileConstraintNamedIndexes(Arrays.asList(suffixed, named, elsewhere), constraints, polar));
        assertEquals("Oracle PRIMARY KEY constraint 'EMP_PK' on table EMP uses separate backing index 'SYS_C0011'; "
            + "PolarDB names its backing index after the constraint, considered identical", suffixed.reason);
        assertEquals("Oracle UNIQUE constraint 'EMP_UK' on table EMP uses separate backing index '(inline)'; "
            + "PolarDB names its backing index after the constraint, considered identical", named.reason);
        assertEquals("ONLY_IN_POLAR", elsewhere.location);
    }

    @Test
    public void sameNameIndexesDifferByTableOrColumnOrder() {
        // I1 differs only in letter case, so it stays IN_BOTH and is not counted. I2 has its
        // columns reordered and I3 has the same column on another table. Those two become DIFF,
        // which gives the count of 2, and each reason states both tables and both column lists.
        StructureRecord same = index("APP", "I1", "IN_BOTH"), reordered = index("APP", "I2", "IN_BOTH"), moved = index("APP", "I3", "IN_BOTH");
        Map<String, IndexRules.Info> oracle = new HashMap<String, IndexRules.Info>(), polar = new HashMap<String, IndexRules.Info>();
        oracle.put("APP\u001fI1", info("T", "A", "B"));
        polar.put("APP\u001fI1", info("t", "a", "b"));
        oracle.put("APP\u001fI2", info("T", "A", "B"));
        polar.put("APP\u001fI2", info("T", "B", "A"));
        oracle.put("APP\u001fI3", info("T", "A"));
        polar.put("APP\u001fI3", info("U", "A"));
        assertEquals(2, IndexRules.annotateSameNameColumnMismatches(Arrays.asList(same, reordered, moved), oracle, polar));
        assertEquals("IN_BOTH", same.location);
        assertEquals("DIFF", reordered.location);
        assertEquals("Index column mismatch: Oracle index 'I3' on table APP.T has columns (A); PolarDB index 'I3' on table APP.U has columns (A)",
            moved.reason);
    }
}
