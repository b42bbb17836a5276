/*
 * Stand-in, no part of DataMigration: a wire proxy in front of the local PostgreSQL that
 * stubs/standin.sh starts, so that the real Redshift and PostgreSQL JDBC drivers take it for
 * Amazon Redshift and for Eltara with oss_fdw, and one local folder (STORAGE) for S3 and OSS.
 * PostgreSQL does the real work; per client this proxy answers TLS, drops the startup parameters
 * PostgreSQL refuses, relays all bytes and rewrites the SQL of Query and Parse messages:
 *   UNLOAD ('q') TO 's3://B/P/' ... FORMAT F  becomes COPY (q) TO PROGRAM, into STORAGE/B/P/;
 *   CREATE SERVER s ... oss_fdw OPTIONS (bucket 'B', ...)           passes, s -> B is kept;
 *   CREATE FOREIGN TABLE t ( LIKE x) SERVER s OPTIONS (dir 'D', ...)  passes without the LIKE;
 *   INSERT INTO t SELECT * FROM x          becomes COPY to or from the files in STORAGE/B/D/.
 * Usage: java stubs/WarehouseStandIn.java LISTEN_PORT POSTGRES_PORT KEYSTORE.p12 STORAGE_DIR
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class WarehouseStandIn {
    static final int PROTOCOL_3 = 196608, SSL_REQUEST = 80877103, GSSENC_REQUEST = 80877104;
    // the startup parameters PostgreSQL takes; the Redshift driver sends more
    static final List<String> STARTUP_KEPT = Arrays.asList("user", "database", "options", "application_name",
            "client_encoding", "DateStyle", "TimeZone", "extra_float_digits");
    static final String NAME = "(?:\"(?:[^\"]|\"\")*\"|[\\w$]+)(?:\\s*\\.\\s*(?:\"(?:[^\"]|\"\")*\"|[\\w$]+))*";
    static final String END = "\\s*;?\\s*$";
    /**
     * Everything between the S3 path and FORMAT, such as credentials or an IAM role, is swallowed
     * by .* and never checked, unlike Redshift, which refuses an UNLOAD it cannot authorize; an
     * UNLOAD without FORMAT does not match and reaches PostgreSQL unchanged, where it fails, while
     * Redshift would write pipe-delimited text.
     */
    static final Pattern UNLOAD = Pattern.compile("(?is)^\\s*UNLOAD\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\)\\s*TO\\s*'s3://([^/']*)/((?:[^']|'')*)'.*\\bFORMAT\\s+(?:AS\\s+)?(\\w+)" + END);
    static final Pattern CREATE_SERVER = Pattern.compile("(?is)^\\s*CREATE\\s+SERVER\\s+(" + NAME + ")\\s+FOREIGN\\s+DATA\\s+WRAPPER\\s+oss_fdw\\s+OPTIONS\\s*\\((.*)\\)" + END);
    static final Pattern CREATE_FOREIGN_TABLE = Pattern.compile("(?is)^\\s*CREATE\\s+FOREIGN\\s+TABLE\\s+(" + NAME + ")\\s*\\(\\s*LIKE\\s+" + NAME + "\\s*\\)\\s*SERVER\\s+(" + NAME + ")\\s+OPTIONS\\s*\\((.*)\\)" + END);
    static final Pattern INSERT_SELECT = Pattern.compile("(?is)^\\s*INSERT\\s+INTO\\s+(" + NAME + ")\\s+SELECT\\s+\\*\\s+FROM\\s+(" + NAME + ")" + END);
    static final Pattern OPTION = Pattern.compile("(\\w+)\\s+'((?:[^']|'')*)'");
    /**
     * Each UNLOAD here writes a single file, the path prefix plus this name, unlike Redshift,
     * which by default writes one file per slice in parallel.
     */
    static final String PART_FILE = "0000_part_00";

    // database + server name -> bucket
    static final Map<String, String> SERVERS = new ConcurrentHashMap<>();
    // database + foreign table name -> its options, bucket included
    static final Map<String, Map<String, String>> FOREIGN_TABLES = new ConcurrentHashMap<>();

    static int postgresPort;
    static String storage;

    public static void main(String[] args) throws Exception {
        int listenPort = Integer.parseInt(args[0]);
        postgresPort = Integer.parseInt(args[1]);
        storage = args[3];
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        try (ServerSocket server = new ServerSocket(listenPort, 50, InetAddress.getLoopbackAddress())) {
            System.err.println("stand-in listening on " + listenPort + ", PostgreSQL on " + postgresPort);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client, tls.getSocketFactory())).start();
            }
        }
    }

    static void serve(Socket client, SSLSocketFactory tls) {
        try (Socket front = client; Socket postgres = new Socket(InetAddress.getLoopbackAddress(), postgresPort)) {
            Socket socket = front;
            byte[] startup = readStartup(new DataInputStream(socket.getInputStream()));
            int code = ByteBuffer.wrap(startup).getInt();
            while (code == SSL_REQUEST || code == GSSENC_REQUEST) {
                socket.getOutputStream().write(code == SSL_REQUEST ? 'S' : 'N');
                if (code == SSL_REQUEST) {
                    SSLSocket secure = (SSLSocket) tls.createSocket(socket, null, socket.getPort(), true);
                    secure.setUseClientMode(false);
                    secure.startHandshake();
                    socket = secure;
                }
                startup = readStartup(new DataInputStream(socket.getInputStream()));
                code = ByteBuffer.wrap(startup).getInt();
            }
            String database = "";
            if (code == PROTOCOL_3) {
                Map<String, String> parameters = parseStartup(startup);
                database = parameters.getOrDefault("database", parameters.get("user"));
                startup = buildStartup(parameters);
            }
            OutputStream toPostgres = postgres.getOutputStream();
            toPostgres.write(ByteBuffer.allocate(4).putInt(startup.length + 4).array());
            toPostgres.write(startup);
            InputStream fromPostgres = postgres.getInputStream();
            OutputStream toClient = socket.getOutputStream();
            Thread back = new Thread(() -> copy(fromPostgres, toClient, front));
            back.start();
            relayMessages(new DataInputStream(socket.getInputStream()), toPostgres, database);
        } catch (IOException e) {
            // the client or PostgreSQL went away
        }
    }

    static byte[] readStartup(DataInputStream in) throws IOException {
        byte[] body = new byte[in.readInt() - 4];
        in.readFully(body);
        return body;
    }

    static Map<String, String> parseStartup(byte[] startup) {
        Map<String, String> parameters = new LinkedHashMap<>();
        String[] parts = new String(startup, 4, startup.length - 4, StandardCharsets.UTF_8).split("\0");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            parameters.put(parts[i], parts[i + 1]);
        }
        return parameters;
    }

    static byte[] buildStartup(Map<String, String> parameters) {
        StringBuilder sb = new StringBuilder();
        parameters.forEach((key, value) -> {
            if (STARTUP_KEPT.contains(key)) {
                sb.append(key).append('\0').append(value).append('\0');
            }
        });
        byte[] text = sb.append('\0').toString().getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + text.length).putInt(PROTOCOL_3).put(text).array();
    }

    static void copy(InputStream in, OutputStream out, Socket client) {
        byte[] buffer = new byte[65536];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // either side went away
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    // relays typed messages to PostgreSQL, with the SQL of Query and Parse messages rewritten
    static void relayMessages(DataInputStream in, OutputStream out, String database) throws IOException {
        for (int type; (type = in.read()) >= 0; ) {
            byte[] body = new byte[in.readInt() - 4];
            in.readFully(body);
            if (type == 'Q' || type == 'P') {
                // Parse starts with the statement name; Query is only the SQL
                int start = type == 'P' ? indexOfZero(body, 0) + 1 : 0;
                int end = indexOfZero(body, start);
                String sql = new String(body, start, end - start, StandardCharsets.UTF_8);
                String rewritten = rewrite(sql, database);
                if (!rewritten.equals(sql)) {
                    System.err.println("[" + database + "] " + rewritten);
                    byte[] text = rewritten.getBytes(StandardCharsets.UTF_8);
                    body = ByteBuffer.allocate(body.length - (end - start) + text.length)
                            .put(body, 0, start).put(text).put(body, end, body.length - end).array();
                }
            }
            out.write(ByteBuffer.allocate(5 + body.length).put((byte) type).putInt(4 + body.length).put(body).array());
            out.flush();
        }
    }

    static int indexOfZero(byte[] bytes, int from) {
        int i = from;
        while (bytes[i] != 0) {
            i++;
        }
        return i;
    }

    static String rewrite(String sql, String database) {
        Matcher m = UNLOAD.matcher(sql);
        if (m.matches()) {
            Path file = Paths.get(storage, m.group(2), unquote(m.group(3)) + PART_FILE);
            // The format goes straight to COPY, so an UNLOAD as PARQUET or JSON fails here, though
            // Redshift supports both.
            return "COPY (" + unquote(m.group(1)) + ") TO PROGRAM " + literal(writeCommand(file))
                    + " WITH (FORMAT " + literal(m.group(4).toLowerCase()) + ")";
        }
        m = CREATE_SERVER.matcher(sql);
        if (m.matches()) {
            SERVERS.put(database + "\0" + name(m.group(1)), options(m.group(2)).getOrDefault("bucket", ""));
            return sql;
        }
        m = CREATE_FOREIGN_TABLE.matcher(sql);
        if (m.matches()) {
            Map<String, String> options = options(m.group(3));
            options.put("bucket", SERVERS.getOrDefault(database + "\0" + name(m.group(2)), ""));
            FOREIGN_TABLES.put(database + "\0" + name(m.group(1)), options);
            return "CREATE FOREIGN TABLE " + m.group(1) + " () SERVER " + m.group(2) + " OPTIONS (" + m.group(3) + ")";
        }
        m = INSERT_SELECT.matcher(sql);
        if (m.matches()) {
            Map<String, String> target = FOREIGN_TABLES.get(database + "\0" + name(m.group(1)));
            Map<String, String> source = FOREIGN_TABLES.get(database + "\0" + name(m.group(2)));
            if (target != null) {
                Path file = Paths.get(storage, target.get("bucket"), target.getOrDefault("dir", ""), PART_FILE);
                return "COPY (SELECT * FROM " + m.group(2) + ") TO PROGRAM " + literal(writeCommand(file)) + copyOptions(target);
            }
            if (source != null) {
                Path dir = Paths.get(storage, source.get("bucket"), source.getOrDefault("dir", ""));
                return "COPY " + m.group(1) + " FROM PROGRAM " + literal("cat " + shell(dir.toString()) + "/*") + copyOptions(source);
            }
        }
        return sql;
    }

    static Map<String, String> options(String text) {
        Map<String, String> options = new LinkedHashMap<>();
        Matcher m = OPTION.matcher(text);
        while (m.find()) {
            options.put(m.group(1).toLowerCase(), unquote(m.group(2)));
        }
        return options;
    }

    static String copyOptions(Map<String, String> options) {
        return " WITH (FORMAT " + literal(options.getOrDefault("format", "text").toLowerCase())
                + (options.containsKey("encoding") ? ", ENCODING " + literal(options.get("encoding")) : "") + ")";
    }

    static String writeCommand(Path file) {
        return "mkdir -p " + shell(file.getParent().toString()) + " && cat > " + shell(file.toString());
    }

    static String name(String name) {
        return name.replaceAll("\\s*\\.\\s*", ".");
    }

    static String unquote(String text) {
        return text.replace("''", "'");
    }

    static String literal(String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    static String shell(String text) {
        return "'" + text.replace("'", "'\\''") + "'";
    }
}
