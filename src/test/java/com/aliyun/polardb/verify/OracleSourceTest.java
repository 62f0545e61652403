/*
 * Integration tests that run the tool in both modes against a local server on ToolRun.PORT. The
 * "oracle" and "oracle11" databases hold dba_* tables filled by INSERTs, "oracle11" without the
 * ORACLE_MAINTAINED column, and "polar" holds real objects and roles. objects() runs once per
 * class and calls clear() first, so the class starts from empty tables even after an aborted run.
 * run writes a properties config aimed at one of these databases and calls the tool in the
 * temporary folder. row and report then read the result as report sections, with cells joined by "
 * | ".
 */
package com.aliyun.polardb.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Both modes with an Oracle source: rows entered in the stand-in's dictionary, objects made in its target. */
public class OracleSourceTest {
    /**
     * clear truncates every table listed here in both dictionary databases. A dictionary table
     * that receives rows but is missing from this list would carry its rows into later runs.
     */
    private static final String[] DICTIONARY = {"dba_users", "dba_roles", "dba_objects", "dba_indexes", "dba_constraints",
        "dba_tab_partitions", "dba_ind_partitions", "dba_ind_columns", "dba_lobs", "dba_context", "dba_dependencies",
        "dba_role_privs", "dba_sys_privs", "dba_tab_privs"};
    /**
     * Both dictionary databases share these rows: a table, an index, a partition, a LOB segment,
     * two views, an INVALID procedure, a second schema and SYS.
     */
    private static final String OBJECTS = "INSERT INTO dba_objects VALUES ('APP','EMP',NULL,'TABLE','VALID'),"
        + "('APP','EMP_NAME_IDX',NULL,'INDEX','VALID'),('APP','SALES',NULL,'TABLE','VALID'),"
        + "('APP','SALES','P2020','TABLE PARTITION','VALID'),('APP','DOCS',NULL,'TABLE','VALID'),"
        + "('APP','SYS_LOB0000071234C00002$$',NULL,'LOB','VALID'),('APP','OLD_REPORT',NULL,'VIEW','VALID'),"
        + "('APP','REMOTE_V',NULL,'VIEW','VALID'),('APP','BROKEN_PROC',NULL,'PROCEDURE','INVALID'),('APP2','T2',NULL,'TABLE','VALID'),('SYS','DUAL',NULL,'TABLE','VALID')";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void objects() throws Exception {
        clear();
        // The PolarDB side lacks OLD_REPORT, REMOTE_V, BROKEN_PROC and the LOB segment, and adds
        // EMP_DEPT_IDX and the DEPT table. app_user gets SELECT on emp and dept for the privilege
        // comparison. dts_user gets SELECT and INSERT for the migration-account check.
        ToolRun.sql(ToolRun.PORT, "polar", "CREATE ROLE app_user LOGIN",
            "CREATE ROLE dts_user LOGIN", "CREATE SCHEMA app", "CREATE SCHEMA app2",
            "CREATE TABLE app.emp (id int, name text, dept int)", "CREATE INDEX emp_name_idx ON app.emp (name)",
            "CREATE INDEX emp_dept_idx ON app.emp (dept)", "CREATE TABLE app.dept (id int)",
            "CREATE TABLE app.sales (id int, year int) PARTITION BY RANGE (year)",
            "CREATE TABLE app.sales_2020 PARTITION OF app.sales FOR VALUES FROM (2020) TO (2021)",
            "CREATE TABLE app.docs (id int, body text)", "CREATE TABLE app2.t2 (id int)",
            "GRANT SELECT ON app.emp, app.dept TO app_user", "GRANT SELECT, INSERT ON app.emp TO dts_user");
        // APP_USER's APP_PROFILE differs from PolarDB's DEFAULT. Its EMP grants add UPDATE, and
        // its DEPT grant uses READ, which the user test shows as SELECT. The dba_dependencies row
        // gives REMOTE_V a database link that does not exist.
        ToolRun.sql(ToolRun.PORT, "oracle", OBJECTS,
            "INSERT INTO dba_users VALUES ('SYS','Y','DEFAULT'),('APP','N','DEFAULT'),('APP2','N','DEFAULT'),('APP_USER','N','APP_PROFILE')",
            "INSERT INTO dba_roles VALUES ('DBA','Y'),('APP_REPORTING','N')",
            "INSERT INTO dba_indexes VALUES ('APP','EMP_NAME_IDX','APP','EMP','VALID')",
            "INSERT INTO dba_ind_columns VALUES ('APP','EMP_NAME_IDX','APP','EMP','NAME',1)",
            "INSERT INTO dba_tab_partitions VALUES ('APP','SALES','P2020',1)",
            "INSERT INTO dba_lobs VALUES ('APP','DOCS','BODY','SYS_LOB0000071234C00002$$','SYS_IL0000071234C00002$$')",
            "INSERT INTO dba_dependencies VALUES ('APP','REMOTE_V','VIEW','APP','SALES','TABLE','HQ_LINK')",
            "INSERT INTO dba_role_privs VALUES ('APP_USER','APP_REPORTING','NO','YES')",
            "INSERT INTO dba_tab_privs VALUES ('APP_USER','APP','EMP','APP','SELECT','NO','TABLE'),"
                + "('APP_USER','APP','EMP','APP','UPDATE','NO','TABLE'),('APP_USER','APP','DEPT','APP','READ','NO','TABLE'),"
                + "('APP_USER','APP','OLD_REPORT','APP','SELECT','NO','VIEW')");
        // This older layout has no ORACLE_MAINTAINED column in dba_users, no flag column in
        // dba_roles and no type column in dba_tab_privs. With it, the tool has to fall back to its
        // legacy built-in rules.
        ToolRun.sql(ToolRun.PORT, "oracle11", OBJECTS,
            "INSERT INTO dba_users VALUES ('SYSTEM','DEFAULT'),('APP','DEFAULT'),('APP_USER','DEFAULT')",
            "INSERT INTO dba_roles VALUES ('DBA'),('APP_REPORTING')",
            "INSERT INTO dba_tab_privs VALUES ('APP_USER','APP','OLD_REPORT','APP','SELECT','NO')");
    }

