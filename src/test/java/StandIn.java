import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import utils.GlobalSettings;

/**
 * Test helper: the stand-in that stubs/standin.sh starts (see its header), the databases the
 * tests make on it, and its storage folder.
 */
final class StandIn {
    static final Path DIR = Paths.get(System.getenv().getOrDefault("STANDIN_DIR",
            System.getenv().getOrDefault("TMPDIR", "/tmp") + "/datamigration-standin"));
    static final String[] REDSHIFT = {"-d", "redshift", "-h", "127.0.0.1", "-p", "5439", "-U", "migrator", "-w", "migrator"};
    static final String[] ELTARA = {"-d", "eltara", "-h", "127.0.0.1", "-p", "5439", "-U", "migrator", "-w", "migrator"};

    static {
        System.setProperty("javax.net.ssl.trustStore", DIR.resolve("truststore.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        // a connection that cannot be made fails the test in seconds, not after a day of retries
        GlobalSettings.MAX_RETRY_SECONDS = 2;
        GlobalSettings.RETRY_SLEEP_SECONDS = 1;
    }

    private StandIn() {
    }

    static String[] args(String[] warehouse, String... rest) {
        List<String> all = new ArrayList<>(Arrays.asList(warehouse));
        all.addAll(Arrays.asList(rest));
        return all.toArray(new String[0]);
    }

    static Connection connect(String db) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:54329/" + db, "migrator", "migrator");
    }

    static void execute(String db, String... statements) throws SQLException {
        try (Connection connection = connect(db); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    static void drop(String db) throws SQLException {
        execute("postgres", "DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
    }

    // a new database of that name, with the statements run in it
    static void database(String db, String... statements) throws SQLException {
        drop(db);
        execute("postgres", "CREATE DATABASE " + db);
        execute(db, statements);
    }

    // the rows of a query, one line each, columns joined by commas
    static List<String> rows(String db, String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = connect(db); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(query)) {
            while (rs.next()) {
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    columns.add(rs.getString(i));
                }
                rows.add(String.join(",", columns));
            }
        }
        return rows;
    }

    // the rows of a query once it gives none, or after two seconds
    static List<String> rowsLeft(String db, String query) throws Exception {
        List<String> rows = rows(db, query);
        for (int wait = 0; wait < 20 && !rows.isEmpty(); wait++) {
            Thread.sleep(100);
            rows = rows(db, query);
        }
        return rows;
    }

    // the lines of every file in a folder of the stand-in's object storage
    static List<String> stored(String bucket, String folder) throws IOException {
        try (Stream<Path> files = Files.list(DIR.resolve("storage").resolve(bucket).resolve(folder))) {
            List<String> lines = new ArrayList<>();
            for (Path file : files.sorted().collect(Collectors.toList())) {
                lines.addAll(Files.readAllLines(file));
            }
            return lines;
        }
    }

    static Path write(Path file, String text) throws IOException {
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }
}
