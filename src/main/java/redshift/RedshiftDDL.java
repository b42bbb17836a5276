/*
 * Reads the column definitions of each listed Redshift table from pg_table_def and writes them as
 * a DDL script, then rewrites such a script for Eltara. getDDL uses one connection for the whole
 * run and handles each db.schema.table name in turn: it writes a CREATE SCHEMA before the first
 * table of each schema, points search_path at that schema, queries its columns and builds the
 * CREATE TABLE text. transformDDLToADB reads a script line by line and strips column lines that
 * match COLUMN_LINE. It also replaces each closing ")" line with a DISTRIBUTED clause. The two
 * methods share only the line format, so a change to what getDDL writes must keep COLUMN_LINE
 * matching.
 */
package redshift;

import generic.AbstractDDL;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DDL of one Redshift database, read from pg_table_def, and its transformation for Eltara.
 * Each table is written as a "CREATE TABLE" line, one line per column ending in "ENCODE e" and
 * maybe "DISTKEY", and a closing line ")" with the SORTKEY, if any, and ";".
 */
public class RedshiftDDL extends AbstractDDL
{
    public static final Logger LOGGER = LoggerFactory.getLogger(RedshiftDDL.class);

    // a column line as getDDL writes it: definition, encoding, distribution key mark, comma
    private static final Pattern COLUMN_LINE = Pattern.compile("^(\\s+(\"(?:[^\"]|\"\")*\").*) ENCODE \\w+( DISTKEY)?(,?)$");

    /**
     * Supplies the JDBC URL, the credentials and the table list to getDDL; transformDDLToADB never
     * reads it, so it may be built with null when only the transform is needed.
     */
    RedshiftDB redshiftDB;

    public RedshiftDDL(RedshiftDB redshiftDB)
    {
        this.redshiftDB = redshiftDB;
    }

