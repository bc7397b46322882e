/*
 * Describes each supported database kind by a driver class name, a URL template, a default port, a
 * discovery URL and an optional set of driver property names to hide. createURL fills a template's
 * placeholder words with connection values. The is* methods classify a connection either by
 * constant or by a substring of its URL. getJdbcProperties asks DriverManager for the driver that
 * accepts the discovery URL, lists that driver's properties, drops the excluded names through
 * fixProperties and sorts the rest. SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL is the free-form kind:
 * its server value is the driver class and its database value is the whole URL.
 */
package rallemex.dorvefen.builder.datasource.jdbc;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlEnum;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

@XmlEnum
public enum OlapBuilderDriverType {
	/**
	 * Names in the last argument are matched exactly and case-sensitively against
	 * DriverPropertyInfo names, which is why SYBASE_JTDS lists upper-case names while the others
	 * list lower-case ones.
	 */
	AWS_REDSHIFT("com.amazon.redshift.jdbc42.Driver", "jdbc:redshift://serverName:portNumber/dbName", 5439, "jdbc:redshift://localhost/dbName",
			new HashSet<>(Arrays.asList("dbName", "password", "port", "pwd", "user"))),
	DB2("com.ibm.db2.jcc.DB2Driver", "jdbc:db2://serverName:portNumber/dbName", 50000, "jdbc:db2://", new HashSet<>(Arrays.asList("password", "user"))),
	MYSQL("com.mysql.cj.jdbc.Driver", "jdbc:mysql://serverName:portNumber/dbName", 3306, "jdbc:mysql://", new HashSet<>(Arrays.asList("dbname", "host", "password", "password1", "password2", "password3", "port", "user"))),
	ORACLE("oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@serverName:portNumber:dbName", 1521, "jdbc:oracle:thin:@", new HashSet<>(Arrays.asList("password", "user"))),
	POSTGRES("org.postgresql.Driver", "jdbc:postgresql://serverName:portNumber/dbName", 5432, "jdbc:postgresql://", new HashSet<>(Arrays.asList("password", "PGDBNAME", "PGHOST", "PGPORT", "user"))),
	/**
	 * SNOWFLAKE and SQLANYWHERE use the four-argument constructor, so their exclusion set is null
	 * and fixProperties keeps every property their driver reports.
	 */
	SNOWFLAKE("", "jdbc:snowflake://serverName", 0, "jdbc:snowflake://"),
	SQLANYWHERE("", "jdbc:sqlanywhere:", 0, "jdbc:sqlanywhere:"),
	SQLSERVER("com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://serverName:portNumber;databaseName=dbName;", 1433, "jdbc:sqlserver://", new HashSet<>(Arrays.asList("password", "user"))),
	SYBASE_JTDS("net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sybase://serverName:portNumber/dbName", 7100, "jdbc:jtds:sybase://localhost", new HashSet<>(Arrays.asList("PASSWORD", "USER"))),
	/**
	 * Free-form kind: getDriverName returns the server value, createURL returns the database name
	 * unchanged, and fixProperties borrows another constant's exclusions by matching the URL
	 * prefix.
	 */
	SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL("-", "-", 0, ""),
	TRINO("", "jdbc:trino://serverName:portNumber/catalog/schema", 8080, "jdbc:trino:", new HashSet<>(Arrays.asList("password", "user"))),
	ATHENA("", "jdbc:trino://WorkGroup={workgroup};Region={region};OutputLocation={location}", 0, "jdbc:athena:", new HashSet<>(Arrays.asList("password", "user")));

	/**
	 * Kept as text so createURL can put it straight in place of the portNumber placeholder; for
	 * example 5432 becomes "5432", and 0 becomes "0".
	 */
	private final String defaultPortNumber;
	private final String driverName;
	private final String url;
	/**
	 * Handed to DriverManager.getDriver only to locate a registered driver and read its property
	 * list; it is never used to connect.
	 */
	private final String discoverUrl;
	/**
	 * Null means no driver property is filtered out.
	 */
	@Nullable
	private final Set<String> excludedDriverProperties;

	OlapBuilderDriverType(String driverName, String url, int defaultPortNumber, String discoverUrl) {
		this(driverName, url, defaultPortNumber, discoverUrl, null);
	}

	OlapBuilderDriverType(String driverName, String url, int defaultPortNumber, String discoverUrl, @Nullable Set<String> excludedDriverProperties) {
		this.driverName = driverName;
		this.url = url;
		this.defaultPortNumber = String.valueOf(defaultPortNumber);
		this.discoverUrl = discoverUrl;
		this.excludedDriverProperties = excludedDriverProperties;
	}

