package com.aliyun.polardb.verify;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

final class PrivilegeVerifier {
    private final VerifyConfig cfg;
    private final ToolLog log;
    private final boolean skipInit;

    PrivilegeVerifier(VerifyConfig cfg, ToolLog log, boolean skipInit) {
        this.cfg = cfg;
        this.log = log;
        this.skipInit = skipInit;
    }

    /**
     * Returns the report text from HtmlReport.privileges, and the try-with-resources closes both
     * connections on success and on failure. The staging refresh must run before any section
     * query, because every section reads tpolar_* tables through pd.
     * DtsMigrationPrivileges.refresh likewise has to come before its load further down.
     */
    String run() throws Exception {
        try (Connection src = Db.source(cfg);
             Connection pd = Db.polar(cfg)) {
            String srcVersion = Db.sourceVersion(src, cfg);
            Map<String, String> polarVersions = Db.polarVersions(pd);
            log.info(cfg.sourceLabel() + " version=" + srcVersion);
            for (Map.Entry<String, String> version : polarVersions.entrySet()) {
                log.info("PolarDB " + version.getKey() + "=" + version.getValue());
            }
            Db.logPolarMetadata(pd, log);
            new PrivilegeStaging(log, cfg).refresh(src, pd, cfg.sourceIsPolar());
            DtsMigrationPrivileges.refresh(pd, cfg.schemas(), cfg.get("migration.username", ""));
            // Insertion order of this LinkedHashMap is the section order handed to the report.
            Map<String, List<String[]>> sections = new LinkedHashMap<>();
            sections.put("Users", users(pd));
            sections.put("Roles", roles(pd));
            // Grantee and built-in sets are read once and shared by the three grant sections, so
            // every missing-grantee reason and built-in flag rests on the same snapshot.
            Set<String> sourceGrantees = grantees(pd, true);
            Set<String> targetGrantees = grantees(pd, false);
            Set<String> sourceBuiltins = sourceBuiltinGrantees(pd);
            sections.put("Role Privileges", rolePrivileges(pd, sourceGrantees, targetGrantees, sourceBuiltins));
            sections.put("System Privileges", systemPrivileges(pd, sourceGrantees, targetGrantees, sourceBuiltins));
            // An empty schema list means no filter. Otherwise the source side filters on owner and
            // the target side on schema, falling back to owner. Both strings start with " WHERE",
            // so tablePrivileges extends them with " AND ...".
            String tabSrc = cfg.schemas().length == 0 ? "" :
                    " WHERE UPPER(owner) IN " + Db.in(cfg.schemas());
            String tabPol = cfg.schemas().length == 0 ? "" :
                    " WHERE UPPER(COALESCE(schema,owner)) IN " + Db.in(cfg.schemas());
            sections.put("Table Privileges",
                    tablePrivileges(pd, tabSrc, tabPol, sourceGrantees, targetGrantees, sourceBuiltins));
            // Every row returned for the migration account is reported with its first four columns
            // and a fixed revoke reason, whatever the row holds.
            List<String[]> dtsRows = new ArrayList<>();
            for (String[] row : DtsMigrationPrivileges.load(pd)) {
                dtsRows.add(new String[]{
                        row[0], row[1], row[2], row[3],
                        "Privilege still granted to the configured migration account, revoke required"
                });
            }
            sections.put("Migration Account Grants", dtsRows);
            // Sums the rows across all sections, and the total is only logged.
            int totalRows = 0;
            for (List<String[]> rows : sections.values()) {
                totalRows += rows.size();
            }
            log.info("Compared privilege records: " + totalRows);
            return HtmlReport.privileges(sections, cfg, log.path(), srcVersion, polarVersions);
        }
    }

