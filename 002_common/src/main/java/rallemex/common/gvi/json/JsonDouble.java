/*
 * Wraps a double as a JSON value, encoded as tag byte 1 followed by the eight bytes from
 * writeDouble; read expects the tag to be consumed already.
 */
package rallemex.common.gvi.json;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Json double value.
 */
public class JsonDouble extends JsonValue
{

    private final double value;

    public JsonDouble(double value)
    {
        this.value = value;
    }

    @Override
    public void write(JsonOutputContext context) throws IOException
    {
        DataOutputStream stream = context.getStream();
        stream.writeByte(1);
        stream.writeDouble(value);
    }

    public static JsonValue read(JsonInputContext context) throws IOException
    {
        DataInputStream stream = context.getStream();
        return new JsonDouble(stream.readDouble());
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "Double";
    }

    public double getValue()
    {
        return value;
    }

    @Override
    public Object getJavaNativeValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JsonDouble that = (JsonDouble) o;

        // Double.compare makes NaN equal to NaN and tells 0.0 apart from -0.0, which keeps equals
        // consistent with hashCode.
        if (Double.compare(that.value, value) != 0) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        long temp = Double.doubleToLongBits(value);
        // Folds the 64-bit pattern into 32 bits, the same formula Double.hashCode uses.
        return (int) (temp ^ (temp >>> 32));
    }

    @Override
    public String toString()
    {
        // Gives Java's text for the double, for example 1.0E10 for ten billion, which need not
        // match the source text.
        return String.valueOf(value);
    }
}