	public String getDefinedUrl() {
		return url;
	}

	public String getDefaultPortNumber() {
		return defaultPortNumber;
	}

	/**
	 * For the free-form kind the caller's server value is the driver class name; every other
	 * constant ignores the argument.
	 */
	public String getDriverName(String serverName) {
		if (this == SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL) {
			return serverName;
		}
		return driverName;
	}

	public String createURL(String url, String serverName, @Nullable String portNumber, @Nullable String catalog, @Nullable String schema, @Nullable String dbName) {
		if (OlapLoggers.JDBC.isDebugEnabled()) {
			OlapLoggers.JDBC.debug("[JDBC] URL [" + url + "] [serverName:" + serverName + "] [portNumber:" + portNumber + "] [catalog:" + catalog + "] [schema:" + schema + "] [dbName:" + dbName + "]");
		}
		// The free-form kind returns dbName as the complete URL, so no placeholder is filled and a
		// null dbName yields null.
		if (this == SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL) {
			return dbName;
		}
		var resolvedUrl = url;
		resolvedUrl = resolvedUrl.replace("serverName", serverName);
		if (OlapLoggers.JDBC.isDebugEnabled()) {
			OlapLoggers.JDBC.debug("[JDBC] URL w/ server [" + resolvedUrl + "]");
		}
		// When CdStringUtils.isEmpty reports the port as empty, the constant's default is used,
		// e.g. 1433 for SQLSERVER; a template without the portNumber word is left unchanged.
		resolvedUrl = resolvedUrl.replace("portNumber", CdStringUtils.isEmpty(portNumber) ? defaultPortNumber : portNumber);
		if (OlapLoggers.JDBC.isDebugEnabled()) {
			OlapLoggers.JDBC.debug("[JDBC] URL w/ port [" + resolvedUrl + "]");
		}
		if (catalog != null) {
			resolvedUrl = resolvedUrl.replace("catalog", catalog);
			if (OlapLoggers.JDBC.isDebugEnabled()) {
				OlapLoggers.JDBC.debug("[JDBC] URL w/ catalog [" + resolvedUrl + "]");
			}
		}
		if (schema != null) {
			resolvedUrl = resolvedUrl.replace("schema", schema);
			if (OlapLoggers.JDBC.isDebugEnabled()) {
				OlapLoggers.JDBC.debug("[JDBC] URL w/ schema [" + resolvedUrl + "]");
			}
		}
		if (dbName != null) {
			resolvedUrl = resolvedUrl.replace("dbName", dbName);
			if (OlapLoggers.JDBC.isDebugEnabled()) {
				OlapLoggers.JDBC.debug("[JDBC] URL w/ DB [" + resolvedUrl + "]");
			}
		}
		// Applies to POSTGRES and to any URL naming the postgresql subprotocol. Checking for the
		// flag first keeps a repeated call from adding it twice. The separator is "?" when the
		// parsed URI's query is empty and "&" otherwise.
		if ((this == POSTGRES || resolvedUrl.contains("jdbc:postgresql")) && !resolvedUrl.contains("OpenSourceSubProtocolOverride")) {
			try {
				var uri = new URI(resolvedUrl);
				String query = uri.getQuery();
				if (CdStringUtils.isEmpty(query)) {
					resolvedUrl = resolvedUrl + "?";
				} else {
					resolvedUrl = resolvedUrl + "&";
				}
				resolvedUrl = resolvedUrl + "OpenSourceSubProtocolOverride=true";
				if (OlapLoggers.JDBC.isDebugEnabled()) {
					OlapLoggers.JDBC.debug("[JDBC] Postgres URL fixed for Amazon Redshift [" + resolvedUrl + "]");
				}
			} catch (URISyntaxException ex) {
				OlapLoggers.JDBC.debug("[JDBC] Postgres URL cannot fix for Amazon Redshift [" + resolvedUrl + "]", ex);
			}
		}
		if (OlapLoggers.JDBC.isDebugEnabled()) {
			OlapLoggers.JDBC.debug("[JDBC] URL completed [" + resolvedUrl + "]");
		}
		return resolvedUrl;
	}

	/**
	 * Each is* check is true for its own constant and otherwise matches a lower-cased substring of
	 * url, so a free-form URL is classified by its text; url must be non-null unless the constant
	 * check has already returned.
	 */
	public boolean isMySql(String url) {
		if (this == MYSQL) {
			return true;
		}
		return url.toLowerCase().contains("jdbc:mysql");
	}

	/**
	 * Purely URL based, since no constant describes this kind; isAccessJdk works the same way.
	 */
	public boolean isHyperSQL(String url) {
		return url.toLowerCase().contains("jdbc:hsqldb");
	}