    private List<String[]> users(Connection c) throws SQLException {
        // Columns are name, profile and built-in marker. On the target, a blank profile becomes
        // DEFAULT and a user with no matching pg_user row counts as non-superuser (false).
        Map<String, String[]> a = byFirst(rows(c,
                "SELECT username,profile,oracle_maintained FROM tpolar_dba_users"));
        Map<String, String[]> b = byFirst(rows(c,
                "SELECT u.username,COALESCE(NULLIF(BTRIM(u.profile::text),''),'DEFAULT')," +
                        "COALESCE(pu.usesuper,false)::text " +
                        "FROM dba_users u LEFT JOIN pg_user pu ON UPPER(pu.usename)=UPPER(u.username)"));
        // The TreeSet sorts and de-duplicates names from both sides. Matching is exact string
        // equality on the first column, so two names that differ in any character give separate
        // rows.
        Set<String> keys = new TreeSet<>();
        keys.addAll(a.keySet());
        keys.addAll(b.keySet());
        List<String[]> rs = new ArrayList<>();
        for (String key : keys) {
            String[] oracleRow = a.get(key), polarRow = b.get(key);
            String loc = oracleRow != null && polarRow != null ? "IN_BOTH" :
                    oracleRow != null ? "ONLY_IN_ORACLE" : "ONLY_IN_POLAR";
            String oracleProfile = oracleRow == null ? "" : oracleRow[1];
            String polarProfile = polarRow == null ? "" : polarRow[1];
            String reason = "";
            // Example: APP with profile APP_PROF on the source and DEFAULT on PolarDB turns
            // IN_BOTH into DIFF, with reason "Profile differs: <label>=APP_PROF, PolarDB=DEFAULT".
            if ("IN_BOTH".equals(loc) && !Db.val(oracleProfile).equals(Db.val(polarProfile))) {
                loc = "DIFF";
                reason = "Profile differs: " + cfg.sourceLabel() + "=" + oracleProfile + ", PolarDB=" + polarProfile;
            }
            String userName = oracleRow != null ? oracleRow[0] : polarRow[0];
            boolean polarSuperuser = polarRow != null && "TRUE".equalsIgnoreCase(polarRow[2]);
            // A profile-difference reason takes precedence, and PrivilegeRules.userReason is
            // consulted only when none was set.
            if (reason.length() == 0) {
                reason = PrivilegeRules.userReason(loc, userName, polarSuperuser);
            }
            // A user counts as built-in if the source marks it maintained, PrivilegeRules lists
            // it, or it is a PolarDB superuser.
            boolean builtin = (oracleRow != null && "Y".equalsIgnoreCase(oracleRow[2]))
                    || PrivilegeRules.isPolarBuiltinUser(userName)
                    || polarSuperuser;
            rs.add(new String[]{
                    userName,
                    oracleProfile, polarProfile,
                    loc, reason,
                    builtin ? "Y" : "N"
            });
        }
        return rs;
    }

    private List<String[]> roles(Connection c) throws SQLException {
        Map<String, String[]> oracleRows = byFirst(rows(c,
                "SELECT role,oracle_maintained FROM tpolar_dba_roles"));
        // The constant 'N' pads target rows to the same width as source rows. Excluding any name
        // that matches a dba_users username keeps login users out of the role comparison.
        Map<String, String[]> polarRows = byFirst(rows(c,
                "SELECT rolname,'N' FROM pg_roles " +
                        "WHERE UPPER(rolname) NOT IN (SELECT UPPER(username) FROM dba_users)"));
        Set<String> keys = new TreeSet<>();
        keys.addAll(oracleRows.keySet());
        keys.addAll(polarRows.keySet());
        List<String[]> display = new ArrayList<>();
        for (String key : keys) {
            String[] oracleRow = oracleRows.get(key);
            String[] polarRow = polarRows.get(key);
            String loc = oracleRow != null && polarRow != null ? "IN_BOTH" :
                    oracleRow != null ? "ONLY_IN_ORACLE" : "ONLY_IN_POLAR";
            String roleName = oracleRow != null ? oracleRow[0] : polarRow[0];
            String reason = "";
            boolean oracleBuiltin = oracleRow != null &&
                    ("Y".equalsIgnoreCase(oracleRow[1]) || PrivilegeRules.isOracleBuiltinRole(roleName));
            // A target-only role takes a built-in explanation, falling back to the instance-wide
            // note. A source built-in role takes the source explanation, falling back to a fixed
            // text. Any other role keeps an empty reason.
            if ("ONLY_IN_POLAR".equals(loc)) {
                reason = PrivilegeRules.builtinRoleReason(roleName);
                if (reason == null) {
                    reason = PrivilegeRules.instanceWideNote("roles");
                }
            } else if (oracleBuiltin) {
                reason = PrivilegeRules.oracleBuiltinRoleReason(roleName);
                if (reason == null) {
                    reason = "Oracle built-in role";
                }
            }
            boolean builtin = oracleBuiltin || PrivilegeRules.isPolarBuiltinRole(roleName);
            display.add(new String[]{roleName, loc, reason, builtin ? "Y" : "N"});
        }
        return display;
    }