    /** Also after the tests, so that the stand-ins hold none of their rows or objects when the README's try follows. */
    @AfterClass
    public static void clear() throws Exception {
        // Dropping the schemas with CASCADE removes their objects together with the grants on
        // them, which lets the roles be dropped afterwards.
        ToolRun.sql(ToolRun.PORT, "polar", "DROP SCHEMA IF EXISTS app CASCADE", "DROP SCHEMA IF EXISTS app2 CASCADE",
            "DROP ROLE IF EXISTS app_user", "DROP ROLE IF EXISTS dts_user");
        for (String database : new String[] {"oracle", "oracle11"}) {
            for (String table : DICTIONARY) ToolRun.sql(ToolRun.PORT, database, "TRUNCATE " + table);
        }
    }

    /**
     * The first two lines point oracle.url at the chosen database through the //host:port/service
     * form and log in as postgres. The caller's settings follow, and the file is written into the
     * temporary root before the tool starts.
     */
    private ToolRun run(String mode, String database, String... settings) throws Exception {
        String[] lines = new String[settings.length + 2];
        lines[0] = "oracle.url=jdbc:oracle:thin:@//127.0.0.1:" + ToolRun.PORT + "/" + database;
        lines[1] = "oracle.username=postgres";
        System.arraycopy(settings, 0, lines, 2, settings.length);
        return ToolRun.main(tmp.getRoot(), "--mode", mode, "--config", ToolRun.config(tmp.getRoot(), lines).getPath());
    }

    @Test
    public void structure() throws Exception {
        ToolRun run = run("structure", "oracle", "check.schemas=app");
        // Names are upper-cased. The cells are schema, object, subobject, type, location and
        // reason, and an empty reason leaves a trailing "| ".
        assertEquals("APP | EMP |  | TABLE | In Both | ", run.row("Objects", "APP | EMP |"));
        assertEquals("APP | EMP_NAME_IDX |  | INDEX | In Both | ", run.row("Objects", "APP | EMP_NAME_IDX |"));
        assertEquals("APP | OLD_REPORT |  | VIEW | Only in Oracle | ", run.row("Objects", "APP | OLD_REPORT |"));
        assertEquals("APP | BROKEN_PROC |  | PROCEDURE | Only in Oracle | Object is INVALID in Oracle; not migrated to PolarDB",
            run.row("Objects", "APP | BROKEN_PROC |"));
        assertEquals("APP | SYS_LOB0000071234C00002$$ |  | LOB | Only in Oracle | Oracle-generated LOB storage segment for APP.DOCS.BODY",
            run.row("Objects", "APP | SYS_LOB"));
        // The Oracle partition P2020 pairs with PolarDB's sales_2020 even though their names
        // differ.
        assertEquals("APP | SALES | P2020 | TABLE PARTITION | In Both | ", run.row("Objects", "APP | SALES | P2020"));
        assertEquals("APP | EMP_DEPT_IDX |  | INDEX | Only in PolarDB | Index exists only on PolarDB; verify whether it was created after migration",
            run.row("Objects", "APP | EMP_DEPT_IDX |"));
        assertEquals("APP | REMOTE_V |  | VIEW | Only in Oracle | Dependency on non-existent dblink \"HQ_LINK\"",
            run.row("Objects", "APP | REMOTE_V |"));
        // The 11 rows are the nine APP rows of OBJECTS plus EMP_DEPT_IDX and DEPT, which exist
        // only in PolarDB. APP2 and SYS fall outside check.schemas, and sales_2020 has no row of
        // its own.
        assertEquals(11, run.report().get("Objects").size());
        assertTrue(run.out.contains("Oracle version=Oracle dictionary stand-in"));
    }

