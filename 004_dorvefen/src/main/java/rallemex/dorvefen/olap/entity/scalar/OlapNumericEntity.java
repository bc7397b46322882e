/*
 * Holds one OLAP numeric value as a double tagged with an XMLA kind, either the 64-bit integer
 * kind or the double kind, and implements the scalar contract for it: XMLA typing and text, Java
 * conversion, MIN/MAX/SUM aggregation, formatting, GVI, JSON and tidy-table output. The constant
 * flag decides ownership. Arithmetic and SUM aggregation on a constant return a fresh non-constant
 * entity, while on a non-constant one they overwrite kind and value and return this. The shared
 * ZERO/ONE instances are constants, so this path never changes them. The integer kind survives
 * arithmetic only when both operands have it.
 */
package rallemex.dorvefen.olap.entity.scalar;

import com.google.visualization.datasource.datatable.TableCell;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.common.formatter.ExcelPoiFormatter;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEntityVarType;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.dorvefen.pub.olap.IOlapNumeric;

import java.util.Locale;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapNumericEntity extends OlapAbstractScalarEntity<OlapNumericEntity> implements IOlapNumeric
{
/*=================================================================	Static Stuff	=================================================================*/
	public static final String FRIENDLY_NAME = "numeric";
	public static final CdXmlaSchemaType INT_TYPE = CdXmlaSchemaType.DBTYPE_I8;	
	public static final CdXmlaSchemaType DOUBLE_TYPE = CdXmlaSchemaType.DBTYPE_R8;

	public static final OlapNumericEntity ZERO_AS_DOUBLE = new OlapNumericEntity(0.0d, true);
	public static final OlapNumericEntity ZERO_AS_LONG = new OlapNumericEntity(0L, true);
	public static final OlapNumericEntity ONE_AS_LONG = new OlapNumericEntity(1L, true);
	public static final OlapNumericEntity ONE_AS_DOUBLE = new OlapNumericEntity(1.0d, true);
	
	/**
	 * Assigned once at class load by OlapScalarOperators.createIndex; getOperatorIndex returns it.
	 */
	public static int operatorIndex = OlapScalarOperators.createIndex(OlapNumericEntity.class);
	
/*=================================================================	Class Implementation	=================================================================*/
	protected final boolean constant;
	/**
	 * Not final, because resetXmlaType and the in-place arithmetic overwrite it. Any kind other
	 * than DOUBLE_TYPE counts as integral for isDouble and isDecimal.
	 */
	protected CdXmlaSchemaType kind;
	/**
	 * Integral values are stored as a double too, so a long beyond 2^53 is rounded on
	 * construction. The integer views truncate, e.g. 2.9 with INT_TYPE reads as 2.
	 */
	protected double value;

	/**
	 * Among the public constructors, only the two taking a boolean can create a non-constant
	 * entity.
	 */
	public OlapNumericEntity(@NotNull CdXmlaSchemaType type, long value)
	{
		this(type, value, true);				
	}

	public OlapNumericEntity(@NotNull CdXmlaSchemaType kind, double value)
	{
		this(kind, value, true);				
	}

	public OlapNumericEntity(long value)
	{
		this(INT_TYPE, value, true);				
	}

	public OlapNumericEntity(long value, boolean constant)
	{
		this(INT_TYPE, value, constant);				
	}

	public OlapNumericEntity(double value)
	{
		this(DOUBLE_TYPE, value, true);				
	}

	public OlapNumericEntity(double value, boolean constant)
	{
		this(DOUBLE_TYPE, value, constant);
	}

	protected OlapNumericEntity(@NotNull CdXmlaSchemaType kind, double value, boolean constant)
	{
		this.kind = kind;
		this.value = value;
		this.constant = constant;
	}

	@Override
	public @NotNull OlapEntityVarType getVarType()
	{
		return OlapEntityVarType.NUMERIC;
	}

	/**
	 * Returns a fresh constant zero, not one of the shared ZERO_* instances: 0.0 of DOUBLE_TYPE
	 * when a float is asked for, else 0 of INT_TYPE, because the int literal picks the long
	 * constructor.
	 */
	public static @NotNull OlapScalarEntity asZeroForEmpty(boolean emptyIsZeroFloat)
	{
		if(emptyIsZeroFloat)
			return new OlapNumericEntity(0.0);
		return new OlapNumericEntity(0);
	}

	public boolean isConstant()
	{
		return constant;
	}

	@Override
	public double value()
	{
		return value;
	}

	@Override
	public boolean isDecimal()
	{
		return !isDouble();
	}

	@Override
	public boolean isDouble()
	{
		return kind == DOUBLE_TYPE;
	}

	@Override
	public int intValue()
	{
		return (int) value;
	}

	@Override
	public long longValue()
	{
		return (long)value;
	}

	@Override
	public float floatValue()
	{
		return (float)value;
	}

	@Override
	public double doubleValue()
	{
		return value;
	}

	@Override
	public @NotNull CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options)
	{
		// Example: an I8 value of 5 with excelXsdLong set reports DBTYPE_I4, while 3000000000
		// exceeds Integer.MAX_VALUE and stays DBTYPE_I8. With null options the stored kind is
		// returned unchanged.
		if(kind == CdXmlaSchemaType.DBTYPE_I8)
		{
			if(options != null && options.excelXsdLong && value <= Integer.MAX_VALUE)
				return CdXmlaSchemaType.DBTYPE_I4;
		}
		return kind;
	}

	/**
	 * Changes only the kind. Any kind other than INT_TYPE then makes sum, minus, multiply and
	 * power produce DOUBLE_TYPE.
	 */
	public void resetXmlaType(@NotNull CdXmlaSchemaType xmlaType)
	{
		kind = xmlaType;
	}
	
	@Override
	public @NotNull String asXmlaString()
	{
		// NaN and the infinities get XMLA tokens, because String.valueOf would give NaN or
		// Infinity.
		if(Double.isNaN(value))
			return "NaN";
		if(value == Double.POSITIVE_INFINITY)
			return "INF";
		if(value == Double.NEGATIVE_INFINITY)
			return "-INF";
		return asString();
	}
	
	@Override
	public @NotNull String asString()
	{
		// Example: 2.0 of DOUBLE_TYPE prints 2.0, while 2.0 of INT_TYPE prints 2.
		if(isDouble())
			return String.valueOf(value);
		return Long.toString(longValue());
	}

	@Override
	public @NotNull Object asValue()
	{
		Object val;
		
		// Boxes a Double or a Long according to the kind, matching
		// getUnderlyingJavaNativeValueType.
		if(isDouble())
			val = value;
		else
			val = longValue();
		return val;
	}
	
	@Override
	public @NotNull Class getUnderlyingJavaNativeValueType()
	{
		return isDouble() ? double.class : long.class;
	}
	
	@Override
	public boolean doIsConvertibleToJavaType(@NotNull Class target)
	{
		// The last check accepts any target that String can be assigned to, such as Object or
		// CharSequence.
		return 
			Double.class.equals(target) || 
			double.class.equals(target) || 
			Long.class.equals(target) || 
			long.class.equals(target) || 
			Float.class.equals(target) || 
			float.class.equals(target) || 
			Integer.class.equals(target) || 
			int.class.equals(target) || 
			boolean.class.equals(target) || 
			target.isAssignableFrom(String.class);
	}

	@Override
	public Object doAsJavaNativeValue(@NotNull Class expectedClazz)
	{
		if(expectedClazz == double.class || expectedClazz == Double.class)
			return value;
		if(expectedClazz == long.class || expectedClazz == Long.class)
			return longValue();
		if(expectedClazz == float.class || expectedClazz == Float.class)
			return floatValue();
		if(expectedClazz == int.class || expectedClazz == Integer.class)
			return intValue();
		// NaN is not equal to 0, so it converts to true. Only zero, including -0.0, gives false.
		if(expectedClazz == boolean.class || expectedClazz == Boolean.class)
			return value != 0;
		if(expectedClazz.isAssignableFrom(String.class))
			return asString();
		// Targets not listed above yield null.
		return null;
	}

	@Override
	public @NotNull OlapScalarEntity asInitialValueFor(@NotNull OlapMember[] members, @NotNull OlapMember measure, @NotNull OlapAggregationType aggregationType)
	{
		switch(aggregationType)
		{
			case MIN :
			case MAX :
			case SUM : 
				// The exact class is returned as it is. Later SUM steps copy it if it is constant,
				// or update it in place if it is not. A subclass is replaced by a plain
				// non-constant copy with the same kind and value.
				if(getClass() == OlapNumericEntity.class)
					return this;
				return new OlapNumericEntity(kind, value, false);
			// AVG_LEAVES wraps this in an averaging accumulator; all other aggregation types go to
			// the superclass.
			case AVG_LEAVES :
				return new OlapAveragingAggrEntity(this, false);
			default : 
			{
				return super.asInitialValueFor(members, measure, aggregationType);
			}
		}
	}
	
	@Override
	public @NotNull OlapNumericEntity aggregate(@NotNull OlapMember[] members, @NotNull OlapMember measure, @NotNull OlapScalarEntity entity, @NotNull OlapAggregationType aggregationType)
	{
		// An MDX null argument leaves the accumulator unchanged.
		if(entity.isMdxNull())
			return this;
		if(entity instanceof OlapNumericEntity xentity)
		{
			switch(aggregationType)
			{
				case SUM :
					return sum(xentity);
				// MIN and MAX return the winning entity itself, not a copy. On a tie the argument
				// wins, and a NaN argument loses because comparisons with NaN are false.
				case MIN :
				{
					if(xentity.value <= value)
						return xentity;
					return this;
				}
				case MAX :
				{
					if(xentity.value >= value)
						return xentity;
					return this;
				}
				// Only SUM, MIN and MAX are handled here; any other type reaching this point
				// raises an internal error.
				default : 
					throw new RuntimeException("internal error: inconsistent aggregation for NUMERIC entity [" + aggregationType + "]");
			}
		}
		// A non-numeric argument raises a TYPE_MISMATCH evaluation error naming both friendly type
		// names.
		throw new OlapEvaluationException(IOlapEvaluationExceptionContext.NULL, OlapErrorCode.TYPE_MISMATCH, FRIENDLY_NAME, entity.getFriendlyTypeName());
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
	public @NotNull OlapScalarEntity asNonAggregating(boolean constant)
	{
		// Copies only when the constant flag must change, keeping kind and value.
		if(this.constant != constant)
			return new OlapNumericEntity(kind, value, constant);
		return this;
	}
	
	/**
	 * Final so the constant shortcut always applies; subclasses change only the copy, through
	 * doAsConstant.
	 */
	@Override
	public final OlapScalarEntity asConstant()
	{
		if(constant)
			return this;
		return doAsConstant();
	}

	protected OlapScalarEntity doAsConstant()
	{
		return new OlapNumericEntity(this.kind, this.value, true);
	}
	
/*-----------------------------------------------------------------		*/
	@Override
	public boolean isFormattingNumeric()
	{
		return true;
	}

	@Override 
	@Contract("_, _, _ -> new")
	public String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern)
	{
		// The value is passed as a double, so the pattern needs a floating-point conversion such
		// as %.2f. A %d conversion throws IllegalFormatConversionException even for INT_TYPE.
		return String.format(locale, pattern, value);
	}
	
	@Override 
	@Contract("_, _, _ -> new")
	public String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format)
	{
		return ExcelPoiFormatter.formatNumeric(format, locale, value);
	}

