-- Stand-in for PolarDB's Oracle-compatible dictionary views, on plain PostgreSQL 15. Each view is
-- computed from the PostgreSQL catalog and holds only the columns the tool reads. As in Oracle's
-- dictionary, every owner column holds the schema name. Run by start-standins.sh, which puts sys
-- on the database's search_path before pg_catalog.
CREATE SCHEMA IF NOT EXISTS sys;

-- PolarDB's pg_namespace also has nsppkgns, the package a namespace belongs to; here none does.
CREATE OR REPLACE VIEW sys.pg_namespace AS
SELECT n.*, 0::oid AS nsppkgns FROM pg_catalog.pg_namespace n;

-- Relations, with partitions named after their parent; functions, procedures and triggers.
CREATE OR REPLACE VIEW sys.all_objects AS
SELECT n.nspname::text AS schema, n.nspname::text AS owner,
       COALESCE(parent.relname, c.relname)::text AS object_name,
       (CASE WHEN parent.oid IS NOT NULL THEN c.relname END)::text AS subobject_name,
       CASE WHEN c.relkind IN ('r', 'p') THEN 'TABLE' WHEN c.relkind IN ('i', 'I') THEN 'INDEX'
            WHEN c.relkind = 'v' THEN 'VIEW' WHEN c.relkind = 'm' THEN 'MATERIALIZED VIEW' ELSE 'SEQUENCE' END
         || CASE WHEN parent.oid IS NOT NULL THEN ' PARTITION' ELSE '' END AS object_type
FROM pg_catalog.pg_class c
JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
LEFT JOIN pg_catalog.pg_inherits h ON c.relispartition AND h.inhrelid = c.oid
LEFT JOIN pg_catalog.pg_class parent ON parent.oid = h.inhparent
WHERE c.relkind IN ('r', 'p', 'i', 'I', 'v', 'm', 'S')
UNION ALL
SELECT n.nspname, n.nspname, p.proname, NULL, CASE WHEN p.prokind = 'p' THEN 'PROCEDURE' ELSE 'FUNCTION' END
FROM pg_catalog.pg_proc p JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace
WHERE p.prokind IN ('f', 'p')
UNION ALL
SELECT n.nspname, n.nspname, t.tgname, NULL, 'TRIGGER'
FROM pg_catalog.pg_trigger t
JOIN pg_catalog.pg_class c ON c.oid = t.tgrelid
JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
WHERE NOT t.tgisinternal;

-- Indexes of partitions belong to their parent index, as index partitions.
CREATE OR REPLACE VIEW sys.dba_indexes AS
SELECT n.nspname::text AS schema, n.nspname::text AS owner, ic.relname::text AS index_name,
       tn.nspname::text AS table_owner, tc.relname::text AS table_name
FROM pg_catalog.pg_index i
JOIN pg_catalog.pg_class ic ON ic.oid = i.indexrelid
JOIN pg_catalog.pg_namespace n ON n.oid = ic.relnamespace
JOIN pg_catalog.pg_class tc ON tc.oid = i.indrelid
JOIN pg_catalog.pg_namespace tn ON tn.oid = tc.relnamespace
WHERE NOT ic.relispartition;

-- Key columns in order; an expression column is named by its expression.
CREATE OR REPLACE VIEW sys.dba_ind_columns AS
SELECT n.nspname::text AS index_schema, n.nspname::text AS index_owner, ic.relname::text AS index_name,
       tn.nspname::text AS table_schema, tn.nspname::text AS table_owner, tc.relname::text AS table_name,
       COALESCE(a.attname::text, pg_catalog.pg_get_indexdef(i.indexrelid, k.position::int, true)) AS column_name,
       k.position::int AS column_position
FROM pg_catalog.pg_index i
JOIN pg_catalog.pg_class ic ON ic.oid = i.indexrelid
JOIN pg_catalog.pg_namespace n ON n.oid = ic.relnamespace
JOIN pg_catalog.pg_class tc ON tc.oid = i.indrelid
JOIN pg_catalog.pg_namespace tn ON tn.oid = tc.relnamespace
CROSS JOIN LATERAL unnest(i.indkey::int2[]) WITH ORDINALITY AS k(attnum, position)
LEFT JOIN pg_catalog.pg_attribute a ON a.attrelid = i.indrelid AND a.attnum = k.attnum AND k.attnum > 0
WHERE k.position <= i.indnkeyatts AND NOT ic.relispartition;

-- PostgreSQL keeps no partition order, so the position is the order the partitions were made in.
CREATE OR REPLACE VIEW sys.dba_tab_partitions AS
SELECT n.nspname::text AS schema, n.nspname::text AS table_owner, parent.relname::text AS table_name,
       c.relname::text AS partition_name,
       row_number() OVER (PARTITION BY parent.oid ORDER BY c.oid)::int AS partition_position
