import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import eltara.EltaraInstance;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The upload and download jobs, run through DataMigration.main on the stand-in. */
class TransferJobsTest {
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
        Path list = StandIn.write(tmp.resolve("list.txt"), "mig_rs_up.public.orders\nmig_rs_up.public.missing\nmig_rs_up.s2.items\n");
        DataMigration.main(StandIn.args(StandIn.REDSHIFT, "-o", "s3", "-b", "rsbucket", "--root-dir", "up", "-i", "AK", "-k", "SK",
                "--format", "csv", "--upload", "-f", list.toString(), "--jobs", "2"));

        assertEquals(Arrays.asList("1,a", "2,\"b,c\""), StandIn.stored("rsbucket", "up/mig_rs_up_public_orders"));
        assertEquals(Collections.singletonList("7,3.50"), StandIn.stored("rsbucket", "up/mig_rs_up_s2_items"));
        String succeeded = StandIn.read(DataMigration.SUCESS_FILE);
        assertTrue(succeeded.contains("mig_rs_up.public.orders") && succeeded.contains("mig_rs_up.s2.items"), succeeded);
        assertTrue(!succeeded.contains("missing") && StandIn.read(DataMigration.FAILED_FILE).isEmpty());
    }

    @Test
    void jsonTableFileSelectsTheTablesItNames() throws Exception {
        salesDatabase("mig_json");
        Path json = StandIn.write(tmp.resolve("tables.json"), "[{\"dbName\":\"mig_json\",\"schemaName\":\"s2\",\"tableName\":\"items\"},"
                + "{\"dbName\":\"mig_json\",\"schemaName\":\"public\",\"tableName\":\"missing\"}]");
        DataMigration.main(StandIn.args(StandIn.REDSHIFT, "-o", "s3", "-b", "jsonbucket", "--root-dir", "j", "-i", "AK", "-k", "SK",
                "--format", "csv", "--upload", "-f", json.toString()));

        assertEquals(Collections.singletonList("7,3.50"), StandIn.stored("jsonbucket", "j/mig_json_s2_items"));
        assertEquals("mig_json.s2.items\n", StandIn.read(DataMigration.SUCESS_FILE));
    }

    @Test
    void eltaraUploadWritesTheRowsAndCleansUp() throws Exception {
        salesDatabase("mig_el_up");
        Path list = StandIn.write(tmp.resolve("list.txt"), "mig_el_up.public.orders\nmig_el_up.s2.items\n");
        // no --jobs: one thread
        DataMigration.main(StandIn.args(StandIn.ELTARA, "-o", "oss", "-e", "endpoint", "-i", "AK", "-k", "SK", "-b", "elbucket",
                "--root-dir", "up", "--format", "csv", "--upload", "-f", list.toString()));

        assertEquals(Arrays.asList("1,a", "2,\"b,c\""), StandIn.stored("elbucket", "up/mig_el_up_public_orders"));
        assertEquals(Collections.singletonList("7,3.50"), StandIn.stored("elbucket", "up/mig_el_up_s2_items"));
        assertEquals(Collections.emptyList(), StandIn.rows("mig_el_up",
                "SELECT nspname FROM pg_namespace WHERE nspname = 'transfer_schema' UNION ALL SELECT srvname FROM pg_foreign_server"));
    }

    @Test
    void eltaraDownloadLoadsTheFilesOfTheOldNameIntoTheNewTable() throws Exception {
        salesDatabase("mig_old");
        StandIn.database("mig_new", "CREATE TABLE public.t (id int NOT NULL, name varchar(20))");
        String[] oss = {"-o", "oss", "-e", "endpoint", "-i", "AK", "-k", "SK", "-b", "dlbucket", "--root-dir", "dl", "--format", "csv"};
        Path list = StandIn.write(tmp.resolve("list.txt"), "mig_old.public.orders\n");
        DataMigration.main(StandIn.args(StandIn.args(StandIn.ELTARA, oss), "--upload", "-f", list.toString()));
        Path newNames = StandIn.write(tmp.resolve("new.txt"), "mig_new.public.t\n");
        DataMigration.main(StandIn.args(StandIn.args(StandIn.ELTARA, oss), "--download", "-f", list.toString(),
                "--new-name-file", newNames.toString()));

        assertEquals(StandIn.rows("mig_old", "SELECT * FROM public.orders ORDER BY id"),
                StandIn.rows("mig_new", "SELECT * FROM public.t ORDER BY id"));
    }

    @Test
    void createDBCreatesAMissingDatabase() throws Exception {
        StandIn.drop("mig_created");
        new EltaraInstance("127.0.0.1", "5439", "migrator", "migrator").createDB("mig_created");

        assertEquals(Collections.singletonList("mig_created"), StandIn.rows("postgres",
                "SELECT datname FROM pg_database WHERE datname = 'mig_created'"));
    }
}
