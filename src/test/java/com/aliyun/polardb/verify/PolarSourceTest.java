/*
 * Runs both modes with a PolarDB source cluster on ToolRun.PORT + 1 against the target cluster on
 * ToolRun.PORT, each using a database named polar. objects() creates a common base on both
 * clusters. It then adds source-only extras: a role, a table, a two-column index, two partitions
 * and an UPDATE grant. It also adds target-side variants: a one-column index, one partition with a
 * different name, and a SELECT grant. clear() drops everything on both clusters before and after
 * the class.
 */
package com.aliyun.polardb.verify;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Both modes with a PolarDB source: the stand-in's second cluster against its target. */
public class PolarSourceTest {
    private static final int SOURCE = ToolRun.PORT + 1;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void objects() throws Exception {
        clear();
        // These statements run the same way on both clusters, so their objects are expected to
        // show as In Both.
        String[] both = {"CREATE ROLE ps_user LOGIN", "CREATE SCHEMA psrc",
            "CREATE TABLE psrc.items (id int, name text, kind text)", "CREATE INDEX items_name_idx ON psrc.items (name)",
            "CREATE TABLE psrc.orders (id int, year int) PARTITION BY RANGE (year)"};
        ToolRun.sql(SOURCE, "polar", both);
        ToolRun.sql(SOURCE, "polar", "CREATE ROLE ps_gone LOGIN", "CREATE ROLE ps_role", "GRANT ps_role TO ps_user",
            "CREATE INDEX items_kind_idx ON psrc.items (kind, name)", "CREATE TABLE psrc.legacy (id int)",
            "CREATE TABLE psrc.orders_p1 PARTITION OF psrc.orders FOR VALUES FROM (2020) TO (2021)",
            "CREATE TABLE psrc.orders_p2 PARTITION OF psrc.orders FOR VALUES FROM (2021) TO (2022)",
            "GRANT SELECT, UPDATE ON psrc.items TO ps_user");
        ToolRun.sql(ToolRun.PORT, "polar", both);
        // items_kind_idx covers only kind here, so it is reported as Different. The target's
        // single partition, orders_2020, pairs with the source's first partition.
        ToolRun.sql(ToolRun.PORT, "polar", "CREATE INDEX items_kind_idx ON psrc.items (kind)",
            "CREATE TABLE psrc.orders_2020 PARTITION OF psrc.orders FOR VALUES FROM (2020) TO (2021)",
            "GRANT SELECT ON psrc.items TO ps_user");
    }

    /** Also after the tests, so that neither cluster holds their objects when the README's try follows. */
    @AfterClass
    public static void clear() throws Exception {
        for (int port : new int[] {SOURCE, ToolRun.PORT}) {
            // The schema goes first, and its CASCADE removes the grants so that the roles can then
            // be dropped.
            ToolRun.sql(port, "polar", "DROP SCHEMA IF EXISTS psrc CASCADE", "DROP ROLE IF EXISTS ps_user", "DROP ROLE IF EXISTS ps_gone",
                "DROP ROLE IF EXISTS ps_role");
        }
    }

    private ToolRun run(String mode, String schemas) throws Exception {
        // A jdbc:polardb source.url makes the run treat its source as PolarDB, so the labels read
        // "Source PolarDB".
        return ToolRun.main(tmp.getRoot(), "--mode", mode, "--config", ToolRun.config(tmp.getRoot(),
            "source.url=jdbc:polardb://127.0.0.1:" + SOURCE + "/polar", "source.username=postgres",
            "check.schemas=" + schemas).getPath());
    }

    private static void assertObjects(ToolRun run) throws Exception {
        assertEquals("PSRC | ITEMS |  | TABLE | In Both | ", run.row("Objects", "PSRC | ITEMS |"));
        assertEquals("PSRC | ITEMS_NAME_IDX |  | INDEX | In Both | ", run.row("Objects", "PSRC | ITEMS_NAME_IDX |"));
        assertEquals("PSRC | LEGACY |  | TABLE | Only in Source PolarDB | ", run.row("Objects", "PSRC | LEGACY |"));
        assertEquals("PSRC | ITEMS_KIND_IDX |  | INDEX | Different | Index column mismatch: Oracle index 'ITEMS_KIND_IDX' "
            + "on table PSRC.ITEMS has columns (KIND, NAME); PolarDB index 'ITEMS_KIND_IDX' on table PSRC.ITEMS has columns (KIND)",
            run.row("Objects", "PSRC | ITEMS_KIND_IDX |"));
        assertEquals("PSRC | ORDERS | ORDERS_P1 | TABLE PARTITION | In Both | ", run.row("Objects", "PSRC | ORDERS | ORDERS_P1 |"));
        // Partitions pair by position: ORDERS_P1 matches orders_2020, and ORDERS_P2 has no
        // counterpart.
        assertEquals("PSRC | ORDERS | ORDERS_P2 | TABLE PARTITION | Only in Source PolarDB | PolarDB has fewer partitions than Oracle",
            run.row("Objects", "PSRC | ORDERS | ORDERS_P2 |"));
        assertEquals("PSRC | In Both | ", run.row("Schemas", "PSRC |"));
    }

    @Test
    public void structure() throws Exception {
        ToolRun run = run("structure", "psrc");
        assertObjects(run);
        // The target partition name ORDERS_2020 never gets a row of its own.
        assertEquals(0, run.report().get("Objects").stream().filter(r -> r.contains("ORDERS_2020")).count());
    }

    @Test
    public void structureOfAllSchemas() throws Exception {
        // An empty schema list must give the same PSRC rows as naming the schema.
        assertObjects(run("structure", ""));
    }

    @Test
    public void users() throws Exception {
        // The schema is given in upper case here, and in lower case in structure.
        ToolRun run = run("user", "PSRC");
        assertEquals("PS_USER | DEFAULT | DEFAULT | In Both | ", run.row("Users", "PS_USER |"));
        // PS_GONE exists only on the source, so its PolarDB profile cell is empty.
        assertEquals("PS_GONE | DEFAULT |  | Only in Source PolarDB | ", run.row("Users", "PS_GONE |"));
        assertEquals("PS_ROLE | Only in Source PolarDB | ", run.row("Roles", "PS_ROLE |"));
        assertEquals("PS_USER | PS_ROLE | Only in Source PolarDB | Granted role(s) not present on PolarDB side: PS_ROLE",
            run.row("Role Privileges", "PS_USER |"));
        assertEquals("PS_USER | PSRC.ITEMS | TABLE | SELECT,UPDATE | SELECT | Different | Source PolarDB=SELECT,UPDATE; PolarDB=SELECT",
            run.row("Table Privileges", "PS_USER | PSRC.ITEMS |"));
    }
}
