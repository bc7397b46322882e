/*
 * Carries table row numbers grouped by fact page, as a scalar that converts to an ITidyTable by
 * wrapping the page map in a TidyTable. Its text, XMLA, GVI and extended tidy forms all come from
 * toString, which renders the rows of a single-page map. JSON output is a fixed placeholder.
 * Aggregation merges the page maps of two entities into a new entity and leaves both inputs
 * unchanged, so asConstant can return this.
 */
package rallemex.dorvefen.olap.entity.scalar;

import com.google.visualization.datasource.datatable.TableCell;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.exception.programming.CdNotImplementedProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.tidy.TidyTable;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.dorvefen.pub.olap.ITidyTable;

import gnu.trove.TIntArrayList;

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapTableRowNumbersEntity extends OlapAbstractScalarEntity<OlapTableRowNumbersEntity>
{
/*=================================================================	Static Stuff	=================================================================*/
	public static final String FRIENDLY_NAME = "TableRowNumbers";

	public static int operatorIndex = OlapScalarOperators.createIndex(OlapTableRowNumbersEntity.class);

/*=================================================================	Class Implementation	=================================================================*/
	private final Map<N_FactPage, TIntArrayList> tidyTablePages;

	public OlapTableRowNumbersEntity(@NotNull Map<N_FactPage, TIntArrayList> tidyTablePages)
	{
		this.tidyTablePages = tidyTablePages;
	}

	@Override
	public @NotNull CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options)
	{
		// Reported as a wide string, matching the brace-list text that toString produces.
		return CdXmlaSchemaType.DBTYPE_WSTR;
	}

	@Override
	public @NotNull String asXmlaString()
	{
		// Throws as toString does unless the map holds exactly one page.
		return toString();
	}

	@Override
	public @NotNull String asString()
	{
		return toString();
	}

	@Override
	public @NotNull Object asValue()
	{
		return tidyTablePages;
	}

	@Override
	public @NotNull Class getUnderlyingJavaNativeValueType()
	{
		return OlapTableRowNumbersEntity.class;
	}

	@Override
	public int getOperatorIndex()
	{
		return operatorIndex;
	}

	@Override
	public String getFriendlyTypeName()
	{
		return FRIENDLY_NAME;
	}

	@Override
	public @NotNull OlapScalarEntity asConstant()
	{
		return this;
	}

	@Override
	public boolean isFormattingNumeric()
	{
		return super.isFormattingNumeric();
	}

	@Override
	protected boolean doIsConvertibleToJavaType(@NotNull Class target)
	{
		// Accepts only exactly ITidyTable, not a supertype or subtype of it.
		return ITidyTable.class.equals(target);
	}

	@Override
	public @Nullable Object doAsJavaNativeValue(@NotNull Class<?> expectedClass)
	{
		// Builds a new TidyTable on every call.
		if(ITidyTable.class.equals(expectedClass))
			return new TidyTable(tidyTablePages);
		return null;
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;
		return false;
	}

	@Override
	public int hashCode()
	{
		// Derived from the page map, so it changes whenever that map's contents change.
		return tidyTablePages.hashCode();
	}

/*---------------------------------------------------------------------------------	*/
	@Override
	public @NotNull Object toTidyTableValue()
	{
		// Always throws; toTidyTableValueEx gives the string form instead.
		throw new CdNotImplementedProgrammingException();
	}

	@Override
	public @Nullable Object toTidyTableValueEx()
	{
		return toString();
	}

	@Override
	public @NotNull OlapScalarEntityTidyType toTidyTableValueType()
	{
		return OlapScalarEntityTidyType.CHARACTER;
	}

	@Override
	public @NotNull String toString()
	{
		// Example: one page with rows 3 and 7 renders {3,7}, and one page with an empty list
		// renders {}. An empty map, or one with several pages, throws.
		if(tidyTablePages.size() == 1)
		{
			TIntArrayList rowNumbers = tidyTablePages.values().stream().findFirst().get();

			StringBuilder b = new StringBuilder("{");
			for(int i = 0; i<rowNumbers.size(); i++)
			{
				b.append(i != 0 ? "," : "").append(rowNumbers.getQuick(i));
			}
			b.append("}");
			return b.toString();
		}
		throw new CdShouldNotBeHereProgrammingException();
	}

	@Override
	@Contract("_, _, _ -> fail")
	public @Nullable String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern)
	{
		throw new CdShouldNotBeHereProgrammingException();
	}

	@Override
	@Contract("_, _, _ -> fail")
	public @Nullable String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format)
	{
		throw new CdShouldNotBeHereProgrammingException();
	}

	@Override
	public boolean hasSpecialFormatter()
	{
		return false;
	}

	@Override
	@Contract("_, _ -> fail")
	public @NotNull String specialFormat(Locale locale, @NotNull String formatString)
	{
		throw new CdNotImplementedProgrammingException();
	}

	@Override
	public @Nullable TableCell gviTableCell()
	{
		// Builds a TEXT cell from the toString form, so this also throws unless the map holds
		// exactly one page.
		return new TableCell(toString());
	}

	@Override
	public @Nullable ValueType gviValueType()
	{
		return ValueType.TEXT;
	}

	@Override
	public @NotNull JsonWriter write(@NotNull JsonWriter writer)
	{
		// Writes the literal text [...] instead of the row numbers.
		return writer.writeString("[...]");
	}

	@Override
	public @NotNull OlapTableRowNumbersEntity aggregate(@NotNull OlapMember[] members, @NotNull OlapMember measure, @NotNull OlapScalarEntity entity, @NotNull OlapAggregationType aggregationType)
	{
		// An MDX null argument leaves this entity unchanged.
		if(entity.isMdxNull())
			return this;
		if(entity instanceof OlapTableRowNumbersEntity tidyTable)
		{
			// Merges the page maps of both entities into an unmodifiable map. Row lists of a page
			// present in both are concatenated into a new list.
			Map<N_FactPage, TIntArrayList> newMap =
				Stream.concat(tidyTable.tidyTablePages.entrySet().stream(), tidyTablePages.entrySet().stream())
				.collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> {
					// Example: the argument holding page P with rows 1,2 and this holding P with
					// row 5 gives P with rows 1,2,5, because the argument's entries stream first.
					// A page present in only one map keeps that entity's list object, which is
					// shared rather than copied.
					TIntArrayList merged = new TIntArrayList(a.toNativeArray());
					merged.add(b.toNativeArray());
					return merged;
				}));

			return new OlapTableRowNumbersEntity(newMap);
		}
		// Any other entity type raises a runtime internal error.
		throw new RuntimeException("internal error: inconsistent aggregation for NUMERIC entity [" + aggregationType + "]");
	}
}
