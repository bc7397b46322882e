/*
 * Declares the contract that OLAP scalar values meet: XMLA type and text, conversion to Java
 * values, formatting, GVI table cells, JSON writing, tidy-table export and lat-long values.
 * Aggregation works in two steps: asInitialValueFor yields the accumulator, and aggregate folds
 * each further entity into it. The self type T lets aggregate return the implementing type.
 * Default methods supply the behaviour most scalars share.
 */
package rallemex.dorvefen.olap.entity.scalar;

import com.google.visualization.datasource.datatable.TableCell;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.dorvefen.pub.olap.IOlapScalar;

import java.io.Serializable;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OlapScalarEntity<T extends OlapScalarEntity<T>> extends IOlapScalar, OlapEntity, Serializable
{
/*=================================================================	Scalar Stuff	=================================================================*/
	@NotNull CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options);
	@NotNull String asXmlaString();
	@Override @NotNull String asString();
	@NotNull Object asValue();
	
	@Override @NotNull Class getUnderlyingJavaNativeValueType();
	@Override boolean isConvertibleToJavaNativeValueType(Class target);
	
	@Override @Nullable Object asJavaNativeValue(@NotNull Class<?> expectedClass);
	@NotNull OlapScalarEntity asInitialValueFor(@NotNull OlapMember[] members, @NotNull OlapMember measure, @NotNull OlapAggregationType aggregationType);
	/**
	 * The returned entity is the new accumulator. It may be this, the argument or a new entity, so
	 * the caller must continue with the result.
	 */
	@NotNull T aggregate(@NotNull OlapMember[] members, @NotNull OlapMember measure, @NotNull OlapScalarEntity entity, @NotNull OlapAggregationType aggregationType);
	
	int getOperatorIndex();

	/**
	 * The MDX empty value.
	 */
	default boolean isEmpty()
	{
		return isMdxNull();
	}
	OlapScalarEntity asEntityForOperator();
	boolean isStringForOperator();

	@NotNull OlapScalarEntity asNonAggregating(boolean constant);
	@Override @NotNull OlapScalarEntity asConstant();
	
/*-----------------------------------------------------------------		*/
	default boolean isFormattingNumeric()
	{
		return false;
	}
	
	@Nullable String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern);
	@Nullable String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format);

/*---------------------------------------------------------------------------------	*/
	@Nullable("if can not create a cell") TableCell gviTableCell(); 
	@Nullable ValueType gviValueType();

/*---------------------------------------------------------------------------------	*/
	@NotNull JsonWriter write(@NotNull JsonWriter writer);

/*-----------------------------------------------------------------		*/
	@Nullable Object toTidyTableValue();
	/**
	 * Defaults to toTidyTableValue. The numeric entity overrides it to keep NaN and infinities,
	 * which its plain form turns into null.
	 */
	default @Nullable Object toTidyTableValueEx()
	{
		return toTidyTableValue();
	}
	
	@NotNull OlapScalarEntityTidyType toTidyTableValueType();
	@Nullable OlapScalarEntityTidyType toTidyTableValueSubType();

/*-----------------------------------------------------------------		*/
	@Nullable Number toLatLongValue();
	@NotNull OlapScalarEntity multiplyByZero();
	boolean isZero();
	
/*-----------------------------------------------------------------		*/
	default boolean hasSpecialFormatter()
	{
		return false;
	}
	
	default @NotNull String specialFormat(Locale locale, @NotNull String formatString)
	{
		throw new CdShouldNotBeHereProgrammingException();
	}
}
