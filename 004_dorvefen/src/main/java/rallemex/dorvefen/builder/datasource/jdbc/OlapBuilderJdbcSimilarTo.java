package rallemex.dorvefen.builder.datasource.jdbc;

/**
 * The SQL dialect a JDBC data source is declared similar to, when it cannot be detected from the
 * JDBC URL.
 */
public enum OlapBuilderJdbcSimilarTo
{
	/**
	 * Moving a constant changes its ordinal(); renaming one changes name() and what valueOf()
	 * accepts.
	 */
	ACCESS_JDK,
	AWS_REDSHIFT,
	ATHENA,
	DB2,
	HIVE,
	HYPER_SQL,
	KYLIN,
	MYSQL,
	ORACLE,
	PLAIN_SQL,
	POSTGRES,
	SAP_SQL_ANYWHERE,
	SIMBA_BIGQUERY,
	SNOWFLAKE,
	SQL_SERVER,
	SYBASE,
	TRINO,
}