    private List<String[]> rolePrivileges(Connection c, Set<String> sourceGrantees,
                                          Set<String> targetGrantees,
                                          Set<String> sourceBuiltins) throws SQLException {
        // Both sides become grantee -> (granted role -> "admin_option U+001F default_role"). On
        // the target, double quotes are stripped from names so quoted identifiers line up with the
        // source names.
        Map<String, Map<String, String>> oracleRows = roleGrantAttributes(rows(c,
                "SELECT grantee,granted_role,admin_option,default_role FROM tpolar_dba_role_privs"));
        Map<String, Map<String, String>> polarRows = roleGrantAttributes(rows(c,
                "SELECT REPLACE(grantee,'\"',''),REPLACE(granted_role,'\"',''),admin_option,default_role " +
                        "FROM dba_role_privs"));
        Set<String> owners = new TreeSet<>();
        owners.addAll(oracleRows.keySet());
        owners.addAll(polarRows.keySet());
        List<String[]> display = new ArrayList<>();
        for (String owner : owners) {
            Map<String, String> oracleRoles = oracleRows.containsKey(owner) ?
                    oracleRows.get(owner) : Collections.<String, String>emptyMap();
            Map<String, String> polarRoles = polarRows.containsKey(owner) ?
                    polarRows.get(owner) : Collections.<String, String>emptyMap();
            Set<String> oracleNames = oracleRoles.keySet();
            Set<String> polarNames = polarRoles.keySet();
            Set<String> oracleOnly = new TreeSet<>(oracleNames);
            Set<String> polarOnly = new TreeSet<>(polarNames);
            oracleOnly.removeAll(polarNames);
            polarOnly.removeAll(oracleNames);
            boolean attributesDiffer = roleAttributesDiffer(oracleRoles, polarRoles);
            String loc;
            // The owner comes from the union of both key sets, so at most one side is empty here.
            // Example: source {CONNECT, RESOURCE} and PolarDB {CONNECT} gives DIFF with oracleOnly
            // = {RESOURCE}.
            if (oracleNames.isEmpty() || polarNames.isEmpty()) {
                loc = oracleNames.isEmpty() ? "ONLY_IN_POLAR" : "ONLY_IN_ORACLE";
            } else {
                loc = oracleOnly.isEmpty() && polarOnly.isEmpty() && !attributesDiffer
                        ? "IN_BOTH" : "DIFF";
            }
            String reason = PrivilegeRules.missingGranteeReason(owner, loc, sourceGrantees, targetGrantees);
            List<String> reasonParts = new ArrayList<>();
            if (reason.length() > 0) {
                reasonParts.add(reason);
            }
            // These are extra granted roles that do not exist as any user or role on the other
            // side. Such a grant cannot be reproduced there, and the reason says so before the
            // generic difference text.
            Set<String> missingTarget = new TreeSet<>(oracleOnly);
            missingTarget.removeAll(targetGrantees);
            Set<String> missingSource = new TreeSet<>(polarOnly);
            missingSource.removeAll(sourceGrantees);
            if (!missingTarget.isEmpty()) {
                reasonParts.add("Granted role(s) not present on PolarDB side: " + join(missingTarget));
            }
            if (!missingSource.isEmpty()) {
                reasonParts.add("Granted role(s) not present on Oracle side: " + join(missingSource));
            }
            if ("DIFF".equals(loc)) {
                if (!oracleOnly.isEmpty() && !polarOnly.isEmpty()) {
                    reasonParts.add(cfg.sourceLabel() + "-only role(s): " + join(oracleOnly)
                            + "; PolarDB-only role(s): " + join(polarOnly));
                } else if (!oracleOnly.isEmpty()) {
                    reasonParts.add(cfg.sourceLabel() + " has extra role(s) not granted on PolarDB: " +
                            join(oracleOnly));
                } else if (!polarOnly.isEmpty()) {
                    reasonParts.add("PolarDB has extra role(s) not granted on " + cfg.sourceLabel() + ": " +
                            join(polarOnly));
                }
                if (attributesDiffer) {
                    reasonParts.add("admin_option/default_role differs on common roles");
                }
            }
            // The instance-wide note is added whenever PolarDB holds grants the source lacks.
            if ("ONLY_IN_POLAR".equals(loc) || ("DIFF".equals(loc) && !polarOnly.isEmpty())) {
                reasonParts.add(PrivilegeRules.instanceWideNote("role grants"));
            }
            // For a PolarDB built-in role that exists only on the target, the built-in explanation
            // replaces every reason gathered above.
            if ("ONLY_IN_POLAR".equals(loc) && PrivilegeRules.isPolarBuiltinRole(owner)) {
                reasonParts.clear();
                reasonParts.add(PrivilegeRules.builtinRoleReason(owner));
            }
            boolean builtin = isBuiltinGrantee(owner, sourceBuiltins);
            display.add(new String[]{
                    owner,
                    join(union(oracleNames, polarNames)),
                    loc,
                    String.join("; ", reasonParts),
                    builtin ? "Y" : "N"
            });
        }
        return display;
    }

