/*
 * Runs upload and download jobs end to end through DataMigration.main against databases that
 * StandIn creates, then checks the files in its storage folder, the success and failed lists, and
 * that no sessions stay open. Redshift uploads use the S3 options and Eltara uploads and downloads
 * use the OSS options. Each test makes its own mig_ database, so tests share no tables.
 * listingFailure stops after getTableLists to check errors that end a run before any table is
 * moved.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import eltara.EltaraInstance;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The upload and download jobs, run through DataMigration.main on the stand-in. */
class TransferJobsTest {
    /**
     * --format csv is last so a test can swap the format by index.
     */
    private static final String[] S3 = {"-o", "s3", "-b", "rsbucket", "--root-dir", "up", "-i", "AK", "-k", "SK", "--format", "csv"};
    private static final String[] OSS = {"-o", "oss", "-e", "endpoint", "-i", "AK", "-k", "SK", "-b", "dlbucket", "--root-dir", "dl", "--format", "csv"};

    @TempDir
    Path tmp;

    private static void salesDatabase(String db) throws Exception {
        StandIn.database(db, "CREATE SCHEMA s2",
                "CREATE TABLE public.orders (id int NOT NULL, name varchar(20))",
                "INSERT INTO public.orders VALUES (1, 'a'), (2, 'b,c')",
                "CREATE TABLE s2.items (k bigint, price numeric(10,2))",
                "INSERT INTO s2.items VALUES (7, 3.50)");
    }

    @Test
    void redshiftUploadUnloadsTheListedTablesAndSkipsAMissingOne() throws Exception {
        salesDatabase("mig_rs_up");
        // The missing table sits between two real ones, so skipping it must not stop the later
        // one.
        Path list = StandIn.write(tmp.resolve("list.txt"), "mig_rs_up.public.orders\nmig_rs_up.public.missing\nmig_rs_up.s2.items\n");
        // REDSHIFT, then S3, then the job options, joined in that order by two args calls.
        DataMigration.main(StandIn.args(StandIn.args(StandIn.REDSHIFT, S3), "--upload", "-f", list.toString(), "--jobs", "2"));

        // Each table gets its own folder under the root dir, named db_schema_table.
        assertEquals(Arrays.asList("1,a", "2,\"b,c\""), StandIn.stored("rsbucket", "up/mig_rs_up_public_orders"));
        assertEquals(Collections.singletonList("7,3.50"), StandIn.stored("rsbucket", "up/mig_rs_up_s2_items"));
        String succeeded = StandIn.read(DataMigration.SUCCESS_FILE);
        assertTrue(succeeded.contains("mig_rs_up.public.orders") && succeeded.contains("mig_rs_up.s2.items"), succeeded);
        // A table that does not exist is neither a success nor a failure: FAILED_FILE stays empty.
        assertTrue(!succeeded.contains("missing") && StandIn.read(DataMigration.FAILED_FILE).isEmpty());
        assertEquals(Collections.emptyList(), openSessions());
    }

    // the sessions still open on the tests' databases
    private static List<String> openSessions() throws Exception {
        // rowsLeft polls for up to two seconds until no row remains, so sessions still closing are
        // not counted; LIKE 'mig%' limits the check to the tests' databases.
        return StandIn.rowsLeft("postgres", "SELECT datname FROM pg_stat_activity WHERE datname LIKE 'mig%'");
    }

    @Test
    void jsonTableFileSelectsTheTablesItNames() throws Exception {
        salesDatabase("mig_json");
        // The JSON form lists dbName, schemaName and tableName per table; the nonexistent entry
        // must leave only items.
        Path json = StandIn.write(tmp.resolve("tables.json"), "[{\"dbName\":\"mig_json\",\"schemaName\":\"s2\",\"tableName\":\"items\"},"
                + "{\"dbName\":\"mig_json\",\"schemaName\":\"public\",\"tableName\":\"missing\"}]");
        DataMigration.main(StandIn.args(StandIn.args(StandIn.REDSHIFT, S3), "--upload", "-f", json.toString()));

        assertEquals(Collections.singletonList("7,3.50"), StandIn.stored("rsbucket", "up/mig_json_s2_items"));
        // Exact equality: one line per table, each ending in a newline.
        assertEquals("mig_json.s2.items\n", StandIn.read(DataMigration.SUCCESS_FILE));
    }

