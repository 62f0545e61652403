/*
 * Copies user, role, privilege and database-link dependency rows from a source database into six
 * tpolar_dba_* staging tables on the PolarDB connection. refresh turns off auto-commit, creates
 * the tables if needed and truncates them. It then fills them either from an Oracle source or,
 * when sourceIsPolar is set, from the dba_* views of a PolarDB source. For Oracle it checks each
 * dictionary view for an optional column and falls back to name-based built-in rules or a
 * DBA_OBJECTS join when the column is absent.
 */
package com.aliyun.polardb.verify;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

final class PrivilegeStaging {
    private final ToolLog log; private final VerifyConfig cfg;
    PrivilegeStaging(ToolLog log, VerifyConfig cfg){this.log=log;this.cfg=cfg;}
    void refresh(Connection source, Connection polar, boolean sourceIsPolar) throws SQLException {
        // Auto-commit must be off before create and truncate, since both call commit. Truncating
        // right after create means each refresh replaces the staged rows instead of appending to
        // them.
        polar.setAutoCommit(false); create(polar); truncate(polar);
        // A PolarDB source returns here, so the Oracle dictionary checks are skipped and
        // tpolar_dba_dependencies stays empty after the truncate.
        if(sourceIsPolar){ refreshPolarSource(source,polar); polar.commit(); return; }
        // When ORACLE_MAINTAINED exists, its Y/N value is copied as is; otherwise each user is
        // flagged by OracleBuiltinRules. Roles on the next line follow the same split.
        if(Db.oracleDictionaryHasColumn(source,"DBA_USERS","ORACLE_MAINTAINED")){ log.info("DBA_USERS.ORACLE_MAINTAINED detected; using native built-in marker"); copy(source,polar,"SELECT USERNAME,ORACLE_MAINTAINED,PROFILE FROM DBA_USERS ORDER BY USERNAME","INSERT INTO tpolar_dba_users (username,oracle_maintained,profile) VALUES (?,?,?)"); } else { log.info("DBA_USERS.ORACLE_MAINTAINED is absent; applying Oracle legacy built-in rules"); copyOracle11Users(source,polar); }
        if(Db.oracleDictionaryHasColumn(source,"DBA_ROLES","ORACLE_MAINTAINED")){ log.info("DBA_ROLES.ORACLE_MAINTAINED detected; using native built-in marker"); copy(source,polar,"SELECT ROLE,ORACLE_MAINTAINED FROM DBA_ROLES ORDER BY ROLE","INSERT INTO tpolar_dba_roles (role,oracle_maintained) VALUES (?,?)"); } else { log.info("DBA_ROLES.ORACLE_MAINTAINED is absent; applying Oracle legacy built-in rules"); copyOracle11Roles(source,polar); }
        // copy binds columns by position, so each SELECT must list as many columns as the INSERT
        // has placeholders, in the same order.
        copy(source,polar,"SELECT GRANTEE,GRANTED_ROLE,ADMIN_OPTION,DEFAULT_ROLE FROM DBA_ROLE_PRIVS ORDER BY GRANTEE,GRANTED_ROLE","INSERT INTO tpolar_dba_role_privs (grantee,granted_role,admin_option,default_role) VALUES (?,?,?,?)");
        copy(source,polar,"SELECT GRANTEE,PRIVILEGE,ADMIN_OPTION FROM DBA_SYS_PRIVS ORDER BY GRANTEE,PRIVILEGE","INSERT INTO tpolar_dba_sys_privs (grantee,privilege,admin_option) VALUES (?,?,?)");
        // With TYPE present it is copied directly. Otherwise DBA_OBJECTS is joined on owner and
        // name, and GROUP BY folds several matching objects into one row. The type is picked in
        // this order: materialized view, view, table, package, then the greatest other type. A
        // name matched by both TABLE and MATERIALIZED VIEW objects stages as MATERIALIZED VIEW,
        // and a grant with no matching object gets a NULL type.
        if(hasDbaTabPrivsType(source)){ log.info("DBA_TAB_PRIVS.TYPE detected; using native Oracle object type"); copy(source,polar,"SELECT GRANTEE,OWNER,TABLE_NAME,GRANTOR,PRIVILEGE,GRANTABLE,TYPE FROM DBA_TAB_PRIVS"+tablePrivilegeScope("OWNER")+" ORDER BY GRANTEE,OWNER,TABLE_NAME,PRIVILEGE","INSERT INTO tpolar_dba_tab_privs (grantee,owner,table_name,grantor,privilege,grantable,type) VALUES (?,?,?,?,?,?,?)"); }
        else { log.info("DBA_TAB_PRIVS.TYPE is absent; recovering object type from DBA_OBJECTS"); copy(source,polar,"SELECT p.GRANTEE,p.OWNER,p.TABLE_NAME,p.GRANTOR,p.PRIVILEGE,p.GRANTABLE,COALESCE(MAX(CASE WHEN o.OBJECT_TYPE='MATERIALIZED VIEW' THEN 'MATERIALIZED VIEW' END),MAX(CASE WHEN o.OBJECT_TYPE='VIEW' THEN 'VIEW' END),MAX(CASE WHEN o.OBJECT_TYPE='TABLE' THEN 'TABLE' END),MAX(CASE WHEN o.OBJECT_TYPE='PACKAGE' THEN 'PACKAGE' END),MAX(o.OBJECT_TYPE)) FROM DBA_TAB_PRIVS p LEFT JOIN DBA_OBJECTS o ON o.OWNER=p.OWNER AND o.OBJECT_NAME=p.TABLE_NAME"+tablePrivilegeScope("p.OWNER")+" GROUP BY p.GRANTEE,p.OWNER,p.TABLE_NAME,p.GRANTOR,p.PRIVILEGE,p.GRANTABLE ORDER BY p.GRANTEE,p.OWNER,p.TABLE_NAME,p.PRIVILEGE","INSERT INTO tpolar_dba_tab_privs (grantee,owner,table_name,grantor,privilege,grantable,type) VALUES (?,?,?,?,?,?,?)"); }
        // Only dependencies on a database link are staged. The link name goes into
        // referenced_name, and referenced_type is the constant 'DATABASE LINK'.
        copy(source,polar,"SELECT OWNER,NAME,TYPE,REFERENCED_OWNER,REFERENCED_LINK_NAME,'DATABASE LINK' FROM DBA_DEPENDENCIES WHERE REFERENCED_LINK_NAME IS NOT NULL ORDER BY OWNER,NAME","INSERT INTO tpolar_dba_dependencies (owner,name,type,referenced_owner,referenced_name,referenced_type) VALUES (?,?,?,?,?,?)");
        polar.commit();
    }
    /**
     * Fills the same tables from PolarDB's dba_* views. oracle_maintained is always 'N', a NULL
     * profile is staged as 'DEFAULT', and no dependencies are copied on this path.
     */
    private void refreshPolarSource(Connection source, Connection polar) throws SQLException {
        copy(source,polar,"SELECT username,'N',COALESCE(profile::text,'DEFAULT') FROM dba_users ORDER BY username","INSERT INTO tpolar_dba_users (username,oracle_maintained,profile) VALUES (?,?,?)");
        copy(source,polar,"SELECT role,'N' FROM dba_roles ORDER BY role","INSERT INTO tpolar_dba_roles (role,oracle_maintained) VALUES (?,?)");
        // Double quotes are stripped from grantee and role names before staging, and from owner
        // names for table grants below.
        copy(source,polar,"SELECT REPLACE(grantee,'\"',''),REPLACE(granted_role,'\"',''),admin_option,default_role FROM dba_role_privs","INSERT INTO tpolar_dba_role_privs (grantee,granted_role,admin_option,default_role) VALUES (?,?,?,?)");
        copy(source,polar,"SELECT REPLACE(grantee,'\"',''),privilege,admin_option FROM dba_sys_privs","INSERT INTO tpolar_dba_sys_privs (grantee,privilege,admin_option) VALUES (?,?,?)");
        // The owner comes from schema, falling back to owner, and the same expression,
        // upper-cased, feeds the schema filter.
        copy(source,polar,"SELECT REPLACE(grantee,'\"',''),REPLACE(COALESCE(schema,owner),'\"',''),table_name,grantor,privilege,grantable,type FROM dba_tab_privs"+tablePrivilegeScope("UPPER(COALESCE(schema,owner))"),"INSERT INTO tpolar_dba_tab_privs (grantee,owner,table_name,grantor,privilege,grantable,type) VALUES (?,?,?,?,?,?,?)");
    }
    /**
     * Returns an empty string when no schemas are configured, so every grant is staged. Otherwise
     * it returns " WHERE UPPER(ownerColumn) IN " followed by Db.in of the configured schemas,
     * which callers place before any GROUP BY or ORDER BY.
     */
    private String tablePrivilegeScope(String ownerColumn){ return cfg.schemas().length==0 ? "" : " WHERE UPPER("+ownerColumn+") IN "+Db.in(cfg.schemas()); }
    private static boolean hasDbaTabPrivsType(Connection source) throws SQLException { return Db.oracleDictionaryHasColumn(source,"DBA_TAB_PRIVS","TYPE"); }
    /**
     * Each staging table is created only if absent, with every column a VARCHAR. The DDL is
     * committed because auto-commit is off.
     */
    private void create(Connection c) throws SQLException { for(String sql:Arrays.asList("CREATE TABLE IF NOT EXISTS tpolar_dba_users (username VARCHAR(128),oracle_maintained VARCHAR(1),profile VARCHAR(128))","CREATE TABLE IF NOT EXISTS tpolar_dba_roles (role VARCHAR(128),oracle_maintained VARCHAR(1))","CREATE TABLE IF NOT EXISTS tpolar_dba_role_privs (grantee VARCHAR(128),granted_role VARCHAR(128),admin_option VARCHAR(10),default_role VARCHAR(10))","CREATE TABLE IF NOT EXISTS tpolar_dba_sys_privs (grantee VARCHAR(128),privilege VARCHAR(128),admin_option VARCHAR(10))","CREATE TABLE IF NOT EXISTS tpolar_dba_tab_privs (grantee VARCHAR(128),owner VARCHAR(128),table_name VARCHAR(128),grantor VARCHAR(128),privilege VARCHAR(128),grantable VARCHAR(10),type VARCHAR(128))","CREATE TABLE IF NOT EXISTS tpolar_dba_dependencies (owner VARCHAR(128),name VARCHAR(128),type VARCHAR(128),referenced_owner VARCHAR(128),referenced_name VARCHAR(128),referenced_type VARCHAR(128))")) try(Statement s=c.createStatement()){ s.execute(sql); } c.commit(); }
    private void truncate(Connection c) throws SQLException { for(String t:Arrays.asList("tpolar_dba_users","tpolar_dba_roles","tpolar_dba_role_privs","tpolar_dba_sys_privs","tpolar_dba_tab_privs","tpolar_dba_dependencies")) try(Statement s=c.createStatement()){ s.execute("TRUNCATE TABLE "+t); } c.commit(); }
    /**
     * Used when DBA_USERS has no ORACLE_MAINTAINED column. The Y/N flag comes from
     * OracleBuiltinRules by user name, and the profile is copied as fetched. Rows are batched and
     * committed every 1000, as in copy.
     */
    private void copyOracle11Users(Connection source, Connection target) throws SQLException { int count=0; try(Statement in=source.createStatement(); ResultSet rs=in.executeQuery("SELECT USERNAME,PROFILE FROM DBA_USERS ORDER BY USERNAME"); PreparedStatement out=target.prepareStatement("INSERT INTO tpolar_dba_users (username,oracle_maintained,profile) VALUES (?,?,?)")){ while(rs.next()){ String user=rs.getString(1); out.setString(1,user); out.setString(2,OracleBuiltinRules.isOracle11BuiltinUser(user)?"Y":"N"); out.setObject(3,rs.getObject(2)); out.addBatch(); if(++count%1000==0){ out.executeBatch(); target.commit(); } } out.executeBatch(); target.commit(); } log.info("Staged "+count+" Oracle 11 users"); }
    private void copyOracle11Roles(Connection source, Connection target) throws SQLException { int count=0; try(Statement in=source.createStatement(); ResultSet rs=in.executeQuery("SELECT ROLE FROM DBA_ROLES ORDER BY ROLE"); PreparedStatement out=target.prepareStatement("INSERT INTO tpolar_dba_roles (role,oracle_maintained) VALUES (?,?)")){ while(rs.next()){ String role=rs.getString(1); out.setString(1,role); out.setString(2,OracleBuiltinRules.isOracle11BuiltinRole(role)?"Y":"N"); out.addBatch(); if(++count%1000==0){ out.executeBatch(); target.commit(); } } out.executeBatch(); target.commit(); } log.info("Staged "+count+" Oracle 11 roles"); }
    /**
     * Reads with a fetch size of 1000 and copies each column by index into the insert. It executes
     * and commits every 1000 rows and once more for the remainder, so a failure part-way leaves
     * the earlier batches committed.
     */
    private void copy(Connection source, Connection target, String select, String insert) throws SQLException { int count=0; try(Statement s=source.createStatement()){ s.setFetchSize(1000); try(ResultSet rs=s.executeQuery(select); PreparedStatement out=target.prepareStatement(insert)){ ResultSetMetaData m=rs.getMetaData(); while(rs.next()){ for(int i=1;i<=m.getColumnCount();i++) out.setObject(i,rs.getObject(i)); out.addBatch(); count++; if(count%1000==0){ out.executeBatch(); target.commit(); } } out.executeBatch(); target.commit(); } } log.info("Staged "+count+" privilege rows"); }
}