    /**
     * Example: row (APP, CONNECT, NO, YES) stores roles[APP][CONNECT] = "NO" + U+001F + "YES". A
     * later row with the same grantee and role overwrites the earlier value. TreeMaps keep
     * grantees and roles sorted.
     */
    static Map<String, Map<String, String>> roleGrantAttributes(Map<String, String[]> rows) {
        Map<String, Map<String, String>> roles = new TreeMap<>();
        for (String[] row : rows.values()) {
            roles.computeIfAbsent(row[0], ignored -> new TreeMap<>())
                    .put(row[1], Db.val(row[2]) + "\u001F" + Db.val(row[3]));
        }
        return roles;
    }

    /**
     * Only roles granted on both sides are compared. Roles present on one side only are covered by
     * the set differences in rolePrivileges.
     */
    static boolean roleAttributesDiffer(Map<String, String> oracleRoles,
                                        Map<String, String> polarRoles) {
        for (String role : oracleRoles.keySet()) {
            if (polarRoles.containsKey(role) && !Db.val(oracleRoles.get(role))
                    .equals(Db.val(polarRoles.get(role)))) {
                return true;
            }
        }
        return false;
    }

    private List<String[]> systemPrivileges(Connection c, Set<String> sourceGrantees,
                                            Set<String> targetGrantees,
                                            Set<String> sourceBuiltins) throws SQLException {
        // Two-column rows of grantee and privilege, with quotes stripped from target grantees so
        // they match source names.
        Map<String, String[]> oracleRows = rows(c,
                "SELECT grantee,privilege FROM tpolar_dba_sys_privs");
        Map<String, String[]> polarRows = rows(c,
                "SELECT REPLACE(grantee,'\"',''),privilege FROM dba_sys_privs");
        return aggregateByGrantee(oracleRows, polarRows, sourceGrantees, targetGrantees, sourceBuiltins);
    }

    /**
     * Example: source {CREATE SESSION, CREATE TABLE} against PolarDB {CREATE SESSION} gives DIFF,
     * with reason "<label>=CREATE SESSION,CREATE TABLE; PolarDB=CREATE SESSION" appended after any
     * missing-grantee reason.
     */
    private List<String[]> aggregateByGrantee(Map<String, String[]> oracleRows,
                                             Map<String, String[]> polarRows,
                                             Set<String> sourceGrantees,
                                             Set<String> targetGrantees,
                                             Set<String> sourceBuiltins) {
        Map<String, Set<String>> a = group(oracleRows), b = group(polarRows);
        Set<String> keys = new TreeSet<>();
        keys.addAll(a.keySet());
        keys.addAll(b.keySet());
        List<String[]> rs = new ArrayList<>();
        for (String key : keys) {
            Set<String> oracle = a.containsKey(key) ? a.get(key) : Collections.<String>emptySet();
            Set<String> polar = b.containsKey(key) ? b.get(key) : Collections.<String>emptySet();
            String loc = comparePrivileges(oracle, polar);
            String display = join(union(oracle, polar));
            String reason = PrivilegeRules.missingGranteeReason(key, loc, sourceGrantees, targetGrantees);
            boolean builtinGrantee = isBuiltinGrantee(key, sourceBuiltins);
            // A target-only grant to a PolarDB built-in role gets the built-in explanation instead
            // of the missing-grantee reason.
            if (builtinGrantee && "ONLY_IN_POLAR".equals(loc)
                    && PrivilegeRules.isPolarBuiltinRole(key)) {
                reason = PrivilegeRules.builtinRoleReason(key);
            }
            if ("DIFF".equals(loc)) {
                reason = (reason.length() == 0 ? "" : reason + "; ") + cfg.sourceLabel() + "=" + join(oracle)
                        + "; PolarDB=" + join(polar);
            }
            rs.add(new String[]{key, display, loc, reason, builtinGrantee ? "Y" : "N"});
        }
        return rs;
    }

