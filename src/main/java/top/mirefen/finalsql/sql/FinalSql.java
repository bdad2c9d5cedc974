/*
 * Wraps one JDBC connection and tracks whether it has an open manual transaction: beginTransaction
 * turns autocommit off, and commitTransaction or rollbackTransaction ends the transaction and
 * turns autocommit back on.
 */
package top.mirefen.finalsql.sql;

import java.sql.Connection;
import java.sql.SQLException;

import top.mirefen.finalsql.error.FinalException;

public class FinalSql {
    private final Connection connection;

    /**
     * Set only by beginTransaction and cleared only by end, so it stays unchanged whenever a
     * driver call throws first.
     */
    private boolean openTransaction;

    public FinalSql(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean isOpenTransaction() {
        return openTransaction;
    }

    public void beginTransaction() {
        try {
            connection.setAutoCommit(false);
            openTransaction = true;
        } catch (SQLException e) {
            throw new FinalException(e);
        }
    }

    public void commitTransaction() {
        end(true);
    }

    public void rollbackTransaction() {
        end(false);
    }

    private void end(boolean commit) {
        try {
            if (commit)
                connection.commit();
            else
                connection.rollback();
            // Restores autocommit after the commit or rollback; the flag is cleared only once both
            // calls succeed.
            connection.setAutoCommit(true);
            openTransaction = false;
        } catch (SQLException e) {
            throw new FinalException(e);
        }
    }
}
