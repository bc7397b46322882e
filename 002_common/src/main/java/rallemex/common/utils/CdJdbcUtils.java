package rallemex.common.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jetbrains.annotations.Nullable;

/**
 * Closing JDBC resources, the errors being ignored.
 */
public abstract class CdJdbcUtils {

    /**
     * Null is allowed, and any SQL or runtime error from close is dropped, so this can sit in a
     * finally block.
     */
    public static void closeQuietly(@Nullable final ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException | RuntimeException ignored) {
                // ignored
            }
        }
    }

    public static void closeQuietly(@Nullable final Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException | RuntimeException ignored) {
                // ignored
            }
        }
    }

    /**
     * With rollback, the pending transaction (if any) is rolled back before closing.
     */
    public static void closeQuietly(@Nullable final Connection connection, final boolean rollback) {
        if (connection == null) {
            return;
        }
        if (rollback) {
            try {
                // Rollback only outside auto-commit: JDBC drivers throw when rollback is called in
                // auto-commit mode.
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                }
            } catch (SQLException | RuntimeException ignored) {
                // ignored
            }
        }
        // A separate try, so a failed rollback still lets the connection close.
        try {
            connection.close();
        } catch (SQLException | RuntimeException ignored) {
            // ignored
        }
    }
}
