/*
 * Runs SQL against Redshift over JDBC and opens connections with retries. The static initializer
 * registers the driver, getJdbcUrl builds a host:port/database URL, and getConnection retries
 * DriverManager until it succeeds or the GlobalSettings budget is spent, then sets a session
 * statement timeout. Each execute helper opens its own statement on a connection the caller
 * supplies, and the helpers differ in how they fail: executeSwallowException only logs, execute
 * and executeUpdate rethrow, and executeQuery returns null. maskSecrets lets SQL that carries
 * secret keys be written to the log.
 */
package redshift;

import generic.AbstractDialect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.GlobalSettings;

public class RedshiftDialect extends AbstractDialect
{
    private static final Logger LOG = LoggerFactory.getLogger(RedshiftDialect.class);

    static
    {
        try
        {
            // Loading the class lets the driver register itself with DriverManager; if it is
            // missing, the error is only printed and getConnection later fails for lack of a
            // suitable driver.
            Class.forName(getJdbcDriver());
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /***********************************************/
    /********************* SQL ********************/
    /**********************************************/



    public static String getJdbcDriver()
    {
        return "com.amazon.redshift.jdbc.Driver";
    }

    public static String getJdbcUrl(String ip, String port, String database)
    {
        return getOriginalJdbcUrl(ip, port, database);
    }


    public static String getOriginalJdbcUrl(String ip, String port, String database)
    {
        return "jdbc:redshift://" + ip.trim() + ":" + port.trim() + "/" + database.trim();
    }


    private static String appendOption(String url, String optName, String optValue)
    {
        String appendString = optName + "=" + optValue;
        // A URL with neither separator starts a query string, one ending in ? or & just gets the
        // pair, and any other gets a leading &; for example ...dev plus ssl=true gives
        // ...dev?ssl=true, and adding tcpKeepAlive=true then gives
        // ...dev?ssl=true&tcpKeepAlive=true.
        if (!url.contains("?") && !url.contains("&"))
        {
            url += "?" + appendString;
        }
        else
        {
            if (url.endsWith("?"))
            {
                url += appendString;
            }
            else if (url.endsWith("&"))
            {
                url += appendString;
            }
            else
            {
                url += "&" + appendString;
            }
        }
        return url;
    }


    // hides secret access keys before SQL text is written to the log
    static String maskSecrets(String sql)
    {
        if (sql == null)
        {
            return null;
        }
        // The value is cut at the first quote or semicolon, so in
        // 'aws_access_key_id=A;aws_secret_access_key=B' only B becomes *** and the closing quote
        // stays.
        return sql.replaceAll("aws_secret_access_key=[^';]*", "aws_secret_access_key=***");
    }


    public static void executeSwallowException(Connection connection, String sql)
    {
        // Failures are logged at warn level and dropped, so callers cannot tell whether the SQL
        // took effect.
        try (Statement statement = connection.createStatement())
        {
            statement.execute(sql);
        }
        catch (SQLException e)
        {
            LOG.warn(e.getMessage());
        }
    }


    public static void execute(Connection connection, String sql) throws SQLException
    {
        try (Statement statement = connection.createStatement())
        {
            statement.execute(sql);
            LOG.info("Executed sql: " + sql);
        }
    }



    public static int executeUpdate(Connection connection, String sql) throws SQLException
    {
        // The SQL is masked before logging because UNLOAD statements can carry access keys.
        LOG.info("execute update sql -- " + maskSecrets(sql));
        PreparedStatement preparedStatement = null;
        try
        {
            preparedStatement = connection.prepareStatement(sql);
            return preparedStatement.executeUpdate();
        }
        catch (Exception e)
        {
            LOG.info(e.getMessage());
            throw e;
        }
        finally
        {
            if (preparedStatement != null)
            {
                preparedStatement.close();
            }
        }
    }



    /**
     * The Statement stays open so the returned ResultSet remains usable; closing both is up to the
     * caller. On failure the Statement is closed and null is returned instead of an exception.
     */
    public static ResultSet executeQuery(Connection connection, String sql) throws SQLException
    {
        LOG.info("execute query sql -- " + sql);
        Statement stmt = null;
        try
        {
            stmt = connection.createStatement();
            return stmt.executeQuery(sql);
        }
        catch (Exception e)
        {
            LOG.info(e.getMessage());
            if (stmt != null)
            {
                stmt.close();
            }
            return null;
        }
    }



    /***********************************************/
    /****************** Connection ****************/
    /**********************************************/

    public static Connection getConnection(String url, String username, String password) throws SQLException
    {
        return getConnection(url, username, password, null);
    }



    public static Connection getConnection(String url, String username, String password, Properties env) throws SQLException
    {
        Connection connection = null;
        // Integer division drops any remainder; with a quotient of 3, failures at retried 0
        // through 3 each sleep, and the fifth failure (4 > 3) throws, allowing up to five
        // attempts.
        int totalRetryTimes = GlobalSettings.MAX_RETRY_SECONDS / GlobalSettings.RETRY_SLEEP_SECONDS;

        int retried = 0;
        while (true)
        {
            try
            {
                // The login timeout is in seconds and is a DriverManager-wide setting, so it also
                // applies to other connections in the JVM.
                DriverManager.setLoginTimeout(3600);
                if (env != null)
                {
                    // With properties given, user and password come only from env, and the
                    // username and password arguments are ignored.
                    connection = DriverManager.getConnection(url, env);
                }
                else
                {
                    connection = DriverManager.getConnection(url, username, password);
                }
            }
            catch (SQLException sqlEx)
            {
                LOG.error("Create Connection of " + url + " Exception at " + retried + " times: ", sqlEx);
                if (retried > totalRetryTimes)
                {
                    throw sqlEx;
                }
                else
                {
                    retried++;
                    try
                    {
                        long sleepMillSeconds = TimeUnit.SECONDS.toMillis(GlobalSettings.RETRY_SLEEP_SECONDS);
                        LOG.info("Create Connection of " + url + " failed, and sleep " + sleepMillSeconds + " ms...");
                        Thread.sleep(sleepMillSeconds);
                        continue;
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupted sleep keeps the interrupt and fails with the last
                        // connection error.
                        LOG.error("Create Connection of " + url + " Exception: ", e);
                        Thread.currentThread().interrupt();
                        throw sqlEx;
                    }
                }
            }
            break;
        }
        // This runs through executeSwallowException, so if the timeout cannot be set the
        // connection is still returned.
        executeSwallowException(connection, "set statement_timeout = 259200000");
        return connection;
    }





}
