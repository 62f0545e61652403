/*
 * Builds text reasons for partition-level mismatches between Oracle and PolarDB. It also
 * reconciles Oracle-only partition records that line up with a PolarDB partition at the same
 * ordinal position. Reason selection depends only on the object-type string and a parent-status
 * string, while reconciliation changes the passed records in place.
 */
package com.aliyun.polardb.verify;

import java.util.List;
import java.util.Map;

/** Shared partition comparison semantics. */
final class PartitionRules {
    /**
     * TABLE PARTITION and TABLE SUBPARTITION get table wording, and every other type gets index
     * wording. For example, INDEX PARTITION with NO_PARTITIONS yields the global-index reason. Any
     * status other than NOT_EXISTS or NO_PARTITIONS, including null, falls through to the
     * fewer-partitions reason.
     */
    static String oracleOnlyReason(String objectType, String parentStatus) {
        boolean table = "TABLE PARTITION".equals(objectType)
                || "TABLE SUBPARTITION".equals(objectType);
        if ("NOT_EXISTS".equals(parentStatus)) {
            return table ? "Parent table does not exist in PolarDB"
                    : "Parent index does not exist in PolarDB";
        }
        if ("NO_PARTITIONS".equals(parentStatus)) {
            return table ? "Table is not partitioned in PolarDB"
                    : "Index is a global index in PolarDB (no partitions)";
        }
        return "PolarDB has fewer partitions than Oracle";
    }

    /**
     * Only an index partition whose Oracle side has no partitions gets the global-versus-local
     * explanation. Every other case, including table partitions, is reported as an extra
     * partition.
     */
    static String polarOnlyReason(String objectType, boolean oracleHasPartitions) {
        if ("INDEX PARTITION".equals(objectType) && !oracleHasPartitions) {
            return "Oracle uses global index by default, PolarDB uses local index by default";
        }
        return "Extra partition in PolarDB";
    }

    /**
     * Matching is by position, not by name. If an Oracle-only record's upper-cased name maps to
     * position 3 and PolarDB has any partition at position 3, the record becomes IN_BOTH with an
     * empty reason and an upper-cased name, whatever the PolarDB name is. Records with no known
     * position or no PolarDB counterpart stay unchanged. The return value is how many records were
     * converted.
     */
    static int reconcileByPosition(List<StructureRecord> oracleOnly,
                                   Map<String, Integer> oraclePositions,
                                   Map<Integer, String> polarPositions) {
        int count = 0;
        for (StructureRecord record : oracleOnly) {
            Integer position = oraclePositions.get(StructureRecord.upper(record.subobjectName));
            if (position != null && polarPositions.containsKey(position)) {
                record.location = "IN_BOTH";
                record.reason = "";
                record.subobjectName = StructureRecord.upper(record.subobjectName);
                count++;
            }
        }
        return count;
    }
}
