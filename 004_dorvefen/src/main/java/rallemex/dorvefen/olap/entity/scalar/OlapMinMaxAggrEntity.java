/*
 * Keeps a running minimum or maximum during aggregation. It holds the current extreme value and
 * forwards nearly every scalar view to it: types, strings, formatting, GVI, JSON, tidy-table
 * values and zero checks. aggregate ignores MDX nulls and compares each incoming entity with the
 * held one through OlapScalarOperators.compare. It keeps the smaller for MIN and the larger for
 * MAX. A non-constant entity updates itself in place, while a constant one returns a fresh
 * non-constant entity holding the new extreme, so callers must use the returned entity.
 */
package rallemex.dorvefen.olap.entity.scalar;

import com.google.visualization.datasource.datatable.TableCell;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.OlapEntityVarType;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapMinMaxAggrEntity extends OlapAbstractScalarEntity<OlapMinMaxAggrEntity> implements IAggregationScalarEntity
{
    public static final  String FRIENDLY_NAME = "min/max";
    private static final long   serialVersionUID = -7883097882048630271L;

    /**
     * When true, aggregate never changes this instance and instead returns a new non-constant
     * entity whenever a new extreme arrives.
     */
    private final boolean constant;

    /**
     * Current extreme; aggregate replaces it in place when the entity is not constant, which is
     * why it is not final.
     */
    private OlapScalarEntity minMax;

    public OlapMinMaxAggrEntity(final OlapScalarEntity entity, final boolean constant)
    {
        this.constant = constant;
        this.minMax   = entity;
    }

    @Override
    public OlapEntityVarType getVarType()
    {
        return OlapEntityVarType.MIN_MAX;
    }

    @Override
    public OlapEntityVarType getValType()
    {
        return minMax.getValType();
    }

    @Override
    public CdXmlaSchemaType getXmlaType(@Nullable final CdXmlaOptions options)
    {
        return minMax.getXmlaType(options);
    }

    @Override
    public String asXmlaString()
    {
        return minMax.asXmlaString();
    }

    @Override
    public String asString()
    {
        return minMax.asString();
    }

    @Override
    public Object asValue()
    {
        return minMax.asValue();
    }

    @Override
    public Class getUnderlyingJavaNativeValueType()
    {
        return minMax.getUnderlyingJavaNativeValueType();
    }

    @Override
    public boolean doIsConvertibleToJavaType(final Class target)
    {
        return minMax.isConvertibleToJavaNativeValueType(target);
    }

    @Override
    public Object doAsJavaNativeValue(final Class expectedClazz)
    {
        return minMax.asJavaNativeValue(expectedClazz);
    }

    @Override
    public int getOperatorIndex()
    {
        return minMax.getOperatorIndex();
    }

    @Override
    public OlapScalarEntity asEntityForOperator()
    {
        // Operators work on the held value rather than on this wrapper.
        return minMax;
    }

    @Override
    public boolean isFormattingNumeric()
    {
        return minMax.isFormattingNumeric();
    }

    @Override
    public String javaFormat(final GFCellPropertyEvalContext context,
                             final Locale locale,
                             final String pattern)
    {
        return minMax.javaFormat(context, locale, pattern);
    }

    @Override
    public String excelFormat(final GFCellPropertyEvalContext context, final Locale locale, final String format)
    {
        return minMax.excelFormat(context, locale, format);
    }

    @Override
    public boolean isMdxNull()
    {
        return minMax.isMdxNull();
    }

    @Override
    public ValueType gviValueType()
    {
        return minMax.gviValueType();
    }

    @Override
    public TableCell gviTableCell()
    {
        return minMax.gviTableCell();
    }

    @Override
    public JsonWriter write(final JsonWriter writer)
    {
        return minMax.write(writer);
    }

    @Nullable
    @Override
    public Object toTidyTableValue()
    {
        return minMax.toTidyTableValue();
    }

    @Override
    public OlapScalarEntityTidyType toTidyTableValueType()
    {
        return minMax.toTidyTableValueType();
    }

    @Nullable
    @Override
    public OlapScalarEntityTidyType toTidyTableValueSubType()
    {
        return minMax.toTidyTableValueSubType();
    }

    @Nullable
    @Override
    public Number toLatLongValue()
    {
        return minMax.toLatLongValue();
    }

    @Override
    public OlapScalarEntity multiplyByZero()
    {
        return minMax.multiplyByZero();
    }

    @Override
    public boolean isZero()
    {
        return minMax.isZero();
    }

    @Override
    public OlapScalarEntity asNonAggregating(final boolean constant)
    {
        // Drops the aggregating wrapper by delegating to the held value's own conversion.
        return minMax.asNonAggregating(constant);
    }

    @Override
    public OlapScalarEntity asConstant()
    {
        // Builds a new constant wrapper around the same held value, so aggregate calls on the
        // result return fresh entities instead of changing it.
        return new OlapMinMaxAggrEntity(minMax, true);
    }

    @Override
    public OlapMinMaxAggrEntity aggregate(final OlapMember[] members,
                                          final OlapMember   measure,
                                          final OlapScalarEntity entity,
                                          final OlapAggregationType aggregationType)
    {
        // MDX null inputs leave the extreme unchanged for any aggregation type; the type is not
        // checked in that case.
        if (entity.isMdxNull())
        {
            return this;
        }

        switch (aggregationType)
        {
            case MIN:
                {
                    // The incoming entity replaces the held one only when compare ranks it
                    // strictly lower; a tie keeps the existing value. Example: if compare(entity,
                    // minMax) gives -1, the entity becomes the minimum; if it gives 0, nothing
                    // changes.
                    if (OlapScalarOperators.compare(null, entity, minMax) < 0)
                    {
                        if (!constant)
                        {
                            minMax = entity;

                            return this;
                        }
                        else
                        {
                            // A constant wrapper is never mutated; the caller gets a new
                            // non-constant one that later inputs can update in place.
                            return new OlapMinMaxAggrEntity(entity, false);
                        }
                    }
                }
                break;
            case MAX:
                {
                    // For MAX the arguments are swapped, so the new entity wins only when the held
                    // value ranks strictly below it.
                    if (OlapScalarOperators.compare(null, minMax, entity) < 0)
                    {
                        if (!constant)
                        {
                            minMax = entity;

                            return this;
                        }
                        else
                        {
                            return new OlapMinMaxAggrEntity(entity, false);
                        }
                    }
                }
                break;
            default:
                // Only MIN and MAX are valid for this entity; any other type fails with a runtime
                // exception.
                throw new RuntimeException("internal error: inconsistent aggregation for MIN-MAX entity [" + aggregationType + "]");
        }

        // When there is no new extreme, the same instance is returned, whether it is constant or
        // not.
        return this;
    }

    @Override
    public String getFriendlyTypeName()
    {
        return FRIENDLY_NAME;
    }

    @Override
    public String toStringForDebugger()
    {
        return "MIN/MAX: " + minMax.toStringForDebugger();
    }

    @Override
    public String toString()
    {
        return minMax.toString();
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final OlapMinMaxAggrEntity that = (OlapMinMaxAggrEntity) o;

        // The constant flag is ignored, so constant and non-constant wrappers around equal values
        // are equal and hash alike.
        return minMax.equals(that.minMax);
    }

    @Override
    public int hashCode()
    {
        return minMax.hashCode();
    }
}
