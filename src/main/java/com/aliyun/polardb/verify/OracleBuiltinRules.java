/*
 * Decides whether a user or role name counts as an Oracle 11g built-in. It checks two fixed,
 * unmodifiable name sets built from comma-separated literals, and also a shared list of reserved
 * prefixes. Both public checks use the same normalization and prefix rules and differ only in
 * which set they consult. So a name such as APEX_999 or SYS_X counts as built-in whether it is
 * asked about as a user or as a role.
 */
package com.aliyun.polardb.verify;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Built-in Oracle 11g users and roles. */
final class OracleBuiltinRules {
    /**
     * Entries come from splitting on commas with no trimming. Each literal entry must therefore be
     * upper case with no surrounding spaces, or a normalized lookup will never match it.
     */
    private static final Set<String> ORACLE11_USERS = names(
            "SYS,SYSTEM,DBSNMP,SYSMAN,OUTLN,CTXSYS,MDSYS,ORDSYS,ORDDATA,ORDPLUGINS,"
                    + "SI_INFORMTN_SCHEMA,WMSYS,EXFSYS,LBACSYS,XDB,ANONYMOUS,XS$NULL,"
                    + "OLAPSYS,MDDATA,OWBSYS,OWBSYS_AUDIT,APEX_030200,APEX_040000,APEX_040100,"
                    + "APEX_040200,APEX_050000,APEX_PUBLIC_USER,FLOWS_FILES,FLOWS_030000,"
                    + "FLOWS_040000,SPATIAL_CSW_ADMIN_USR,SPATIAL_WFS_ADMIN_USR,DIP,"
                    + "ORACLE_OCM,APPQOSSYS,MGMT_VIEW,SCOTT,HR,TSMSYS,WKPROXY,WK_TEST,PERFSTAT,"
                    + "TRACESVR,GSMADMIN_INTERNAL,GSMCATUSER,GSMUSER,SYSBACKUP,SYSDG,SYSKM,"
                    + "QS_ES,QS_WS,QS_OS,QS_CBADM,QS_CB,SH,QS,QS_CS,PM,OE,ODM,ODM_MTR,WKSYS,"
                    + "DMSYS,IX,AQ$_ORDERS_QUEUETABLE_V,REMOTE_SCHEDULER_AGENT,DBSFWUSER,OGG,"
                    + "AUDSYS,SQLTXADMIN,SQLTXPLAIN,SPOTLIGHT,UNKNOWN");

    /**
     * Uses the same splitting rules as the user set, so entries must be upper case and free of
     * spaces.
     */
    private static final Set<String> ORACLE11_ROLES = names(
            "CONNECT,RESOURCE,DBA,SELECT_CATALOG_ROLE,EXECUTE_CATALOG_ROLE,"
                    + "DELETE_CATALOG_ROLE,EXP_FULL_DATABASE,IMP_FULL_DATABASE,"
                    + "LOGSTDBY_ADMINISTRATOR,RECOVERY_CATALOG_OWNER,SCHEDULER_ADMIN,"
                    + "HS_ADMIN_SELECT_ROLE,HS_ADMIN_EXECUTE_ROLE,HS_ADMIN_ROLE,"
                    + "GLOBAL_AQ_USER_ROLE,OEM_ADVISOR,OEM_MONITOR,MGMT_USER,"
                    + "DATAPUMP_EXP_FULL_DATABASE,DATAPUMP_IMP_FULL_DATABASE,"
                    + "ADM_PARALLEL_EXECUTE_TASK,GATHER_SYSTEM_STATISTICS,"
                    + "OPTIMIZER_PROCESSING_RATE,ACCESS_CATALOG_ROLE,JAVAUSERPRIV,"
                    + "JAVAIDPRIV,JAVASYSPRIV,JAVADEBUGPRIV,EJBCLIENT,JMXSERVER,"
                    + "JAVA_ADMIN,JAVA_DEPLOY,AUTHENTICATEDUSER,XDB_SET_INVOKER,"
                    + "XDB_WEBSERVICES,XDB_WEBSERVICES_WITH_PUBLIC,XDB_WEBSERVICES_OVER_HTTP,"
                    + "XDBADMIN,XDB_WEBSERVICES_OVER_HTTPS,CTXAPP,ORDADMIN,WM_ADMIN_ROLE,"
                    + "OLAP_USER,OLAP_DBA,OLAP_XS_ADMIN,CSW_USR_ROLE,WFS_USR_ROLE,"
                    + "SPATIAL_CSW_ADMIN,SPATIAL_WFS_ADMIN,LBAC_DBA,APEX_ADMINISTRATOR_ROLE,"
                    + "FLOWS_FILES_ROLE,AQ_ADMINISTRATOR_ROLE,AQ_USER_ROLE,CWM_USER,"
                    + "DBFS_ROLE,OLAPI_TRACE_USER,OWB$CLIENT,OWB_DESIGNCENTER_VIEW,OWB_USER");

    private OracleBuiltinRules() {
    }

    static boolean isOracle11BuiltinUser(String name) {
        return isBuiltin(ORACLE11_USERS, name);
    }

    static boolean isOracle11BuiltinRole(String name) {
        return isBuiltin(ORACLE11_ROLES, name);
    }

    /**
     * A null name returns false. Otherwise the name is trimmed and upper-cased with Locale.ROOT,
     * so the result does not depend on the default locale; for example, " scott " becomes SCOTT
     * and matches the user set. The prefix tests run after the set lookup and ignore which set was
     * passed. That means ORA_X is accepted as both a built-in user and a built-in role even though
     * it appears in neither list.
     */
    private static boolean isBuiltin(Set<String> names, String name) {
        if (name == null) {
            return false;
        }
        String normalized = name.trim().toUpperCase(Locale.ROOT);
        return names.contains(normalized)
                || normalized.startsWith("APEX_")
                || normalized.startsWith("FLOWS_")
                || normalized.startsWith("ORA_")
                || normalized.startsWith("ORACLE_")
                || normalized.startsWith("SYS_");
    }

    /**
     * Duplicate entries in the literal collapse into one. The returned set rejects any later
     * modification.
     */
    private static Set<String> names(String csv) {
        return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(csv.split(","))));
    }
}
