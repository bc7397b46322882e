package rallemex.dorvefen.server.request.processor.xmla;

import rallemex.dorvefen.cluster.shared.backup.S_RestoreMode;
import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.execute.XmlaApplyPermissionsStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaDeleteSchemaBackupStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaFullLoadSchemaStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaListSchemaBackupStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaListSchemaExStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaListSchemaPartitionStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaListSchemaStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaLoadMeasureGroupStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaLoadPartitionsStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaLoadSchemaFromXmlStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaLoadSchemaStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaLoadTablePartitionsParams;
import rallemex.xmla.model.message.execute.XmlaPerformGcStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaRefreshCubeStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaReloadSchemaStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaRestoreSchemaStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaSchemaManagementStatementCommandQuery.OfflineMode;
import rallemex.xmla.model.message.execute.XmlaUnloadPartitionsStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaUnloadSchemaStatementCommandQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The management statements of an XMLA Execute (LIST SCHEMA, UNLOAD SCHEMA [Sales], ...): the
 * command words, then the arguments in the order of the parameters of the query, optionally
 * followed by WAIT and CANCEL seconds (see the README for the forms). An argument is a [name]
 * (]] for ]), a 'text' or a word; a list of them is given within ( ).
 */
final class DorveFenXmlaManagementStatements {

	// longer commands first: LIST SCHEMA EX before LIST SCHEMA
	private static final String[] COMMANDS = {
			"LIST SCHEMA EX", "LIST SCHEMA PARTITION", "LIST SCHEMA BACKUP", "LIST SCHEMA", "DELETE SCHEMA BACKUP",
			"LOAD SCHEMA FROM XML", "LOAD SCHEMA", "FULL LOAD SCHEMA", "RELOAD SCHEMA", "UNLOAD SCHEMA", "RESTORE SCHEMA",
			"LOAD MEASURE GROUP", "LOAD PARTITIONS", "UNLOAD PARTITIONS", "APPLY PERMISSIONS", "PERFORM GC", "REFRESH CUBE"
	};

	private final String statement;
	private final List<Token> args;
	/**
	 * Index of the next argument to read; the helpers only ever move it forward.
	 */
	private int pos;

	private DorveFenXmlaManagementStatements(String statement, List<Token> args) {
		this.statement = statement;
		this.args = args;
	}

