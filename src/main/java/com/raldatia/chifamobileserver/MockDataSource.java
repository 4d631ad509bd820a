/*
 * A HikariDataSource subclass used by FirebirdDataSourceConfig when the Firebird pool cannot be
 * built. Every connection request throws SQLException, so the connection probe reports failure and
 * the pool is rebuilt later. Callers also test for this type with instanceof to skip work such as
 * Liquibase migrations.
 */
package com.raldatia.chifamobileserver;

import com.zaxxer.hikari.HikariDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

public class MockDataSource extends HikariDataSource {

    @Override
    public Connection getConnection() throws SQLException {
        // SQLException rather than an unchecked exception, so checkConnection's catch turns it
        // into false.
        throw new SQLException("FirebirdSQL instance is unavailable.");
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        throw new SQLException("FirebirdSQL instance is unavailable.");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLException("MockDataSource cannot unwrap to " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Always false, in line with unwrap always throwing.
        return false;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        // These logging and timeout accessors throw an unchecked exception, so callers that catch
        // only SQLException do not catch it.
        throw new UnsupportedOperationException("getLogWriter not supported.");
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        throw new UnsupportedOperationException("setLogWriter not supported.");
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        throw new UnsupportedOperationException("setLoginTimeout not supported.");
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        throw new UnsupportedOperationException("getLoginTimeout not supported.");
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Declared with SQLFeatureNotSupportedException, which DataSource allows for this method.
        throw new SQLFeatureNotSupportedException("getParentLogger not supported.");
    }
}
