/*
 * Holds stateless rules that explain why a user, role or grant appears on only one side of an
 * Oracle-to-PolarDB privilege comparison. Names are upper-cased with StructureRecord.upper before
 * they are compared against fixed sets, prefixes and the PUBLIC and REPLICATOR names. Oracle-side
 * built-in role checks delegate to OracleBuiltinRules. builtinRoleReason and
 * oracleBuiltinRoleReason return null when no rule matches, while userReason and
 * missingGranteeReason return an empty string instead.
 */
package com.aliyun.polardb.verify;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Pure interpretation rules for privilege validation. */
final class PrivilegeRules {
    /** Oracle-compatible roles that PolarDB provides as built-ins. */
    private static final Set<String> ORACLE_COMPAT = new HashSet<String>(Arrays.asList(
            ("ACCHK_READ,ADM_PARALLEL_EXECUTE_TASK,APPLICATION_TRACE_VIEWER,"
                    + "AQ_ADMINISTRATOR_ROLE,AQ_USER_ROLE,AUDIT_ADMIN,AUDIT_VIEWER,"
                    + "AUTHENTICATEDUSER,AVTUNE_PKG_ROLE,BDSQL_ADMIN,BDSQL_USER,"
                    + "CAPTURE_ADMIN,CDB_DBA,CONNECT,CTXAPP,DATAPATCH_ROLE,"
                    + "DATAPUMP_EXP_FULL_DATABASE,DATAPUMP_IMP_FULL_DATABASE,DBA,DBFS_ROLE,"
                    + "DBJAVASCRIPT,DBMS_MDX_INTERNAL,DV_ACCTMGR,DV_ADMIN,DV_AUDIT_CLEANUP,"
                    + "DV_DATAPUMP_NETWORK_LINK,DV_GOLDENGATE_ADMIN,DV_GOLDENGATE_REDO_ACCESS,"
                    + "DV_MONITOR,DV_OWNER,DV_PATCH_ADMIN,DV_POLICY_OWNER,DV_SECANALYST,"
                    + "DV_STREAMS_ADMIN,DV_XSTREAM_ADMIN,EJBCLIENT,EM_EXPRESS_ALL,"
                    + "EM_EXPRESS_BASIC,EXECUTE_CATALOG_ROLE,EXP_FULL_DATABASE,"
                    + "GATHER_SYSTEM_STATISTICS,GDS_CATALOG_SELECT,GGSYS_ROLE,"
                    + "GLOBAL_AQ_USER_ROLE,GSMADMIN_ROLE,GSMROOTUSER_ROLE,GSMUSER_ROLE,"
                    + "GSM_POOLADMIN_ROLE,HS_ADMIN_EXECUTE_ROLE,HS_ADMIN_ROLE,"
                    + "HS_ADMIN_SELECT_ROLE,IMP_FULL_DATABASE,JAVADEBUGPRIV,JAVAIDPRIV,"
                    + "JAVASYSPRIV,JAVAUSERPRIV,JAVA_ADMIN,JMXSERVER,LBAC_DBA,"
                    + "LOGSTDBY_ADMINISTRATOR,MAINTPLAN_APP,NOTIFICATIONS_ADMIN,"
                    + "NOTIFICATIONS_USER,OEM_ADVISOR,OEM_MONITOR,OLAP_DBA,OLAP_USER,"
                    + "OLAP_XS_ADMIN,OPTIMIZER_PROCESSING_RATE,ORDADMIN,PDB_DBA,PPLB_ROLE,"
                    + "PROVISIONER,RDFCTX_ADMIN,RECOVERY_CATALOG_OWNER,"
                    + "RECOVERY_CATALOG_OWNER_VPD,RECOVERY_CATALOG_USER,RESOURCE,"
                    + "SCHEDULER_ADMIN,SELECT_CATALOG_ROLE,SODA_APP,SYSUMF_ROLE,"
                    + "WM_ADMIN_ROLE,XDBADMIN,XDB_SET_INVOKER,XDB_WEBSERVICES,"
                    + "XDB_WEBSERVICES_OVER_HTTP,XDB_WEBSERVICES_WITH_PUBLIC,"
                    + "XS_CACHE_ADMIN,XS_CONNECT,XS_NAMESPACE_ADMIN,XS_SESSION_ADMIN")
                    .split(",")));

