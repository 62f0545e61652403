/*
 * Opens JDBC connections to Oracle and PolarDB from VerifyConfig values, loading the driver class
 * before each connect. PolarDB connections get a fixed set of four GUCs switched on by
 * enableOracleCompatibility, and logPolarMetadata later reports whether each of them reads "on".
 * The remaining methods read version strings and dictionary facts, and provide small helpers for
 * running queries and building SQL literals.
 */
package com.aliyun.polardb.verify;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Db {
    /**
     * Missing config keys fall back to empty strings, so a bad configuration fails inside
     * getConnection and not here.
     */
    static Connection oracle(VerifyConfig config) throws SQLException {
        load("oracle.jdbc.OracleDriver");
        return DriverManager.getConnection(config.get("oracle.url", ""), config.get("oracle.username", ""), config.get("oracle.password", ""));
    }
    static Connection polar(VerifyConfig config) throws SQLException {
        return polar(config, "polar.url", "polar.username", "polar.password");
    }
    /**
     * The source is either Oracle or PolarDB, chosen by config.sourceIsPolar(); only the PolarDB
     * path gets the compatibility settings.
     */
    static Connection source(VerifyConfig config) throws SQLException {
        String url = config.sourceUrl();
        String username = config.sourceUsername();
        String password = config.sourcePassword();
        if (!config.sourceIsPolar()) {
            load("oracle.jdbc.OracleDriver");
            return DriverManager.getConnection(url, username, password);
        }
        // PolarDB source: use the PolarDB driver and switch on Oracle compatibility settings.
        load("com.aliyun.polardb2.Driver");
        Connection connection = DriverManager.getConnection(url, username, password);
        enableOracleCompatibility(connection);
        return connection;
    }
    private static Connection polar(VerifyConfig config, String urlKey, String usernameKey, String passwordKey) throws SQLException {
        load("com.aliyun.polardb2.Driver");
        Connection connection = DriverManager.getConnection(config.get(urlKey, ""), config.get(usernameKey, ""), config.get(passwordKey, ""));
        enableOracleCompatibility(connection);
        return connection;
    }

    /**
     * Each SET runs on its own, so one setting that is unknown or not allowed does not stop the
     * rest from being tried.
     */
    static void enableOracleCompatibility(Connection connection) throws SQLException {
        try (Statement st = connection.createStatement()) {
            for (String guc : Arrays.asList(
                    "polar_enable_default_role",
                    "polar_enable_system_privilege",
                    "polar_enable_password_metadata",
                    "polar_enable_role_profile")) {
                try {
                    st.execute("SET " + guc + " = on");
                } catch (SQLException unavailable) {
                    // A setting that cannot be changed is ignored.
                }
            }
        }
    }

    /**
     * Each GUC gets its own statement, so one failing SHOW does not skip the others. A missing row
     * reads as "N/A", and any value other than "on" (case-insensitive) logs a warning. Errors are
     * logged and never thrown.
     */
    static void logPolarMetadata(Connection connection, ToolLog log) throws SQLException {
        for (String guc : Arrays.asList(
                "polar_enable_default_role",
                "polar_enable_system_privilege",
                "polar_enable_password_metadata",
                "polar_enable_role_profile")) {
            try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SHOW " + guc)) {
                String value = rs.next() ? rs.getString(1) : "N/A";
                log.info("PolarDB GUC " + guc + " expected=on actual=" + value);
                if (!"on".equalsIgnoreCase(value)) log.info("WARNING: PolarDB GUC " + guc + " is not on");
            } catch (SQLException unavailable) {
                log.info("WARNING: PolarDB GUC " + guc + " unavailable: " + unavailable.getMessage());
            }
        }
    }

    /**
     * A PolarDB source reports server_version; an Oracle source reports the first v$version
     * banner. Any SQLException yields "N/A".
     */
    static String sourceVersion(Connection connection, VerifyConfig config) {
        try {
            if (config.sourceIsPolar()) return setting(connection, "server_version");
            try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT banner FROM v$version WHERE ROWNUM=1")) {
                return rs.next() ? rs.getString(1) : "N/A";
            }
        } catch (SQLException ex) {
            return "N/A";
        }
    }

    /**
     * The LinkedHashMap keeps the three keys in query order. Each key that cannot be read gets
     * "N/A" on its own.
     */
    static Map<String, String> polarVersions(Connection connection) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        for (String key : Arrays.asList("polar_version", "polardb_version", "polar_release_date")) {
            try { out.put(key, setting(connection, key)); } catch (SQLException unavailable) { out.put(key, "N/A"); }
        }
        return out;
    }

    /**
     * Names are upper-cased with Locale.ROOT to match dictionary spelling. The result is true when
     * at least one SYS-owned match exists.
     */
    static boolean oracleDictionaryHasColumn(Connection connection, String table, String column) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM ALL_TAB_COLUMNS WHERE OWNER='SYS' AND TABLE_NAME=? AND COLUMN_NAME=?")) {
            ps.setString(1, table.toUpperCase(Locale.ROOT));
            ps.setString(2, column.toUpperCase(Locale.ROOT));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static String setting(Connection connection, String name) throws SQLException {
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SHOW " + name)) {
            return rs.next() ? rs.getString(1) : "N/A";
        }
    }
    /**
     * A missing driver class is rethrown as SQLException, so callers handle one exception type.
     */
    private static void load(String driver) throws SQLException {
        try { Class.forName(driver); }
        catch (ClassNotFoundException ex) { throw new SQLException("JDBC driver is missing: " + driver, ex); }
    }
    /**
     * Every column is read with getString, so SQL NULL stays null in the row array, and rows keep
     * result order.
     */
    static List<String[]> query(Connection c, String sql) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
            ResultSetMetaData m = r.getMetaData(); List<String[]> out = new ArrayList<String[]>();
            while (r.next()) { String[] row = new String[m.getColumnCount()]; for (int i=0;i<row.length;i++) row[i]=r.getString(i+1); out.add(row); }
            return out;
        }
    }
    /**
     * Builds a quoted SQL IN list with embedded quotes doubled, for example {"A","O'B"} gives
     * ('A','O''B'). An empty array is rejected because "()" is not valid SQL.
     */
    static String in(String[] v) {
        if (v == null || v.length == 0) throw new IllegalArgumentException("Array must not be null or empty"); StringBuilder b=new StringBuilder("(");
        for (int i=0;i<v.length;i++){ if(i>0)b.append(','); b.append('\'').append(v[i].replace("'","''")).append('\''); } return b.append(')').toString();
    }
    /**
     * Null becomes "", and other values are trimmed, upper-cased and stripped of double quotes: "
     * \"Hr\" " gives HR.
     */
    static String val(String v){ return v==null?"":v.trim().toUpperCase(Locale.ROOT).replace("\"",""); }
}