    @Test
    void eltaraUploadWritesTheRowsAndCleansUp() throws Exception {
        salesDatabase("mig_el_up");
        // A partitioned table whose row lives in a partition; the expected file shows it is
        // unloaded through the parent name.
        StandIn.execute("mig_el_up", "CREATE TABLE public.events (id int, at date) PARTITION BY RANGE (at)",
                "CREATE TABLE public.events_2026 PARTITION OF public.events FOR VALUES FROM ('2026-01-01') TO ('2027-01-01')",
                "INSERT INTO public.events VALUES (5, '2026-03-01')");
        Path list = StandIn.write(tmp.resolve("list.txt"), "mig_el_up.public.orders\nmig_el_up.s2.items\nmig_el_up.public.events\n");
        // no --jobs: one thread
        DataMigration.main(StandIn.args(StandIn.args(StandIn.ELTARA, OSS), "--upload", "-f", list.toString()));

        assertEquals(Arrays.asList("1,a", "2,\"b,c\""), StandIn.stored("dlbucket", "dl/mig_el_up_public_orders"));
        assertEquals(Collections.singletonList("7,3.50"), StandIn.stored("dlbucket", "dl/mig_el_up_s2_items"));
        assertEquals(Collections.singletonList("5,2026-03-01"), StandIn.stored("dlbucket", "dl/mig_el_up_public_events"));
        assertEquals(Collections.emptyList(), openSessions());
        // The upload must remove transfer_schema and every foreign server afterwards; the union
        // returns a row for any leftover.
        assertEquals(Collections.emptyList(), StandIn.rows("mig_el_up",
                "SELECT nspname FROM pg_namespace WHERE nspname = 'transfer_schema' UNION ALL SELECT srvname FROM pg_foreign_server"));
    }

    @Test
    void eltaraDownloadLoadsTheFilesOfTheOldNameIntoTheNewTable() throws Exception {
        salesDatabase("mig_old");
        // The target table has the same columns as orders under another name.
        StandIn.database("mig_new", "CREATE TABLE public.t (id int NOT NULL, name varchar(20))");
        Path list = StandIn.write(tmp.resolve("list.txt"), "mig_old.public.orders\n");
        // The upload writes the files that the download below reads back.
        DataMigration.main(StandIn.args(StandIn.args(StandIn.ELTARA, OSS), "--upload", "-f", list.toString()));
        Path newNames = StandIn.write(tmp.resolve("new.txt"), "mig_new.public.t\n");
        // The list names the old table, whose files are read, and the new-name file gives
        // mig_new.public.t as the table to load.
        DataMigration.main(StandIn.args(StandIn.args(StandIn.ELTARA, OSS), "--download", "-f", list.toString(),
                "--new-name-file", newNames.toString()));

        // ORDER BY id keeps the row order stable, so the two lists compare equal only if every row
        // arrived.
        assertEquals(StandIn.rows("mig_old", "SELECT * FROM public.orders ORDER BY id"),
                StandIn.rows("mig_new", "SELECT * FROM public.t ORDER BY id"));
        assertEquals(Collections.emptyList(), openSessions());
    }

