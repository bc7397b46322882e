package rallemex.dorvefen.builder.datasource.jdbc;

import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

/**
 * An opened JDBC connection of a data source.
 */
public interface IBuilderJdbcConnection extends IOlapBuilderConnection {

    DatabaseMetaData getMetaData() throws SQLException;

    /**
     * A forward-only, read-only statement fetching rows by the given count.
     */
    @Nullable
    PreparedStatement createStatement(String sql, int fetchSize) throws SQLException;

    /**
     * The plain JDBC connection; statements made from it directly do not get the fetch size that
     * createStatement applies.
     */
    Connection getConnection();
}