	/**
	 * The query of a management statement, null when the statement is not one (e.g. MDX).
	 */
	@Nullable
	static XmlaQuery createQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties, String statement) {
		// The statement is tokenized once. Commands are matched as whole unbracketed words,
		// ignoring case, in the order of COMMANDS.
		final List<Token> tokens = tokens(statement);
		for (String command : COMMANDS) {
			final String[] words = command.split(" ");
			// The first match is taken, so a command that is a prefix of another (LOAD SCHEMA)
			// must stay after the longer one (LOAD SCHEMA FROM XML).
			if (startsWith(tokens, words)) {
				// Copied because option removes WAIT and CANCEL from the list, and subList alone
				// is only a view of the tokens.
				final List<Token> args = new ArrayList<>(tokens.subList(words.length, tokens.size()));
				return new DorveFenXmlaManagementStatements(statement, args).create(command, clientUUID, sessionId, properties);
			}
		}
		// Any other statement, MDX included, is left to the caller.
		return null;
	}

	private XmlaQuery create(String command, String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties) {
		// CANCEL is taken from the end first, then WAIT, so WAIT must come before CANCEL. "UNLOAD
		// SCHEMA [Sales] WAIT 10 CANCEL 60" gives waitS 10 and cancelS 60. Written the other way
		// round, CANCEL stays behind as an argument and fails as unexpected.
		final int cancelS = option("CANCEL");
		final int waitS = option("WAIT");
		// Java evaluates constructor arguments left to right, so the next and optional calls in
		// one constructor call consume the arguments in that order.
		final XmlaQuery query = switch (command) {
			case "LIST SCHEMA" -> new XmlaListSchemaStatementCommandQuery(clientUUID, sessionId, properties, statement, optional(), waitS, cancelS);
			// Takes no argument; anything after it fails as unexpected.
			case "LIST SCHEMA EX" -> new XmlaListSchemaExStatementCommandQuery(clientUUID, sessionId, properties, statement, null, waitS, cancelS);
			case "LIST SCHEMA PARTITION" -> new XmlaListSchemaPartitionStatementCommandQuery(clientUUID, sessionId, properties, statement, next("schema"), waitS, cancelS);
			case "LIST SCHEMA BACKUP" -> new XmlaListSchemaBackupStatementCommandQuery(clientUUID, sessionId, properties, statement, optional(), waitS, cancelS);
			case "DELETE SCHEMA BACKUP" -> new XmlaDeleteSchemaBackupStatementCommandQuery(clientUUID, sessionId, properties, statement, next("schema"), waitS, cancelS, next("timestamp"));
			case "LOAD SCHEMA FROM XML" -> new XmlaLoadSchemaFromXmlStatementCommandQuery(clientUUID, sessionId, properties, statement, next("schema definition file"), waitS, cancelS);
			case "LOAD SCHEMA" -> new XmlaLoadSchemaStatementCommandQuery(clientUUID, sessionId, properties, statement, next("schema"), waitS, cancelS, optionalBoolean());
			case "FULL LOAD SCHEMA" -> {
				final String schema = next("schema");
				final boolean forceBackupOn = optionalBoolean();
				final String mode = optional();
				// The mode word is matched to the OfflineMode constant ignoring case. An unknown
				// word makes valueOf throw IllegalArgumentException.
				yield new XmlaFullLoadSchemaStatementCommandQuery(clientUUID, sessionId, properties, statement, schema, waitS, cancelS, forceBackupOn,
						mode != null ? OfflineMode.valueOf(mode.toUpperCase(Locale.ROOT)) : null, optional());
			}
			case "RELOAD SCHEMA" -> new XmlaReloadSchemaStatementCommandQuery(clientUUID, sessionId, properties, statement, next("schema"), waitS, cancelS);
			case "UNLOAD SCHEMA" -> new XmlaUnloadSchemaStatementCommandQuery(clientUUID, sessionId, properties, statement, next("schema"), waitS, cancelS);
			case "RESTORE SCHEMA" -> {
				final String schema = next("schema");
				final String timestamp = next("timestamp");
				final String mode = optional();
				yield new XmlaRestoreSchemaStatementCommandQuery(clientUUID, sessionId, properties, statement, schema, waitS, cancelS, timestamp,
						mode != null ? S_RestoreMode.valueOf(mode.toUpperCase(Locale.ROOT)) : null);
			}
			case "LOAD MEASURE GROUP" -> new XmlaLoadMeasureGroupStatementCommandQuery(clientUUID, sessionId, properties, statement, next("schema"), waitS, cancelS,
					next("cube"), next("measure group"));
			case "LOAD PARTITIONS" -> {
				final String schema = next("schema");
				final String dataSource = next("data source");
				final List<XmlaLoadTablePartitionsParams> tables = new ArrayList<>();
				// At least one table is read. More tables follow until the arguments end or an
				// unbracketed true or false is met, which is then the trailing boolean. For
				// example, [Sales] [ds] [t1] ([p1]) [t2] RANGE ([a], [b]) true gives two tables
				// and true. A table named [true] stays a table because bracketed tokens are never
				// booleans.
				do {
					final String table = next("table");
					final boolean range = word("RANGE");
					tables.add(new XmlaLoadTablePartitionsParams(table, range, list()));
				} while (pos < args.size() && !args.get(pos).isBoolean());
				yield new XmlaLoadPartitionsStatementCommandQuery(clientUUID, sessionId, properties, statement, schema, waitS, cancelS, dataSource, tables, optionalBoolean());
			}
			case "UNLOAD PARTITIONS" -> {
				final String schema = next("schema");
				final String dataSource = next("data source");
				final String table = next("table");
				final boolean range = word("RANGE");
				yield new XmlaUnloadPartitionsStatementCommandQuery(clientUUID, sessionId, properties, statement, schema, waitS, cancelS, dataSource, table, range, list());
			}
			case "APPLY PERMISSIONS" -> new XmlaApplyPermissionsStatementCommandQuery(clientUUID, sessionId, properties, statement, null, waitS, cancelS);
			case "PERFORM GC" -> new XmlaPerformGcStatementCommandQuery(clientUUID, sessionId, properties, statement, null, waitS, cancelS);
			// REFRESH CUBE [cube]
			default -> {
				// Accepts one optional argument so that REFRESH CUBE [cube] passes the check on
				// leftover arguments.
				optional();
				yield new XmlaRefreshCubeStatementCommandQuery(clientUUID, sessionId, properties, statement, null, waitS, cancelS);
			}
		};
		// Every argument must be consumed; leftovers are an error rather than ignored.
		if (pos < args.size()) {
			throw error("unexpected [" + args.get(pos).text + "]");
		}
		return query;
	}

	/**
	 * WAIT n or CANCEL n (seconds) at the end of the arguments, taken out of them; -1 without it.
	 */
	private int option(String name) {
		// Only the last two arguments are checked, so an option must end the statement.
		final int ii = args.size() - 2;
		if (ii < 0 || !args.get(ii).isWord(name)) {
			return -1;
		}
		final String seconds = args.get(ii + 1).text;
		// Removed so the other option and the argument parsing no longer see them.
		args.subList(ii, ii + 2).clear();
		try {
			// Any int is accepted, including negative values; -1 also stands for a missing option.
			return Integer.parseInt(seconds);
		} catch (NumberFormatException ex) {
			throw error(name + " : expected seconds, got [" + seconds + "]");
		}
	}

	private String next(String what) {
		final String value = optional();
		if (value == null) {
			throw error("missing " + what);
		}
		return value;
	}

	@Nullable
	private String optional() {
		// Unbracketed ( and ) are never values, so an optional argument stops at a list. A
		// bracketed [(] is a value.
		if (pos < args.size() && !args.get(pos).isWord("(") && !args.get(pos).isWord(")")) {
			return args.get(pos++).text;
		}
		return null;
	}

	private boolean optionalBoolean() {
		if (pos < args.size() && args.get(pos).isBoolean()) {
			// Only an unbracketed true or false, in any case. Anything else leaves pos unchanged
			// and gives false.
			return Boolean.parseBoolean(args.get(pos++).text);
		}
		return false;
	}

	private boolean word(String word) {
		if (pos < args.size() && args.get(pos).isWord(word)) {
			pos++;
			return true;
		}
		return false;
	}

	/**
	 * ( a, b, ... )
	 */
	private List<String> list() {
		if (!word("(")) {
			throw error("expected (");
		}
		final List<String> values = new ArrayList<>();
		// An empty () gives an empty list. If the arguments end, or a ( comes before the closing
		// ), next fails with "missing )".
		while (!word(")")) {
			values.add(next(")"));
		}
		return values;
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("XMLA statement [" + statement + "] : " + message);
	}

	private static boolean startsWith(List<Token> tokens, String[] words) {
		if (tokens.size() < words.length) {
			return false;
		}
		for (int ii = 0; ii < words.length; ii++) {
			if (!tokens.get(ii).isWord(words[ii])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Words, ( and ), [names] and 'texts'; spaces and commas separate them.
	 */
	private static List<Token> tokens(String statement) {
		final List<Token> tokens = new ArrayList<>();
		int ii = 0;
		while (ii < statement.length()) {
			final char c = statement.charAt(ii);
			if (Character.isWhitespace(c) || c == ',') {
				ii++;
			} else if (c == '(' || c == ')') {
				// ( and ) are single-character word tokens.
				tokens.add(new Token(String.valueOf(c), true));
				ii++;
			} else if (c == '[' || c == '\'') {
				// A ' closes a 'text' and a ] closes a [name].
				final char close = c == '[' ? ']' : c;
				final StringBuilder text = new StringBuilder();
				ii++;
				while (true) {
					if (ii >= statement.length()) {
						// An unclosed [name] or 'text' fails the whole statement.
						throw new IllegalArgumentException("XMLA statement [" + statement + "] : missing " + close);
					}
					final char cc = statement.charAt(ii++);
					if (cc == close) {
						// ]] within [ ] (and '' within ' ') stands for the character
						if (ii < statement.length() && statement.charAt(ii) == close) {
							text.append(close);
							ii++;
							continue;
						}
						break;
					}
					text.append(cc);
				}
				// Bracketed and quoted tokens are never words, so [LIST] or 'true' are always
				// values and never commands, options or booleans.
				tokens.add(new Token(text.toString(), false));
			} else {
				final int start = ii;
				// A word runs until whitespace, a comma, a parenthesis or [. A ' or ] does not end
				// it, so x'y is one word.
				while (ii < statement.length() && !Character.isWhitespace(statement.charAt(ii)) && ",()[".indexOf(statement.charAt(ii)) < 0) {
					ii++;
				}
				tokens.add(new Token(statement.substring(start, ii), true));
			}
		}
		return tokens;
	}

	private record Token(String text, boolean word) {
		boolean isWord(String value) {
			// Ignores case, and is false for bracketed or quoted tokens.
			return word && text.equalsIgnoreCase(value);
		}

		boolean isBoolean() {
			return isWord("true") || isWord("false");
		}
	}
}
