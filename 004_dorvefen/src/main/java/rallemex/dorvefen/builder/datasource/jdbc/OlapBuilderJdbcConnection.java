/*
 * Holds one JDBC connection for a data source, opened in onOpen and released in onClose, and
 * offers metadata, name quoting and forward-only read-only statements on it. onOpen loads the
 * driver class, connects through DriverManager with the data source's URL and properties, and
 * applies Oracle options. It may also turn auto-commit off so that closing rolls back, and it asks
 * for read-only mode. The accessors call assertIsOpen before touching the connection.
 * createWriteConnection builds a separate writable connection that is not stored here, so its
 * caller owns it.
 */
package rallemex.dorvefen.builder.datasource.jdbc;

import rallemex.common.utils.CdJdbcUtils;
import rallemex.common.utils.CdOsUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import oracle.jdbc.OracleConnection;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderJdbcConnection extends OlapBuilderAbstractConnection<OlapBuilderJdbcDataSource> implements IBuilderJdbcConnection, AutoCloseable {
	/**
	 * Volatile so that a flag set by markAsInvalid on one thread is seen by isInvalid on others;
	 * nothing here resets it.
	 */
	private volatile boolean invalid = false;
	private Connection connection;
	/**
	 * Set when onOpen turns auto-commit off, so that onClose asks closeQuietly to roll back.
	 */
	private boolean rollback = false;

	public OlapBuilderJdbcConnection(OlapBuilderJdbcDataSource datasource) {
		super(datasource);
		if (OlapLoggers.JDBC.isDebugEnabled()) {
			OlapLoggers.JDBC.debug("[JDBC] creating a new MDX connection [" + System.identityHashCode(this) + "]");
		}
	}

	@Override
	protected void openForCheckConnectionEx() throws OlapBuilderErrorException {
		// Only Trino sources get a real round trip: fetching the catalog list makes the server
		// answer, and any SQLException becomes an IO_ERROR.
		if (dataSource.isTrino()) {
			try {
				DatabaseMetaData meta = getMetaData();
				ResultSet rs = meta.getCatalogs();
				try {
					rs.close();
				} finally {
					CdJdbcUtils.closeQuietly(rs);
				}
			} catch (SQLException ex) {
				OlapLoggers.BUILDER.error("Trino connection error", ex);
				throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, ex.getMessage());
			}
		}
	}

	public void markAsInvalid() {
		invalid = true;
	}

	@Override
	public boolean isInvalid() {
		return invalid;
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		assertIsOpen();
		return connection.getMetaData();
	}

	/**
	 * Unlike onOpen, this leaves exceptions raw, skips read-only mode and the Access platform
	 * check, and always turns auto-commit off, so the caller must commit and close the returned
	 * connection.
	 */
	public Connection createWriteConnection() throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
		loadJdbcDriverClass(dataSource.getDriverName());
		if (OlapLoggers.JDBC.isDebugEnabled()) {
			OlapLoggers.JDBC.debug("[JDBC] opening a new write DB connection [" + System.identityHashCode(this) + "]");
		}
		var conn = createJdbcConnection(dataSource.getOrCreateURL(), dataSource.getOrCreateParams());
		conn.setAutoCommit(false);
		if (conn instanceof OracleConnection oracleConnection) {
			oracleConnection.setRemarksReporting(false);
			if (dataSource.isIncludeSynonyms()) {
				OlapLoggers.JDBC.debug("[JDBC] including synonyms");
				oracleConnection.setIncludeSynonyms(true);
			}
		}
		return conn;
	}

	@Override
	protected void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException {
		try {
			// The driver class is loaded before getConnection so that drivers which register in
			// their static initializer are known to DriverManager.
			loadJdbcDriverClass(dataSource.getDriverName());
			if (OlapLoggers.JDBC.isDebugEnabled()) {
				OlapLoggers.JDBC.debug("[JDBC] opening a new DB connection [" + System.identityHashCode(this) + "]");
			}
			if (dataSource.isAccessJdk()) {
				// The Access ODBC URL is refused outside Windows and reported as a missing driver.
				if (!CdOsUtils.isWindows()) {
					throw new OlapBuilderErrorException(OlapBuilderErrorCode.JDBC_DRIVER_NOT_FOUND, dataSource.getDriverName());
				}
			}
			connection = createJdbcConnection(dataSource.getOrCreateURL(), dataSource.getOrCreateParams());
			if (connection instanceof OracleConnection oracleConnection) {
				oracleConnection.setRemarksReporting(false);
				if (dataSource.isIncludeSynonyms()) {
					if (OlapLoggers.JDBC.isDebugEnabled()) {
						OlapLoggers.JDBC.debug("[JDBC] including synonyms");
					}
					oracleConnection.setIncludeSynonyms(true);
				}
			}
			// Auto-commit is turned off only when the user property equals "true" ignoring case
			// and the typed data source supports it; rollback then makes onClose discard any open
			// transaction.
			boolean isJdbcAutoCommitFalseActivated = "true".equalsIgnoreCase(context.getUserDefinedProperty("ic3.autocommit.false.activated"));
			if (isJdbcAutoCommitFalseActivated && dataSource.getOrCreateTypedDataSource().supportsAutoCommit()) {
				if (OlapLoggers.JDBC.isDebugEnabled()) {
					OlapLoggers.JDBC.debug("[JDBC] setAutoCommit false (rollback)");
				}
				connection.setAutoCommit(false);
				rollback = true;
			}
			try {
				// Read-only mode is requested unless the data source disables it. A driver without
				// the feature is tolerated, while any other SQLException falls to the outer
				// handler and fails the open.
				if (!dataSource.disableReadOnlyMode() && !connection.isReadOnly()) {
					connection.setReadOnly(true);
				}
			} catch (SQLFeatureNotSupportedException ignored) {
				if (OlapLoggers.JDBC.isDebugEnabled()) {
					OlapLoggers.JDBC.debug("[JDBC] DB connection readonly mode could not be activated");
				}
			}
		} catch (ClassNotFoundException ex) {
			throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.JDBC_DRIVER_NOT_FOUND, dataSource.getDriverName());
		} catch (InstantiationException | IllegalAccessException ex) {
			throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.JDBC_DRIVER_CANNOT_BE_INSTANTIATED, dataSource.getDriverName());
		} catch (SQLException ex) {
			String message = ex.getLocalizedMessage();
			String userName = dataSource.getUserEx();
			// The last argument is the exception's toString text when it has no localized message,
			// and otherwise the exception itself; a null user is reported as an empty string.
			throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.JDBC_CONNECTION_CANNOT_BE_CREATED, dataSource.getOrCreateURL(), userName == null ? "": userName, message == null ? ex.toString() : ex);
		}
	}

	protected void loadJdbcDriverClass(String driverClassName) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// An empty class name skips loading and relies on a driver already registered with
		// DriverManager for the URL.
		if (CdStringUtils.isNotEmpty(driverClassName)) {
			Class.forName(driverClassName).newInstance();
		}
	}

	/**
	 * Both onOpen and createWriteConnection connect through this single protected method.
	 */
	protected Connection createJdbcConnection(String url, Properties info) throws SQLException {
		return DriverManager.getConnection(url, info);
	}

	@Override
	protected void onClose() {
		if (OlapLoggers.JDBC.isDebugEnabled()) {
			OlapLoggers.JDBC.debug("[JDBC] closing the DB connection [" + System.identityHashCode(this) + "]");
		}
		// Passes the rollback flag so that a connection opened with auto-commit off is rolled back
		// before closing; the field is then cleared, so getConnection returns null afterwards.
		CdJdbcUtils.closeQuietly(connection, rollback);
		connection = null;
	}

	/**
	 * The boolean tells getEntityNameForSqlStatement whether the name is a table (true) or a
	 * column (false).
	 */
	public String getTableNameForSqlStatement(String name) throws SQLException {
		assertIsOpen();
		return dataSource.getEntityNameForSqlStatement(connection.getMetaData(), name, true);
	}

	public String getColumnNameForSqlStatement(String name) throws SQLException {
		assertIsOpen();
		return dataSource.getEntityNameForSqlStatement(connection.getMetaData(), name, false);
	}

	@Override
	@Nullable
	public PreparedStatement createStatement(String sql, int fetchSize) throws SQLException {
		assertIsOpen();
		// Forward-only and read-only cursors match the one-pass reads these statements serve.
		PreparedStatement statement = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		if (dataSource.isMySql()) {
			// MySQL streams rows one by one only with this fetch size
			statement.setFetchSize(Integer.MIN_VALUE);
		} else if (!dataSource.isAccessJdk()) {
			statement.setFetchSize(fetchSize);
		}
		return statement;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}
}
