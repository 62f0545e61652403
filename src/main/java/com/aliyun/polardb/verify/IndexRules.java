package com.aliyun.polardb.verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Focused semantic reconciliation rules for indexes. */
final class IndexRules {
    /**
     * Holds an index's table and its ordered column list, normalised in the constructor into a new
     * list.
     */
    static final class Info {
        final String tableSchema, tableName; final List<String> columns;
        Info(String schema,String name,List<String> cols){tableSchema=StructureRecord.upper(schema);tableName=StructureRecord.upper(name);columns=new ArrayList<String>();for(String c:cols)columns.add(StructureRecord.upper(c));}
    }
    /**
     * Only IN_BOTH indexes with details on both sides are checked. They become DIFF when the
     * table or the ordered column list differs. Returns the number of records changed.
     */
    static int annotateSameNameColumnMismatches(List<StructureRecord> records, Map<String, Info> oracle, Map<String, Info> polar) {
        int changed = 0;
        for (StructureRecord r : records) {
            if (!"IN_BOTH".equals(r.location) || !"INDEX".equals(r.objectType)) continue;
            Info o = oracle.get(key(r.schema, r.objectName)), p = polar.get(key(r.schema, r.objectName));
            // Column lists are compared in order, so (A,B) against (B,A) becomes DIFF. An index
            // missing from either map is left unchanged.
            if (o != null && p != null && (!o.tableSchema.equals(p.tableSchema) || !o.tableName.equals(p.tableName) || !o.columns.equals(p.columns))) {
                r.location = "DIFF"; r.reason = "Index column mismatch: Oracle index '" + r.objectName + "' on table " + o.tableSchema + "." + o.tableName + " has columns (" + join(o.columns) + "); PolarDB index '" + r.objectName + "' on table " + p.tableSchema + "." + p.tableName + " has columns (" + join(p.columns) + ")"; changed++;
            }
        }
        return changed;
    }

    static int reconcileOnlyPolarSuffixes(List<StructureRecord> records) {
        Set<String> both = new HashSet<String>();
        // The set of IN_BOTH names is taken before any record changes, so records promoted later
        // in this loop do not count as bases.
        for (StructureRecord r : records) if ("INDEX".equals(r.objectType) && "IN_BOTH".equals(r.location)) both.add(key(r.schema, r.objectName));
        int changed = 0;
        // _INDEX_CONSTRAINT is listed before _CONSTRAINT because the latter is also its tail. The
        // loop breaks on the first matching suffix even without a base, so PK_T_INDEX_CONSTRAINT
        // only ever tries PK_T.
        String[][] suffixes = new String[][] {
            {"_INDEX_CONSTRAINT", "_INDEX_constraint", "PolarDB physical index name has '_INDEX_constraint' suffix (DTS + PolarDB PK/UK naming combined); Oracle compat alias '%s' is also exposed in all_objects; considered identical"},
            {"_CONSTRAINT", "_constraint", "PolarDB physical index name has '_constraint' suffix (PolarDB auto-naming for PK/UK constraint-backed indexes); Oracle compat alias '%s' is also exposed in all_objects; considered identical"},
            {"_INDEX", "_INDEX", "PolarDB physical index name has '_INDEX' suffix (DTS naming convention for non-constraint indexes); Oracle compat alias '%s' is also exposed in all_objects; considered identical"}
        };
        for (StructureRecord r : records) {
            if (!"INDEX".equals(r.objectType) || !"ONLY_IN_POLAR".equals(r.location)) continue;
            for (String[]p:suffixes) if (r.objectName.endsWith(p[0])) {
                String base=r.objectName.substring(0,r.objectName.length()-p[0].length());
                if(both.contains(key(r.schema,base))){r.location="IN_BOTH";r.reason=String.format(p[2],base);changed++;}
                break;
            }
        }
        return changed;
    }
    /**
     * ONLY_IN_ORACLE indexes are bucketed by fingerprint (schema, table, ordered columns). Each
     * ONLY_IN_POLAR index then takes the first unpaired Oracle index in its bucket, in record
     * order. Records with no Info entry are skipped.
     */
    static int reconcileColumnEquivalentIndexes(List<StructureRecord> records, Map<String, Info> oracle, Map<String, Info> polar) {
        Map<String, List<StructureRecord>> oracleOnly = new HashMap<String, List<StructureRecord>>();
        for (StructureRecord r : records) {
            if (!"INDEX".equals(r.objectType) || !"ONLY_IN_ORACLE".equals(r.location)) continue;
            Info i = oracle.get(key(r.schema, r.objectName)); if (i == null) continue;
            String print = fingerprint(i); List<StructureRecord> bucket = oracleOnly.get(print);
            if (bucket == null) { bucket = new ArrayList<StructureRecord>(); oracleOnly.put(print, bucket); }
            bucket.add(r);
        }
        Set<StructureRecord> used = new HashSet<StructureRecord>(); int changed = 0;
        for (StructureRecord p : records) {
            if (!"INDEX".equals(p.objectType) || !"ONLY_IN_POLAR".equals(p.location)) continue;
            Info pi = polar.get(key(p.schema, p.objectName)); if (pi == null) continue;
            List<StructureRecord> bucket = oracleOnly.get(fingerprint(pi)); if (bucket == null) continue;
            // The used set pairs each Oracle index at most once, so two PolarDB indexes matching
            // one Oracle index leave the second ONLY_IN_POLAR.
            StructureRecord chosen = null; for (StructureRecord c : bucket) if (!used.contains(c)) { chosen = c; break; }
            if (chosen == null) continue;
            String clist = join(pi.columns), table = pi.tableSchema + "." + pi.tableName;
            p.location = "IN_BOTH";
            chosen.location = "IN_BOTH";
            p.reason = "Same column list (" + clist + ") on table " + table + " as Oracle index '" + chosen.objectName + "'; index name differs (column-equivalent match)";
            chosen.reason = "Same column list (" + clist + ") on table " + table + " as PolarDB index '" + p.objectName + "'; index name differs (column-equivalent match)";
            used.add(chosen); changed++;
        }
        return changed;
    }

