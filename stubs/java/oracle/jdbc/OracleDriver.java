package oracle.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Oracle's JDBC driver: takes jdbc:oracle:thin:@//host:port/name and
 * jdbc:oracle:thin:@host:port:name and hands them on to the PostgreSQL JDBC driver for database
 * name on that host and port, where stubs/oracle-dictionary.sql holds Oracle's dictionary.
 */
public class OracleDriver extends org.postgresql.Driver {
    private static final Pattern URL = Pattern.compile("jdbc:oracle:thin:@(?://)?([^:/]+):(\\d+)[:/](.+)");

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && URL.matcher(url).matches();
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (url == null) {
            return null;
        }
        Matcher m = URL.matcher(url);
        return m.matches() ? super.connect("jdbc:postgresql://" + m.group(1) + ":" + m.group(2) + "/" + m.group(3), info) : null;
    }
}