    /**
     * Double quotes keep the identifier's case; quotes inside the name are doubled.
     */
    private static String getNameWithQuote(String name)
    {
        // Example: the name a"b becomes "a""b", so a quote inside the name cannot close the
        // identifier early.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public String getDDL()
    {
        StringBuilder sb = new StringBuilder(4096);
        // Holds the schemas already written, so each CREATE SCHEMA appears once, just before the
        // first of its tables in table-list order.
        Set<String> schemas = new HashSet<>();
        LOGGER.info("Starting getting DDL from " + redshiftDB.getJdbcUrl());
        // The connection and both prepared statements are reused for every table; any failure,
        // such as a bad name or a lost connection, ends the whole dump through the catch below
        // instead of returning partial text.
        try (Connection connection = RedshiftDialect.getConnection(redshiftDB.getJdbcUrl(), redshiftDB.getUser(), redshiftDB.getPassword());
             PreparedStatement searchPath = connection.prepareStatement("SELECT set_config('search_path', ?, false)");
             PreparedStatement columns = connection.prepareStatement(
                     "SELECT \"column\", type, encoding, distkey, sortkey, \"notnull\" FROM pg_table_def WHERE schemaname = ? AND tablename = ?"))
        {
            // Output order is the order of getTableList; nothing here sorts the tables.
            for (String fullTableName : redshiftDB.getTableList())
            {
                // names are db.schema.table
                String[] tableNameArray = fullTableName.split("\\.");
                // Index 1 is the schema and index 2 the table, so parts after the third are
                // ignored, and a name with fewer than three parts throws
                // ArrayIndexOutOfBoundsException, which the catch wraps.
                String schemaName = tableNameArray[1];
                String tableName = tableNameArray[2];
                // add is true only the first time a schema is seen.
                if (schemas.add(schemaName))
                {
                    sb.append("CREATE SCHEMA IF NOT EXISTS ").append(getNameWithQuote(schemaName)).append(";\n");
                }
                // pg_table_def lists only the tables of schemas on the search_path
                searchPath.setString(1, getNameWithQuote(schemaName));
                // set_config returns a row, so it runs as a query whose result is closed at once;
                // false as the third argument keeps the setting for the session rather than the
                // transaction. The value is the quoted schema, so a mixed-case schema stays exact.
                searchPath.executeQuery().close();
                columns.setString(1, schemaName);
                columns.setString(2, tableName);
                List<String> columnLines = new ArrayList<>();
                // Keyed by sort key position so that values come out in position order whatever
                // the column order; a column sharing an absolute position with an earlier one
                // replaces it.
                TreeMap<Integer, String> sortKeys = new TreeMap<>();
                try (ResultSet rs = columns.executeQuery())
                {
                    while (rs.next())
                    {
                        String column = getNameWithQuote(rs.getString(1));
                        // The four-space indent matters: COLUMN_LINE requires leading whitespace
                        // before the quoted name.
                        StringBuilder line = new StringBuilder("    ").append(column).append(" ").append(rs.getString(2));
                        if (rs.getBoolean(6))
                        {
                            line.append(" NOT NULL");
                        }
                        // ENCODE is written on every column line, since transformDDLToADB
                        // recognises column lines by it.
                        line.append(" ENCODE ").append(rs.getString(3));
                        // DISTKEY comes after the encoding, the order COLUMN_LINE's optional group
                        // expects.
                        if (rs.getBoolean(4))
                        {
                            line.append(" DISTKEY");
                        }
                        columnLines.add(line.toString());
                        // 0 means the column is not in the sort key; getInt also gives 0 for SQL
                        // NULL. Example: "at" at position 1 and "id" at 2 give SORTKEY ("at",
                        // "id").
                        if (rs.getInt(5) != 0)
                        {
                            sortKeys.put(Math.abs(rs.getInt(5)), column);
                        }
                    }
                }
                sb.append("CREATE TABLE ").append(getNameWithQuote(schemaName)).append(".").append(getNameWithQuote(tableName)).append(" (\n");
                // Joining with ",\n" puts a comma after every column line except the last, and the
                // closing parenthesis starts its own line, which is what transformDDLToADB looks
                // for; a table with no rows in pg_table_def gets an empty line between the
                // parentheses.
                sb.append(String.join(",\n", columnLines)).append("\n)");
                if (!sortKeys.isEmpty())
                {
                    sb.append(" SORTKEY (").append(String.join(", ", sortKeys.values())).append(")");
                }
                sb.append(";\n");
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Failed getting DDL from " + redshiftDB.getJdbcUrl(), e);
            // Callers get an unchecked exception and no DDL at all; the cause is logged first.
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /**
     * Reads the dump file at ddlFilePath and turns it into Eltara DDL: ENCODE and SORTKEY go, the
     * DISTKEY column becomes DISTRIBUTED BY, and a table without one is DISTRIBUTED RANDOMLY.
     */
    @Override
    public String transformDDLToADB(String ddlFilePath)
    {
        StringBuilder sb = new StringBuilder(4096);
        // Carries the quoted DISTKEY column from its column line to the next closing line; if
        // several columns carry DISTKEY, the last one wins.
        String distKey = null;
        // FileReader decodes with the platform default charset.
        try (BufferedReader br = new BufferedReader(new FileReader(ddlFilePath)))
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                // Example: the line    "Key" character varying(8) ENCODE lzo DISTKEY, matches with
                // group 1 as the indent, name and type, group 2 as "Key", group 3 as DISTKEY and
                // group 4 as the comma. A line whose encoding has non-word characters falls
                // through and is copied with its ENCODE.
                Matcher column = COLUMN_LINE.matcher(line);
                if (column.matches())
                {
                    if (column.group(3) != null)
                    {
                        distKey = column.group(2);
                    }
                    // Group 4 is always present, possibly empty, so a last column gets no trailing
                    // comma and never the text null.
                    sb.append(column.group(1)).append(column.group(4)).append("\n");
                }
                else if (line.startsWith(")"))
                {
                    // The whole closing line is replaced, so a SORTKEY or anything else after the
                    // parenthesis is dropped; ") SORTKEY ("at", "id");" with distKey "Key" becomes
                    // ") DISTRIBUTED BY ("Key");".
                    sb.append(distKey == null ? ") DISTRIBUTED RANDOMLY;" : ") DISTRIBUTED BY (" + distKey + ");").append("\n");
                    // Reset so the next table, even one under another \connect line, does not
                    // inherit this key.
                    distKey = null;
                }
                else
                {
                    // \connect, CREATE SCHEMA, CREATE TABLE and blank lines pass through
                    // unchanged.
                    sb.append(line).append("\n");
                }
            }
        }
        catch (IOException e)
        {
            LOGGER.error("Failed reading DDL file " + ddlFilePath, e);
            throw new RuntimeException(e);
        }
        return sb.toString();
    }
}