    @Test
    void aFailedUnloadOrLoadIsListedAsFailed() throws Exception {
        salesDatabase("mig_fail");
        StandIn.execute("mig_fail", "CREATE TABLE public.checked (id int, name varchar(20) CHECK (name <> 'a'))");
        Path list = StandIn.write(tmp.resolve("list.txt"), "mig_fail.public.orders\n");
        // Cloned so the shared S3 array keeps csv for the other tests.
        String[] xml = S3.clone();
        xml[xml.length - 1] = "xml";
        // An xml format makes the unload fail, so orders is listed in FAILED_FILE.
        DataMigration.main(StandIn.args(StandIn.args(StandIn.REDSHIFT, xml), "--upload", "-f", list.toString()));
        assertEquals("mig_fail.public.orders\n", StandIn.read(DataMigration.FAILED_FILE));

        DataMigration.main(StandIn.args(StandIn.args(StandIn.ELTARA, OSS), "--upload", "-f", list.toString()));
        // checked refuses name 'a' through its CHECK, so loading the orders rows fails.
        Path newNames = StandIn.write(tmp.resolve("new.txt"), "mig_fail.public.checked\n");
        DataMigration.main(StandIn.args(StandIn.args(StandIn.ELTARA, OSS), "--download", "-f", list.toString(),
                "--new-name-file", newNames.toString()));
        // Only the failed download is listed, not earlier runs' entries.
        assertEquals("mig_fail.public.orders\n", StandIn.read(DataMigration.FAILED_FILE));
        // SUCCESS_FILE is empty after the download run even though the upload just before it ran
        // on the same table.
        assertEquals("", StandIn.read(DataMigration.SUCCESS_FILE));
    }

    /**
     * Parses the options, then expects getTableLists to throw, and returns the exception so each
     * case can check its message.
     */
    private static Exception listingFailure(String[] warehouse, String... rest) throws Exception {
        DataMigration migration = new DataMigration();
        migration.getUserRequirements(StandIn.args(warehouse, rest));
        return assertThrows(Exception.class, migration::getTableLists);
    }

    @Test
    void aMissingTableFileOrAFailedListingEndsTheRun() throws Exception {
        String missing = tmp.resolve("missing.txt").toString();
        assertTrue(listingFailure(StandIn.args(StandIn.REDSHIFT, S3), "--upload", "-f", missing).getMessage().startsWith("Error reading file"));
        // A download reads both the table file and the new-name file; both point at the absent
        // file here.
        assertTrue(listingFailure(StandIn.args(StandIn.ELTARA, OSS), "--download", "-f", missing, "--new-name-file", missing)
                .getMessage().startsWith("Error reading file"));
        String[] wrongPassword = StandIn.REDSHIFT.clone();
        wrongPassword[wrongPassword.length - 1] = "wrong";
        // --full lists tables from the database, so a refused login surfaces with password in the
        // message.
        assertTrue(listingFailure(StandIn.args(wrongPassword, S3), "--upload", "--full").getMessage().contains("password"));
        StandIn.database("mig_closed");
        // A database that refuses connections must be named in the failure of a full listing.
        StandIn.execute("postgres", "ALTER DATABASE mig_closed ALLOW_CONNECTIONS false");
        try {
            assertTrue(listingFailure(StandIn.args(StandIn.ELTARA, OSS), "--upload", "--full").getMessage().contains("mig_closed"));
        } finally {
            // Dropped even if the check fails, so a closed database does not stay behind for later
            // runs.
            StandIn.drop("mig_closed");
        }
    }

    @Test
    void createDBCreatesAMissingDatabaseUnderItsExactName() throws Exception {
        // Quoted so the drop matches the mixed-case name; unquoted, PostgreSQL would fold it to
        // lower case.
        StandIn.drop("\"Mig_Created\"");
        new EltaraInstance("127.0.0.1", "5439", "migrator", "migrator").createDB("Mig_Created");

        // Finding Mig_Created with this exact case shows that createDB keeps the name's case.
        assertEquals(Collections.singletonList("Mig_Created"), StandIn.rows("postgres",
                "SELECT datname FROM pg_database WHERE datname = 'Mig_Created'"));
    }
}
