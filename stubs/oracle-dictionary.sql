-- Stand-in for an Oracle server's data dictionary, on plain PostgreSQL 15: the DBA_* views the tool
-- reads, as plain tables in schema sys where a run's Oracle objects are entered, with only the
-- columns the tool reads. Run by start-standins.sh, which puts sys on the database's search_path.
CREATE SCHEMA IF NOT EXISTS sys;
CREATE TABLE IF NOT EXISTS sys.dba_users (username text, oracle_maintained text, profile text);
CREATE TABLE IF NOT EXISTS sys.dba_roles (role text, oracle_maintained text);
CREATE TABLE IF NOT EXISTS sys.dba_objects (owner text, object_name text, subobject_name text, object_type text, status text);
CREATE TABLE IF NOT EXISTS sys.dba_indexes (owner text, index_name text, table_owner text, table_name text, status text);
CREATE TABLE IF NOT EXISTS sys.dba_constraints (owner text, constraint_name text, constraint_type text, table_name text,
  index_owner text, index_name text, status text);
CREATE TABLE IF NOT EXISTS sys.dba_tab_partitions (table_owner text, table_name text, partition_name text, partition_position int);
CREATE TABLE IF NOT EXISTS sys.dba_ind_partitions (index_owner text, index_name text, partition_name text, partition_position int);
CREATE TABLE IF NOT EXISTS sys.dba_ind_columns (index_owner text, index_name text, table_owner text, table_name text,
  column_name text, column_position int);
CREATE TABLE IF NOT EXISTS sys.dba_lobs (owner text, table_name text, column_name text, segment_name text, index_name text);
CREATE TABLE IF NOT EXISTS sys.dba_context (schema text, namespace text);
CREATE TABLE IF NOT EXISTS sys.dba_dependencies (owner text, name text, type text, referenced_owner text, referenced_name text,
  referenced_type text, referenced_link_name text);
CREATE TABLE IF NOT EXISTS sys.dba_role_privs (grantee text, granted_role text, admin_option text, default_role text);
CREATE TABLE IF NOT EXISTS sys.dba_sys_privs (grantee text, privilege text, admin_option text);
CREATE TABLE IF NOT EXISTS sys.dba_tab_privs (grantee text, owner text, table_name text, grantor text, privilege text,
  grantable text, type text);

-- The dictionary's own columns, so a column this stand-in's table lacks is absent here too.
CREATE OR REPLACE VIEW sys.all_tab_columns AS
SELECT 'SYS'::text AS owner, upper(table_name) AS table_name, upper(column_name) AS column_name
FROM information_schema.columns WHERE table_schema = 'sys';

CREATE OR REPLACE VIEW sys.v$version AS
SELECT 'Oracle dictionary stand-in on PostgreSQL ' || current_setting('server_version') AS banner, 1 AS rownum;
