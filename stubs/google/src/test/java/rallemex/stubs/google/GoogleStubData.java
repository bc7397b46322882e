// GoogleStubData: the rows that GoogleApiStub serves, read from a text data file given by the test.
// Format (UTF-8; lines starting with '#' are comments; fields are separated by tabs; an empty field is null):
//   bigquery <project>.<dataset>.<table>        a BigQuery table
//   spreadsheet <fileId> <file name>            a Drive spreadsheet, followed by its sheets:
//   sheet <sheet name>                          one sheet of the last spreadsheet
// Each of "bigquery" and "sheet" is followed by one line of columns, name:TYPE, then one line per row, up to an
// empty line (a row of nulls is a line of tabs only). BigQuery types: STRING INT64 FLOAT64 NUMERIC BOOL DATE DATETIME
// TIME TIMESTAMP GEOGRAPHY (TIMESTAMP values "yyyy-MM-dd HH:mm:ss[.ffffff]" in UTC). Sheet types: STRING NUMBER
// BOOLEAN DATE (yyyy-MM-dd).
package rallemex.stubs.google;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleStubData {
	/// "project.dataset.table" -> table
	final Map<String, Table> bigQueryTables = new LinkedHashMap<>();
	/// file id -> spreadsheet
	final Map<String, Spreadsheet> spreadsheets = new LinkedHashMap<>();

	static final class Table {
		final String name;
		final List<String> names = new ArrayList<>();
		final List<String> types = new ArrayList<>();
		final List<List<String>> rows = new ArrayList<>();

		Table(String name) {
			this.name = name;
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
				final String[] words = line.trim().split("\\s+", 3);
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
		return data;
	}
}