    @Test
    public void users() throws Exception {
        ToolRun run = run("user", "oracle", "check.schemas=APP");
        assertEquals("APP_USER | APP_PROFILE | DEFAULT | Different | Profile differs: Oracle=APP_PROFILE, PolarDB=DEFAULT",
            run.row("Users", "APP_USER |"));
        assertEquals("[built-in] DBA | Only in Oracle | Oracle built-in role", run.row("Roles", "[built-in] DBA |"));
        assertEquals("APP_REPORTING | Only in Oracle | ", run.row("Roles", "APP_REPORTING |"));
        assertEquals("APP_USER | APP_REPORTING | Only in Oracle | Granted role(s) not present on PolarDB side: APP_REPORTING",
            run.row("Role Privileges", "APP_USER |"));
        // A Different row lists both privilege sets, the Oracle one first.
        assertEquals("APP_USER | APP.EMP | TABLE | SELECT,UPDATE | SELECT | Different | Oracle=SELECT,UPDATE; PolarDB=SELECT",
            run.row("Table Privileges", "APP_USER | APP.EMP |"));
        // Oracle's READ on DEPT is shown as SELECT and compared equal to PolarDB's SELECT.
        assertEquals("APP_USER | APP.DEPT | TABLE | SELECT | SELECT | In Both | ", run.row("Table Privileges", "APP_USER | APP.DEPT |"));
        assertEquals("APP_USER | APP.OLD_REPORT | VIEW | SELECT | - | Only in Oracle | VIEW is a source-side new object, not migrated to PolarDB",
            run.row("Table Privileges", "APP_USER | APP.OLD_REPORT |"));
        // With no migration.username set, the section still exists but holds no rows.
        assertEquals(0, run.report().get("Migration Account Grants").size());
    }

    @Test
    public void jsonConfiguration() throws Exception {
        File config = new File(tmp.getRoot(), "migration.json");
        // The JSON form uses the host:port:SID URL and relative dirs, which end up under the
        // temporary root that serves as the working directory.
        Files.write(config.toPath(), ("{\"source\": {\"url\": \"jdbc:oracle:thin:@127.0.0.1:" + ToolRun.PORT + ":oracle\", "
            + "\"username\": \"postgres\"}, \"destination\": {\"url\": \"jdbc:polardb://127.0.0.1:" + ToolRun.PORT + "/polar\", "
            + "\"username\": \"postgres\", \"password\": \"\"}, \"log\": {\"dir\": \"out/logs\"}, \"report\": {\"dir\": \"out/reports\"}, "
            + "\"check\": {\"schemas\": [\"app\"]}}").getBytes(StandardCharsets.UTF_8));
        for (String mode : new String[] {"structure", "user"}) {
            ToolRun run = ToolRun.main(tmp.getRoot(), "--mode", mode, "--config", config.getPath());
            assertEquals(run.err, 0, run.status);
            assertTrue(run.out, run.out.contains("out/reports/" + ("user".equals(mode) ? "user_privilege_polar_" : "structure_comparison_polar_")));
            assertTrue(run.out, run.out.contains("Log file: out/logs/dts_verify_" + mode + "_"));
        }
        String[] reports = new File(tmp.getRoot(), "out/reports").list();
        assertEquals(2, reports.length);
        // File.list gives no fixed order, so the user report is picked out by its prefix.
        String html = ToolRun.read(new File(tmp.getRoot(), "out/reports/" + (reports[0].startsWith("user") ? reports[0] : reports[1])));
        assertTrue(html.contains("<td>APP_USER</td><td>APP_PROFILE</td><td>DEFAULT</td>"));
        // The scope note repeats the schema as it was configured, in lower case.
        assertTrue(html.contains("table privileges limited to schemas: app"));
    }

    @Test
    public void schemaScope() throws Exception {
        // An empty schema list takes in APP2 but still leaves out SYS objects. The SYS schema
        // itself is listed as built-in and In Both.
        ToolRun run = run("structure", "oracle", "check.schemas=");
        assertEquals("APP | EMP |  | TABLE | In Both | ", run.row("Objects", "APP | EMP |"));
        assertEquals("APP2 | T2 |  | TABLE | In Both | ", run.row("Objects", "APP2 | T2 |"));
        for (String row : run.report().get("Objects")) assertTrue(row, !row.startsWith("SYS |") && !row.contains("TPOLAR_"));
        assertEquals("[built-in] SYS | In Both | Built-in schema; internal objects are not compared", run.row("Schemas", "[built-in] SYS |"));
        // "*" must produce exactly the same object rows as an empty list.
        assertEquals(run.report().get("Objects"), run("structure", "oracle", "check.schemas=*").report().get("Objects"));
    }