FROM pg_catalog.pg_inherits h
JOIN pg_catalog.pg_class c ON c.oid = h.inhrelid AND c.relispartition AND c.relkind IN ('r', 'p')
JOIN pg_catalog.pg_class parent ON parent.oid = h.inhparent
JOIN pg_catalog.pg_namespace n ON n.oid = parent.relnamespace;

CREATE OR REPLACE VIEW sys.dba_ind_partitions AS
SELECT n.nspname::text AS index_schema, n.nspname::text AS index_owner, parent.relname::text AS index_name,
       c.relname::text AS partition_name,
       row_number() OVER (PARTITION BY parent.oid ORDER BY c.oid)::int AS partition_position
FROM pg_catalog.pg_inherits h
JOIN pg_catalog.pg_class c ON c.oid = h.inhrelid AND c.relispartition AND c.relkind IN ('i', 'I')
JOIN pg_catalog.pg_class parent ON parent.oid = h.inhparent
JOIN pg_catalog.pg_namespace n ON n.oid = parent.relnamespace;

CREATE OR REPLACE VIEW sys.dba_constraints AS
SELECT n.nspname::text AS schema, n.nspname::text AS owner, con.conname::text AS constraint_name,
       upper(con.contype::text) AS constraint_type, tc.relname::text AS table_name,
       ic.relname::text AS index_name, inn.nspname::text AS index_owner
FROM pg_catalog.pg_constraint con
JOIN pg_catalog.pg_class tc ON tc.oid = con.conrelid
JOIN pg_catalog.pg_namespace n ON n.oid = tc.relnamespace
LEFT JOIN pg_catalog.pg_class ic ON ic.oid = con.conindid
LEFT JOIN pg_catalog.pg_namespace inn ON inn.oid = ic.relnamespace
WHERE con.contype IN ('p', 'u') AND con.conparentid = 0;

-- PostgreSQL has no profiles: every user is on the default one.
CREATE OR REPLACE VIEW sys.dba_users AS
SELECT rolname::text AS username, 'DEFAULT'::text AS profile FROM pg_catalog.pg_roles WHERE rolcanlogin;

CREATE OR REPLACE VIEW sys.dba_roles AS
SELECT rolname::text AS role FROM pg_catalog.pg_roles WHERE NOT rolcanlogin;

CREATE OR REPLACE VIEW sys.dba_role_privs AS
SELECT m.rolname::text AS grantee, r.rolname::text AS granted_role,
       CASE WHEN am.admin_option THEN 'YES' ELSE 'NO' END AS admin_option,
       CASE WHEN m.rolinherit THEN 'YES' ELSE 'NO' END AS default_role
FROM pg_catalog.pg_auth_members am
JOIN pg_catalog.pg_roles r ON r.oid = am.roleid
JOIN pg_catalog.pg_roles m ON m.oid = am.member;

-- PostgreSQL has no Oracle-style system privileges, so this stays empty.
CREATE TABLE IF NOT EXISTS sys.dba_sys_privs (grantee text, privilege text, admin_option text);

-- Grants from the ACLs of user objects (the owner's own privileges are implied, as in Oracle); an
-- object without an ACL has PostgreSQL's default one, so a function is executable by PUBLIC.
CREATE OR REPLACE VIEW sys.dba_tab_privs AS
SELECT CASE WHEN a.grantee = 0 THEN 'PUBLIC' ELSE pg_catalog.pg_get_userbyid(a.grantee)::text END AS grantee,
       n.nspname::text AS owner, n.nspname::text AS schema, obj.name AS table_name,
       pg_catalog.pg_get_userbyid(a.grantor)::text AS grantor, a.privilege_type::text AS privilege,
       CASE WHEN a.is_grantable THEN 'YES' ELSE 'NO' END AS grantable, obj.type
FROM (SELECT c.relnamespace AS nsp, c.relname::text AS name, c.relowner AS owner,
             CASE c.relkind WHEN 'v' THEN 'VIEW' WHEN 'm' THEN 'MATERIALIZED VIEW' WHEN 'S' THEN 'SEQUENCE' ELSE 'TABLE' END AS type,
             COALESCE(c.relacl, pg_catalog.acldefault((CASE WHEN c.relkind = 'S' THEN 's' ELSE 'r' END)::"char", c.relowner)) AS acl
      FROM pg_catalog.pg_class c WHERE c.relkind IN ('r', 'p', 'v', 'm', 'S', 'f')
      UNION ALL
      SELECT p.pronamespace, p.proname::text, p.proowner, CASE WHEN p.prokind = 'p' THEN 'PROCEDURE' ELSE 'FUNCTION' END,
             COALESCE(p.proacl, pg_catalog.acldefault('f'::"char", p.proowner))
      FROM pg_catalog.pg_proc p WHERE p.prokind IN ('f', 'p')) AS obj
JOIN pg_catalog.pg_namespace n ON n.oid = obj.nsp
CROSS JOIN LATERAL pg_catalog.aclexplode(obj.acl) AS a
WHERE a.grantee <> obj.owner AND n.nspname NOT LIKE 'pg\_%' AND n.nspname <> 'information_schema';
