/*
 * Turns the variables of an SPSS data file into mapper objects, each describing one table to
 * build: its columns, its reference rows and the value one case contributes. builder sorts
 * variables three ways: names containing the separator are grouped by the text before it,
 * variables with more than one value label become single dimension mappers, and the rest become
 * measure mappers. A group of one becomes a single mapper, a larger group becomes an option mapper
 * when every member has exactly one label and a list-question mapper otherwise. dataTable wraps
 * dimension and measure lists into a fact-table mapper with one key column per dimension, then one
 * value column per measure. Reference rows are read through size and getRowForVariableRefData, and
 * case values through getValueForDataRow.
 */
package rallemex.dorvefen.builder.datasource.spss;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdPair;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.builder.datasource.spss.lib.SpssDataFileReader;
import rallemex.dorvefen.builder.datasource.spss.lib.SpssVariable;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static rallemex.common.utils.CdStringUtils.isEmpty;
import static rallemex.common.utils.CdStringUtils.isNotEmpty;
import static rallemex.dorvefen.builder.type.OlapBuilderInputType.DOUBLE;
import static rallemex.dorvefen.builder.type.OlapBuilderInputType.STRING;
import static java.util.Arrays.asList;
import static java.util.Comparator.comparingInt;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

/**
 * Base of the mappers. It holds only the table name and supplies defaults that subclasses
 * override: "Key" and "Description" column names, no intermediate level, no stats, no MDX output,
 * not a data array, and the table name as measure name.
 */
public abstract class OlapBuilderSpssMappers {
	private final String tableName;

