/*
 * Compares the database objects recorded from the source database with the objects in PolarDB and
 * produces the HTML structure report. It logs both sides' versions, then calls
 * StructureStaging.refresh, and after that every comparison query runs on the PolarDB connection
 * and reads tpolar_ relations there. The base join yields one StructureRecord per object with a
 * location of IN_BOTH, ONLY_IN_ORACLE or ONLY_IN_POLAR. A fixed sequence of passes then changes
 * those records in place: custom reasons, index rules, partition pairing and structure
 * annotations. Order matters because later passes read or overwrite the reason and location that
 * earlier passes set.
 */
package com.aliyun.polardb.verify;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StructureVerifier {
    private final VerifyConfig cfg;
    private final ToolLog log;
    private final boolean skipInit;

    StructureVerifier(VerifyConfig cfg, ToolLog log, boolean skipInit) {
        this.cfg = cfg;
        this.log = log;
        this.skipInit = skipInit;
    }

    String run() throws Exception {
        // Try-with-resources closes both connections in reverse order, even when a query or the
        // report step throws.
        try (Connection source = Db.source(cfg); Connection polar = Db.polar(cfg)) {
            String sourceVersion = Db.sourceVersion(source, cfg);
            Map<String, String> polarVersions = Db.polarVersions(polar);
            log.info(cfg.sourceLabel() + " version=" + sourceVersion);
            for (Map.Entry<String, String> e : polarVersions.entrySet()) {
                log.info("PolarDB " + e.getKey() + "=" + e.getValue());
            }
            Db.logPolarMetadata(polar, log);
            // Runs before any comparison query because those queries read tpolar_ relations
            // through the PolarDB connection.
            new StructureStaging(cfg, log).refresh(source, polar, cfg.sourceIsPolar());
            List<StructureRecord> records = baseComparison(polar);
            // The relative path resolves against the working directory. Custom reasons go in
            // first, so annotateGeneratedObjects keeps them, but it still overwrites TPOLAR_
            // staging names, and reconcilePartitions rewrites partition reasons.
            applyCustomReasons(records, CustomReasons.load(new File("reason.csv")));

            // ORDER BY column_position matters because loadIndexColumns appends each column in row
            // order, so the resulting column lists follow index position.
            Map<String, IndexRules.Info> oracleIndexes = loadIndexColumns(polar,
                "SELECT index_owner,index_name,table_owner,table_name,column_name,column_position FROM tpolar_dba_ind_columns ORDER BY index_owner,index_name,column_position");
            // Double quotes are stripped from PolarDB schema names so the keys match the unquoted,
            // uppercased names on the source side.
            Map<String, IndexRules.Info> polarIndexes = loadIndexColumns(polar,
                "SELECT REPLACE(index_schema,'\"',''),index_name,REPLACE(table_schema,'\"',''),table_name,column_name,column_position FROM dba_ind_columns WHERE index_schema IS NOT NULL ORDER BY index_schema,index_name,column_position");
            Map<String, String[]> oracleIndexBases = loadIndexBases(polar,
                "SELECT index_owner,index_name,table_owner,table_name FROM tpolar_dba_indexes");
            Map<String, String[]> polarIndexBases = loadIndexBases(polar,
                "SELECT REPLACE(schema,'\"',''),index_name,REPLACE(schema,'\"',''),table_name FROM dba_indexes WHERE schema IS NOT NULL");
            IndexRules.reconcileOnlyPolarSuffixes(records);
            IndexRules.reconcileCrossSchemaSameName(records, oracleIndexBases, polarIndexBases);
            IndexRules.reconcileColumnEquivalentIndexes(records, oracleIndexes, polarIndexes);
            IndexRules.reconcileConstraintNamedIndexes(records, loadOracleConstraints(polar), polarIndexes);
            IndexRules.annotateSameNameColumnMismatches(records, oracleIndexes, polarIndexes);
            reconcilePartitions(records, polar);
            StructureRules.annotateMissingBaseTableIndexes(records, loadIndexBaseMap(polar));
            StructureRules.annotateDblinkDependencies(records, loadDblinkMap(polar));
            StructureRules.annotateInvalidOnlyInOracleObjects(records);
            StructureRules.markOracleBuiltinDirectories(records);
            annotateGeneratedObjects(records, loadOracleLobObjects(polar), loadPolarConstraintIndexes(polar));

            // Row columns are schema, object, subobject, type, location, reason, a flag and source
            // status; the flag is always "N" here, while schemaComparison can set it to "Y".
            List<String[]> rows = new ArrayList<String[]>();
            for (StructureRecord r : records) {
                rows.add(new String[] { r.schema, r.objectName, r.subobjectName, r.objectType, r.location,
                    r.reason, "N", r.oracleStatus });
            }
            List<String[]> schemaRows = schemaComparison(polar);
            log.info("Compared structure records: " + rows.size() + ", schema records: " + schemaRows.size());
            return HtmlReport.structure(rows, schemaRows, cfg, log.path(), sourceVersion, polarVersions);
        }
    }

    /**
     * Checks run in a fixed order. Any PolarDB-only TPOLAR_ name gets the staging reason even if
     * it already had a reason. Otherwise a record with a reason is left alone. Then come LOB
     * segments, LOB indexes, PolarDB-only primary-key or unique backing indexes, and finally any
     * other PolarDB-only index.
     */
    private void annotateGeneratedObjects(List<StructureRecord> records, Map<String, String> lobObjects,
            Map<String, String> constraintIndexes) {
        for (StructureRecord record : records) {
            String name = StructureRecord.upper(record.objectName);
            if ("ONLY_IN_POLAR".equals(record.location) && name.startsWith("TPOLAR_")) {
                record.reason = "Verification staging object; created by this tool";
            } else if (record.reason != null && record.reason.length() != 0) {
                continue;
            } else if ("LOB".equals(record.objectType) && name.matches("SYS_LOB[0-9]+C[0-9]+\\$\\$")) {
                record.reason = lobReason("Oracle-generated LOB storage segment",
                        lobObjects.get(record.schema + "\u001f" + name));
            } else if ("INDEX".equals(record.objectType) && name.matches("SYS_IL[0-9]+C[0-9]+\\$\\$")) {
                record.reason = lobReason("Oracle-generated index for a LOB storage segment",
                        lobObjects.get(record.schema + "\u001f" + name));
            } else if ("ONLY_IN_POLAR".equals(record.location) && "INDEX".equals(record.objectType)
                    && constraintIndexes.containsKey(record.schema + "\u001f" + name)) {
                record.reason = "PolarDB-generated "
                        + constraintIndexes.get(record.schema + "\u001f" + name)
                        + " backing index; PolarDB built-in object";
            } else if ("ONLY_IN_POLAR".equals(record.location) && "INDEX".equals(record.objectType)) {
                record.reason = "Index exists only on PolarDB; verify whether it was created after migration";
            }
        }
    }

    /**
     * A missing or empty table.column description falls back to the generic "for a user table"
     * wording.
     */
    private static String lobReason(String prefix, String tableColumn) {
        return tableColumn == null || tableColumn.length() == 0
            ? prefix + " for a user table" : prefix + " for " + tableColumn;
    }

    /**
     * Maps both the LOB segment name and the LOB index name to OWNER.TABLE.COLUMN under an
     * owner-plus-separator key. Null or empty names and short rows are skipped, and a later row
     * with the same key overwrites an earlier one.
     */
    private Map<String, String> loadOracleLobObjects(Connection c) throws SQLException {
        Map<String, String> out = new HashMap<String, String>();
        for (String[] row : Db.query(c, "SELECT owner,table_name,column_name,segment_name,index_name FROM tpolar_dba_lobs")) {
            String owner = StructureRecord.upper(row[0]);
            String description = owner + "." + StructureRecord.upper(row[1]) + "."
                + StructureRecord.upper(row[2]);
            if (row.length > 3 && row[3] != null && !row[3].isEmpty()) {
                out.put(owner + "\u001f" + StructureRecord.upper(row[3]), description);
            }
            if (row.length > 4 && row[4] != null && !row[4].isEmpty()) {
                out.put(owner + "\u001f" + StructureRecord.upper(row[4]), description);
            }
        }
        return out;
    }

    /**
     * conindid points at the index behind each primary-key ('p') or unique ('u') constraint. The
     * map goes from SCHEMA plus separator plus INDEX to a readable constraint kind.
     */
    private Map<String, String> loadPolarConstraintIndexes(Connection c) throws SQLException {
        Map<String, String> out = new HashMap<String, String>();
        String sql = "SELECT n.nspname,i.relname,con.contype FROM pg_constraint con "
            + "JOIN pg_class i ON i.oid=con.conindid JOIN pg_namespace n ON n.oid=i.relnamespace "
            + "WHERE con.contype IN ('p','u')";
        for (String[] row : Db.query(c, sql)) {
            out.put(StructureRecord.upper(row[0]) + "\u001f" + StructureRecord.upper(row[1]),
                "p".equalsIgnoreCase(row[2]) ? "primary key" : "unique constraint");
        }
        return out;
    }

    /**
     * Full-outer-joins the staged source objects (p) with PolarDB all_objects (o) on type and
     * name. Triggers and directories match across schemas. Subobjects match when both are null or
     * empty, equal, or one name ends with the other. Builtin schemas on either side are dropped,
     * and so are source TABLE rows shadowed by a same-named materialized view. Suffix matching can
     * join one object more than once, so rows are then merged by key.
     */
    private List<StructureRecord> baseComparison(Connection c) throws SQLException {
        // An empty schema list adds no filter; otherwise a row is kept if either side's schema is
        // in the list.
        String selected = cfg.schemas().length == 0 ? ""
            : " AND (TRIM(UPPER(p.schema)) IN " + Db.in(cfg.schemas())
            + " OR REPLACE(TRIM(UPPER(COALESCE(NULLIF(o.schema,''),o.owner))),'\"','') IN " + Db.in(cfg.schemas()) + ")";
        String sql = "SELECT REPLACE(UPPER(COALESCE(p.schema,COALESCE(o.schema,o.owner))),'\"',''),"
            + "UPPER(COALESCE(p.object_name,o.object_name)),UPPER(COALESCE(p.subobject_name,o.subobject_name)),"
            + "UPPER(COALESCE(p.object_type,o.object_type)),CASE WHEN p.schema IS NOT NULL AND "
            + "(o.schema IS NOT NULL OR o.owner IS NOT NULL) THEN 'IN_BOTH' WHEN p.schema IS NOT NULL "
            + "THEN 'ONLY_IN_ORACLE' ELSE 'ONLY_IN_POLAR' END,p.status FROM tpolar_all_objects p "
            + "FULL OUTER JOIN all_objects o ON TRIM(UPPER(p.object_type))=TRIM(UPPER(o.object_type)) "
            + "AND (TRIM(UPPER(p.object_type)) IN ('TRIGGER','DIRECTORY') OR TRIM(UPPER(p.schema))=REPLACE(TRIM(UPPER(COALESCE(NULLIF(o.schema,''),o.owner))),'\"','')) "
            + "AND TRIM(UPPER(p.object_name))=TRIM(UPPER(o.object_name)) "
            + "AND ((p.subobject_name IS NULL AND o.subobject_name IS NULL) OR "
            + "(p.subobject_name='' AND o.subobject_name IS NULL) OR (p.subobject_name IS NULL AND o.subobject_name='') OR "
            + "TRIM(UPPER(p.subobject_name))=TRIM(UPPER(o.subobject_name)) OR (p.subobject_name IS NOT NULL AND o.subobject_name IS NOT NULL AND "
            + "(TRIM(UPPER(o.subobject_name)) LIKE '%'||TRIM(UPPER(p.subobject_name)) OR "
            + "TRIM(UPPER(p.subobject_name)) LIKE '%'||TRIM(UPPER(o.subobject_name))))) "
            + "LEFT JOIN tpolar_source_schemas ps ON UPPER(p.schema)=UPPER(ps.schema) "
            + "LEFT JOIN tpolar_target_schemas ts ON REPLACE(TRIM(UPPER(COALESCE(NULLIF(o.schema,''),o.owner))),'\"','')=UPPER(ts.schema) "
            + "WHERE COALESCE(ps.builtin,'N')<>'Y' AND COALESCE(ts.builtin,'N')<>'Y'"
            + selected
            + " AND NOT (TRIM(UPPER(p.object_type))='TABLE' AND EXISTS (SELECT 1 FROM tpolar_all_objects pmv "
            + "WHERE TRIM(UPPER(pmv.schema))=TRIM(UPPER(p.schema)) AND TRIM(UPPER(pmv.object_name))=TRIM(UPPER(p.object_name)) "
            + "AND TRIM(UPPER(pmv.object_type))='MATERIALIZED VIEW')) ORDER BY 1,2,4";
        Map<String, StructureRecord> unique = new LinkedHashMap<String, StructureRecord>();
        for (String[] row : Db.query(c, sql)) {
            StructureRecord r = new StructureRecord(row[0], row[1], row[3], row[4]);
            r.subobjectName = StructureRecord.upper(row[2]);
            r.oracleStatus = StructureRecord.upper(row[5]);
            String key = r.schema + "\u001f" + r.objectName + "\u001f"
                + r.objectType + "\u001f" + r.subobjectName;
            StructureRecord old = unique.get(key);
            if (old == null) {
                unique.put(key, r);
            } else {
                // Two rows with the same key but different locations (for example ONLY_IN_ORACLE
                // and IN_BOTH) collapse to IN_BOTH, and an INVALID status from any duplicate is
                // kept.
                if (!old.location.equals(r.location)) {
                    old.location = "IN_BOTH";
                }
                if ("INVALID".equals(r.oracleStatus)) {
                    old.oracleStatus = "INVALID";
                }
            }
        }
        // LinkedHashMap keeps the SQL order of schema, name and type.
        return new ArrayList<StructureRecord>(unique.values());
    }

    /**
     * Full-outer-joins the source and target schema lists case-insensitively and emits schema,
     * location, reason and a Y/N flag that is "Y" when the schema is builtin on either side.
     */
    private List<String[]> schemaComparison(Connection c) throws SQLException {
        // The filter applies to whichever side's schema name is present.
        String selected = cfg.schemas().length == 0 ? ""
            : " WHERE UPPER(COALESCE(s.schema,t.schema)) IN " + Db.in(cfg.schemas());
        String sql = "SELECT COALESCE(s.schema,t.schema),CASE WHEN s.schema IS NOT NULL "
            + "AND t.schema IS NOT NULL THEN 'IN_BOTH' WHEN s.schema IS NOT NULL THEN 'ONLY_IN_ORACLE' "
            + "ELSE 'ONLY_IN_POLAR' END,COALESCE(s.builtin,'N'),COALESCE(t.builtin,'N') "
            + "FROM tpolar_source_schemas s FULL OUTER JOIN tpolar_target_schemas t ON UPPER(s.schema)=UPPER(t.schema)"
            + selected + " ORDER BY 1";
        List<String[]> out = new ArrayList<String[]>();
        for (String[] row : Db.query(c, sql)) {
            // If the schema is built-in on either side, mark the comparison as
            // filtered regardless of where the other side exists.
            boolean sourceBuiltin = "Y".equalsIgnoreCase(row[2]);
            boolean targetBuiltin = "Y".equalsIgnoreCase(row[3]);
            String reason = !sourceBuiltin && !targetBuiltin ? ""
                : "Built-in schema; internal objects are not compared";
            out.add(new String[] { row[0], row[1], reason, !sourceBuiltin && !targetBuiltin ? "N" : "Y" });
        }
        return out;
    }

    /**
     * Maps OWNER plus separator plus NAME to the database link that object depends on; if an
     * object has several such dependencies, the last row read wins.
     */
    private Map<String, String> loadDblinkMap(Connection c) throws SQLException {
        Map<String, String> out = new HashMap<String, String>();
        for (String[] row : Db.query(c, "SELECT UPPER(owner),UPPER(name),referenced_name "
            + "FROM tpolar_dba_dependencies WHERE UPPER(referenced_type)='DATABASE LINK'")) {
            out.put(row[0] + "\u001f" + row[1], row[2]);
        }
        return out;
    }

    /**
     * Maps each source index (owner plus separator plus name) to its table owner and table name,
     * for annotateMissingBaseTableIndexes.
     */
    private Map<String, String[]> loadIndexBaseMap(Connection c) throws SQLException {
        Map<String, String[]> out = new HashMap<String, String[]>();
        for (String[] row : Db.query(c, "SELECT index_owner,index_name,table_owner,table_name FROM tpolar_dba_indexes")) {
            out.put(StructureRecord.upper(row[0]) + "\u001f" + StructureRecord.upper(row[1]),
                new String[] { StructureRecord.upper(row[2]), StructureRecord.upper(row[3]) });
        }
        return out;
    }

    /**
     * The query must return index owner, index name, table owner and table name in that order; a
     * later duplicate key overwrites an earlier one.
     */
    private Map<String, String[]> loadIndexBases(Connection c, String sql) throws SQLException {
        Map<String, String[]> out = new HashMap<String, String[]>();
        for (String[] row : Db.query(c, sql)) {
            out.put(StructureRecord.upper(row[0]) + "\u001f" + StructureRecord.upper(row[1]),
                new String[] { StructureRecord.upper(row[2]), StructureRecord.upper(row[3]) });
        }
        return out;
    }

    /**
     * Only primary-key and unique constraints are loaded. Each value is table, type and index
     * name, and COALESCE turns a missing index name into an empty string.
     */
    private Map<String, String[]> loadOracleConstraints(Connection c) throws SQLException {
        Map<String, String[]> out = new HashMap<String, String[]>();
        for (String[] row : Db.query(c, "SELECT owner,constraint_name,table_name,constraint_type,"
            + "COALESCE(index_name,'') FROM tpolar_dba_constraints "
            + "WHERE constraint_type IN ('P','U')")) {
            out.put(StructureRecord.upper(row[0]) + "\u001f" + StructureRecord.upper(row[1]),
                new String[] { StructureRecord.upper(row[2]), StructureRecord.upper(row[3]),
                    StructureRecord.upper(row[4]) });
        }
        return out;
    }

    /**
     * Phase one pairs each source-only table or index partition with a PolarDB-only partition of
     * the same type and parent whose partition_position is equal, even when the names differ. For
     * example, Q1 at position 1 pairs with P_Q1 at position 1: the source record becomes IN_BOTH
     * with an empty reason and the PolarDB record is dropped. Phase two gives reasons to the
     * partition records that remain unpaired.
     */
    private void reconcilePartitions(List<StructureRecord> records, Connection c) throws SQLException {
        Map<String, Map<String, Integer>> sourceTable = partitionPositions(c, "tpolar_dba_tab_partitions",
            "table_owner", "table_name");
        Map<String, Map<String, Integer>> sourceIndex = partitionPositions(c, "tpolar_dba_ind_partitions",
            "index_owner", "index_name");
        Map<String, Map<String, Integer>> targetTable = partitionPositions(c, "dba_tab_partitions",
            "table_owner", "table_name");
        Map<String, Map<String, Integer>> targetIndex = partitionPositions(c, "dba_ind_partitions",
            "index_owner", "index_name");
        List<StructureRecord> remove = new ArrayList<StructureRecord>();
        for (StructureRecord source : records) {
            if ("ONLY_IN_ORACLE".equals(source.location)
                    && ("TABLE PARTITION".equals(source.objectType) || "INDEX PARTITION".equals(source.objectType))) {
                boolean table = "TABLE PARTITION".equals(source.objectType);
                Integer sourcePosition = position(table ? sourceTable.get(parentKey(source))
                    : sourceIndex.get(parentKey(source)), source.subobjectName);
                // Without a source position there is nothing to compare, so the record stays
                // ONLY_IN_ORACLE for phase two.
                if (sourcePosition == null) {
                    continue;
                }
                for (StructureRecord target : records) {
                    if ("ONLY_IN_POLAR".equals(target.location) && source.objectType.equals(target.objectType)
                            && parentKey(source).equals(parentKey(target))) {
                        Integer targetPosition = position(table ? targetTable.get(parentKey(target))
                            : targetIndex.get(parentKey(target)), target.subobjectName);
                        if (sourcePosition.equals(targetPosition)) {
                            source.location = "IN_BOTH";
                            source.reason = "";
                            remove.add(target);
                            // Each source partition takes at most one target: the first match in
                            // list order.
                            break;
                        }
                    }
                }
            }
        }
        // Removal waits until iteration ends, because removing inside the for-each loop over
        // records would throw ConcurrentModificationException.
        records.removeAll(remove);
        for (StructureRecord record : records) {
            if (!isPartition(record)) continue;
            if ("ONLY_IN_ORACLE".equals(record.location)) {
                // Subpartitions count as table partitions here, so their parent is looked up as
                // TABLE.
                String parentType = isTablePartition(record) ? "TABLE" : "INDEX";
                boolean parentExists = targetParentExists(records, record, parentType);
                boolean hasPartitions = targetHasPartitions(records, record);
                // NOT_EXISTS means no TABLE or INDEX with this parent key is present on PolarDB
                // (IN_BOTH or ONLY_IN_POLAR). HAS_PARTITIONS means PolarDB holds at least one
                // partition record for that parent. Otherwise the state is NO_PARTITIONS.
                record.reason = PartitionRules.oracleOnlyReason(record.objectType,
                    !parentExists ? "NOT_EXISTS" : hasPartitions ? "HAS_PARTITIONS" : "NO_PARTITIONS");
            } else if ("ONLY_IN_POLAR".equals(record.location)) {
                record.reason = PartitionRules.polarOnlyReason(record.objectType, sourceHasPartitions(records, record));
            }
        }
    }

    /**
     * Builds parent key to (partition name to position). A row whose position is null or not an
     * integer makes Integer.valueOf throw; the exception is caught, and that partition is simply
     * left out.
     */
    private Map<String, Map<String, Integer>> partitionPositions(Connection c, String relation,
            String owner, String object) throws SQLException {
        Map<String, Map<String, Integer>> out = new HashMap<String, Map<String, Integer>>();
        for (String[] row : Db.query(c, "SELECT " + owner + "," + object + ",partition_name,partition_position FROM " + relation)) {
            String key = StructureRecord.upper(row[0]) + "\u001f" + StructureRecord.upper(row[1]);
            try {
                out.computeIfAbsent(key, x -> new HashMap<String, Integer>())
                    .put(StructureRecord.upper(row[2]), Integer.valueOf(row[3]));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /**
     * Tries an exact name first, then the first entry where either name ends with the other. For
     * example, P1 matches SALES_P1. HashMap iteration order decides which entry wins when several
     * suffixes match.
     */
    private static Integer position(Map<String, Integer> positions, String subobject) {
        if (positions == null) return null;
        String key = StructureRecord.upper(subobject);
        Integer exact = positions.get(key);
        if (exact != null) return exact;
        for (Map.Entry<String, Integer> e : positions.entrySet()) {
            if (key.endsWith(e.getKey()) || e.getKey().endsWith(key)) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Recognises exactly these three type strings.
     */
    private static boolean isPartition(StructureRecord r) {
        return "TABLE PARTITION".equals(r.objectType)
            || "INDEX PARTITION".equals(r.objectType)
            || "TABLE SUBPARTITION".equals(r.objectType);
    }

    private static boolean isTablePartition(StructureRecord r) {
        return "TABLE PARTITION".equals(r.objectType) || "TABLE SUBPARTITION".equals(r.objectType);
    }

    /**
     * Ignores type and subobject, so a table and an index with the same schema and name share a
     * key.
     */
    private static String parentKey(StructureRecord r) {
        return r.schema + "\u001f" + r.objectName;
    }

    /**
     * A parent counts as present on PolarDB when its record is IN_BOTH or ONLY_IN_POLAR.
     */
    private static boolean targetParentExists(List<StructureRecord> rows, StructureRecord partition, String parentType) {
        for (StructureRecord r : rows) {
            if (parentKey(r).equals(parentKey(partition))
                    && parentType.equals(r.objectType)
                    && !"ONLY_IN_ORACLE".equals(r.location)) {
                return true;
            }
        }
        return false;
    }

    private static boolean targetHasPartitions(List<StructureRecord> rows, StructureRecord partition) {
        for (StructureRecord r : rows) {
            if (parentKey(r).equals(parentKey(partition)) && isPartition(r)
                    && !"ONLY_IN_ORACLE".equals(r.location)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The mirror of targetHasPartitions: IN_BOTH and ONLY_IN_ORACLE partitions count as present on
     * the source.
     */
    private static boolean sourceHasPartitions(List<StructureRecord> rows, StructureRecord partition) {
        for (StructureRecord r : rows) {
            if (parentKey(r).equals(parentKey(partition)) && isPartition(r)
                    && !"ONLY_IN_POLAR".equals(r.location)) return true;
        }
        return false;
    }

    /**
     * Only ONLY_IN_ORACLE records are touched, and a null or empty custom reason keeps the current
     * reason.
     */
    private void applyCustomReasons(List<StructureRecord> records, CustomReasons reasons) {
        for (StructureRecord record : records) {
            if ("ONLY_IN_ORACLE".equals(record.location)) {
                String reason = reasons.get(record.schema, record.objectName);
                if (reason != null && !reason.isEmpty()) record.reason = reason;
            }
        }
    }

    /**
     * Groups rows by owner plus separator plus index name. Table owner and table name come from
     * the first row seen, and column_name values are appended in row order, so the caller's ORDER
     * BY sets the column order. The query must return at least five columns.
     */
    private Map<String, IndexRules.Info> loadIndexColumns(Connection c, String sql) throws SQLException {
        Map<String, String[]> header = new LinkedHashMap<String, String[]>();
        Map<String, List<String>> columns = new LinkedHashMap<String, List<String>>();
        for (String[] row : Db.query(c, sql)) {
            String key = StructureRecord.upper(row[0]) + "\u001f" + StructureRecord.upper(row[1]);
            if (!header.containsKey(key)) {
                header.put(key, new String[] { row[2], row[3] });
            }
            columns.computeIfAbsent(key, x -> new ArrayList<String>()).add(row[4]);
        }
        Map<String, IndexRules.Info> out = new LinkedHashMap<String, IndexRules.Info>();
        for (String key : header.keySet()) {
            out.put(key, new IndexRules.Info(header.get(key)[0], header.get(key)[1], columns.get(key)));
        }
        return out;
    }
}