/*-----------------------------------------------------------------		*/
	@Override 
	@Contract(value = " -> new", pure = true)
	public @Nullable TableCell gviTableCell()
	{
		return new TableCell(value);
	}
	
	@Override
	public ValueType gviValueType()
	{
		return ValueType.NUMBER;
	}
	
	@Override
	public @NotNull JsonWriter write(@NotNull JsonWriter writer)
	{
		// NaN or infinite doubles become JSON null, since JSON has no literal for them. The
		// integer kind writes the truncated long.
		if(isDouble())
		{
			if(Double.isNaN(value) || Double.isInfinite(value))
				return writer.writeNull();
			return writer.writeDouble(value);
		}
		return writer.writeLong(longValue());
	}
	
/*---------------------------------------------------------------------------------	*/
	@Override
	@Contract(value = " -> new", pure = true)
	public @Nullable Object toTidyTableValue()
	{
		if(isDouble())
		{
			if(Double.isNaN(value) || Double.isInfinite(value))
				return null;
			return value;
		}
		return (long)(value);
	}
	
	@Override
	@Contract(value = " -> new", pure = true)
	public @Nullable Object toTidyTableValueEx()
	{
		// Unlike toTidyTableValue, this passes NaN and the infinities through.
		if(isDouble())
			return value;
		return (long)(value);
	}
	
	@Override
	@Contract(pure = true)
	public @NotNull OlapScalarEntityTidyType toTidyTableValueType()
	{
		return OlapScalarEntityTidyType.NUMERIC;
	}

