/*
 * refresh rebuilds tpolar_dts_migration_privs from dba_tab_privs for one grantee, optionally
 * limited to some owners, and commits explicitly. load reads the stored rows back as string arrays
 * in a fixed order, so it reflects the last refresh.
 */
package com.aliyun.polardb.verify;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;

/** Records the object privileges of the migration user in tpolar_dts_migration_privs. */
final class DtsMigrationPrivileges {
    static void refresh(Connection connection, String[] scopedSchemas, String migrationUser) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS tpolar_dts_migration_privs (privilege_type TEXT,object_schema TEXT,object_name TEXT,privilege_detail TEXT)");
            // The table is emptied before any early return, so a blank migration user leaves an
            // empty, committed table.
            statement.execute("TRUNCATE TABLE tpolar_dts_migration_privs");
        }
        if (migrationUser == null || migrationUser.trim().isEmpty()) { connection.commit(); return; }
        // The length check is needed because Db.in throws on an empty array; an empty schema list
        // means no owner filter at all.
        String schemaFilter = scopedSchemas.length == 0 ? "" : " AND UPPER(owner) IN " + Db.in(scopedSchemas);
        String sql = "SELECT owner,table_name,privilege,UPPER(COALESCE(type,'TABLE')) FROM dba_tab_privs WHERE UPPER(grantee)=?" + schemaFilter + " ORDER BY owner,table_name,privilege";
        try (PreparedStatement source = connection.prepareStatement(sql);
             PreparedStatement insert = connection.prepareStatement("INSERT INTO tpolar_dts_migration_privs (privilege_type,object_schema,object_name,privilege_detail) VALUES (?,?,?,?)")) {
            source.setString(1, migrationUser.trim().toUpperCase(Locale.ROOT));
            try (ResultSet rows = source.executeQuery()) {
                while (rows.next()) {
                    insert.setString(1, "OBJECT PRIVILEGE");
                    insert.setString(2, rows.getString(1));
                    insert.setString(3, rows.getString(2));
                    // The detail reads "TYPE: PRIVILEGE", with a null type defaulting to TABLE,
                    // for example "TABLE: SELECT".
                    insert.setString(4, rows.getString(4) + ": " + rows.getString(3));
                    insert.addBatch();
                }
                // The batch runs once, after every source row has been added.
                insert.executeBatch();
            }
        }
        connection.commit();
    }

    static List<String[]> load(Connection connection) throws SQLException {
        return Db.query(connection, "SELECT privilege_type,object_schema,object_name,privilege_detail FROM tpolar_dts_migration_privs ORDER BY privilege_type,object_schema,object_name");
    }
}
