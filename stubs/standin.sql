-- Stand-in, no part of DataMigration: makes one PostgreSQL database answer the catalog queries
-- that DataMigration sends to Eltara (Greenplum-based, with oss_fdw) and to Amazon Redshift.
-- stubs/standin.sh runs it on template1 and postgres with allow_system_table_mods = on.

-- Eltara: EltaraInstance.getVersion looks for the Greenplum major version in version().
CREATE OR REPLACE FUNCTION pg_catalog.version() RETURNS text LANGUAGE sql STABLE
AS $$ SELECT 'PostgreSQL ' || current_setting('server_version') || ' stand-in for Greenplum Database 7' $$;

-- Eltara: EltaraDB.getTableList joins the distribution policy, one row per user table.
CREATE OR REPLACE VIEW pg_catalog.gp_distribution_policy AS
SELECT c.oid AS localoid
FROM pg_catalog.pg_class c JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
WHERE c.relkind IN ('r', 'p') AND n.nspname NOT IN ('pg_catalog', 'information_schema')
  AND n.nspname NOT LIKE 'pg\_toast%';

-- Redshift: the columns of the tables on the search_path, in column order. PostgreSQL has no
-- column encodings, distribution or sort keys, so those read 'none', false and 0.
CREATE OR REPLACE VIEW pg_catalog.pg_table_def AS
SELECT n.nspname AS schemaname, c.relname AS tablename, a.attname AS "column",
       pg_catalog.format_type(a.atttypid, a.atttypmod) AS type, 'none'::text AS encoding,
       false AS distkey, 0 AS sortkey, a.attnotnull AS "notnull"
FROM pg_catalog.pg_class c
     JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace
     JOIN pg_catalog.pg_attribute a ON a.attrelid = c.oid
WHERE c.relkind = 'r' AND a.attnum > 0 AND NOT a.attisdropped AND pg_catalog.pg_table_is_visible(c.oid)
ORDER BY n.nspname, c.relname, a.attnum;

-- Eltara: the foreign data wrapper that setup names; stubs/WarehouseStandIn.java does its work.
DO $$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_catalog.pg_foreign_data_wrapper WHERE fdwname = 'oss_fdw') THEN
    CREATE FOREIGN DATA WRAPPER oss_fdw;
  END IF;
END $$;
