/*
 * Holds an array of scalar entities as one list-valued scalar. The array comes either from a
 * collection or straight from the caller. The string forms use CdArrays.toString with a limit of
 * 1024. JSON output is a bracketed array built from each element's own output, and tidy-table
 * values are per-element arrays. In get, write and the tidy-table methods, null elements are read
 * as OlapEmptyEntity.INSTANCE, and get does the same for out-of-range indexes. Aggregation and
 * operator dispatch throw; multiplyByZero maps each element and returns a measure-vector entity
 * rather than a list.
 */
package rallemex.dorvefen.olap.entity.scalar;

import com.google.visualization.datasource.datatable.TableCell;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.collection.CdArrays;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.exception.OlapError;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.OlapEntityVarType;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapListScalarEntity<T extends OlapScalarEntity<T>> extends OlapAbstractScalarEntity<T>
{
    /**
     * Element array; slots may hold null. asValue returns this same array, so a caller's changes
     * to it are visible here.
     */
    private final OlapScalarEntity<?>[] values;

    public OlapListScalarEntity(final Collection<OlapScalarEntity<?>> entities)
    {
        // Copies the collection into a new array; an empty collection gives an empty list.
        values = entities.toArray(new OlapScalarEntity[0]);
    }

    public OlapListScalarEntity(final OlapScalarEntity<?>[] values)
    {
        // Keeps the caller's array itself, so later changes to that array change this list.
        this.values = values;
    }

    @Override
    public OlapEntityVarType getVarType()
    {
        return OlapEntityVarType.LIST;
    }

    @Override
    public CdXmlaSchemaType getXmlaType(@Nullable final CdXmlaOptions options)
    {
        return CdXmlaSchemaType.DBTYPE_WSTR;
    }

    @Override
    public String asXmlaString()
    {
        return asString();
    }

    @Override
    public String asString()
    {
        return CdArrays.toString(values, 1024);
    }

    @Override
    public OlapScalarEntity<?>[] asValue()
    {
        return values;
    }

    @Override
    public Class getUnderlyingJavaNativeValueType()
    {
        return OlapScalarEntity[].class;
    }

    @Override
    public boolean isConvertibleToJavaNativeValueType(final Class target)
    {
        // Object is accepted before the list-specific check; every other target falls through to
        // doIsConvertibleToJavaType.
        if (Object.class.equals(target))
        {
            return true;
        }

        return doIsConvertibleToJavaType(target);
    }

    @Override
    protected boolean doIsConvertibleToJavaType(final Class target)
    {
        if (OlapListScalarEntity.class.equals(target))
        {
            return true;
        }

        // Besides the list class itself, only the element array type is accepted.
        return OlapScalarEntity[].class.equals(target);
    }

    @Nullable
    @Override
    public Object doAsJavaNativeValue(final Class<?> expectedClazz)
    {
        // Returns the entity itself for the list class, the element array for the array type, and
        // null for any other class.
        if (OlapListScalarEntity.class.equals(expectedClazz))
        {
            return this;
        }

        if (OlapScalarEntity[].class == expectedClazz)
        {
            return asValue();
        }

        return null;
    }

    @Override
    public OlapScalarEntity asInitialValueFor(final OlapMember[] members,
                                              final OlapMember   measure,
                                              final OlapAggregationType aggregationType)
    {
        // Lists cannot start an aggregation; the error names the requested aggregation type and
        // the friendly name "scalar-list", and aggregate below raises the same error.
        throw new OlapEvaluationException(new OlapError(OlapErrorCode.AGGREGATION_NOT_SUPPORTED_FOR_TYPE,
                                                        aggregationType,
                                                        getFriendlyTypeName()));
    }

    @Override
    public T aggregate(final OlapMember[] members, final OlapMember measure, final OlapScalarEntity entity, final OlapAggregationType aggregationType)
    {
        throw new OlapEvaluationException(new OlapError(OlapErrorCode.AGGREGATION_NOT_SUPPORTED_FOR_TYPE,
                                                        aggregationType,
                                                        getFriendlyTypeName()));
    }

    @Override
    public int getOperatorIndex()
    {
        // List entities have no operator index, and asking for one throws.
        throw new CdShouldNotBeHereProgrammingException();
    }

    public OlapScalarEntity<?> get(final int pos)
    {
        // Example: with three values, both get(3) and get(-1) give null here, as does a null slot;
        // either way the empty entity is returned, so callers never receive null.
        final OlapScalarEntity<?> value = (pos >= 0) && (pos < values.length) ? values[pos] : null;

        return value != null ? value : OlapEmptyEntity.INSTANCE;
    }

    public int size()
    {
        return values.length;
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "scalar-list";
    }

    @Nullable
    @Override
    public String javaFormat(final GFCellPropertyEvalContext context, final Locale locale, final String pattern)
    {
        return null;
    }

    @Nullable
    @Override
    public String excelFormat(final GFCellPropertyEvalContext context, final Locale locale, final String format)
    {
        return null;
    }

    @Nullable
    @Override
    public TableCell gviTableCell()
    {
        return new TableCell(asString());
    }

    @Nullable
    @Override
    public ValueType gviValueType()
    {
        return ValueType.TEXT;
    }

    @Override
    public JsonWriter write(final JsonWriter writer)
    {
        // Only reachable when the array constructor was given null; the list is then written as
        // JSON null.
        if (values == null)
        {
            return writer.writeNull();
        }

        writer.write("[");
        // Example: elements 1, null, 2 write "[", 1, ",", the empty entity's output, ",", 2 and
        // "]"; a comma goes before every element except the first.
        for (int ii = 0; ii < values.length; ++ii)
        {
            final OlapScalarEntity<?> value = values[ii];

            if (ii > 0)
            {
                writer.write(",");
            }

            // Each element writes itself; a null element is written as the empty entity, like the
            // tidy-table methods that map null to empty.
            (value != null ? value : OlapEmptyEntity.INSTANCE).write(writer);
        }
        writer.write("]");

        return writer;
    }

    @Override
    public OlapScalarEntity multiplyByZero()
    {
        // Each element is zeroed by its own multiplyByZero, so each keeps its own zero form; the
        // result is wrapped in a measure-vector entity, not a new list.
        final OlapScalarEntity[] newEntities = new OlapScalarEntity[values.length];
        for (int ii = 0; ii < values.length; ++ii)
        {
            newEntities[ii] = values[ii].multiplyByZero();
        }
        return new OlapCellMeasureVectorScalarEntity<>(newEntities);
    }

    @Override
    public boolean isZero()
    {
        // True only when every element reports zero, so an empty list counts as zero.
        for (final OlapScalarEntity entity : values)
        {
            if (!entity.isZero())
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toStringForDebugger()
    {
        return "list";
    }

    @Override
    public String toStringForDebuggerAsValue()
    {
        return CdArrays.toString(values, 1024);
    }

    @Override
    public String toString()
    {
        return asString();
    }

    @Override
    public OlapScalarEntity asConstant()
    {
        return this;
    }

    @Nullable
    @Override
    public Object toTidyTableValue()
    {
        // Produces one tidy value per slot, using the empty entity's value for null slots, so the
        // result has the same length as the list.
        final Object[] valuesT = new Object[values.length];

        for (int ii = 0; ii < valuesT.length; ++ii)
        {
            final OlapScalarEntity<?> value = values[ii];

            valuesT[ii] = value != null ? value.toTidyTableValue() : OlapEmptyEntity.INSTANCE.toTidyTableValue();
        }

        return valuesT;
    }

    @Nullable
    @Override
    public Object toTidyTableValueEx()
    {
        final Object[] valuesT = new Object[values.length];

        for (int ii = 0; ii < valuesT.length; ++ii)
        {
            final OlapScalarEntity<?> value = values[ii];

            // Present elements use the Ex variant, while null slots still use the empty entity's
            // plain toTidyTableValue.
            valuesT[ii] = value != null ? value.toTidyTableValueEx() : OlapEmptyEntity.INSTANCE.toTidyTableValue();
        }

        return valuesT;
    }

    @Override
    public OlapScalarEntityTidyType toTidyTableValueType()
    {
        return OlapScalarEntityTidyType.LIST;
    }

    @Override
    public OlapScalarEntityTidyType toTidyTableValueSubType()
    {
        // Stays null while no element with a type other than NULL has been seen, and is returned
        // as null for an empty list or one whose elements all report NULL.
        OlapScalarEntityTidyType subType = null;

        for (final OlapScalarEntity<?> value : values)
        {
            final OlapScalarEntityTidyType vType = value != null ? value.toTidyTableValueType() : OlapScalarEntityTidyType.NULL;

            // NULL entries are skipped, so they never make the list mixed.
            if (vType != OlapScalarEntityTidyType.NULL)
            {
                // An element typed UNKNOWN or MIXED settles the result at once and ends the loop.
                if (vType == OlapScalarEntityTidyType.UNKNOWN)
                {
                    subType = OlapScalarEntityTidyType.UNKNOWN;

                    break;
                }
                else if (vType == OlapScalarEntityTidyType.MIXED)
                {
                    subType = OlapScalarEntityTidyType.MIXED;

                    break;
                }

                // The first non-NULL type is kept, and a later type that differs turns the result
                // to MIXED and stops; so element types X, NULL, X give X, while X, Y give MIXED.
                if (subType == null)
                {
                    subType = vType;
                }
                else
                {
                    if (subType != vType)
                    {
                        subType = OlapScalarEntityTidyType.MIXED;

                        break;
                    }
                }
            }
        }

        return subType;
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

        final OlapListScalarEntity<?> that = (OlapListScalarEntity) o;
        // Compares element by element with Arrays.equals, so order matters and each pair uses its
        // own equals; hashCode uses Arrays.hashCode to stay consistent with this.
        return Arrays.equals(values, that.values);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(values);
    }
}