    private List<String[]> tablePrivileges(Connection c, String oracleFilter,
                                           String polarFilter, Set<String> sourceGrantees,
                                           Set<String> targetGrantees,
                                           Set<String> sourceBuiltins) throws Exception {
        // Source rows of type PACKAGE are always excluded. A NULL type is treated as blank, so it
        // is kept.
        String oracleWhere = oracleFilter.length() == 0
                ? " WHERE UPPER(COALESCE(type,''))<>'PACKAGE'"
                : oracleFilter + " AND UPPER(COALESCE(type,''))<>'PACKAGE'";
        // On the target, EXECUTE grants on functions or procedures whose schema is set and differs
        // from the owner are dropped. All other target rows are kept.
        String packageChild = "NOT (UPPER(privilege)='EXECUTE' AND UPPER(COALESCE(type,'')) IN ('FUNCTION','PROCEDURE') " +
                "AND UPPER(COALESCE(schema,owner))<>UPPER(owner))";
        String polarWhere = polarFilter.length() == 0
                ? " WHERE " + packageChild
                : polarFilter + " AND " + packageChild;
        Map<String, String[]> a = rows(c,
                "SELECT grantee,owner,table_name,privilege,grantable,type FROM tpolar_dba_tab_privs" + oracleWhere);
        Map<String, String[]> b = rows(c,
                "SELECT REPLACE(grantee,'\"',''),REPLACE(COALESCE(schema,owner),'\"',''),table_name,privilege,grantable,type " +
                        "FROM dba_tab_privs" + polarWhere);
        // The key is grantee/owner/object and the value is the set of privileges. The grantable
        // column is read but not compared.
        Map<String, Set<String>> ga = tableGroup(a), gb = tableGroup(b);
        // The type recorded per key is the first one met in query order.
        Map<String, String> oracleTypes = tableTypes(a), polarTypes = tableTypes(b);
        Map<String, String> oracleDbLinks = sourceDblinks(c);
        Set<String> polarNames = targetObjects(c);
        // The relative path resolves against the process working directory. Its entries are looked
        // up by owner and object name only for source-only grants on objects missing from PolarDB.
        CustomReasons customReasons = CustomReasons.load(new File("reason.csv"));
        Set<String> keys = new TreeSet<>();
        keys.addAll(ga.keySet());
        keys.addAll(gb.keySet());
        List<String[]> rs = new ArrayList<>();
        for (String k : keys) {
            Set<String> oracle = ga.containsKey(k) ? ga.get(k) : Collections.<String>emptySet();
            Set<String> polar = gb.containsKey(k) ? gb.get(k) : Collections.<String>emptySet();
            // The limit -1 keeps empty trailing fields, so a key built from an empty table name
            // still splits into three parts.
            String[] f = k.split("\\u001F", -1);
            String t1 = oracleTypes.get(k), t2 = polarTypes.get(k);
            String loc = compareWithType(oracle, polar, t1, t2);
            String reason = "";
            boolean builtinGrantee = isBuiltinGrantee(f[0], sourceBuiltins);
            String objectKey = f[1] + "\u001F" + f[2];
            // The source type is preferred, then the target type, and TABLE is used when both are
            // blank.
            String type = nonBlank(t1) ? t1 : t2;
            if (!nonBlank(type)) {
                type = "TABLE";
            }
            // Precedence for a source-only grant: the object exists on PolarDB, then a custom
            // reason, then a database-link dependency, then the new-object default. The lookup
            // only matches if owner and name have the same case as the uppercased catalog names.
            if ("ONLY_IN_ORACLE".equals(loc)) {
                if (polarNames.contains(objectKey)) {
                    reason = "Object exists but privilege not granted in PolarDB";
                } else {
                    String customReason = customReasons.get(f[1], f[2]);
                    if (customReason != null && !customReason.isEmpty()) {
                        reason = customReason;
                    } else if (oracleDbLinks.containsKey(objectKey)) {
                        reason = "Dependency on non-existent dblink '" + oracleDbLinks.get(objectKey) + "'";
                    } else {
                        reason = type + " is a source-side new object, not migrated to PolarDB";
                    }
                }
            } else if ("ONLY_IN_POLAR".equals(loc) && "PUBLIC".equals(f[0])
                    && ("FUNCTION".equals(type) || "PROCEDURE".equals(type) || "TYPE".equals(type))) {
                reason = "PolarDB default PUBLIC privilege; review because it applies to all users";
            } else if (builtinGrantee && "ONLY_IN_POLAR".equals(loc)
                    && PrivilegeRules.isPolarBuiltinRole(f[0])) {
                reason = PrivilegeRules.builtinRoleReason(f[0]);
            }
            // Example: {SELECT} on both sides with types TABLE and VIEW gives "Object type
            // differs: <label>=TABLE, PolarDB=VIEW; <label>=SELECT; PolarDB=SELECT".
            if ("DIFF".equals(loc)) {
                String typeReason = nonBlank(t1) && nonBlank(t2) && !t1.equals(t2)
                        ? "Object type differs: " + cfg.sourceLabel() + "=" + t1 + ", PolarDB=" + t2 : "";
                String privilegeReason = cfg.sourceLabel() + "=" + join(oracle) + "; PolarDB=" + join(polar);
                reason = (reason.length() == 0 ? "" : reason + "; ") + (typeReason.length() == 0 ? privilegeReason :
                        typeReason + "; " + privilegeReason);
            }
            // Output columns are grantee, owner.object, type, source privileges, target
            // privileges, location, reason and built-in flag.
            rs.add(new String[]{f[0], f[1] + "." + f[2], type, join(oracle), join(polar),
                    loc, reason, builtinGrantee ? "Y" : "N"});
        }
        return rs;
    }

