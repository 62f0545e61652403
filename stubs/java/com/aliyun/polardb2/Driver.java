package com.aliyun.polardb2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Stand-in for PolarDB's JDBC driver: takes jdbc:polardb://host:port/database and hands it on to
 * the PostgreSQL JDBC driver for the same host, port and database.
 */
public class Driver extends org.postgresql.Driver {
    private static final String PREFIX = "jdbc:polardb:";

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? super.connect("jdbc:postgresql:" + url.substring(PREFIX.length()), info) : null;
    }
}
