/*
 * Copies catalog metadata from a source database into tpolar_* staging tables on the PolarDB
 * connection: schema lists, objects, indexes, partitions, index columns, primary and unique
 * constraints, LOBs and link dependencies. This lets later checks query both sides on one
 * connection. refresh fixes the order: create and widen the tables, truncate them, stage the
 * target's own schemas, then run either the PolarDB-source copies or the Oracle dictionary copies.
 * Every staged row except the Oracle 11 schema list passes through copy, which streams a source
 * SELECT into a batched INSERT and binds columns by position.
 */
package com.aliyun.polardb.verify;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class StructureStaging
{
  private final VerifyConfig cfg;
  private final ToolLog log;

  StructureStaging(VerifyConfig cfg, ToolLog log)
  {
    this.cfg = cfg;
    this.log = log;
  }

  /**
   * Entry point. The polar connection must be usable for DDL and DML, and source must expose
   * either Oracle DBA_* views or PolarDB catalogs, as sourceIsPolar says. A SQLException from any
   * unguarded copy propagates before the final commit.
   */
  void refresh(Connection source, Connection polar, boolean sourceIsPolar) throws Exception
  {
    String[] schemas = cfg.schemas();
    // With autocommit off, each preparatory step commits on its own, while the staged rows stay
    // uncommitted until the commit at the end of the chosen path.
    polar.setAutoCommit(false);
    createTables(polar);
    ensureColumns(polar);
    truncateTables(polar);
    refreshTargetSchemas(polar);
    // The PolarDB path returns early, so LOBs, contexts and link dependencies are staged only for
    // Oracle sources.
    if (sourceIsPolar)
    {
      refreshPolarSource(source, polar, schemas);
      polar.commit();
      return;
    }
    String[] comparedSchemas = refreshOracleSchemas(source, polar, schemas);
    // Empty when no non-built-in source schema matches the request; the other tables then stay
    // empty but the schema lists are still committed.
    if (comparedSchemas.length == 0)
    {
      log.info("No non-built-in source schemas selected.");
      polar.commit();
      return;
    }
    String scope = "OWNER IN " + Db.in(comparedSchemas);
    copy(source, polar, "SELECT OWNER, OBJECT_NAME, SUBOBJECT_NAME, OBJECT_TYPE, STATUS FROM DBA_OBJECTS WHERE " + scope
        , "INSERT INTO tpolar_all_objects (schema,object_name,subobject_name,object_type,status) VALUES (?,?,?,?,?)");
    // The scalar subquery returns 'DISABLED' when some primary or unique constraint on the same
    // table is disabled and either uses this index or has the index's name. Otherwise it returns
    // NULL, because MAX only sees DISABLED rows.
    copy(source, polar,
        "SELECT i.OWNER,i.INDEX_NAME,i.TABLE_OWNER,i.TABLE_NAME,i.STATUS,(SELECT MAX(c.STATUS) FROM DBA_CONSTRAINTS c WHERE c.STATUS='DISABLED' AND c.CONSTRAINT_TYPE IN ('P','U') AND c.OWNER=i.TABLE_OWNER AND c.TABLE_NAME=i.TABLE_NAME AND ((c.INDEX_NAME=i.INDEX_NAME AND c.INDEX_OWNER=i.OWNER) OR c.CONSTRAINT_NAME=i.INDEX_NAME)) FROM DBA_INDEXES i WHERE (i.OWNER IN "
        + Db.in(comparedSchemas) + " OR i.TABLE_OWNER IN " + Db.in(comparedSchemas) + ")",
        "INSERT INTO tpolar_dba_indexes (index_owner,index_name,table_owner,table_name,status,"
            + "constraint_status) VALUES (?,?,?,?,?,?)");
    copy(source, polar,
        "SELECT TABLE_OWNER,TABLE_NAME,PARTITION_NAME,PARTITION_POSITION FROM DBA_TAB_PARTITIONS WHERE TABLE_OWNER IN "
            + Db.in(comparedSchemas),
        "INSERT INTO tpolar_dba_tab_partitions (table_owner,table_name,partition_name,partition_position) VALUES (?,?,?,?)");
    copy(source, polar,
        "SELECT INDEX_OWNER,INDEX_NAME,PARTITION_NAME,PARTITION_POSITION FROM DBA_IND_PARTITIONS WHERE INDEX_OWNER IN "
            + Db.in(comparedSchemas),
        "INSERT INTO tpolar_dba_ind_partitions (index_owner,index_name,partition_name,partition_position) VALUES (?,?,?,?)");
    copy(source, polar,
        "SELECT INDEX_OWNER,INDEX_NAME,TABLE_OWNER,TABLE_NAME,COLUMN_NAME,COLUMN_POSITION FROM DBA_IND_COLUMNS "
            + "WHERE (INDEX_OWNER IN " + Db.in(comparedSchemas) + " OR TABLE_OWNER IN " + Db.in(comparedSchemas) + ")",
        "INSERT INTO tpolar_dba_ind_columns (index_owner,index_name,table_owner,table_name,column_name,"
            + "column_position) VALUES (?,?,?,?,?,?)");
    // Only primary and unique constraints are staged, picked by the constraint's owner or its
    // index's owner.
    copy(source, polar,
        "SELECT OWNER,CONSTRAINT_NAME,CONSTRAINT_TYPE,TABLE_NAME,INDEX_NAME,INDEX_OWNER FROM DBA_CONSTRAINTS "
            + "WHERE CONSTRAINT_TYPE IN ('P','U') AND (OWNER IN " + Db.in(comparedSchemas)
            + " OR INDEX_OWNER IN " + Db.in(comparedSchemas) + ")",
        "INSERT INTO tpolar_dba_constraints (owner,constraint_name,constraint_type,table_name,"
            + "index_name,index_owner) VALUES (?,?,?,?,?,?)");
    copy(source, polar,
        "SELECT OWNER,TABLE_NAME,COLUMN_NAME,SEGMENT_NAME,INDEX_NAME FROM DBA_LOBS WHERE OWNER IN "
            + Db.in(comparedSchemas),
        "INSERT INTO tpolar_dba_lobs (owner,table_name,column_name,segment_name,index_name) VALUES (?,?,?,?,?)");
    // Contexts are staged as objects of type CONTEXT; a missing view only skips this step
    try
    {
      // The SELECT yields two columns for the two placeholders; subobject_name, type and status
      // are fixed literals in the INSERT.
      copy(source, polar,
          "SELECT c.schema,c.namespace FROM dba_context c WHERE c.schema IN " + Db.in(comparedSchemas)
              + " ORDER BY c.namespace",
          "INSERT INTO tpolar_all_objects (schema,object_name,subobject_name,object_type,status) VALUES (?,?,'','CONTEXT','VALID')");
    }
    catch (SQLException e)
    {
      log.info("CONTEXT sync skipped: " + e.getMessage());
    }
    try
    {
      // Not limited to the compared schemas: every dependency with a non-null link name is staged,
      // with the link name stored as referenced_name and the literal 'DATABASE LINK' as
      // referenced_type.
      copy(source, polar,
          "SELECT OWNER,NAME,TYPE,REFERENCED_OWNER,REFERENCED_LINK_NAME,'DATABASE LINK' "
              + "FROM DBA_DEPENDENCIES WHERE REFERENCED_LINK_NAME IS NOT NULL ORDER BY OWNER,NAME",
          "INSERT INTO tpolar_dba_dependencies (owner,name,type,referenced_owner,referenced_name,"
              + "referenced_type) VALUES (?,?,?,?,?,?)");
    }
    catch (SQLException e)
    {
      log.info("DATABASE LINK dependency sync skipped: " + e.getMessage());
    }
    polar.commit();
  }

  /**
   * Handles a PolarDB source. Schema names are upper-cased, status is always 'VALID' and
   * constraint_status is NULL, because these columns are not read from the source here.
   */
  private void refreshPolarSource(Connection source, Connection polar, String[] schemas) throws SQLException
  {
    copy(source, polar,
        "SELECT UPPER(nspname), CASE WHEN " + polarBuiltin("nspname")
            + " THEN 'Y' ELSE 'N' END FROM pg_namespace WHERE nsppkgns = 0",
        "INSERT INTO tpolar_source_schemas (schema,builtin) VALUES (?,?)");
    // With no requested schemas, the all_objects and dba_indexes filters drop their IN clause and
    // keep only the non-built-in check, and the other copies test against the source's
    // non-built-in schemas.
    String in = schemas.length == 0
        ? "(SELECT UPPER(nspname) FROM pg_namespace WHERE NOT " + polarBuiltin("nspname") + ")" : Db.in(schemas);
    // Uses schema unless it is null or empty, else owner, then upper-cases and drops double
    // quotes. Example: schema '' and owner '"App"' give 'APP'.
    String objectSchema = "REPLACE(UPPER(COALESCE(NULLIF(schema,''),owner)),'\"','')";
    copy(source, polar,
        "SELECT " + objectSchema + ",object_name,subobject_name,object_type,'VALID' FROM all_objects WHERE "
            + polarNonBuiltin(objectSchema) + (schemas.length == 0 ? "" : " AND " + objectSchema + " IN " + in),
        "INSERT INTO tpolar_all_objects (schema,object_name,subobject_name,object_type,status) "
            + "VALUES (?,?,?,?,?)");
    String tableSchema = "REPLACE(UPPER(table_owner),'\"','')";
    // An index row is kept when either the index's schema or its table's schema passes; each side
    // needs to be non-built-in and, when schemas were requested, in the list.
    String indexScope = polarNonBuiltin(objectSchema)
        + (schemas.length == 0 ? "" : " AND " + objectSchema + " IN " + in);
    String tableScope = polarNonBuiltin(tableSchema)
        + (schemas.length == 0 ? "" : " AND " + tableSchema + " IN " + in);
    copy(source, polar,
        "SELECT " + objectSchema + ",index_name," + tableSchema + ",table_name,'VALID',NULL FROM dba_indexes WHERE ("
            + indexScope + ") OR (" + tableScope + ")",
        "INSERT INTO tpolar_dba_indexes (index_owner,index_name,table_owner,table_name,status,"
            + "constraint_status) VALUES (?,?,?,?,?,?)");
    // Partition and index-column copies rely on the in subquery alone for the built-in filter when
    // no schemas were requested.
    copy(source, polar,
        "SELECT REPLACE(UPPER(COALESCE(NULLIF(schema,''),table_owner)),'\"','')"
            + ",table_name,partition_name,partition_position FROM dba_tab_partitions "
            + "WHERE REPLACE(UPPER(COALESCE(NULLIF(schema,''),table_owner)),'\"','') IN " + in,
        "INSERT INTO tpolar_dba_tab_partitions (table_owner,table_name,partition_name,partition_position) VALUES (?,?,?,?)");
    copy(source, polar,
        "SELECT REPLACE(UPPER(COALESCE(NULLIF(index_schema,''),index_owner)),'\"','')"
            + ",index_name,partition_name,partition_position FROM dba_ind_partitions "
            + "WHERE REPLACE(UPPER(COALESCE(NULLIF(index_schema,''),index_owner)),'\"','') IN " + in,
        "INSERT INTO tpolar_dba_ind_partitions (index_owner,index_name,partition_name,partition_position) VALUES (?,?,?,?)");
    copy(source, polar,
        "SELECT REPLACE(UPPER(COALESCE(NULLIF(index_schema,''),index_owner)),'\"','')"
            + ",index_name,REPLACE(UPPER(COALESCE(NULLIF(table_schema,''),table_owner)),'\"','')"
            + ",table_name,column_name,column_position FROM dba_ind_columns "
            + "WHERE REPLACE(UPPER(COALESCE(NULLIF(index_schema,''),index_owner)),'\"','')"
            + " IN " + in + " OR REPLACE(UPPER(COALESCE(NULLIF(table_schema,''),table_owner)),'\"','') IN " + in,
        "INSERT INTO tpolar_dba_ind_columns (index_owner,index_name,table_owner,table_name,column_name,"
            + "column_position) VALUES (?,?,?,?,?,?)");
    // index_owner is matched after upper-casing and quote stripping but is stored as read.
    copy(source, polar,
        "SELECT " + objectSchema
            + ",constraint_name,constraint_type,table_name,index_name,index_owner FROM dba_constraints "
            + "WHERE constraint_type IN ('P','U') AND (" + objectSchema
            + " IN " + in + " OR REPLACE(UPPER(index_owner),'\"','') IN " + in + ")",
        "INSERT INTO tpolar_dba_constraints (owner,constraint_name,constraint_type,table_name,"
            + "index_name,index_owner) VALUES (?,?,?,?,?,?)");
  }

  /**
   * IF NOT EXISTS keeps repeated runs harmless; the commit makes the tables stand even if later
   * staging fails.
   */
  private void createTables(Connection c) throws SQLException
  {
    exec(c, "CREATE TABLE IF NOT EXISTS tpolar_source_schemas (schema VARCHAR(128),builtin CHAR(1))");
    exec(c, "CREATE TABLE IF NOT EXISTS tpolar_target_schemas (schema VARCHAR(128),builtin CHAR(1))");
    exec(c, "CREATE TABLE IF NOT EXISTS tpolar_all_objects (schema VARCHAR(128),object_name VARCHAR(128),"
        + "subobject_name VARCHAR(128),object_type VARCHAR(128),status VARCHAR(20))");
    exec(c, "CREATE TABLE IF NOT EXISTS tpolar_dba_indexes (index_owner VARCHAR(128),index_name VARCHAR(128),"
        + "table_owner VARCHAR(128),table_name VARCHAR(128),status VARCHAR(32),constraint_status VARCHAR(32))");
    exec(c, "CREATE TABLE IF NOT EXISTS tpolar_dba_tab_partitions (table_owner VARCHAR(128),table_name VARCHAR(128),"
        + "partition_name VARCHAR(128),partition_position INTEGER)");
    exec(c, "CREATE TABLE IF NOT EXISTS tpolar_dba_ind_partitions (index_owner VARCHAR(128),index_name VARCHAR(128),"
        + "partition_name VARCHAR(128),partition_position INTEGER)");
    exec(c, "CREATE TABLE IF NOT EXISTS tpolar_dba_ind_columns (index_owner VARCHAR(128),index_name VARCHAR(128),"
        + "table_owner VARCHAR(128),table_name VARCHAR(128),column_name VARCHAR(4000),column_position INTEGER)");
    exec(c, "CREATE TABLE IF NOT EXISTS tpolar_dba_constraints (owner VARCHAR(128),constraint_name VARCHAR(128),"
        + "constraint_type CHAR(1),table_name VARCHAR(128),index_name VARCHAR(128),index_owner VARCHAR(128))");
    exec(c, "CREATE TABLE IF NOT EXISTS tpolar_dba_lobs (owner VARCHAR(128),table_name VARCHAR(128),"
        + "column_name VARCHAR(128),segment_name VARCHAR(128),index_name VARCHAR(128))");
    exec(c, "CREATE TABLE IF NOT EXISTS tpolar_dba_dependencies (owner VARCHAR(128),name VARCHAR(128),"
        + "type VARCHAR(128),referenced_owner VARCHAR(128),referenced_name VARCHAR(128),referenced_type VARCHAR(128))");
    c.commit();
  }

  /**
   * Adds the status columns to tables created without them, so the later INSERTs, which name these
   * columns, still match.
   */
  private void ensureColumns(Connection c) throws SQLException
  {
    exec(c, "ALTER TABLE tpolar_all_objects ADD COLUMN IF NOT EXISTS status VARCHAR(20)");
    exec(c, "ALTER TABLE tpolar_dba_indexes ADD COLUMN IF NOT EXISTS status VARCHAR(32)");
    exec(c, "ALTER TABLE tpolar_dba_indexes ADD COLUMN IF NOT EXISTS constraint_status VARCHAR(32)");
    c.commit();
  }

  /**
   * Empties all ten staging tables so each refresh replaces rather than appends, and commits that
   * before any new rows are written.
   */
  private void truncateTables(Connection c) throws SQLException
  {
    for (String table : Arrays.asList("tpolar_source_schemas", "tpolar_target_schemas", "tpolar_all_objects",
        "tpolar_dba_indexes", "tpolar_dba_tab_partitions",
        "tpolar_dba_ind_partitions", "tpolar_dba_ind_columns", "tpolar_dba_constraints", "tpolar_dba_lobs",
        "tpolar_dba_dependencies"))
      exec(c, "TRUNCATE TABLE " + table);
    c.commit();
  }

  // Stages the source schema list and returns the non-built-in schemas to compare, upper-cased
  private String[] refreshOracleSchemas(Connection source, Connection polar, String[] schemas) throws SQLException
  {
    // The built-in flag comes from ORACLE_MAINTAINED when the view has that column; otherwise each
    // user name is judged in Java by OracleBuiltinRules.
    if (Db.oracleDictionaryHasColumn(source, "DBA_USERS", "ORACLE_MAINTAINED"))
    {
      log.info("DBA_USERS.ORACLE_MAINTAINED detected; using native schema built-in marker");
      copy(source, polar,
          "SELECT USERNAME,CASE WHEN ORACLE_MAINTAINED='Y' THEN 'Y' ELSE 'N' END FROM DBA_USERS",
          "INSERT INTO tpolar_source_schemas (schema,builtin) VALUES (?,?)");
    }
    else
    {
      log.info("DBA_USERS.ORACLE_MAINTAINED is absent; applying Oracle legacy schema built-in rules");
      // copy cannot be used here because the second column is computed per row in Java, not
      // selected.
      try (Statement s = source.createStatement(); ResultSet rs = s.executeQuery("SELECT USERNAME FROM DBA_USERS"); PreparedStatement out = polar.prepareStatement("INSERT INTO tpolar_source_schemas (schema,builtin) VALUES (?,?)"))
      {
        int n = 0;
        while (rs.next())
        {
          String name = rs.getString(1);
          out.setString(1, name);
          out.setString(2, OracleBuiltinRules.isOracle11BuiltinUser(name) ? "Y" : "N");
          out.addBatch();
          // Sends every 1000 rows; the executeBatch after the loop flushes the remainder.
          if (++n % 1000 == 0) out.executeBatch();
        }
        out.executeBatch();
        log.info("Staged " + n + " Oracle 11 schema records");
      }
    }
    // Reads the just-inserted rows back through the same connection, so they are visible before
    // the commit.
    List<String[]> rows = Db.query(polar,
        "SELECT schema FROM tpolar_source_schemas WHERE builtin='N' ORDER BY schema");
    Set<String> requested = new HashSet<>(Arrays.asList(schemas));
    List<String> out = new ArrayList<>();
    for (String[] row : rows)
    {
      if (row.length == 0 || row[0] == null) continue;
      String schema = row[0].toUpperCase(Locale.ROOT);
      // Only the row side is upper-cased, so a request only matches when given in upper case.
      // Example: rows APP and HR with request {"HR"} give ["HR"]; with {"hr"} they give [].
      if (schemas.length == 0 || requested.contains(schema)) out.add(schema);
    }
    return out.toArray(new String[out.size()]);
  }

  /**
   * Uses the same built-in rule and nsppkgns = 0 filter as the PolarDB source path, so both schema
   * lists are classified alike.
   */
  private void refreshTargetSchemas(Connection polar) throws SQLException
  {
    exec(polar,
        "INSERT INTO tpolar_target_schemas (schema,builtin) "
            + "SELECT UPPER(nspname),CASE WHEN " + polarBuiltin("nspname")
            + " THEN 'Y' ELSE 'N' END FROM pg_namespace WHERE nsppkgns = 0");
  }

  /**
   * Returns SQL predicate text with n pasted in as-is; the names are compared in lower case.
   * Example: "nspname" gives "(nspname LIKE 'pg_%' OR nspname IN (...))".
   */
  private static String polarBuiltin(String n)
  {
    return "(" + n + " LIKE 'pg_%' OR " + n + " IN ('information_schema','public','cron',"
        + "'polar_catalog','polar_feature_utils','polar_dbms_stats','sys','wmsys'))";
  }

  private static String polarNonBuiltin(String n)
  {
    // Lower-cases the expression first so upper-cased names still hit the lower-case list.
    // Example: 'PUBLIC' becomes 'public', is built-in, and is excluded.
    return "NOT " + polarBuiltin("LOWER(" + n + ")");
  }

  /**
   * The SELECT must return exactly as many columns as the INSERT has placeholders, in the same
   * order; values pass through getObject and setObject with the driver's types. Rows already
   * batched stay in polar's open transaction if a later batch fails.
   */
  private void copy(Connection source, Connection target, String select, String insert) throws SQLException
  {
    int count = 0;
    try (Statement s = source.createStatement();
         ResultSet rs = s.executeQuery(select);
         PreparedStatement out = target.prepareStatement(insert))
    {
      ResultSetMetaData meta = rs.getMetaData();
      while (rs.next())
      {
        for (int i = 1; i <= meta.getColumnCount(); i++)
          out.setObject(i, rs.getObject(i));
        out.addBatch();
        count++;
        // Bounds each batch at 1000 rows; the executeBatch after the loop sends any tail.
        if (count % 1000 == 0) out.executeBatch();
      }
      out.executeBatch();
    }
    // Logs at most the first 64 characters of the query; Math.min keeps substring valid for
    // shorter text.
    log.info("Staged " + count + " rows: " + select.substring(0, Math.min(64, select.length())));
  }

  private void exec(Connection c, String sql) throws SQLException
  {
    // Closes the statement but does not commit; the callers decide when to commit.
    try (Statement s = c.createStatement()) { s.execute(sql); }
  }
}