    /**
     * Promotes IN_BOTH to DIFF only when both types are non-blank and unequal. A blank type on
     * either side never causes a difference.
     */
    static String compareWithType(Set<String> a, Set<String> b, String oracleType,
                                  String polarType) {
        String location = comparePrivileges(a, b);
        return "IN_BOTH".equals(location) && nonBlank(oracleType) && nonBlank(polarType)
                && !oracleType.equals(polarType) ? "DIFF" : location;
    }

    private static boolean nonBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Groups two-column rows into grantee -> sorted set of second-column values.
     */
    private Map<String, Set<String>> group(Map<String, String[]> rows) {
        Map<String, Set<String>> map = new TreeMap<>();
        for (String[] r : rows.values()) {
            map.computeIfAbsent(r[0], x -> new TreeSet<>()).add(r[1]);
        }
        return map;
    }

    /**
     * This key has no trailing separator, unlike key(), so splitting it in tablePrivileges yields
     * exactly grantee, owner and object.
     */
    private Map<String, Set<String>> tableGroup(Map<String, String[]> rows) {
        Map<String, Set<String>> map = new TreeMap<>();
        for (String[] r : rows.values()) {
            String k = r[0] + "\u001F" + r[1] + "\u001F" + r[2];
            map.computeIfAbsent(k, x -> new TreeSet<>()).add(r[3]);
        }
        return map;
    }

    private Map<String, String> tableTypes(Map<String, String[]> rows) {
        Map<String, String> map = new TreeMap<>();
        for (String[] r : rows.values()) {
            String k = r[0] + "\u001F" + r[1] + "\u001F" + r[2];
            // putIfAbsent keeps the first type seen for each grantee/owner/object.
            map.putIfAbsent(k, r[5]);
        }
        return map;
    }