    /**
     * For each ONLY_IN_ORACLE index, this scans every ONLY_IN_POLAR index whose name is equal or
     * has a known suffix. It matches when the first two entries of their map values agree. A
     * matched target becomes IN_BOTH, so later sources skip it, and the break stops after one
     * match.
     */
    static int reconcileCrossSchemaSameName(List<StructureRecord> records, Map<String, String[]> oracle, Map<String, String[]> polar) {
        int changed = 0;
        for (StructureRecord source : records) {
            if (!"INDEX".equals(source.objectType) || !"ONLY_IN_ORACLE".equals(source.location)) continue;
            String[] so = oracle.get(key(source.schema, source.objectName)); if (so == null) continue;
            for (StructureRecord target : records) {
                if (!"INDEX".equals(target.objectType) || !"ONLY_IN_POLAR".equals(target.location)) continue;
                String suffix = crossSchemaSuffix(source.objectName, target.objectName); if (suffix == null) continue;
                String[] pt = polar.get(key(target.schema, target.objectName));
                if (pt != null && so[0].equals(pt[0]) && so[1].equals(pt[1])) {
                    source.location = "IN_BOTH"; target.location = "IN_BOTH";
                    String extra = suffix.length() == 0 ? "" : "; PolarDB name has '" + suffix + "' suffix";
                    source.reason = "Cross-schema index: PolarDB stores index under table schema " + target.schema + extra + "; considered identical";
                    target.reason = "Cross-schema index: Oracle index owner is " + source.schema + " while PolarDB stores it under table schema " + target.schema + extra + "; considered identical";
                    changed++; break;
                }
            }
        }
        return changed;
    }
    /**
     * Returns the suffix wording for the reason, or null when the names are unrelated; for example
     * IDX1 against IDX1_CONSTRAINT gives "_constraint".
     */
    private static String crossSchemaSuffix(String oracle, String polar) {
        if (polar.equals(oracle)) return "";
        if (polar.equals(oracle + "_INDEX")) return "_INDEX";
        if (polar.equals(oracle + "_CONSTRAINT")) return "_constraint";
        if (polar.equals(oracle + "_INDEX_CONSTRAINT")) return "_INDEX_constraint";
        return null;
    }

    static int reconcileConstraintNamedIndexes(List<StructureRecord> records, Map<String, String[]> oracleConstraints, Map<String, Info> polarIndexes) {
        int changed=0;
        for(StructureRecord r:records){
            if(!"INDEX".equals(r.objectType)||!"ONLY_IN_POLAR".equals(r.location))continue;
            Info index=polarIndexes.get(key(r.schema,r.objectName)); if(index==null)continue;
            String pn=r.objectName; List<String> candidates=new ArrayList<String>(); candidates.add(pn);
            // 17 and 11 are the lengths of "_INDEX_CONSTRAINT" and "_CONSTRAINT", so
            // PK_EMP_CONSTRAINT tries itself and then PK_EMP.
            if(pn.endsWith("_INDEX_CONSTRAINT"))candidates.add(pn.substring(0,pn.length()-17)); else if(pn.endsWith("_CONSTRAINT"))candidates.add(pn.substring(0,pn.length()-11));
            // A constraint matches only when its first entry equals the index's table name. "P"
            // reads as PRIMARY KEY and anything else as UNIQUE, and an empty third entry is shown
            // as "(inline)".
            for(String cand:candidates){String[]c=oracleConstraints.get(key(r.schema,cand));if(c!=null&&index.tableName.equals(c[0])){String t="P".equals(c[1])?"PRIMARY KEY":"UNIQUE";String ib=c[2].length()==0?"(inline)":c[2];r.location="IN_BOTH";r.reason="Oracle "+t+" constraint '"+cand+"' on table "+c[0]+" uses separate backing index '"+ib+"'; PolarDB names its backing index after the constraint, considered identical";changed++;break;}}
        }
        return changed;
    }

    /**
     * The key combines schema, table and the ", "-joined columns, so column order is part of the
     * match.
     */
    private static String fingerprint(Info i) { return i.tableSchema + '\u001f' + i.tableName + '\u001f' + join(i.columns); }
    private static String key(String o, String n) { return StructureRecord.upper(o) + '\u001f' + StructureRecord.upper(n); }
    private static String join(List<String> values) {
        return String.join(", ", values);
    }
}