/*-----------------------------------------------------------------		*/
	@Override
	@Contract(pure = true)
	public @Nullable Number toLatLongValue()
	{
		// Returned as a Double for either kind.
		if(Double.isNaN(value) || Double.isInfinite(value))
			return null;
		return value;
	}
	
	@Override
	@Contract(value = " -> new", pure = true)
	public @NotNull OlapScalarEntity multiplyByZero()
	{
		// Keeps the kind, so an INT_TYPE value gives an integer zero; the result is a new
		// constant.
		return new OlapNumericEntity(this.kind, 0);
	}

	@Override
	public boolean isZero()	
	{
		return value == 0;
	}
	
/*-----------------------------------------------------------------		*/
	@Override
	@Contract(value = " -> new", pure = true)
	public @NotNull String toString()
	{
		return String.valueOf(value) + " [" + kind + "] [" + constant + "]";
	}

/*-----------------------------------------------------------------		*/ 
	public @NotNull OlapNumericEntity sum(@NotNull OlapNumericEntity other)
	{
		// Example: 2 of INT_TYPE plus 1.5 of DOUBLE_TYPE gives 3.5 of DOUBLE_TYPE, while 2 plus 3,
		// both INT_TYPE, gives 5 of INT_TYPE.
		CdXmlaSchemaType sumkind = (kind == INT_TYPE	&& other.kind == INT_TYPE) ? INT_TYPE : DOUBLE_TYPE;
		// A constant may be shared, so the result goes into a new non-constant entity. Otherwise
		// this accumulator is overwritten and returned. minus, unaryMinus, multiply, divide and
		// power follow the same rule.
		if(constant)
			return new OlapNumericEntity(sumkind, other.value + value, false);
		
		this.kind = sumkind;
		this.value += other.value;
		return this;
	}

	public @NotNull OlapNumericEntity minus(@NotNull OlapNumericEntity other)
	{
		CdXmlaSchemaType sumkind = (kind == INT_TYPE	&& other.kind == INT_TYPE) ? INT_TYPE : DOUBLE_TYPE;
		if(constant)
			return new OlapNumericEntity(sumkind, value - other.value, false);
		
		this.kind = sumkind;
		this.value -= other.value;
		return this;
	}
	
	public @NotNull OlapNumericEntity unaryMinus()
	{
		if(constant)
			return new OlapNumericEntity(kind, -value, false);
		
		this.value = -value;
		return this;
	}

	public @NotNull OlapScalarEntity multiply(@NotNull OlapNumericEntity other)
	{
		CdXmlaSchemaType sumkind = (kind == INT_TYPE	&& other.kind == INT_TYPE) ? INT_TYPE : DOUBLE_TYPE;
		if(constant)
			return new OlapNumericEntity(sumkind, other.value * value, false);
		
		this.kind = sumkind;
		this.value *= other.value;
		return this;
	}

	public @NotNull OlapScalarEntity divide(@NotNull OlapNumericEntity other)
	{
		// Division always yields DOUBLE_TYPE, e.g. 7 / 2 of INT_TYPE gives 3.5. Division by zero
		// follows double rules, giving Infinity or NaN without throwing.
		CdXmlaSchemaType sumkind = DOUBLE_TYPE;
		if(constant)
			return new OlapNumericEntity(sumkind, value / other.value, false);
		
		this.kind = sumkind;
		this.value /= other.value;
		return this;
	}

	public @NotNull OlapScalarEntity power(@NotNull OlapNumericEntity other)
	{
		// Math.pow returns a double, but with two INT_TYPE operands the kind stays INT_TYPE, e.g.
		// 2^3 gives 8.0, which reads as 8.
		CdXmlaSchemaType sumkind = (kind == INT_TYPE	&& other.kind == INT_TYPE) ? INT_TYPE : DOUBLE_TYPE;
		if(constant)
			return new OlapNumericEntity(sumkind, Math.pow(value, other.value), false);
		
		this.kind = sumkind;
		this.value = Math.pow(value, other.value);
		return this;
	}

/*-----------------------------------------------------------------		*/
	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;

		OlapNumericEntity that = (OlapNumericEntity)o;

		// Double.compare makes NaN equal to NaN and 0.0 differ from -0.0.
		if(Double.compare(that.value, value) != 0)
			return false;
		return kind == that.kind;
	}

	@Override 
	public int hashCode()
	{
		// Hashes the same bit pattern that equals compares, so equal entities hash alike.
		long valueB = Double.doubleToLongBits(value);
		int result = kind.hashCode();
		result = 31 * result + (int) (valueB ^ (valueB >>> 32));
		return result;
	}
}