    private Set<String> targetObjects(Connection c) throws SQLException {
        Set<String> objects = new HashSet<>();
        // Collects uppercased schema/name pairs for tables and views, for base, composite and enum
        // types, and for functions. A name only needs to exist in one of these catalogs to count.
        String sql = "SELECT UPPER(table_schema),UPPER(table_name) FROM information_schema.tables "
                + "UNION SELECT UPPER(n.nspname),UPPER(t.typname) FROM pg_type t "
                + "JOIN pg_namespace n ON n.oid=t.typnamespace WHERE t.typtype IN ('c','b','e') "
                + "UNION SELECT UPPER(n.nspname),UPPER(p.proname) FROM pg_proc p "
                + "JOIN pg_namespace n ON n.oid=p.pronamespace";
        for (String[] row : Db.query(c, sql)) {
            objects.add(row[0] + "\u001F" + row[1]);
        }
        return objects;
    }

    private Map<String, String> sourceDblinks(Connection c) throws SQLException {
        Map<String, String> mappings = new HashMap<>();
        // Maps each source object that depends on a database link to the referenced name. When an
        // object has several such dependencies, the last row read wins.
        String sql = "SELECT owner,name,referenced_name FROM tpolar_dba_dependencies "
                + "WHERE UPPER(referenced_type)='DATABASE LINK'";
        for (String[] row : Db.query(c, sql)) {
            mappings.put(StructureRecord.upper(row[0]) + "\u001F"
                    + StructureRecord.upper(row[1]), row[2]);
        }
        return mappings;
    }

    /**
     * Equality is checked first, so two empty sets give IN_BOTH. Example: {} against {SELECT}
     * gives ONLY_IN_POLAR, and {SELECT} against {SELECT, INSERT} gives DIFF.
     */
    private static String comparePrivileges(Set<String> oracle, Set<String> polar) {
        if (oracle.equals(polar)) {
            return "IN_BOTH";
        }
        if (oracle.isEmpty()) {
            return "ONLY_IN_POLAR";
        }
        if (polar.isEmpty()) {
            return "ONLY_IN_ORACLE";
        }
        return "DIFF";
    }

    private Set<String> union(Set<String> a, Set<String> b) {
        Set<String> out = new TreeSet<>();
        out.addAll(a);
        out.addAll(b);
        return out;
    }

    private String join(Set<String> values) {
        // "-" stands for an empty set, so an empty side is never shown as a blank cell.
        return values.isEmpty() ? "-" : String.join(",", values);
    }

    /**
     * Matches rows by identity key. Rows with the same identity are compared as whole arrays, so
     * any differing attribute gives DIFF. Each output row is the chosen input row followed by
     * location and reason.
     */
    private List<String[]> privileges(Connection c, String osql, String psql,
                                      Set<String> sourceGrantees, Set<String> targetGrantees) throws SQLException {
        Map<String, String[]> a = byPrivilegeIdentity(rows(c, osql)), b = byPrivilegeIdentity(rows(c, psql));
        Set<String> keys = new TreeSet<>();
        keys.addAll(a.keySet());
        keys.addAll(b.keySet());
        List<String[]> rs = new ArrayList<>();
        for (String k : keys) {
            String[] oracleRow = a.get(k);
            String[] polarRow = b.get(k);
            String loc = oracleRow != null && polarRow != null ? Arrays.equals(oracleRow, polarRow) ? "IN_BOTH" : "DIFF" :
                    oracleRow != null ? "ONLY_IN_ORACLE" : "ONLY_IN_POLAR";
            String[] v = oracleRow != null ? oracleRow : polarRow;
            String reason = PrivilegeRules.missingGranteeReason(v[0], loc, sourceGrantees, targetGrantees);
            if ("DIFF".equals(loc)) {
                reason = "Privilege attributes differ: " + cfg.sourceLabel() + "=" + Arrays.toString(oracleRow) + ", PolarDB=" + Arrays.toString(polarRow);
            } else if (reason.length() == 0 && "ONLY_IN_POLAR".equals(loc)) {
                reason = "PolarDB built-in or instance-wide privilege";
            }
            rs.add(Arrays.copyOf(v, v.length + 2));
            rs.get(rs.size() - 1)[v.length] = loc;
            rs.get(rs.size() - 1)[v.length + 1] = reason;
        }
        return rs;
    }

