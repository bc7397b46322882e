// GoogleStubData: the rows that GoogleApiStub serves, read from a text data file given by the test, and held in an
// in-memory H2 database that answers the SQL of the BigQuery jobs and the aggregates of the reports.
// Format (UTF-8; lines starting with '#' are comments; fields are separated by tabs; an empty field is null):
//   bigquery <project>.<dataset>.<table>        a BigQuery table
//   spreadsheet <fileId> <file name>            a Drive spreadsheet, followed by its sheets:
//   sheet <sheet name>                          one sheet of the last spreadsheet
//   csv <fileId> <file name>                    a CSV file of Drive (text/csv)
//   storage <bucket> <object name>              a CSV object of a Cloud Storage bucket
//   analytics <accountId> <profileId> <timeZone> <websiteUrl>   the hits of an Analytics (v3) view
//   ga4 <propertyId>                            the events of a Google Analytics 4 property
//   searchconsole <siteUrl>                     the search analytics rows of a Search Console site
// Each entry but "spreadsheet" is followed by one line of columns, name:TYPE, then one line per row, up to an empty
// line (a row of nulls is a line of tabs only). BigQuery types: STRING INT64 FLOAT64 NUMERIC BOOL DATE DATETIME TIME
// TIMESTAMP GEOGRAPHY (TIMESTAMP values "yyyy-MM-dd HH:mm:ss[.ffffff]" in UTC). Sheet and CSV types: STRING NUMBER
// BOOLEAN DATE (yyyy-MM-dd). Report types (analytics, ga4, searchconsole): STRING DATE (yyyy-MM-dd, the date the
// report's date range applies to) INTEGER FLOAT (metrics).
package rallemex.stubs.google;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GoogleStubData {
	/// "project.dataset.table" -> table
	final Map<String, Table> bigQueryTables = new LinkedHashMap<>();
	/// file id -> spreadsheet
	final Map<String, Spreadsheet> spreadsheets = new LinkedHashMap<>();
	/// file id -> CSV file (the table named by the file name)
	final Map<String, Table> csvFiles = new LinkedHashMap<>();
	/// bucket -> object name -> CSV object
	final Map<String, Map<String, Table>> buckets = new LinkedHashMap<>();
	/// profile id -> Analytics view
	final Map<String, Profile> profiles = new LinkedHashMap<>();
	/// "analytics <profileId>", "ga4 <propertyId>", "searchconsole <siteUrl>" -> report table (named so)
	final Map<String, Table> reports = new LinkedHashMap<>();
	private Connection database;

	static final class Table {
		final String name;
		final List<String> names = new ArrayList<>();
		final List<String> types = new ArrayList<>();
		final List<List<String>> rows = new ArrayList<>();

		Table(String name) {
			this.name = name;
		}

		/// the rows as CSV text, the column names in the first line
		String csv() {
			final StringBuilder csv = new StringBuilder(String.join(",", names)).append('\n');
			for (List<String> row : rows) {
				for (int c = 0; c < row.size(); c++) {
					final String value = row.get(c) == null ? "" : row.get(c);
					csv.append(c == 0 ? "" : ",").append(value.matches(".*[,\"\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value);
				}
				csv.append('\n');
			}
			return csv.toString();
		}
	}

	static final class Spreadsheet {
		final String id;
		final String name;
		final Map<String, Table> sheets = new LinkedHashMap<>();

		Spreadsheet(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	record Profile(String accountId, String id, String timeZone, String websiteUrl) {
	}

	static GoogleStubData read(Path file) throws IOException {
		final GoogleStubData data = new GoogleStubData();
		Spreadsheet spreadsheet = null;
		Table table = null;
		int lineNb = 0;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			lineNb++;
			if (line.startsWith("#")) {
				continue;
			}
			if (line.isBlank() && !line.contains("\t")) {
				table = null;
			} else if (table == null) {
				final String[] words = line.trim().split("\\s+", line.startsWith("analytics") ? 5 : 3);
				switch (words[0]) {
					case "bigquery" -> data.bigQueryTables.put(words[1], table = new Table(words[1]));
					case "spreadsheet" -> data.spreadsheets.put(words[1], spreadsheet = new Spreadsheet(words[1], words.length > 2 ? words[2] : words[1]));
					case "sheet" -> {
						if (spreadsheet == null) {
							throw new IOException(file + ":" + lineNb + ": sheet outside of a spreadsheet");
						}
						final String name = line.trim().substring("sheet".length()).trim();
						spreadsheet.sheets.put(name, table = new Table(name));
					}
					case "csv" -> data.csvFiles.put(words[1], table = new Table(words[2]));
					case "storage" -> data.buckets.computeIfAbsent(words[1], bucket -> new LinkedHashMap<>()).put(words[2], table = new Table(words[2]));
					case "analytics" -> {
						data.profiles.put(words[2], new Profile(words[1], words[2], words[3], words[4]));
						data.reports.put("analytics " + words[2], table = new Table("analytics " + words[2]));
					}
					case "ga4", "searchconsole" -> data.reports.put(words[0] + " " + words[1], table = new Table(words[0] + " " + words[1]));
					default -> throw new IOException(file + ":" + lineNb + ": unknown entry " + words[0]);
				}
			} else if (table.names.isEmpty()) {
				for (String column : line.split("\t")) {
					final int colon = column.lastIndexOf(':');
					table.names.add(column.substring(0, colon).trim());
					table.types.add(column.substring(colon + 1).trim());
				}
			} else {
				final List<String> values = new ArrayList<>(Arrays.asList(line.split("\t", -1)));
				if (values.size() != table.names.size()) {
					throw new IOException(file + ":" + lineNb + ": " + values.size() + " values for " + table.names.size() + " columns");
				}
				values.replaceAll(value -> value.isEmpty() ? null : value);
				table.rows.add(values);
			}
		}
		try {
			data.load();
		} catch (SQLException ex) {
			throw new IOException(file + ": " + ex.getMessage(), ex);
		}
		return data;
	}

	/// Loads the BigQuery tables (each in the schema of its dataset, and as a view named "project.dataset.table") and
	/// the report tables (named by their key) in a new in-memory database.
	private void load() throws SQLException {
		database = DriverManager.getConnection("jdbc:h2:mem:google-stub-" + UUID.randomUUID()
				+ ";MODE=MySQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
		try (Statement statement = database.createStatement()) {
			for (Table table : bigQueryTables.values()) {
				final String[] path = table.name.split("\\.");
				statement.execute("CREATE SCHEMA IF NOT EXISTS " + quote(path[1]));
				create(table, quote(path[1]) + "." + quote(path[2]));
				statement.execute("CREATE VIEW " + quote(table.name) + " AS SELECT * FROM " + quote(path[1]) + "." + quote(path[2]));
			}
			for (Table table : reports.values()) {
				create(table, quote(table.name));
			}
		}
	}

	private void create(Table table, String sqlName) throws SQLException {
		final List<String> columns = new ArrayList<>();
		for (int c = 0; c < table.names.size(); c++) {
			columns.add(quote(table.names.get(c)) + " " + sqlType(table.types.get(c)));
		}
		try (Statement statement = database.createStatement()) {
			statement.execute("CREATE TABLE " + sqlName + " (" + String.join(", ", columns) + ")");
		}
		try (PreparedStatement insert = database.prepareStatement("INSERT INTO " + sqlName + " VALUES ("
				+ String.join(", ", Collections.nCopies(columns.size(), "?")) + ")")) {
			for (List<String> row : table.rows) {
				for (int c = 0; c < row.size(); c++) {
					final String value = row.get(c);
					insert.setString(c + 1, value != null && table.types.get(c).equals("TIMESTAMP") ? value + "+00:00" : value);
				}
				insert.execute();
			}
		}
	}

	private static String sqlType(String type) {
		return switch (type) {
			case "INT64", "INTEGER" -> "BIGINT";
			case "FLOAT64", "FLOAT" -> "DOUBLE PRECISION";
			case "NUMERIC" -> "NUMERIC(38, 9)";
			case "BOOL" -> "BOOLEAN";
			case "DATE" -> "DATE";
			case "DATETIME" -> "TIMESTAMP";
			case "TIMESTAMP" -> "TIMESTAMP WITH TIME ZONE";
			case "TIME" -> "TIME";
			default -> "VARCHAR";
		};
	}

	static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/// The rows of a query, unqualified table names looked up in the default dataset (when given).
	synchronized Table query(String sql, String defaultDataset) throws SQLException {
		try (Statement statement = database.createStatement()) {
			// The SQL runs in H2 in MySQL mode, not in BigQuery's GoogleSQL dialect, so a query
			// using BigQuery-only functions or syntax fails here though BigQuery would accept it.
			statement.execute("SET SCHEMA_SEARCH_PATH " + (defaultDataset == null ? "" : quote(defaultDataset) + ", ") + "PUBLIC");
			try (ResultSet rows = statement.executeQuery(sql)) {
				return table(rows);
			}
		}
	}

	/// The rows of a report table grouped by the dimensions (column names), with the metrics (SQL aggregates) of each
	/// group, over the rows whose DATE column (when the table has one) is from start to end; ordered by the dimensions.
	synchronized Table report(Table table, List<String> dimensions, List<String> metrics, LocalDate start, LocalDate end) throws SQLException {
		final List<String> groups = new ArrayList<>();
		dimensions.forEach(dimension -> groups.add(quote(dimension)));
		final List<String> select = new ArrayList<>(groups);
		select.addAll(metrics);
		final int date = table.types.indexOf("DATE");
		final String sql = "SELECT " + String.join(", ", select) + " FROM " + quote(table.name)
				+ (date < 0 ? "" : " WHERE " + quote(table.names.get(date)) + " BETWEEN ? AND ?")
				+ (groups.isEmpty() ? " HAVING COUNT(*) > 0" : " GROUP BY " + String.join(", ", groups) + " ORDER BY " + String.join(", ", groups));
		try (PreparedStatement statement = database.prepareStatement(sql)) {
			if (date >= 0) {
				statement.setObject(1, start);
				statement.setObject(2, end);
			}
			try (ResultSet rows = statement.executeQuery()) {
				return table(rows);
			}
		}
	}

	/// The rows as a table of the data file's form: BigQuery types, values as written in the data file.
	private static Table table(ResultSet rows) throws SQLException {
		final ResultSetMetaData meta = rows.getMetaData();
		final Table table = new Table("result");
		for (int c = 1; c <= meta.getColumnCount(); c++) {
			table.names.add(meta.getColumnLabel(c));
			table.types.add(switch (meta.getColumnTypeName(c)) {
				case "BIGINT", "INTEGER", "SMALLINT", "TINYINT" -> "INT64";
				case "NUMERIC" -> meta.getScale(c) == 0 ? "INT64" : "NUMERIC";
				case "DOUBLE PRECISION", "REAL", "DECFLOAT" -> "FLOAT64";
				case "BOOLEAN" -> "BOOL";
				case "DATE" -> "DATE";
				case "TIMESTAMP" -> "DATETIME";
				case "TIMESTAMP WITH TIME ZONE" -> "TIMESTAMP";
				case "TIME" -> "TIME";
				default -> "STRING";
			});
		}
		while (rows.next()) {
			final List<String> values = new ArrayList<>();
			for (int c = 1; c <= meta.getColumnCount(); c++) {
				values.add(rows.getObject(c) == null ? null : switch (table.types.get(c - 1)) {
					case "TIMESTAMP" -> rows.getObject(c, OffsetDateTime.class).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime().toString();
					case "DATETIME" -> rows.getObject(c, LocalDateTime.class).toString();
					case "BOOL" -> String.valueOf(rows.getBoolean(c));
					case "INT64", "NUMERIC" -> rows.getBigDecimal(c).toPlainString();
					case "FLOAT64" -> String.valueOf(rows.getDouble(c));
					default -> rows.getString(c);
				});
			}
			table.rows.add(values);
		}
		return table;
	}

	void close() throws SQLException {
		database.close();
	}
}