	protected OlapBuilderSpssMappers(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Returns a pair of dimension mappers (sorted by rank) and measure mappers (in variable
	 * order). Example with separator "_": Q1_a and Q1_b form group "Q1" and go to buildMultiple,
	 * Q2 with three labels becomes a single mapper named "Q2", and AGE with no labels becomes a
	 * measure named "V:AGE".
	 */
	public static CdPair<List<OlapBuilderSpssMappers>, List<OlapBuilderSpssMappers>> builder(final SpssDataFileReader reader, final OlapBuilderSpssMappersOptions options) {
		final String variableSeparator = options.variableSeparator;
		final List<SpssVariable> variables = reader.getVariables();
		final List<OlapBuilderSpssMappers> ret = new ArrayList<>();
		final List<OlapBuilderSpssMappers> meas = new ArrayList<>();

		// A HashMap gives no fixed group order; the rank sort at the end restores file order for
		// ret.
		Map<String, List<SpssVariable>> variablesQuestions = new HashMap<>();
		// Names of tables created so far, used only to rename a group whose prefix equals one of
		// them.
		final Set<String> tableNames = new HashSet<>();

		variables.forEach(spssVariable -> {
			// An empty separator turns grouping off; a variable whose name contains the separator
			// is grouped whatever its labels.
			if (isNotEmpty(variableSeparator) && spssVariable.getVariableName().contains(variableSeparator)) {
				// The separator is quoted so String.split matches it literally, like the
				// contains() test above; only the first piece is used as the group key.
				final String[] split = spssVariable.getVariableName().split(Pattern.quote(variableSeparator));
				variablesQuestions.computeIfAbsent(split[0], s -> new ArrayList<>())
						.add(spssVariable);
			} else if (spssVariable.getValueLabels().size() > 1) {
				final OlapBuilderSpssSingleMappers map = new OlapBuilderSpssSingleMappers(spssVariable);
				ret.add(map);
				tableNames.add(map.getTableName());
			} else {
				// Its table name is the variable name with a "V:" prefix, and that prefixed name
				// is what enters tableNames.
				final OlapBuilderSpssValue map = new OlapBuilderSpssValue(spssVariable);
				meas.add(map);
				tableNames.add(map.getTableName());
			}
		});

		// Groups are handled only after every ungrouped variable, so the clash check sees all
		// single and measure table names; names of earlier groups are added as they are built.
		variablesQuestions.forEach((variableName, list) -> {
			// A lone member becomes a single mapper named by its full variable name, not by the
			// prefix, whatever its label count.
			if (list.size() == 1) {
				final OlapBuilderSpssSingleMappers map = new OlapBuilderSpssSingleMappers(list.get(0));
				ret.add(map);
				tableNames.add(map.getTableName());
			} else {
				// avoid clashing with an already existing table name
				if (tableNames.contains(variableName)) {
					// The rename uses the first member's file index, e.g. group "Q2" whose first
					// member has index 12 becomes "12::Q2".
					variableName = list.get(0)
							.getIndex() + "::" + variableName;
				}

				buildMultiple(options, ret, variableName, list);
				// Recorded so later groups are checked against this name too.
				tableNames.add(variableName);
			}
		});

		// Ranks are variable indexes (the first member's for groups), so a group sorts to where
		// its first variable stood; List.sort is stable for equal ranks.
		ret.sort(comparingInt(OlapBuilderSpssMappers::getRank));

		return new CdPair<>(ret, meas);
	}

	/**
	 * Adds one mapper for a group of at least two variables. If every member has exactly one value
	 * label, the group becomes an option mapper whose rows are the member variables; otherwise it
	 * becomes one list-question mapper that merges all members' label tables.
	 */
	private static void buildMultiple(final OlapBuilderSpssMappersOptions options, final List<OlapBuilderSpssMappers> mappers, final String variableName, final List<SpssVariable> list) {
		final List<ArrayList<CdPair<Double, String>>> refTable = list.stream()
				.map(OlapBuilderSpssMappers::asRefTable)
				.collect(toList());

		final boolean isOption = refTable.stream()
				.noneMatch(cdPairs -> cdPairs.size() != 1);

		if (isOption) {
			mappers.add(new OlapBuilderSpssOptions(variableName, list));
		} else {
			final boolean sameRef = false;

			if (sameRef) {
				list.forEach(spssVariable -> mappers.add(new OlapBuilderSpssRelabledMappers(spssVariable, options.questionGroupLabelSeparator)));
			} else {
				mappers.add(new OlapBuilderSpssListQuestions(variableName, list));
			}
		}
	}

	/**
	 * Prefers the variable label and falls back to the variable name when the label is empty;
	 * descriptions, dimension names and question/option texts are all based on it.
	 */
	protected static String getExistingVariableName(final SpssVariable variable) {
		String variableLabel = variable.getVariableLabel();
		return isNotEmpty(variableLabel) ? variableLabel : variable.getVariableName();
	}

	/**
	 * Sort key for builder's result.
	 */
	public abstract int getRank();

	public String getTableName() {
		return tableName;
	}

	public abstract String getDimensionName();

	/**
	 * Passed as the last flag of this mapper's key column in the fact table.
	 */
	protected boolean isDataArray() {
		return false;
	}

	@Nullable
	public abstract String getDescription();

	public abstract int size();

	/**
	 * Copies the value labels into (code, label) pairs sorted by ascending code, so row numbers do
	 * not depend on the map's iteration order. Example: {2.0="No", 1.0="Yes"} gives [(1.0, Yes),
	 * (2.0, No)].
	 */
	protected static ArrayList<CdPair<Double, String>> asRefTable(final SpssVariable variable) {
		final ArrayList<CdPair<Double, String>> table = new ArrayList<>();
		variable.getValueLabels().forEach((key, value) -> table.add(new CdPair<>(key, value)));
		table.sort(Comparator.comparingDouble(o -> o.fst));
		return table;
	}

	public abstract List<OlapBuilderDataColumn> getColumns();

	public int getIndex() {
		return 0;
	}

	@Nullable
	public abstract Comparable<?> getValueForDataRow(final SpssDataFileReader reader);

	/**
	 * Type of the fact-table column that holds this mapper's values.
	 */
	protected abstract OlapBuilderInputType getKeyType();

	/**
	 * Row rowNum, from 0 to size() - 1, of the reference table; the returned row picks its cell by
	 * the column's index.
	 */
	public abstract IOlapBuilderTableRow getRowForVariableRefData(int rowNum);

	/**
	 * The two lists are typically the two halves of builder's pair; size is the case count
	 * reported by size().
	 */
	public static OlapBuilderSpssMappers dataTable(final List<OlapBuilderSpssMappers> tables, final List<OlapBuilderSpssMappers> measureTables, final String tableName, final long size) {
		return new OlapBuilderSpssDataMappers(tableName, tables, measureTables, size);
	}

	/**
	 * Matches the label column name of the single mapper's columns.
	 */
	public String getNameColumnName() {
		return "Description";
	}

	@Nullable
	public String getIntermediateLevelColumnName() {
		return null;
	}

	public String getKeyColumnName() {
		return "Key";
	}

	public abstract String getVariableName();

	public boolean hasAssociatedStats() {
		return false;
	}

	/**
	 * Writes nothing by default; only list-question mappers add MDX.
	 */
	public void addToMdxScript(final StringBuilder script, final String hierName, final String dimensionName) {

	}

	/**
	 * Measure mappers override this to use their description.
	 */
	public String getMeasureName() {
		return getTableName();
	}

	/**
	 * Fact-table mapper. It has no reference data of its own, so the variable, key-type, row and
	 * value methods throw.
	 */
	private static class OlapBuilderSpssDataMappers extends OlapBuilderSpssMappers {
		private final List<OlapBuilderSpssMappers> keyTables;
		private final List<OlapBuilderSpssMappers> measureTables;
		private final int size;

		public OlapBuilderSpssDataMappers(final String tableName, final List<OlapBuilderSpssMappers> keyTables, final List<OlapBuilderSpssMappers> measureTables, final long size) {
			super(tableName);
			this.keyTables = keyTables;
			this.measureTables = measureTables;
			this.size = (int) size;
		}

		@Override
		@Nullable
		public String getDescription() {
			// Descriptions of the dimensions only, joined with commas.
			return keyTables.stream()
					.map(OlapBuilderSpssMappers::getDescription)
					.collect(joining(","));
		}

		@Override
		public String getDimensionName() {
			return getTableName();
		}

		@Override
		public String getVariableName() {
			throw new CdShouldNotBeHereProgrammingException();
		}

		@Override
		protected OlapBuilderInputType getKeyType() {
			throw new CdShouldNotBeHereProgrammingException();
		}

		@Override
		public int getRank() {
			// Rank -1; it is never among the lists that builder sorts.
			return -1;
		}

		@Override
		public int size() {
			return size;
		}

		@Override
		public String getKeyColumnName() {
			// The first column, i.e. the first dimension's table name, or the first measure's when
			// there are no dimensions; with neither, get(0) throws.
			return getColumns().get(0).getName();
		}

		@Override
		public List<OlapBuilderDataColumn> getColumns() {
			// Key columns in keyTables order come first, then value columns in measureTables
			// order; each is named after the source mapper's table name and typed by its
			// getKeyType.
			final List<OlapBuilderDataColumn> keys = keyTables.stream()
					.map(table -> new OlapBuilderDataColumn(table.getKeyType(), "Spss-Dim", table.getTableName(), true, table.isDataArray()))
					.collect(toList());
			final List<OlapBuilderDataColumn> values = measureTables.stream()
					.map(table -> new OlapBuilderDataColumn(table.getKeyType(), "Spss-Value", table.getTableName()))
					.collect(toList());

			return Stream.of(keys, values)
					.flatMap(Collection::stream)
					.collect(toList());
		}

		@Override
		@Nullable
		public Comparable<?> getValueForDataRow(final SpssDataFileReader reader) {
			throw new CdShouldNotBeHereProgrammingException();
		}

		@Override
		public IOlapBuilderTableRow getRowForVariableRefData(final int rowNum) {
			throw new CdShouldNotBeHereProgrammingException();
		}
	}

	/**
	 * Dimension for one labelled variable: reference rows are its (code, label) pairs, and a case
	 * contributes the raw numeric code.
	 */
	private static class OlapBuilderSpssSingleMappers extends OlapBuilderSpssMappers {
		private final SpssVariable variable;
		private final ArrayList<CdPair<Double, String>> table;

		public OlapBuilderSpssSingleMappers(final SpssVariable variable) {
			super(variable.getVariableName());
			this.variable = variable;
			this.table = asRefTable(this.variable);
		}

		@Override
		public String getVariableName() {
			return variable.getVariableName();
		}

		@Nullable
		@Override
		public String getDescription() {
			return getExistingVariableName(variable);
		}

		@Override
		public int getRank() {
			return variable.getIndex();
		}

		@Override
		public String getDimensionName() {
			return getExistingVariableName(variable);
		}

		@Override
		protected OlapBuilderInputType getKeyType() {
			return OlapBuilderInputType.DOUBLE;
		}

		@Override
		public List<OlapBuilderDataColumn> getColumns() {
			return asList(new OlapBuilderDataColumn(DOUBLE, "Spss-Double", "Key"),
					new OlapBuilderDataColumn(STRING, "Spss-String", "Description")
			);
		}

		@Override
		public int size() {
			return table.size();
		}

		@Override
		public IOlapBuilderTableRow getRowForVariableRefData(final int rowNum) {
			// Column index 0 yields the numeric code; any other index yields the label.
			return columnDef -> columnDef.getIndex() == 0 ? table.get(rowNum).fst : table.get(rowNum).snd;
		}

		@Override
		@Nullable
		public Comparable<?> getValueForDataRow(final SpssDataFileReader reader) {
			final int index = variable.getIndex();

			// A system-missing value is reported as null instead of a code.
			if (reader.isSystemMissing(index)) {
				return null;
			}

			return reader.getDoubleValue(index);
		}
	}

	/**
	 * Dimension for a group of variables whose labels differ. All members' label tables are
	 * flattened into one reference table keyed by "variableName::code", with question and answer
	 * columns.
	 */
	private static class OlapBuilderSpssListQuestions extends OlapBuilderSpssMappers {
		private final String variableName;
		private final String description;
		private final List<SpssVariable> variables;
		private final List<ArrayList<CdPair<Double, String>>> refTables;
		// row number -> (variable number, row in that variable's reference table)
		private final ArrayList<CdPair<Integer, Integer>> rowToVariable = new ArrayList<>();

		public OlapBuilderSpssListQuestions(final String variableName, final List<SpssVariable> variables) {
			super(variableName);
			this.variableName = variableName;

			// The question text is taken from the first member only.
			this.description = getQuestion(variables.get(0));

			this.variables = variables;
			this.refTables = variables.stream()
					.map(OlapBuilderSpssMappers::asRefTable)
					.collect(toList());

			// Flattens member tables in order. Example: members with 3 and 2 labels give five rows
			// (0,0), (0,1), (0,2), (1,0), (1,1), so row 3 is the first label of the second member.
			for (int variableNum = 0; variableNum < refTables.size(); variableNum++) {
				final ArrayList<CdPair<Double, String>> refTable = refTables.get(variableNum);

				for (int refTableNum = 0; refTableNum < refTable.size(); refTableNum++) {
					rowToVariable.add(new CdPair<>(variableNum, refTableNum));
				}
			}
		}

		@Nullable
		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public String getVariableName() {
			return variableName;
		}

		@Override
		public String getDimensionName() {
			return description;
		}

		@Override
		public String getIntermediateLevelColumnName() {
			return "Question";
		}

		@Override
		public String getNameColumnName() {
			return "Answer";
		}

		@Override
		public String getKeyColumnName() {
			return "Key";
		}

		@Override
		public int getRank() {
			return variables.get(0).getIndex();
		}

		@Override
		public int size() {
			return rowToVariable.size();
		}

		@Override
		protected OlapBuilderInputType getKeyType() {
			return OlapBuilderInputType.STRING;
		}

		@Override
		public List<OlapBuilderDataColumn> getColumns() {
			return asList(
					new OlapBuilderDataColumn(STRING, "Spss-Key", "Key"),
					new OlapBuilderDataColumn(STRING, "Spss-String", "Question"),
					new OlapBuilderDataColumn(STRING, "Spss-String", "Answer")
			);
		}

		@Override
		public boolean hasAssociatedStats() {
			return true;
		}

		/**
		 * Uses only the first member's labels, in code order, and emits one calculated Stats
		 * member per label. "]" is doubled so a label stays inside its bracketed MDX name, e.g.
		 * "A]B" becomes "[A]]B]".
		 */
		@Override
		public void addToMdxScript(final StringBuilder script, final String hierName, final String dimensionName) {
			final Map<Double, String> labels = variables.get(0)
					.getValueLabels();

			final List<CdPair<Double, String>> refTable = labels.keySet()
					.stream()
					.map(key -> new CdPair<>(key, labels.get(key)))
					.sorted(Comparator.comparingDouble(o -> o.fst))
					.collect(toList());

			script.append("\n\n");

			refTable.forEach(row -> script.append(" CREATE MEMBER ")
					.append("[Stats].[")
					.append(hierName)
					.append("].default.[")
					.append(row.snd.replace("]", "]]"))
					.append("] AS StatsCalcFun([Stats].[" + hierName + "].currentMember, [" + dimensionName + "].[" + hierName + "])\n")
			);
		}

		@Override
		public IOlapBuilderTableRow getRowForVariableRefData(final int rowNum) {
			final int variableNum = rowToVariable.get(rowNum).fst;
			final int refTableNum = rowToVariable.get(rowNum).snd;

			final SpssVariable variable = variables.get(variableNum);
			final CdPair<Double, String> refLine = refTables.get(variableNum).get(refTableNum);

			// Column 0 is the composite key, column 1 the option text, any other index the answer
			// label.
			return columnDef -> {
				if (columnDef.getIndex() == 0) {
					// Built the same way as getValueForDataRow's keys, so fact values match
					// reference keys; a code of 1 for Q1_a gives "Q1_a::1.0".
					return asKey(variable, refLine.fst);
				}

				if (columnDef.getIndex() == 1) {
					return getOption(variable);
				}

				return refLine.snd;
			};
		}

		/**
		 * Text before the first " - " in the label, or the whole label if it has none.
		 */
		private static String getOption(final SpssVariable variable) {
			return getExistingVariableName(variable)
					.split(" - ")[0];
		}

		/**
		 * For "Brand X - Which do you use?" this gives "Which do you use?"; with no " - " it is
		 * the whole label, and for "A - B - C" only "B".
		 */
		private static String getQuestion(final SpssVariable variable) {
			final String[] split = getExistingVariableName(variable)
					.split(" - ");

			return split.length > 1 ? split[1] : split[0];
		}

		@Override
		protected boolean isDataArray() {
			return true;
		}

		@Override
		@Nullable
		public Comparable<?> getValueForDataRow(final SpssDataFileReader reader) {
			// Only members that are not system-missing contribute keys; if all are missing the
			// result is an empty array rather than null.
			final List<SpssVariable> notEmpty = variables.stream()
					.filter(spssVariable -> !reader.isSystemMissing(spssVariable.getIndex()))
					.collect(toList());

			final List<String> asValues = notEmpty.stream()
					.map(spssVariable -> {
						final Double index = reader.getDoubleValue(spssVariable.getIndex());
						return asKey(spssVariable, index);
					})
					.collect(toList());

			return new CdComparableArray(asValues);
		}

		@NotNull
		private String asKey(final SpssVariable variable, final Double index) {
			return variable.getVariableName() + "::" + index;
		}
	}

	/**
	 * Dimension for a group whose members each carry one label. Each member variable is one
	 * reference row, keyed by its variable name and described by its option text.
	 */
	private static class OlapBuilderSpssOptions extends OlapBuilderSpssMappers {
		private final String description;
		private final List<SpssVariable> variables;

		public OlapBuilderSpssOptions(final String variableName, final List<SpssVariable> variables) {
			super(variableName);
			// Question text from the first member's label, split the same way as for list
			// questions.
			this.description = getQuestion(variables.get(0));
			this.variables = variables;
		}

		@Nullable
		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public int getRank() {
			return variables.get(0).getIndex();
		}

		@Override
		public String getDimensionName() {
			return description;
		}

		@Override
		public String getVariableName() {
			return getTableName();
		}

		@Override
		public int size() {
			// One reference row per member variable.
			return variables.size();
		}

		@Override
		protected OlapBuilderInputType getKeyType() {
			return OlapBuilderInputType.STRING;
		}

		@Override
		public List<OlapBuilderDataColumn> getColumns() {
			return asList(
					new OlapBuilderDataColumn(STRING, "Spss-Key", "Key"),
					new OlapBuilderDataColumn(STRING, "Spss-String", "Description")
			);
		}

		@Override
		public IOlapBuilderTableRow getRowForVariableRefData(final int rowNum) {
			final SpssVariable variable = variables.get(rowNum);
			// Column 0 is the member's variable name, which is also the key that
			// getValueForDataRow emits.
			return columnDef -> columnDef.getIndex() == 0 ? variable.getVariableName() : getOption(variable);
		}

		private static String getOption(final SpssVariable variable) {
			return getExistingVariableName(variable)
					.split(" - ")[0];
		}

		private static String getQuestion(final SpssVariable variable) {
			final String[] split = getExistingVariableName(variable)
					.split(" - ");

			return split.length > 1 ? split[1] : split[0];
		}

		@Override
		protected boolean isDataArray() {
			return true;
		}

		@Override
		@Nullable
		public Comparable<?> getValueForDataRow(final SpssDataFileReader reader) {
			// Any non-missing value marks the member as chosen; the value itself is not read.
			final List<SpssVariable> notEmpty = variables.stream()
					.filter(spssVariable -> !reader.isSystemMissing(spssVariable.getIndex()))
					.collect(toList());

			// Returns null when no member has a value, unlike list questions, which return an
			// empty array.
			if (notEmpty.isEmpty()) {
				return null;
			}

			final List<String> asValues = notEmpty.stream()
					.map(SpssVariable::getVariableName)
					.collect(toList());

			return new CdComparableArray(asValues);
		}
	}

	/**
	 * Measure for a variable with at most one label. It feeds a value column of the fact table
	 * only, so every reference-table method throws.
	 */
	private static class OlapBuilderSpssValue extends OlapBuilderSpssMappers {
		private final SpssVariable variable;

		public OlapBuilderSpssValue(final SpssVariable variable) {
			super("V:" + variable.getVariableName());
			this.variable = variable;
		}

		/**
		 * The measure is shown under the variable's label, or its name when there is no label.
		 */
		@Override
		public String getMeasureName() {
			return getDescription();
		}

		@Override
		public String getKeyColumnName() {
			// The value column is named after the "V:"-prefixed table name, the same name the fact
			// table gives this column.
			return getTableName();
		}

		@Override
		public String getDescription() {
			return getExistingVariableName(variable);
		}

		@Override
		public int getRank() {
			return variable.getIndex();
		}

		@Override
		public String getDimensionName() {
			throw new CdShouldNotBeHereProgrammingException();
		}

		@Override
		public String getVariableName() {
			return variable.getVariableName();
		}

		@Override
		protected OlapBuilderInputType getKeyType() {
			return OlapBuilderInputType.DOUBLE;
		}

		@Override
		public List<OlapBuilderDataColumn> getColumns() {
			throw new CdShouldNotBeHereProgrammingException();
		}

		@Override
		public int size() {
			throw new CdShouldNotBeHereProgrammingException();
		}

		@Override
		public IOlapBuilderTableRow getRowForVariableRefData(final int rowNum) {
			throw new CdShouldNotBeHereProgrammingException();
		}

		@Override
		@Nullable
		public Comparable<?> getValueForDataRow(final SpssDataFileReader reader) {
			final int index = variable.getIndex();

			// Same rule as single mappers: system-missing becomes null, otherwise the raw double.
			if (reader.isSystemMissing(index)) {
				return null;
			}

			return reader.getDoubleValue(index);
		}
	}

	/**
	 * Single mapper whose description is cut at the group-label separator.
	 */
	private static class OlapBuilderSpssRelabledMappers extends OlapBuilderSpssSingleMappers {
		private final String questionGroupLabelSeparator;

		public OlapBuilderSpssRelabledMappers(final SpssVariable variable, final String questionGroupLabelSeparator) {
			super(variable);
			this.questionGroupLabelSeparator = questionGroupLabelSeparator;
		}

		@Nullable
		@Override
		public String getDescription() {
			final String desc = super.getDescription();

			// An empty separator leaves the description unchanged.
			if (isEmpty(questionGroupLabelSeparator)) {
				return desc;
			}

			// The separator is treated as a regular expression by split; with "/" a description
			// "Q1/part" becomes "Q1".
			return desc.split(questionGroupLabelSeparator)[0];
		}
	}

	/**
	 * Dimension shared by several variables that use one label set. The table name is the
	 * question, the reference rows come from the first variable's labels, and a case contributes
	 * an array of every member's raw value.
	 */
	private static class OlapBuilderSpssReferenceMappers extends OlapBuilderSpssMappers {
		private final List<CdPair<Double, String>> table;
		private final String variableName;
		private final List<SpssVariable> variables;

		public OlapBuilderSpssReferenceMappers(final String variableName, final String question, final List<SpssVariable> variables) {
			super(question);
			this.variableName = variableName;
			this.variables = variables;

			final Map<Double, String> labels = variables.get(0)
					.getValueLabels();

			this.table = labels.keySet()
					.stream()
					.map(key -> new CdPair<>(key, labels.get(key)))
					.collect(toList());

			// Sorted by code so row numbers follow ascending codes.
			this.table.sort(Comparator.comparingDouble(o -> o.fst));
		}

		@Override
		public int getRank() {
			return -1;
		}

		@Override
		public String getDimensionName() {
			return getTableName();
		}

		@Override
		public String getVariableName() {
			return variableName;
		}

		@Nullable
		@Override
		public String getDescription() {
			return getTableName();
		}

		@Override
		public int size() {
			return table.size();
		}

		@Override
		public List<OlapBuilderDataColumn> getColumns() {
			return asList(
					new OlapBuilderDataColumn(DOUBLE, "Spss-RefKey", "Key"),
					new OlapBuilderDataColumn(STRING, "Spss-RefString", "Description")
			);
		}

		@Override
		protected OlapBuilderInputType getKeyType() {
			return OlapBuilderInputType.DOUBLE;
		}

		@Override
		protected boolean isDataArray() {
			return true;
		}

		@Override
		@Nullable
		public Comparable<?> getValueForDataRow(final SpssDataFileReader reader) {
			// Reads every member's value, with no system-missing filter, keeping member order.
			final List<Double> asValues = variables.stream()
					.map(spssVariable -> reader.getDoubleValue(spssVariable.getIndex()))
					.collect(toList());

			return new CdComparableArray(asValues);
		}

		@Override
		public IOlapBuilderTableRow getRowForVariableRefData(final int rowNum) {
			// Column 0 yields the code, any other index yields the label.
			final CdPair<Double, String> row = table.get(rowNum);
			return columnDef -> {
				if (columnDef.getIndex() == 0) {
					return row.fst;
				}

				return row.snd;
			};
		}
	}
}
