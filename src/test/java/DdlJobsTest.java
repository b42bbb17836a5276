/*
 * Runs the DDL dump and transform jobs through DataMigration.main against databases that StandIn
 * creates, and checks transformDDLToADB directly on a hand-written dump. ddlDatabase creates two
 * tables in two schemas, and ORDERS and ITEMS hold the exact CREATE TABLE text expected for them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redshift.RedshiftDDL;

/** The Redshift DDL dump and its transform for Eltara. */
class DdlJobsTest {
    private static final String ORDERS = "CREATE TABLE \"public\".\"orders\" (\n"
            + "    \"id\" integer NOT NULL ENCODE none,\n"
            + "    \"name\" character varying(20) ENCODE none\n"
            + ");\n";
    private static final String ITEMS = "CREATE TABLE \"s2\".\"items\" (\n"
            + "    \"k\" bigint ENCODE none,\n"
            + "    \"price\" numeric(10,2) ENCODE none\n"
            + ");\n";

    /**
     * JUnit gives each test a fresh temporary folder and deletes it afterwards.
     */
    @TempDir
    Path tmp;

    /**
     * StandIn.database drops the database first, so each test starts from the same two tables
     * whatever a previous run left.
     */
    private static void ddlDatabase(String db) throws Exception {
        StandIn.database(db, "CREATE SCHEMA s2", "CREATE TABLE public.orders (id int NOT NULL, name varchar(20))",
                "CREATE TABLE s2.items (k bigint, price numeric(10,2))");
    }

    @Test
    void dumpWritesTheTablesOfEachDatabase() throws Exception {
        ddlDatabase("mig_dump");
        DataMigration.main(StandIn.args(StandIn.REDSHIFT, "--dump"));

        // Each CREATE SCHEMA is expected right before its schema's first table, all under the
        // \connect line of the database.
        assertTrue(StandIn.read(DataMigration.DDL_DUMP_FILE).contains("\\connect mig_dump\n"
                + "CREATE SCHEMA IF NOT EXISTS \"public\";\n" + ORDERS
                + "CREATE SCHEMA IF NOT EXISTS \"s2\";\n" + ITEMS));
    }

    @Test
    void transformWritesEltaraDDL() throws Exception {
        ddlDatabase("mig_transform");
        DataMigration.main(StandIn.args(StandIn.REDSHIFT, "--transform"));

        String ddl = StandIn.read(DataMigration.DDL_TRANSFORM_FILE);
        // orders has no DISTKEY column, so its closing line becomes DISTRIBUTED RANDOMLY.
        assertTrue(ddl.contains("\\connect mig_transform\nCREATE SCHEMA IF NOT EXISTS \"public\";\n"
                + "CREATE TABLE \"public\".\"orders\" (\n    \"id\" integer NOT NULL,\n    \"name\" character varying(20)\n"
                + ") DISTRIBUTED RANDOMLY;\n"), ddl);
        // No ENCODE may survive for any table in the output.
        assertTrue(!ddl.contains("ENCODE"), ddl);
    }

    @Test
    void transformTurnsKeysIntoDistributionAndDropsEncodings() throws Exception {
        // Two databases in one dump check that t's DISTKEY does not carry over to u, which ends
        // DISTRIBUTED RANDOMLY, that SORTKEY disappears, and that the blank line is kept.
        Path dump = StandIn.write(tmp.resolve("dump.txt"), "\\connect a\n"
                + "CREATE SCHEMA IF NOT EXISTS \"s\";\n"
                + "CREATE TABLE \"s\".\"t\" (\n"
                + "    \"id\" bigint NOT NULL ENCODE az64,\n"
                + "    \"Key\" character varying(8) ENCODE lzo DISTKEY,\n"
                + "    \"at\" timestamp without time zone ENCODE delta32k\n"
                + ") SORTKEY (\"at\", \"id\");\n"
                + "\n"
                + "\\connect b\n"
                + "CREATE TABLE \"s\".\"u\" (\n"
                + "    \"v\" numeric(10,2) ENCODE zstd\n"
                + ");\n");

        // null is enough for the RedshiftDDL because transformDDLToADB reads only the file.
        assertEquals("\\connect a\n"
                + "CREATE SCHEMA IF NOT EXISTS \"s\";\n"
                + "CREATE TABLE \"s\".\"t\" (\n"
                + "    \"id\" bigint NOT NULL,\n"
                + "    \"Key\" character varying(8),\n"
                + "    \"at\" timestamp without time zone\n"
                + ") DISTRIBUTED BY (\"Key\");\n"
                + "\n"
                + "\\connect b\n"
                + "CREATE TABLE \"s\".\"u\" (\n"
                + "    \"v\" numeric(10,2)\n"
                + ") DISTRIBUTED RANDOMLY;\n", new RedshiftDDL(null).transformDDLToADB(dump.toString()));
    }
}
