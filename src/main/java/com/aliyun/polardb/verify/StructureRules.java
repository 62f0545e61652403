/*
 * Rules that fill the reason text on compared structure records, each returning how many records
 * it tagged. The built-in directory rule and the INVALID-status rule overwrite any existing
 * reason. The database-link and missing-base-table rules skip records that already have one, so
 * the order of calls decides which explanation a record keeps. Lookups use the schema and object
 * name, upper-cased and joined by a unit separator.
 */
package com.aliyun.polardb.verify;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StructureRules {
    /**
     * Names of DIRECTORY objects that Oracle creates itself.
     */
    static final Set<String> ORACLE_BUILTIN_DIRECTORIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "JAVA$JOX$CUJS$DIRECTORY$",
            "OPATCH_LOG_DIR",
            "OPATCH_SCRIPT_DIR",
            "DBMS_OPTIM_ADMINDIR",
            "DBMS_OPTIM_LOGDIR",
            "DATA_PUMP_DIR",
            "ORACLE_HOME",
            "ORACLE_BASE",
            "OPATCH_INST_DIR",
            "XSDDIR",
            "XMLDIR")));

    static final String BUILTIN_DIRECTORY_REASON =
            "Oracle built-in DIRECTORY; no migration required";

    /** Tag DIRECTORY rows whose name is an Oracle built-in directory. */
    static int markOracleBuiltinDirectories(List<StructureRecord> records) {
        int n = 0;
        for (StructureRecord r : records) {
            // Relies on objectType and objectName already being upper-cased by the constructor.
            // Location is not checked, so a matching directory is tagged wherever it was found.
            if ("DIRECTORY".equals(r.objectType)
                    && ORACLE_BUILTIN_DIRECTORIES.contains(r.objectName)) {
                r.reason = BUILTIN_DIRECTORY_REASON;
                n++;
            }
        }
        return n;
    }

    /** Tag ONLY_IN_ORACLE objects whose Oracle status is INVALID. */
    static int annotateInvalidOnlyInOracleObjects(List<StructureRecord> records) {
        int n = 0;
        for (StructureRecord r : records) {
            if (!"ONLY_IN_ORACLE".equals(r.location)) continue;
            // The constructor does not normalise oracleStatus, so it is upper-cased here; a null
            // status becomes empty and is skipped.
            if (!"INVALID".equals(StructureRecord.upper(r.oracleStatus))) continue;
            r.reason = "Object is INVALID in Oracle; not migrated to PolarDB";
            n++;
        }
        return n;
    }

    /** Tag untagged ONLY_IN_ORACLE objects that depend on a database link. */
    static int annotateDblinkDependencies(List<StructureRecord> records,
                                          Map<String, String> dblinkMap) {
        int n = 0;
        for (StructureRecord r : records) {
            if (!"ONLY_IN_ORACLE".equals(r.location)) continue;
            // A record tagged by an earlier rule keeps its reason.
            if (!r.reason.isEmpty()) continue;
            String key = key(r.schema, r.objectName);
            String link = dblinkMap.get(key);
            // A hit needs the dblinkMap keys in the same upper-cased, separator-joined form that
            // key builds.
            if (link == null || link.isEmpty()) continue;
            r.reason = "Dependency on non-existent dblink \"" + link + "\"";
            n++;
        }
        return n;
    }

    /**
     * When an index is reported only in Oracle and its base table or
     * materialized view is also only in Oracle, explain that the index
     * cannot be created until the base object is migrated.
     */
    static int annotateMissingBaseTableIndexes(List<StructureRecord> records,
                                               Map<String, String[]> indexToBase) {
        // The first pass merges every TABLE or MATERIALIZED VIEW row per name. Once MATERIALIZED
        // VIEW or ONLY_IN_ORACLE has been seen for a name, it is kept, so row order does not
        // matter. For HR.MV, a TABLE row with another location plus a MATERIALIZED VIEW row
        // located ONLY_IN_ORACLE gives {MATERIALIZED VIEW, ONLY_IN_ORACLE} in either order.
        Map<String, String[]> tableLocation = new HashMap<>();
        for (StructureRecord r : records) {
            if (!"TABLE".equals(r.objectType) && !"MATERIALIZED VIEW".equals(r.objectType)) continue;
            String key = key(r.schema, r.objectName);
            String[] cur = tableLocation.get(key);
            String type = cur == null || !"MATERIALIZED VIEW".equals(cur[0]) ? r.objectType : cur[0];
            String location = cur == null || !"ONLY_IN_ORACLE".equals(cur[1]) ? r.location : cur[1];
            tableLocation.put(key, new String[]{type, location});
        }
        int n = 0;
        for (StructureRecord r : records) {
            if (!"ONLY_IN_ORACLE".equals(r.location)) continue;
            if (!"INDEX".equals(r.objectType)) continue;
            if (!r.reason.isEmpty()) continue;
            // The value is the base object's schema and name, which are looked up again through
            // key, so their case does not matter.
            String[] tableFqn = indexToBase.get(key(r.schema, r.objectName));
            if (tableFqn == null) continue;
            String[] baseStatus = tableLocation.get(key(tableFqn[0], tableFqn[1]));
            if (baseStatus == null || !"ONLY_IN_ORACLE".equals(baseStatus[1])) continue;
            String baseLabel = "MATERIALIZED VIEW".equals(baseStatus[0])
                    ? "materialized view" : "table";
            // For a base hr.emp recorded as TABLE, this reads "Base table HR.EMP exists in Oracle
            // but was not migrated to PolarDB; ...".
            r.reason = "Base " + baseLabel + " " + StructureRecord.upper(tableFqn[0]) + "."
                    + StructureRecord.upper(tableFqn[1])
                    + " exists in Oracle but was not migrated to PolarDB; the index cannot be created until its base "
                    + baseLabel + " is migrated to PolarDB";
            n++;
        }
        return n;
    }

    /** Schema and object name joined by a unit separator. */
    private static String key(String schema, String object) {
        // The separator keeps pairs such as (AB, C) and (A, BC) from giving the same key, and null
        // parts become empty.
        return StructureRecord.upper(schema) + "\u001f" + StructureRecord.upper(object);
    }
}
