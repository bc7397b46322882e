/*
 * Wraps an OlapException as a scalar value so that an evaluation error can travel through the same
 * scalar API as ordinary values. Every text view returns the exception message: string, XMLA
 * string, Java and Excel formatting, and toString. JSON output prefixes that message with the
 * numeric error code. The entity refuses conversion to Java native types and has no GVI table
 * cell. It reports itself as non-zero and returns itself for multiplyByZero and asConstant.
 * Equality and hashing delegate to the wrapped exception.
 */
package rallemex.dorvefen.olap.entity.scalar;

import com.google.visualization.datasource.datatable.TableCell;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.olap.entity.OlapEntityVarType;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapErrorEntity extends OlapAbstractScalarEntity<OlapErrorEntity>
{
    public static final  String FRIENDLY_NAME = "error";
    /**
     * Computed from this class when the class is loaded and returned by getOperatorIndex; being
     * static, the one value is shared by every instance.
     */
    public static        int    operatorIndex = OlapScalarOperators.createIndex(OlapErrorEntity.class);

    private final OlapException error;

    public OlapErrorEntity(final OlapException error)
    {
        this.error = error;
    }

    public OlapException error()
    {
        return error;
    }

    @Override
    public OlapEntityVarType getVarType()
    {
        return OlapEntityVarType.ERROR;
    }

    @Override
    public CdXmlaSchemaType getXmlaType(@Nullable final CdXmlaOptions options)
    {
        return CdXmlaSchemaType.DBTYPE_ERROR;
    }

    @Override
    public String asXmlaString()
    {
        return asString();
    }

    @Override
    public String asString()
    {
        return error.getMessage();
    }

    @Override
    public Object asValue()
    {
        return error;
    }

    @Override
    public Class getUnderlyingJavaNativeValueType()
    {
        return OlapException.class;
    }

    @Override
    public boolean doIsConvertibleToJavaType(final Class target)
    {
        // No target is ever reported as convertible, which matches doAsJavaNativeValue throwing on
        // every call.
        return false;
    }

    @Override
    public Object doAsJavaNativeValue(final Class expectedClazz)
    {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public int getOperatorIndex()
    {
        return operatorIndex;
    }

    @Override
    public String javaFormat(final GFCellPropertyEvalContext context,
                             final Locale locale,
                             final String pattern)
    {
        return error.getMessage();
    }

    @Override
    public String excelFormat(final GFCellPropertyEvalContext context, final Locale locale, final String format)
    {
        return error.getMessage();
    }

    @Nullable
    @Override
    public TableCell gviTableCell()
    {
        // An error yields no table cell, even though gviValueType reports TEXT.
        return null;
    }

    @Override
    public ValueType gviValueType()
    {
        return ValueType.TEXT;
    }

    @Override
    public JsonWriter write(final JsonWriter writer)
    {
        // Example: an error whose code value is 42 and whose message is "bad cast" is written as
        // the single JSON string "42 bad cast".
        final String    code        = String.valueOf(error.getErrorCode().getValue());
        final String    description = error.getMessage();

        return writer.writeString(code + " " + description);
    }

    @Override
    public OlapScalarEntity multiplyByZero()
    {
        // Multiplying by zero absorbs nothing and leaves the error in place; isZero likewise
        // reports false, so an error is never treated as zero.
        return this;
    }

    @Override
    public boolean isZero()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return error.getMessage();
    }

    @Override
    public String getFriendlyTypeName()
    {
        return FRIENDLY_NAME;
    }

    @Override
    public OlapScalarEntity asConstant()
    {
        return this;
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

        final OlapErrorEntity that = (OlapErrorEntity) o;

        // Two error entities are equal exactly when their exceptions are equal by
        // OlapException.equals, and hashCode follows the same exception.
        return error.equals(that.error);
    }

    @Override
    public int hashCode()
    {
        return error.hashCode();
    }
}