    /**
     * Checks run in a fixed order and the first match wins: the two GAWR names, then the PG_
     * prefix, then the Oracle-compatible set. For example, PG_MONITOR gets the
     * permission-management reason and DBA gets the Oracle-compatible reason. A role matching none
     * of them yields null.
     */
    static String builtinRoleReason(String role) {
        String value = StructureRecord.upper(role);
        if ("POLAR_GAWR_USER".equals(value) || "POLAR_GAWR_ADMIN".equals(value)) {
            return "PolarDB built-in GAWR monitoring role";
        }
        if (value.startsWith("PG_")) {
            return "PolarDB built-in role for permission management";
        }
        if (ORACLE_COMPAT.contains(value)) {
            return "PolarDB Oracle-compatible built-in role";
        }
        return null;
    }

    static boolean isPolarBuiltinRole(String role) {
        // Defined through builtinRoleReason, so the boolean check and the reason text can never
        // disagree.
        return builtinRoleReason(role) != null;
    }

    /**
     * A user counts as a PolarDB built-in only with a PG_ prefix or the exact name REPLICATOR. No
     * name set is consulted for users.
     */
    static boolean isPolarBuiltinUser(String user) {
        String value = StructureRecord.upper(user);
        return value.startsWith("PG_") || "REPLICATOR".equals(value);
    }

    static boolean isOracleBuiltinRole(String role) {
        return OracleBuiltinRules.isOracle11BuiltinRole(role);
    }

    /** Return a built-in-role reason for an Oracle-side role, or null. */
    static String oracleBuiltinRoleReason(String role) {
        return isOracleBuiltinRole(role) ? "Oracle built-in role" : null;
    }

    /** Explain that PolarDB role/user inventories are instance-wide. */
    static String instanceWideNote(String kind) {
        // The kind argument, such as "users", is inserted verbatim three times, so it should be a
        // plural noun.
        return "Note: PolarDB " + kind + " are instance-wide; "
                + "this instance may host multiple DBs migrated from different Oracle sources, "
                + "so PolarDB-side " + kind + " can be a union across sources";
    }

    /** Build the user-record reason for a given comparison location. */
    static String userReason(String location, String username, boolean superuser) {
        // For PolarDB-only users the checks run in this order: PUBLIC, then the superuser flag,
        // then REPLICATOR, and finally the instance-wide note. So a superuser named REPLICATOR
        // gets the superuser reason. DIFF gets the instance-wide note, and any other location gets
        // an empty string.
        if ("ONLY_IN_POLAR".equals(location)) {
            if ("PUBLIC".equals(StructureRecord.upper(username))) {
                return "Special PUBLIC principal; its grants apply to all users and must be reviewed";
            }
            if (superuser) {
                return "Superuser required for cluster management and operations";
            }
            if ("REPLICATOR".equals(StructureRecord.upper(username))) {
                return "PolarDB built-in user";
            }
            return instanceWideNote("users");
        }
        return "DIFF".equals(location) ? instanceWideNote("users") : "";
    }

    /** Reason for a one-sided grant whose grantee is missing on the other side, or empty. */
    static String missingGranteeReason(String grantee, String location,
                                       Set<String> oracleGrantees,
                                       Set<String> polarGrantees) {
        // Only the grantee is upper-cased, so the grantee sets must already hold upper-case names.
        // For example, grantee app_user marked ONLY_IN_ORACLE, with APP_USER absent from
        // polarGrantees, gets the "not created" reason. When the grantee does exist on the other
        // side, the result is empty.
        String key = StructureRecord.upper(grantee);
        if ("ONLY_IN_ORACLE".equals(location) && !polarGrantees.contains(key)) {
            return "Grantee user/role does not exist on PolarDB side"
                    + " (user/role not created)";
        }
        if ("ONLY_IN_POLAR".equals(location) && !oracleGrantees.contains(key)) {
            return "Grantee user/role does not exist on Oracle side"
                    + " (PolarDB-only user/role)";
        }
        return "";
    }

    /** Upper-case an object privilege, treating READ as SELECT. */
    static String normalizeObjectPrivilege(String privilege) {
        // Maps READ to SELECT, so an Oracle READ grant and a PolarDB SELECT grant produce the same
        // normalized key.
        return "READ".equals(StructureRecord.upper(privilege)) ? "SELECT" : StructureRecord.upper(privilege);
    }
}