	public boolean isAWSRedshift(String url) {
		if (this == AWS_REDSHIFT) {
			return true;
		}
		return url.toLowerCase().contains("jdbc:redshift");
	}

	public boolean isOracle(String url) {
		if (this == ORACLE) {
			return true;
		}
		return url.toLowerCase().contains("jdbc:oracle");
	}

	public boolean isSnowflake(String url) {
		if (this == SNOWFLAKE) {
			return true;
		}
		return url.toLowerCase().contains("jdbc:snowflake");
	}

	public boolean isAthena(String url) {
		if (this == ATHENA) {
			return true;
		}
		return url.toLowerCase().contains("jdbc:athena") || url.toLowerCase().contains("jdbc:awsathena");
	}

	public boolean isTrino(String url) {
		if (this == TRINO) {
			return true;
		}
		return url.toLowerCase().contains("jdbc:trino");
	}

	public boolean isSqlAnywhere(String url) {
		if (this == SQLANYWHERE) {
			return true;
		}
		return url.toLowerCase().contains("jdbc:sqlanywhere");
	}

	public boolean isSqlServer(String url) {
		if (this == SQLSERVER) {
			return true;
		}
		return url.toLowerCase().contains("jdbc:sqlserver");
	}

	public boolean isPostgres(String url) {
		if (this == POSTGRES) {
			return true;
		}
		return url.toLowerCase().contains("jdbc:postgresql");
	}

	public boolean isAccessJdk(String url) {
		// The pattern is lower-cased too, which makes the match case-insensitive.
		return url.toLowerCase().contains("jdbc:odbc:Driver={Microsoft Access Driver (*.mdb, *.accdb)}".toLowerCase());
	}

	/**
	 * Matches "sybase" anywhere in the URL, not only as a subprotocol; isDb2 likewise matches
	 * "db2" anywhere.
	 */
	public boolean isSybase(String url) {
		if (this == SYBASE_JTDS) {
			return true;
		}
		return url.toLowerCase().contains("sybase");
	}

	public boolean isDb2(String url) {
		if (this == DB2) {
			return true;
		}
		return url.toLowerCase().contains("db2");
	}

	/**
	 * Only the free-form kind probes the caller's URL, and only when it is non-empty. Other
	 * constants always use their discovery URL, so the result describes the driver in general
	 * rather than a configured connection. A missing driver or any SQLException is logged and
	 * yields an empty list.
	 */
	public List<DriverPropertyInfo> getJdbcProperties(@Nullable String url) {
		try {
			String fixedURL;
			if (this == SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL) {
				fixedURL = CdStringUtils.isNotEmpty(url) ? url : discoverUrl;
			} else {
				fixedURL = discoverUrl;
			}
			var driver = DriverManager.getDriver(fixedURL);
			var properties = driver.getPropertyInfo(fixedURL, new Properties());
			var fixed = fixProperties(fixedURL, properties);
			// Sorted by name ignoring case, so "PASSWORD" and "password" compare as equal.
			fixed.sort((o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.name, o2.name));
			return fixed;
		} catch (SQLException err) {
			OlapLoggers.BUILDER.error("[JDBC] could not retrieve the JDBC properties", err);
			return Collections.emptyList();
		}
	}

	/**
	 * Keeps each property whose name is not in the exclusion set; a null set keeps them all.
	 */
	private List<DriverPropertyInfo> fixProperties(String url, DriverPropertyInfo[] infos) {
		List<DriverPropertyInfo> fixed = new ArrayList<>();
		Set<String> excluded = excludedDriverProperties;

		// for a free-form URL, borrow the exclusions of the driver type whose URL prefix matches
		if (this == SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL) {
			for (OlapBuilderDriverType dt : values()) {
				if (dt != OlapBuilderDriverType.SERVER_AS_JDBCDRIVER_DBNAME_AS_JDBCURL) {
					// The prefix is the discovery URL up to the first "@" or "//": POSTGRES gives
					// "jdbc:postgresql:", ORACLE gives "jdbc:oracle:thin:", and SQLANYWHERE,
					// having neither, keeps its whole URL. The first constant in declaration order
					// whose prefix starts the URL wins. With no match, the free-form kind's own
					// null set applies and nothing is dropped.
					String[] parts = dt.discoverUrl.split("(@)|(//)");
					if (parts.length > 0) {
						if (url.startsWith(parts[0])) {
							excluded = dt.excludedDriverProperties;
							break;
						}
					}
				}
			}
		}
		for (DriverPropertyInfo info : infos) {
			if (excluded == null || !excluded.contains(info.name)) {
				fixed.add(info);
			}
		}
		return fixed;
	}
}