    private Map<String, String[]> byPrivilegeIdentity(Map<String, String[]> rows) {
        Map<String, String[]> out = new LinkedHashMap<>();
        for (String[] row : rows.values()) {
            // Example: a six-column row keys on its first four values (grantee, owner, object,
            // privilege). Three- and four-column rows key on their first two values, and any other
            // width keys on the whole row.
            int length = row.length == 4 ? 2 : row.length == 3 ? 2 :
                    row.length == 6 ? 4 : row.length;
            out.put(key(Arrays.copyOf(row, length)), row);
        }
        return out;
    }

    /**
     * Keys rows by their first column. When two rows share a first column, the later one replaces
     * the earlier.
     */
    private Map<String, String[]> byFirst(Map<String, String[]> rows) {
        Map<String, String[]> map = new LinkedHashMap<>();
        for (String[] r : rows.values()) {
            map.put(r[0], r);
        }
        return map;
    }

    /**
     * Every value passes through Db.val. The fourth column, when present, is also normalized as an
     * object privilege. Because the map key is the whole row, identical rows collapse to one
     * entry, and query order is kept.
     */
    private Map<String, String[]> rows(Connection c, String sql) throws SQLException {
        Map<String, String[]> map = new LinkedHashMap<>();
        for (String[] raw : Db.query(c, sql)) {
            String[] v = new String[raw.length];
            for (int i = 0; i < raw.length; i++) {
                v[i] = Db.val(raw[i]);
            }
            if (v.length > 3) {
                v[3] = PrivilegeRules.normalizeObjectPrivilege(v[3]);
            }
            map.put(key(v), v);
        }
        return map;
    }

    /**
     * With tpolar true this reads the staged source users and roles. Otherwise it reads PolarDB
     * users and all pg_roles names, so login users appear too.
     */
    private Set<String> grantees(Connection c, boolean tpolar) throws SQLException {
        Set<String> out = new HashSet<>();
        for (String[] row : Db.query(c, tpolar
                ? "SELECT username FROM tpolar_dba_users"
                : "SELECT username FROM dba_users")) {
            out.add(Db.val(row[0]));
        }
        for (String[] row : Db.query(c, tpolar
                ? "SELECT role FROM tpolar_dba_roles"
                : "SELECT rolname FROM pg_roles")) {
            out.add(Db.val(row[0]));
        }
        return out;
    }

    private Set<String> sourceBuiltinGrantees(Connection c) throws SQLException {
        Set<String> builtins = new HashSet<>();
        for (String[] row : Db.query(c,
                "SELECT username FROM tpolar_dba_users WHERE oracle_maintained='Y'")) {
            builtins.add(Db.val(row[0]));
        }
        for (String[] row : Db.query(c,
                "SELECT role,oracle_maintained FROM tpolar_dba_roles")) {
            // A role counts as built-in when marked maintained or listed by PrivilegeRules. The
            // name passed to the list check is the raw value before Db.val.
            if ("Y".equalsIgnoreCase(Db.val(row[1])) || PrivilegeRules.isOracleBuiltinRole(row[0])) {
                builtins.add(Db.val(row[0]));
            }
        }
        return builtins;
    }

    /**
     * A grantee counts as built-in if the source side marks it so or PrivilegeRules lists it as a
     * PolarDB built-in role or user.
     */
    private boolean isBuiltinGrantee(String grantee, Set<String> sourceBuiltins) {
        return sourceBuiltins.contains(grantee) || PrivilegeRules.isPolarBuiltinRole(grantee)
                || PrivilegeRules.isPolarBuiltinUser(grantee);
    }

    /**
     * Appends U+001F after every value, including the last. Example: ["A","B"] becomes "A",
     * separator, "B", separator, so ["A","B"] and ["AB"] get different keys.
     */
    private String key(String[] row) {
        StringBuilder b = new StringBuilder();
        for (String v : row) {
            b.append(v).append('\u001F');
        }
        return b.toString();
    }
}
