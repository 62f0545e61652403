/*
 * Pins how PrivilegeRules, OracleBuiltinRules and PrivilegeVerifier classify principals and grants
 * by calling their static methods with literal names and sets: which names count as built-in,
 * which reason wins when several could apply, when a grantee is missing on the other side, and how
 * privilege sets and object types yield a location.
 */
package com.aliyun.polardb.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class PrivilegeRulesTest {
    @Test
    public void builtinRoleReasonsInTheirOrder() {
        // Surrounding blanks are ignored, and a name that fits no built-in rule gets null rather
        // than an empty string.
        assertEquals("PolarDB built-in GAWR monitoring role", PrivilegeRules.builtinRoleReason(" polar_gawr_admin "));
        assertEquals("PolarDB built-in role for permission management", PrivilegeRules.builtinRoleReason("pg_monitor"));
        assertEquals("PolarDB Oracle-compatible built-in role", PrivilegeRules.builtinRoleReason("dba"));
        assertNull(PrivilegeRules.builtinRoleReason("APP_ROLE"));
        assertFalse(PrivilegeRules.isPolarBuiltinRole("POLAR_GAWR"));
        assertTrue(PrivilegeRules.isPolarBuiltinUser("replicator"));
        assertTrue(PrivilegeRules.isPolarBuiltinUser("pg_x"));
        assertFalse(PrivilegeRules.isPolarBuiltinUser("postgres"));
        assertEquals("Oracle built-in role", PrivilegeRules.oracleBuiltinRoleReason("ORA_ASPNET"));
        assertNull(PrivilegeRules.oracleBuiltinRoleReason("APP_ROLE"));
    }

    @Test
    public void userReasonPrecedence() {
        // PUBLIC matches in any case and wins over the third argument, which, when true, puts the
        // superuser reason ahead of the built-in-user one.
        assertEquals("Special PUBLIC principal; its grants apply to all users and must be reviewed",
            PrivilegeRules.userReason("ONLY_IN_POLAR", "public", true));
        assertEquals("Superuser required for cluster management and operations", PrivilegeRules.userReason("ONLY_IN_POLAR", "REPLICATOR", true));
        assertEquals("PolarDB built-in user", PrivilegeRules.userReason("ONLY_IN_POLAR", "replicator", false));
        assertEquals(PrivilegeRules.instanceWideNote("users"), PrivilegeRules.userReason("ONLY_IN_POLAR", "APP", false));
        assertEquals(PrivilegeRules.instanceWideNote("users"), PrivilegeRules.userReason("DIFF", "APP", false));
        // Oracle-only and matching rows get an empty reason, even for PUBLIC or when the third
        // argument is true.
        assertEquals("", PrivilegeRules.userReason("ONLY_IN_ORACLE", "PUBLIC", true));
        assertEquals("", PrivilegeRules.userReason("IN_BOTH", "APP", true));
    }

    @Test
    public void missingGranteeOnTheOtherSide() {
        Set<String> oracle = new HashSet<String>(Arrays.asList("APP")), polar = new HashSet<String>(Arrays.asList("PG_MONITOR"));
        assertEquals("Grantee user/role does not exist on PolarDB side (user/role not created)",
            PrivilegeRules.missingGranteeReason("app", "ONLY_IN_ORACLE", oracle, polar));
        assertEquals("Grantee user/role does not exist on Oracle side (PolarDB-only user/role)",
            PrivilegeRules.missingGranteeReason("pg_monitor2", "ONLY_IN_POLAR", oracle, polar));
        // pg_monitor is found in the upper-case PolarDB set, so the lookup ignores case and no
        // missing grantee is reported; a DIFF row gets no reason even for a grantee in neither
        // set.
        assertEquals("", PrivilegeRules.missingGranteeReason("pg_monitor", "ONLY_IN_ORACLE", oracle, polar));
        assertEquals("", PrivilegeRules.missingGranteeReason("NOBODY", "DIFF", oracle, polar));
    }

    @Test
    public void readCountsAsSelectAndTypesDecideEqualGrants() {
        // Privileges are trimmed and upper-cased, and READ becomes SELECT.
        assertEquals("SELECT", PrivilegeRules.normalizeObjectPrivilege(" read "));
        assertEquals("INSERT", PrivilegeRules.normalizeObjectPrivilege("insert"));
        Set<String> select = new TreeSet<String>(Collections.singleton("SELECT")), none = Collections.<String>emptySet();
        // Equal sets give IN_BOTH when one type is empty but DIFF when both types are given and
        // differ; unequal sets give DIFF without types, and a one-sided set names its own side
        // whatever the types.
        assertEquals("IN_BOTH", PrivilegeVerifier.compareWithType(select, select, "TABLE", ""));
        assertEquals("DIFF", PrivilegeVerifier.compareWithType(select, select, "TABLE", "VIEW"));
        assertEquals("DIFF", PrivilegeVerifier.compareWithType(select, new TreeSet<String>(Arrays.asList("SELECT", "UPDATE")), null, null));
        assertEquals("ONLY_IN_ORACLE", PrivilegeVerifier.compareWithType(select, none, "TABLE", "VIEW"));
        assertEquals("ONLY_IN_POLAR", PrivilegeVerifier.compareWithType(none, select, null, "VIEW"));
    }

    @Test
    public void oracle11BuiltinsByListAndPrefix() {
        // Each name doubles as the failure message; the padding and mixed case show trimming and
        // case folding, and the _X names exercise prefix matches.
        for (String user : new String[] {" sys ", "Scott", "APEX_999999", "FLOWS_X", "ORA_X", "ORACLE_OCM2", "SYS_X", "XS$NULL"}) {
            assertTrue(user, OracleBuiltinRules.isOracle11BuiltinUser(user));
        }
        assertFalse(OracleBuiltinRules.isOracle11BuiltinUser("APP"));
        // null is not built-in, and MY_SYS_USER shows that the SYS_ prefix counts only at the
        // start of a name.
        assertFalse(OracleBuiltinRules.isOracle11BuiltinUser(null));
        assertFalse(OracleBuiltinRules.isOracle11BuiltinUser("MY_SYS_USER"));
        // Roles have their own rules: CONNECT and SYS_ROLE are built-in roles, but the built-in
        // user SCOTT is not.
        assertTrue(OracleBuiltinRules.isOracle11BuiltinRole("connect"));
        assertTrue(OracleBuiltinRules.isOracle11BuiltinRole("SYS_ROLE"));
        assertFalse(OracleBuiltinRules.isOracle11BuiltinRole("SCOTT"));
        assertTrue(PrivilegeRules.isOracleBuiltinRole("owb$client"));
    }
}