    @Test
    public void customReasons() throws Exception {
        // No setting names this file. It is written into the run's directory, and the scoped
        // APP,OLD_REPORT line supplies the reason in both modes.
        Files.write(new File(tmp.getRoot(), "reason.csv").toPath(),
            "SCHEMA,OBJECT_NAME,REASON\n# retired\nOLD_REPORT,Retired, not migrated\nAPP,OLD_REPORT,Replaced by a dashboard\n"
                .getBytes(StandardCharsets.UTF_8));
        ToolRun structure = run("structure", "oracle", "check.schemas=APP");
        assertEquals("APP | OLD_REPORT |  | VIEW | Only in Oracle | Replaced by a dashboard", structure.row("Objects", "APP | OLD_REPORT |"));
        ToolRun users = run("user", "oracle", "check.schemas=APP");
        assertEquals("APP_USER | APP.OLD_REPORT | VIEW | SELECT | - | Only in Oracle | Replaced by a dashboard",
            users.row("Table Privileges", "APP_USER | APP.OLD_REPORT |"));
    }

    @Test
    public void migrationAccountGrants() throws Exception {
        // dts_user's SELECT and INSERT on app.emp both appear, with the lower-case names PolarDB
        // holds.
        ToolRun run = run("user", "oracle", "check.schemas=APP", "migration.username=dts_user");
        assertEquals(2, run.report().get("Migration Account Grants").size());
        assertEquals("OBJECT PRIVILEGE | app | emp | TABLE: INSERT | Privilege still granted to the configured migration account, revoke required",
            run.row("Migration Account Grants", "OBJECT PRIVILEGE | app | emp | TABLE: INSERT"));
        // The SELECT row is only looked up; its text is not compared.
        run.row("Migration Account Grants", "OBJECT PRIVILEGE | app | emp | TABLE: SELECT");
    }

    @Test
    public void oracle11Dictionary() throws Exception {
        // Without ORACLE_MAINTAINED, SYSTEM and DBA are still marked built-in, and APP_USER's
        // DEFAULT profile matches PolarDB, so that row is In Both.
        ToolRun run = run("user", "oracle11", "check.schemas=APP");
        assertTrue(run.out, run.out.contains("DBA_USERS.ORACLE_MAINTAINED is absent; applying Oracle legacy built-in rules"));
        assertEquals("[built-in] SYSTEM | DEFAULT |  | Only in Oracle | ", run.row("Users", "[built-in] SYSTEM |"));
        assertEquals("APP_USER | DEFAULT | DEFAULT | In Both | ", run.row("Users", "APP_USER |"));
        assertEquals("[built-in] DBA | Only in Oracle | Oracle built-in role", run.row("Roles", "[built-in] DBA |"));
        assertEquals("APP_REPORTING | Only in Oracle | ", run.row("Roles", "APP_REPORTING |"));
        assertEquals("APP_USER | APP.OLD_REPORT | VIEW | SELECT | - | Only in Oracle | VIEW is a source-side new object, not migrated to PolarDB",
            run.row("Table Privileges", "APP_USER | APP.OLD_REPORT |"));
        ToolRun structure = run("structure", "oracle11", "check.schemas=");
        assertEquals("[built-in] SYSTEM | Only in Oracle | Built-in schema; internal objects are not compared",
            structure.row("Schemas", "[built-in] SYSTEM |"));
        assertEquals("APP | EMP |  | TABLE | In Both | ", structure.row("Objects", "APP | EMP |"));
    }

    @Test
    public void skipInitStillRefreshes() throws Exception {
        // This first run leaves verify.properties in the temporary root, and the --skip-init run
        // below reuses that file.
        run("structure", "oracle", "check.schemas=APP").row("Objects", "APP | EMP |");
        ToolRun.sql(ToolRun.PORT, "oracle", "INSERT INTO dba_objects VALUES ('APP','NEW_VIEW',NULL,'VIEW','VALID')");
        try {
            File config = new File(tmp.getRoot(), "verify.properties");
            ToolRun run = ToolRun.main(tmp.getRoot(), "--mode", "structure", "--config", config.getPath(), "--skip-init");
            // Even with --skip-init, the view added after the first run is read, so the count
            // rises from 11 to 12.
            assertEquals("APP | NEW_VIEW |  | VIEW | Only in Oracle | ", run.row("Objects", "APP | NEW_VIEW |"));
            assertEquals(12, run.report().get("Objects").size());
        } finally {
            // clear runs only once per class, so the added row is removed here to keep it out of
            // the other tests.
            ToolRun.sql(ToolRun.PORT, "oracle", "DELETE FROM dba_objects WHERE object_name='NEW_VIEW'");
        }
    }
}
